package szy.dataserver;

public interface SdkHandle {
	/**
	 * 出错通知
	 * 
	 * @param ErrorCode
	 */
	void errorCallback(int ErrorCode, int SonCode, String Info);

	/**
	 * 音频输出数据
	 * 
	 * @param pcmData
	 * @param length
	 */
	void audioDataCallback(byte[] pcmData, int length, int sampleRate,
			int channelCount, int bitDepth);

	/**
	 * 视频解码数据
	 * 
	 */
	void videoDataCallback(byte[] videoData, int length, int width, int height);

}
