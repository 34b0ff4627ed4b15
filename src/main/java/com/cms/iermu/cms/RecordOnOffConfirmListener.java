/*
 * Sends the recording on/off setting after the user confirms. It uses command 75/43 with every
 * parameter byte set to 0xff except byte 3, which carries 0 for on and 1 for off. No result
 * handler is passed to cmsMenu.setDevParam.
 */
package com.cms.iermu.cms;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.RadioButton;

import com.baidu.baiducam.camapi.BaiduCam;

class RecordOnOffConfirmListener implements DialogInterface.OnClickListener {
  private final cmsCmdStruct cmsData;
  private final RadioButton rbOn;
  private final Context c;
  private final BaiduCam cmsRtmpCtrl;
  private final String strDevID;

  RecordOnOffConfirmListener(RecordOnOffListener recOnOffListener, cmsCmdStruct cmsData, RadioButton rbOn, Context c, BaiduCam cmsRtmpCtrl, String strDevID) {
    this.cmsData = cmsData;
    this.rbOn = rbOn;
    this.c = c;
    this.cmsRtmpCtrl = cmsRtmpCtrl;
    this.strDevID = strDevID;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // 发消息
    cmsData.cmsMainCmd = 75;
    cmsData.cmsSubCmd = 43;
    // All bytes are first set to 0xff and then only byte 3 changes; with on checked the array
    // starts ff ff ff 00. This overwrites the loaded values in this struct, so any later read of
    // bParams sees these bytes.
    for (int i = 0; i < cmsData.bParams.length; i++) {
      cmsData.bParams[i] = (byte) 0xff;
    }
    cmsData.bParams[3] = (byte) ((rbOn.isChecked()) ? 0 : 1);
    cmsMenu.setDevParam(c, cmsRtmpCtrl, cmsData, strDevID, null);
  }
}
