/*
 * Table of width and height pairs indexed by a frame's resolution index. VideoDecodeThread sizes
 * its output buffer as width*height*2 from the chosen pair.
 */
package szy.dataserver;

public final class VideoConfig {
	public static int[][] resolutions = new int[][]{new int[]{160, 120}, new int[]{176, 144}, new int[]{320, 240}, new int[]{352, 288}, new int[]{640, 480}, new int[]{720, 288}, new int[]{720, 576}, new int[]{704, 576}, new int[]{704, 288}, new int[]{352, 576}, new int[]{800, 600}, new int[]{1024, 768}, new int[]{1280, 720}, new int[]{1600, 1200}, new int[]{1920, 1080}, new int[]{432, 240}};
	public static String versionTag = "141";
}
