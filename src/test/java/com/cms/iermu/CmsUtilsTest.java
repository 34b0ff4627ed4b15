/*
 * Pins the byte, hex, string-splitting and camera-id rules of cmsUtils with worked values. It also
 * checks that a user command's JSON carries its parameter bytes as hex that round-trips through
 * hexStringToBytes.
 */
package com.cms.iermu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** The cmsUtils rules that the device commands and the cloud list rest on. */
public class CmsUtilsTest {
    @Test
    public void byteHelpersAreBigEndian() {
        // Bytes 1 to 4 are 0, 0, 3 and 0xE8, which read high byte first give 0x3E8 = 1000. Read
        // from index 0 the same array gives 0x09000003.
        byte[] b = {9, 0, 0, 3, (byte) 0xE8};
        assertEquals(1000, cmsUtils.ByteArrayToint(b, 1));
        assertEquals(0x09000003, cmsUtils.ByteArrayToint(b));
        assertArrayEquals(new byte[] {0, 0, 3, (byte) 0xE8}, cmsUtils.htonl(1000));
        // Bytes 0xFF 0xFE read as a signed 16-bit value give 0xFFFE = -2, so decodeShort
        // sign-extends.
        assertEquals(-2, cmsUtils.decodeShort(new byte[] {0, (byte) 0xFF, (byte) 0xFE}, 1));
        // 0x02 × 256 + 0x4B = 512 + 75 = 587.
        assertEquals(587, cmsUtils.ByteArrayToshort(new byte[] {0x02, 0x4B}));
        assertArrayEquals(new byte[] {0, (byte) 0xA1, (byte) 0xFF}, cmsUtils.hexStringToBytes("00a1FF"));
        // intToIp takes the low byte first: 0xC0 = 192, 0xA8 = 168, 0x01 = 1, 0x0A = 10.
        assertEquals("192.168.1.10", cmsUtils.intToIp(0x0A01A8C0));
    }

    @Test
    public void userCommandCarriesParamsAsHex() throws Exception {
        JSONObject cmd = new JSONObject(cmsUtils.getUserCmdJSON((byte) 75, (byte) 0x88, cmsUtils.htonl(1000)));
        assertEquals(75, cmd.getInt("main_cmd"));
        // The sub command is passed as the signed byte (byte) 0x88 but reads back as 136, so it is
        // stored as an unsigned value.
        assertEquals(0x88, cmd.getInt("sub_cmd"));
        assertArrayEquals(cmsUtils.htonl(1000), cmsUtils.hexStringToBytes(cmd.getString("params")));
    }

    @Test
    public void splitIsLiteralAndKeepsEmptyParts() {
        // A leading separator yields an empty first part.
        assertArrayEquals(new String[] {"", "apps", "iermu", "clip", "x.mp4"}, cmsUtils.split("/apps/iermu/clip/x.mp4", "/"));
        // "." is taken literally, not as a regex, and the trailing empty part is kept, both unlike
        // String.split.
        assertArrayEquals(new String[] {"1", "2", "3", ""}, cmsUtils.split("1.2.3.", "."));
    }

    @Test
    public void brandCamerasHaveIdsMadeOfASixByteMac() {
        // 0x1122334455, the MAC 00:11:22:33:44:55, is 73588229205 in decimal.
        assertTrue(cmsUtils.isAuthForCaihong("73588229205"));
        // 281474976710655 is 2^48 - 1, the largest six-byte value, so one more is rejected. A
        // leading zero or any non-digit also fails.
        assertTrue(cmsUtils.isAuthForCaihong("281474976710655"));
        assertFalse(cmsUtils.isAuthForCaihong("281474976710656"));
        assertFalse(cmsUtils.isAuthForCaihong("073588229205"));
        assertFalse(cmsUtils.isAuthForCaihong("nvr-1001-a"));
    }
}
