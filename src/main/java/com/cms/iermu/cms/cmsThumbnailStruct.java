package com.cms.iermu.cms;

/**
 * One recording thumbnail of a device: its time and image address.
 */
public class cmsThumbnailStruct {
	public String dev_ID;
	public long thumbnail_time;
	public String thumbnail_url;
}
