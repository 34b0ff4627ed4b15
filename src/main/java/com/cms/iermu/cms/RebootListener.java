/*
 * Click handler for the reboot control. Instead of rebooting at once, it shows a confirmation
 * dialog. OK goes to RebootConfirmListener with the same context, camera control and device id.
 * The back button has no listener, so cancelling sends nothing.
 */
package com.cms.iermu.cms;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.baidu.baiducam.camapi.BaiduCam;
import com.cms.iermu.cmsUtils;

class RebootListener implements View.OnClickListener {
  private final Context c;
  private final BaiduCam cmsRtmpCtrl;
  private final String strDevID;

  RebootListener(Context c, BaiduCam cmsRtmpCtrl, String strDevID) {
    this.c = c;
    this.cmsRtmpCtrl = cmsRtmpCtrl;
    this.strDevID = strDevID;
  }

  @Override
  public void onClick(View v) {
    new AlertDialog.Builder(c).setTitle(cmsUtils.getRes(c, "app_name", "string"))
        .setMessage(c.getResources().getString(cmsUtils.getRes(c, "dev_reboot_tip", "string")))
        .setPositiveButton(cmsUtils.getRes(c, "btn_cam_ok", "string"), new RebootConfirmListener(this, c, cmsRtmpCtrl, strDevID))
        .setNegativeButton(cmsUtils.getRes(c, "btn_cam_back", "string"), null).show();
  }
}
