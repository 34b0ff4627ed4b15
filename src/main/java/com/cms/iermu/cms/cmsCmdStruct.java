package com.cms.iermu.cms;

/**
 * One device command or reply: main command, sub-command and parameter bytes. A new one carries
 * four zero parameter bytes.
 */
public class cmsCmdStruct {
	public byte cmsMainCmd;
	public byte cmsSubCmd;
	public byte[] bParams = new byte[4];
}
