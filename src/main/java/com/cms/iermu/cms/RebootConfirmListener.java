/*
 * OK-button handler of the reboot prompt. It passes the stored context, camera control and device
 * id to cmsMenu.rebootDev, so the reboot is requested only after the user confirms in
 * RebootListener's dialog.
 */
package com.cms.iermu.cms;

import android.content.Context;
import android.content.DialogInterface;

import com.baidu.baiducam.camapi.BaiduCam;

class RebootConfirmListener implements DialogInterface.OnClickListener {
  private final Context c;
  private final BaiduCam cmsRtmpCtrl;
  private final String strDevID;

  RebootConfirmListener(RebootListener rebootListener, Context c, BaiduCam cmsRtmpCtrl, String strDevID) {
    this.c = c;
    this.cmsRtmpCtrl = cmsRtmpCtrl;
    this.strDevID = strDevID;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    cmsMenu.rebootDev(c, cmsRtmpCtrl, strDevID);
  }
}
