/*
 * The static block loads the H264Android library when the class is initialized, so these native
 * decoder methods are linked before first use.
 */
package h264.com;

public class h264Decoder {
	static {
		System.loadLibrary("H264Android"); 
	}
	 
    public native int InitDecoder();
	public native int DecoderNal(byte[] in, int insize, int rotate, byte[] out, int[] pWidthHeight, int l, int r, int t);
	public native int UninitDecoder(int i);
}
