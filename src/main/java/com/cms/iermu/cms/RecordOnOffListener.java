/*
 * Handles the OK button of the recording on/off choice. It asks for confirmation through
 * RecordOnOffConfirmListener only when the chosen state differs from byte 3 of the loaded
 * parameters, where 0 means on and 1 means off in this comparison. The back button has no
 * listener, so declining sends nothing.
 */
package com.cms.iermu.cms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.RadioButton;

import com.baidu.baiducam.camapi.BaiduCam;
import com.cms.iermu.cmsUtils;

class RecordOnOffListener implements DialogInterface.OnClickListener {
  private final cmsCmdStruct cmsData;
  private final RadioButton rbOn;
  private final Context c;
  private final BaiduCam cmsRtmpCtrl;
  private final String strDevID;

  RecordOnOffListener(cmsCmdStruct cmsData, RadioButton rbOn, Context c, BaiduCam cmsRtmpCtrl, String strDevID) {
    this.cmsData = cmsData;
    this.rbOn = rbOn;
    this.c = c;
    this.cmsRtmpCtrl = cmsRtmpCtrl;
    this.strDevID = strDevID;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // For example, off checked with bParams[3] == 1 skips the prompt, while bParams[3] == 0, or
    // any value other than 1, opens it.
    if (cmsData.bParams[3] != ((rbOn.isChecked()) ? 0 : 1)) {
      new AlertDialog.Builder(c).setTitle(cmsUtils.getRes(c, "dev_rec_set_onoff", "string"))
          .setMessage(c.getResources().getString(cmsUtils.getRes(c, ((rbOn.isChecked()) ? "dev_rec_set_on_ask_tip" : "dev_rec_set_off_ask_tip"), "string")))
          .setPositiveButton(cmsUtils.getRes(c, "btn_cam_ok", "string"), new RecordOnOffConfirmListener(this, cmsData, rbOn, c, cmsRtmpCtrl, strDevID))
          .setNegativeButton(cmsUtils.getRes(c, "btn_cam_back", "string"), null).show();
    }
  }
}
