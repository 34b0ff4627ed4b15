/*
 * Runnable that sends the fixed device-info query, main command 74 and sub-command 40, through
 * cmsMenu.sendCmdViaRtmp, with FetchDevInfoCallback delivering the reply to h. If the send itself
 * returns non-zero, the task posts a what -1 message with the connection-error text.
 */
package com.cms.iermu.cms;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.baidu.baiducam.camapi.BaiduCam;
import com.cms.iermu.cmsUtils;

class FetchDevInfoTask implements Runnable {
  private final BaiduCam cmsRtmpCtrl;
  private final String strDevID;
  private final Context c;
  private final Handler h;

  FetchDevInfoTask(BaiduCam cmsRtmpCtrl, String strDevID, Context c, Handler h) {
    this.cmsRtmpCtrl = cmsRtmpCtrl;
    this.strDevID = strDevID;
    this.c = c;
    this.h = h;
  }

  @Override
  public void run() {
    // A fresh struct is built on each run, so nothing from earlier commands is reused.
    cmsCmdStruct cmsData = new cmsCmdStruct();

    cmsData.cmsMainCmd = 74;
    cmsData.cmsSubCmd = 40;
    BaiduCam.OnCommandResultListener msgDevRet = new FetchDevInfoCallback(this, c, h);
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
