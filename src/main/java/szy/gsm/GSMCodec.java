package szy.gsm;

/**
 * Calls to the native codec library "GsmCodec". The methods return status codes and do not throw
 * on failure.
 */
public class GSMCodec {

	static {
		// Loaded once, when the class is first initialized. If the library is missing, that first
		// use throws UnsatisfiedLinkError.
		System.loadLibrary("GsmCodec");
	}

	/**
	 * 初始化编解码器
	 * 
	 * @return 成功返回一个int句柄，失败为-1
	 */
	public native int Init();

	/**
	 * GSM 解码
	 * 
	 * @param gDecodeIn
	 *            : 要解码数据
	 * @param nDecodeLen
	 *            : 要解码数据的长度
	 * @param gDecodeOut
	 *            : 解码后的PCM数据
	 * @param nDeocdeOutSize
	 *            : 解码后的PCM数据的长度
	 * @return 返回实际的PCM数据的长度 0为失败
	 */
	public native int DecodeAudioData(byte[] gDecodeIn, int nDecodeLen,
			byte[] gDecodeOut, int nDeocdeOutSize);

	/**
	 * 释放编解码器句柄
	 * 
	 * @param nHandle
	 *            : 编码句柄
	 * @return 0为成功，非0失败
	 */
	public native int Release(int nHandle);

}
