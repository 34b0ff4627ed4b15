/*
 * Mutable holder for one audio or video frame. DataClient's parser fills it, the decode threads
 * read it, and no setter checks its value.
 */
package szy.dataserver;

/**
 * 媒体帧
 */
public final class MediaFrame 
{
	
	/**
	 * 1 marks a key frame. FrameQueue admits only such frames after a flush, and DataClient sets 1
	 * on every audio frame.
	 */
	private int frameType;
	private int frameRate;
	private long timestamp;
	/**
	 * DataClient derives the audio payload size from the top four bits.
	 */
	private long audioInfo;
	/**
	 * DataClient fills width and height from single flag bits, and VideoDecodeThread passes them
	 * unchanged to the decoder.
	 */
	private int width;
	private int height;
	/**
	 * Index into VideoConfig.resolutions; a change makes VideoDecodeThread reinitialise its
	 * decoder.
	 */
	private int resolutionIndex;
	/**
	 * DataClient sets this only for audio frames.
	 */
	private int quality;
	//强制分辨率宽高，当此值是0时，用resolutionIndex的标识来设置分辨率大小
	private int decodeWidth;
	private int decodeHeight;
	/**
	 * Kept by its setter apart from data.length; VideoDecodeThread uses the array length instead.
	 */
	private int dataLength;
	private byte[] data;
	
	public MediaFrame(){
		decodeWidth = 0;
		decodeHeight = 0;
		dataLength = 0;
		data = null;
	}
	
	public final int getQuality(){
		return quality;
	}
	
	public final int getResolutionIndex(){
		return resolutionIndex;
	}
	
	public final int getWidth()
    {
        return width;
    }
	
	public final int getHeight()
    {
        return height;
    }
	
	/**
	 * 获取音频信息（格式、声道、位数、采样率）
	 * @return
	 */
	public final long getAudioInfo()
    {
        return audioInfo;
    }
	
	/**
	 * 获取帧类型，0-是p帧        1-是i帧
	 * @return
	 */
	public final int getFrameType()
    {
        return frameType;
    }
	
	/**
	 * 获取时间戳
	 * @return
	 */
	public final long getTimestamp()
    {
        return timestamp;
    }
	
	/**
	 * 获取数据大小
	 * @return
	 */
	public final int getDataLength()
    {
        return dataLength;
    }
	
	/**
	 * 获取数据
	 * @return
	 */
	public final byte[] getData()
    {
        return data;
    }
	
	public final int getFrameRate()
    {
        return frameRate;
    }
		
	public final void setData(byte[] value)
    {
        data = value;
    }
	
	public final void setDecodeWidth(int value)
    {
        decodeWidth = value;
    }
	
	public final void setAudioInfo(long value)
    {
        audioInfo = value;
    }
	
	public final void setDecodeHeight(int value)
    {
        decodeHeight = value;
    }
	
	/**
	 * 设置时间
	 * @param value
	 */
	public final void setTimestamp(long value)
    {
        timestamp = value;
    }
	
	public final void setQuality(int value)
    {
        quality = value;
    }
	
	public final void setResolutionIndex(int value)
    {
        resolutionIndex = value;
    }
	
	public final void setWidth(int value)
    {
        width = value;
    }
	
	public final void setHeight(int value)
    {
        height = value;
    }
	
	public final void setFrameType(int value)
    {
        frameType = value;
    }
	
	public final void setDataLength(int value)
    {
        dataLength = value;
    }
	
	public final void setFrameRate(int value)
    {
        frameRate = value;
    }
	
	public final int getDecodeWidth()
    {
        return decodeWidth;
    }
	
	public final int getDecodeHeight()
    {
        return decodeHeight;
    }
	
}
