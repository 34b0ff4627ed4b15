/*
 * The static block loads the mad library when the class is initialized, so the native decoding
 * methods are linked before any of them is called.
 */
package com.mp3;

public class MP3Decoder {
    static {
	System.loadLibrary("mad");
    }
    
    public native int Init();
	public native int AddMP3Data(byte[] mp3Data, int dataLen);
	public native int StartDecode();
	public native int GetPcmData(byte[] pcmData);
	public native int Release();
}
