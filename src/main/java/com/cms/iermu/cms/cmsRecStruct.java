/*
 * Plain holder for one recording's start and end times, stream id and alarm flag.
 */
package com.cms.iermu.cms;

public class cmsRecStruct {
	public long rec_start_time;
	public long rec_end_time;
	public String rec_stream_id;
	public boolean rec_alarm;
}
