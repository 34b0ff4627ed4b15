/*
 * Handles the OK button of the device on/off choice. It compares the chosen state with byte 2 of
 * the loaded parameters. Only when they differ does it open a confirmation dialog, whose OK button
 * passes everything to DevOnOffConfirmListener. The back button has no listener, so declining
 * sends nothing, and nothing is sent when the choice matches the current state.
 */
package com.cms.iermu.cms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.RadioButton;

import com.baidu.baiducam.camapi.BaiduCam;
import com.cms.iermu.cmsUtils;

class DevOnOffListener implements DialogInterface.OnClickListener {
  private final cmsCmdStruct cmsData;
  private final RadioButton rbOn;
  private final Context c;
  private final BaiduCam cmsRtmpCtrl;
  private final String strDevID;
  private final AlertDialog dlgMenu;
  private final Handler h_cam;

  DevOnOffListener(cmsCmdStruct cmsData, RadioButton rbOn, Context c, BaiduCam cmsRtmpCtrl, String strDevID, AlertDialog dlgMenu, Handler h_cam) {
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
    // In this comparison byte 2 is expected to be 0 for on and 3 for off. For example, with on
    // checked and bParams[2] == 0 the prompt is skipped, while bParams[2] == 3 asks for
    // confirmation. Any other stored value also triggers the prompt.
    if (cmsData.bParams[2] != ((rbOn.isChecked()) ? 0 : 3)) {
      // The message resource is chosen from the radio button, so the prompt matches the requested
      // state.
      new AlertDialog.Builder(c).setTitle(cmsUtils.getRes(c, "dev_on_off", "string"))
          .setMessage(c.getResources().getString(cmsUtils.getRes(c, ((rbOn.isChecked()) ? "dev_set_on_ask_tip" : "dev_set_off_ask_tip"), "string")))
          .setPositiveButton(cmsUtils.getRes(c, "btn_cam_ok", "string"), new DevOnOffConfirmListener(this, cmsData, rbOn, c, cmsRtmpCtrl, strDevID, dlgMenu, h_cam)).setNegativeButton(cmsUtils.getRes(c, "btn_cam_back", "string"), null).show();
    }
  }
}
