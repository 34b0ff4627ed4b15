/*
 * Handles the share-device dialog's confirm button. It opens a second dialog that asks the user to
 * confirm cancelling, public sharing or private sharing, chosen from the checked radio buttons. On
 * confirm it dismisses cmsMenu.m_cmsDlg and posts what 1 to the handler. A background thread then
 * calls pcs.cancelShareDev or pcs.createShareDev and posts what 0, with arg1 set to 0 on success
 * or -1 on failure.
 */
package com.cms.iermu.cms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.RadioButton;

import com.cms.iermu.baidu.pcs.pcs;
import com.cms.iermu.cmsUtils;

class ShareDevClickListener implements DialogInterface.OnClickListener{
	
	private final RadioButton rbtnShareDevCancel;
	private final String sShareType;
	private final String strDevDesc;
	private final Context context;
	private final RadioButton rbtnShareDevPub;
	private final Handler handler;
	private final String strToken;
	private final String strDevID;
	
	ShareDevClickListener(	final	RadioButton rbtnShareDevCancel,
     								final	String sShareType,
     								final	String strDevDesc,
     								final	Context context,
     								final	RadioButton rbtnShareDevPub,
     								final 	Handler handler,
     								final 	String strToken,
     								final	String strDevID){
		this.rbtnShareDevCancel = rbtnShareDevCancel;
		this.sShareType = sShareType;
		this.strDevDesc = strDevDesc;
		this.context = context;
		this.rbtnShareDevPub = rbtnShareDevPub;
		this.handler = handler;
		this.strToken = strToken;
		this.strDevID = strDevID;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		// Cancel with share type "0" ends here after clearing the flag; cancel with any other type
		// still asks for confirmation.
		if(rbtnShareDevCancel.isChecked()){
			cmsUtils.setDlgShow(cmsMenu.m_cmsDlg,false);
			if (sShareType.equals("0")){
				return;
			}
		}
		
		// The flag is set true before the confirm dialog opens; both of its buttons set it false
		// again.
		cmsUtils.setDlgShow(cmsMenu.m_cmsDlg,true);
		new AlertDialog.Builder(context)
		.setTitle(rbtnShareDevCancel.isChecked() ? strDevDesc : context.getResources().getString( cmsUtils.getRes(context,"tip_share_dev_clare","string")))
		.setMessage(context.getResources().getString( cmsUtils.getRes(
				context,rbtnShareDevCancel.isChecked() ? "tip_share_dev_cancel_msg" : 
				rbtnShareDevPub.isChecked() ? "tip_share_dev_pub_msg" : "tip_share_dev_private_msg","string")))
		.setPositiveButton(cmsUtils.getRes(context,"btn_cam_ok","string"), 
						new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int which) { 
								// 点击事件
								cmsUtils.setDlgShow(cmsMenu.m_cmsDlg,false);
								cmsMenu.m_cmsDlg.dismiss();
								handler.sendMessage(handler.obtainMessage(1));	
								// The network calls run off the UI thread, and their results come
								// back only through the handler.
								new Thread(new Runnable(){
							    	@Override
									public void run() {
							    		Message msg = new Message();
							    		
							    		// The radio buttons are read at run time on this thread,
							    		// not captured when the button was clicked.
							    		if(rbtnShareDevCancel.isChecked()){
							    			boolean ret = pcs.cancelShareDev(
													strToken,
													strDevID);
							    			msg.arg1 = ret == true ? 0 : -1;
							    		}else{
											String[]  arraySharDev = pcs.createShareDev(
																		strToken,
																		strDevID, 
							    										rbtnShareDevPub.isChecked() ? "1" : "2");
							    			msg.arg1 = (arraySharDev != null) ? 0 : -1;
							    			// msg.obj holds the returned array, or null when
							    			// creating the share failed.
							    			msg.obj = arraySharDev;
							    		}
							    		msg.what = 0;
								    	handler.sendMessage(msg);	    	
									}
							    }).start();
							}
				}).setNegativeButton(cmsUtils.getRes(context,"btn_cam_back","string"),new DialogInterface.OnClickListener(){ 
					public void onClick(DialogInterface dialog, int whichButton) {
						cmsUtils.setDlgShow(cmsMenu.m_cmsDlg,false);
					}
				}).show();
	}
}
