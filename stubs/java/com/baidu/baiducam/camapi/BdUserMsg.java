// Stand-in for the camera control channel SDK's message (see BaiduCam): what one command carries.
package com.baidu.baiducam.camapi;

public class BdUserMsg {
	public String cmd;
	public String userData;
	public String devType;
	public String devId;
}
