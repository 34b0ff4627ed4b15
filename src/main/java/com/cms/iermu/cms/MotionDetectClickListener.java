/*
 * Handles a dialog button click by turning motion-detection push on or off for one device. If an
 * IMSI is known, it builds a command with main code 0x48 and sends it through
 * cmsMenu.sendCmdViaRtmp. Sub code 0x05 carries the IMSI, client ID and channel ID, and sub code
 * 0x06 carries the IMSI only. A successful reply applies the checkbox state through
 * cmsMenu.setMotionDetect. Any failure posts a message with what -1 and a connection-error string
 * to the handler.
 */
package com.cms.iermu.cms;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.widget.CheckBox;

import com.baidu.baiducam.camapi.BaiduCam;
import com.cms.iermu.baidu.push.pushutils;
import com.cms.iermu.cmsUtils;

class MotionDetectClickListener implements DialogInterface.OnClickListener{
	
	private final CheckBox ckAlmOn;
	private final String strIMSI ;
	private final String clientId;
	private final String channelId;
	private final Context context;
	private final BaiduCam cmsRtmpCtrl;
	private final String strDevID;
	private final Handler handler;
	
	MotionDetectClickListener(final CheckBox ckAlmOn,
     								final String strIMSI,
     								final String clientId,
     								final String channelId,
     								final Context context,
     								final BaiduCam cmsRtmpCtrl,
     								final String strDevID,
     								final Handler handler){
		this.ckAlmOn = ckAlmOn;
		this.strIMSI = strIMSI;
		this.clientId = clientId;
		this.channelId = channelId;
		this.context = context;
		this.cmsRtmpCtrl = cmsRtmpCtrl;
		this.strDevID = strDevID;
		this.handler = handler;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {

		// The checkbox is read once here to choose the payload; the reply callback reads it again
		// when it runs.
		final boolean bAlmON  = ckAlmOn.isChecked();
		// With no IMSI, nothing is built or sent and the click has no effect.
		if(strIMSI != null){
			final byte[]bIMSI = strIMSI.getBytes();
			final byte[]bUserID = clientId.getBytes();
			final byte[]bChID = channelId.getBytes();
			final cmsCmdStruct cmdPush = new cmsCmdStruct();
			cmdPush.cmsMainCmd = (byte) 0x48;
			final byte[] newB;
			if(bAlmON){
				// enable push: IMSI, client ID and channel ID in 32-byte slots
				pushutils.resumePushService(context);
				// 96 bytes are three zero-filled 32-byte slots at offsets 0, 32 and 64; a string
				// longer than 32 bytes makes arraycopy throw.
				newB = new byte[96];
				for(int i = 0; i < newB.length ;i++){
					newB[i] = 0x0;
				}
			    System.arraycopy(bIMSI, 0, newB, 0, bIMSI.length);
			    System.arraycopy(bUserID, 0, newB, 32, bUserID.length);
			    System.arraycopy(bChID, 0, newB, 64, bChID.length);
				cmdPush.cmsSubCmd = (byte) 0x05;
			}else{
				// disable push: IMSI only
				newB = new byte[32];
				for(int i = 0; i < newB.length ;i++){
					newB[i] = 0x0;
				}
			    System.arraycopy(bIMSI, 0, newB, 0, bIMSI.length);
			    // The last byte is forced to zero, so a 32-byte IMSI keeps only its first 31
			    // bytes.
			    newB[31] = 0;
				cmdPush.cmsSubCmd = (byte) 0x06;
			}
			BaiduCam.OnCommandResultListener msgDevRet = new BaiduCam.OnCommandResultListener(){
    	    	@Override
    	    	public void onCommandCallback(int resStatus, String userData, String errorInfo) {
    	    		// Success needs status 0, a non-null reply and no "error" substring in it.
    	    		if(resStatus == 0 && userData != null && userData.indexOf("error") < 0){
    	    			Log.d("tanhx", "from " + strDevID + " callback msg is " + userData);
    	    			cmsMenu.setMotionDetect(context,handler,cmsRtmpCtrl,strDevID,ckAlmOn.isChecked());
    	    		}
    	    		else{
    	    			// refused or not sent: motion detection stays as it was
    	    			handler.sendMessage(handler.obtainMessage(-1, context.getString(cmsUtils.getRes(context, "tip_dev_conn_err", "string"))));
    	    		}
    	    	}
    	    };
			
    	    int iLen = newB.length;
    	    cmdPush.bParams = new byte[iLen];
    	    System.arraycopy(newB, 0, cmdPush.bParams, 0, iLen);
    	    
    		int ret = cmsMenu.sendCmdViaRtmp(cmsRtmpCtrl,cmdPush,strDevID,msgDevRet);
    		cmsMenu.showConnTip(context);
    		// A non-zero send result goes through the same callback, so the error tip is shown as
    		// if the device had refused.
    		if(ret != 0){
    			msgDevRet.onCommandCallback(ret, null, null);
    		}
		}
	
	}
}
