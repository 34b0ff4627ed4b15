/*
 * Runs when the user confirms switching the device on or off. It fills the shared command struct
 * with main command 72 and a sub-command picked from the radio button. It then passes the struct
 * to cmsMenu.setDevParam together with a DevOnOffHandler, which receives the result and reports
 * it.
 */
package com.cms.iermu.cms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.RadioButton;

import com.baidu.baiducam.camapi.BaiduCam;

class DevOnOffConfirmListener implements DialogInterface.OnClickListener {
  private final cmsCmdStruct cmsData;
  private final RadioButton rbOn;
  private final Context c;
  private final BaiduCam cmsRtmpCtrl;
  private final String strDevID;
  private final AlertDialog dlgMenu;
  private final Handler h_cam;

  DevOnOffConfirmListener(DevOnOffListener devOnOffListener, cmsCmdStruct cmsData, RadioButton rbOn, Context c, BaiduCam cmsRtmpCtrl, String strDevID, AlertDialog dlgMenu, Handler h_cam) {
    this.cmsData = cmsData;
    this.rbOn = rbOn;
    this.c = c;
    this.cmsRtmpCtrl = cmsRtmpCtrl;
    this.strDevID = strDevID;
    this.dlgMenu = dlgMenu;
    this.h_cam = h_cam;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // A new handler is built on each confirm and carries the context, menu dialog, radio button
    // and camera handler it needs to report the result.
    Handler h = new DevOnOffHandler(this, c, dlgMenu, rbOn, h_cam);

    // 发消息
    cmsData.cmsMainCmd = 72;
    // Sub-command 13 is used when the on button is checked and 12 otherwise. bParams is left as it
    // is here.
    cmsData.cmsSubCmd = (rbOn.isChecked()) ? (byte) 13 : (byte) 12;
    cmsMenu.setDevParam(c, cmsRtmpCtrl, cmsData, strDevID, h);
  }
}
