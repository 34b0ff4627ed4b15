/*
 * Turns the JSON reply to the device-info query into a Handler message. A reply is accepted only
 * when resStatus is 0 and the text has no "error" substring. In that case main_cmd, sub_cmd and
 * the hex params string are unpacked into a new cmsCmdStruct, which is sent with what 0. Parse
 * failures and rejected replies both send what -1 with the connection-error text, and one message
 * is posted per callback.
 */
package com.cms.iermu.cms;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.baidu.baiducam.camapi.BaiduCam;
import com.cms.iermu.cmsUtils;

import org.json.JSONObject;

class FetchDevInfoCallback implements BaiduCam.OnCommandResultListener {
  private final Context c;
  private final Handler h;

  FetchDevInfoCallback(FetchDevInfoTask fetchDevInfoTask, Context c, Handler h) {
    this.c = c;
    this.h = h;
  }

  @Override
  public void onCommandCallback(int resStatus, String userData, String errorInfo) {
    cmsCmdStruct cmsData = new cmsCmdStruct();
    Message msg = new Message();
    String strErrTip = "";

    // The substring test rejects any reply that contains "error" anywhere, even inside a field
    // value.
    if (resStatus == 0 && userData.indexOf("error") < 0 ) {
      try {
        JSONObject cmsuserData = new JSONObject(userData);

        // The JSON ints are narrowed to byte, so values above 127 wrap; for example, 200 becomes
        // -56.
        cmsData.cmsMainCmd = (byte)cmsuserData.getInt("main_cmd");
        cmsData.cmsSubCmd = (byte)cmsuserData.getInt("sub_cmd");
        cmsData.bParams = cmsUtils.hexStringToBytes(cmsuserData.getString("params"));
        msg.what = 0;
        msg.obj = cmsData;
      } catch (Exception e) {
        strErrTip = c.getString(cmsUtils.getRes(c, "tip_dev_conn_err", "string"));
        msg.obj = strErrTip;
        msg.what = -1;
        e.printStackTrace();
      }
    } else {
      strErrTip = c.getString(cmsUtils.getRes(c, "tip_dev_conn_err", "string"));
      msg.what = -1;
      msg.obj = strErrTip;
    }

    h.sendMessage(msg);
  }
}
