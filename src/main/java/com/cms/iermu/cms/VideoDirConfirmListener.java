/*
 * Sends the video direction setting after confirmation. It uses command 75/43, the same pair the
 * recording switch uses, with all parameter bytes set to 0xff except byte 2. Byte 2 is 0 when
 * rbNor is checked and 1 otherwise. No result handler is passed to cmsMenu.setDevParam.
 */
package com.cms.iermu.cms;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.RadioButton;

import com.baidu.baiducam.camapi.BaiduCam;

class VideoDirConfirmListener implements DialogInterface.OnClickListener {
  private final cmsCmdStruct cmsData;
  private final RadioButton rbNor;
  private final Context c;
  private final BaiduCam cmsRtmpCtrl;
  private final String strDevID;

  VideoDirConfirmListener(VideoDirListener vidDirListener, cmsCmdStruct cmsData, RadioButton rbNor, Context c, BaiduCam cmsRtmpCtrl, String strDevID) {
    this.cmsData = cmsData;
    this.rbNor = rbNor;
    this.c = c;
    this.cmsRtmpCtrl = cmsRtmpCtrl;
    this.strDevID = strDevID;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // 发消息
    cmsData.cmsMainCmd = 75;
    cmsData.cmsSubCmd = 43;
    // Byte 3 is reset to 0xff as well, so with rbNor checked the array starts ff ff 00 ff, and
    // only byte 2 differs from the fill.
    for (int i = 0; i < cmsData.bParams.length; i++) {
      cmsData.bParams[i] = (byte) 0xff;
    }
    cmsData.bParams[2] = (byte) ((rbNor.isChecked()) ? 0 : 1);

    cmsMenu.setDevParam(c, cmsRtmpCtrl, cmsData, strDevID, null);
  }
}
