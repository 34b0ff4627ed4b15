/*
 * Handles the OK button of the video direction choice. It compares the choice with byte 2 of the
 * loaded parameters, expecting 0 when rbNor is checked and 1 otherwise. Only when they differ does
 * it show a confirmation whose OK button hands the struct to VideoDirConfirmListener. The back
 * button only closes the dialog.
 */
package com.cms.iermu.cms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.RadioButton;

import com.baidu.baiducam.camapi.BaiduCam;
import com.cms.iermu.cmsUtils;

class VideoDirListener implements DialogInterface.OnClickListener {
  private final cmsCmdStruct cmsData;
  private final RadioButton rbNor;
  private final Context c;
  private final BaiduCam cmsRtmpCtrl;
  private final String strDevID;

  VideoDirListener(cmsCmdStruct cmsData, RadioButton rbNor, Context c, BaiduCam cmsRtmpCtrl, String strDevID) {
    this.cmsData = cmsData;
    this.rbNor = rbNor;
    this.c = c;
    this.cmsRtmpCtrl = cmsRtmpCtrl;
    this.strDevID = strDevID;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Any other stored value also opens the prompt; for example, 0xff reads back as byte -1, which
    // equals neither 0 nor 1. The message text is the same whichever button is checked.
    if (cmsData.bParams[2] != ((rbNor.isChecked()) ? 0 : 1)) {
      new AlertDialog.Builder(c).setTitle(cmsUtils.getRes(c, "dev_video_dir_set", "string")).setMessage(c.getResources().getString(cmsUtils.getRes(c, "dev_video_dir_set_tip", "string")))
          .setPositiveButton(cmsUtils.getRes(c, "btn_cam_ok", "string"), new VideoDirConfirmListener(this, cmsData, rbNor, c, cmsRtmpCtrl, strDevID)).setNegativeButton(cmsUtils.getRes(c, "btn_cam_back", "string"), null).show();
    }
  }
}
