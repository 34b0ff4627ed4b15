/*
 * Runnable that sends a command struct built by the caller through cmsMenu.sendCmdViaRtmp, with
 * FetchParamsCallback turning the reply into a message for h. It does not set the command codes
 * itself, so the caller must fill cmsData first. A non-zero send result posts what -1 with the
 * connection-error text.
 */
package com.cms.iermu.cms;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.baidu.baiducam.camapi.BaiduCam;
import com.cms.iermu.cmsUtils;

class FetchParamsTask implements Runnable {
  private final BaiduCam cmsRtmpCtrl;
  private final cmsCmdStruct cmsData;
  private final String strDevID;
  private final Context c;
  private final Handler h;

  FetchParamsTask(BaiduCam cmsRtmpCtrl, cmsCmdStruct cmsData, String strDevID, Context c, Handler h) {
    this.cmsRtmpCtrl = cmsRtmpCtrl;
    this.cmsData = cmsData;
    this.strDevID = strDevID;
    this.c = c;
    this.h = h;
  }

  @Override
  public void run() {
    BaiduCam.OnCommandResultListener msgDevRet = new FetchParamsCallback(this, c, h);
    int ret = cmsMenu.sendCmdViaRtmp(cmsRtmpCtrl, cmsData, strDevID, msgDevRet);
    if (ret != 0) {
      String strErrTip = c.getString(cmsUtils.getRes(c, "tip_dev_conn_err", "string"));
      Message msg = new Message();
      msg.obj = strErrTip;
      msg.what = -1;
      h.sendMessage(msg);
    }
  }
}
