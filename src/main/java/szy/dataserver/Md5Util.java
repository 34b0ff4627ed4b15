/*
 * Computes the MD5 digest of a string's bytes in the platform default charset and renders it as 32
 * uppercase hex digits. It returns an empty string if MD5 is unavailable.
 */
package szy.dataserver;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5消息摘要算法处理类
 *
 */
public final class Md5Util {
	/**
     * 十六进制字符
     */
	private static final char HEX_DIGITS[] = { 
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E',
        'F'
	};

	  /**
	   * 计算字符串的MD5值，返回大写十六进制字符串
	   * @param s
	   * @return 
	   */
	public static String md5Hex(String s)
    {
        try
        {
            MessageDigest messagedigest = MessageDigest.getInstance("MD5");
            messagedigest.update(s.getBytes());
            byte digest[] = messagedigest.digest();
            int i = digest.length;
            StringBuilder stringbuilder = new StringBuilder(2 * i);
            for (int j = 0; j < i; j++)
            {
                byte value = digest[j];
                // Each byte yields two digits, high nibble first. For example, digest byte 0x3C
                // gives "3C", and the masks keep indices in 0..15 for bytes above 0x7F.
                stringbuilder.append(HEX_DIGITS[(value & 0xf0) >>> 4]);
                stringbuilder.append(HEX_DIGITS[value & 0xf]);
            }
            return stringbuilder.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        return "";
    }
}
