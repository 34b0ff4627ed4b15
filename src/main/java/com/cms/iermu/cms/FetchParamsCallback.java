/*
 * Converts the reply to a parameter query into a Handler message with three outcomes. It sends
 * what 0 with a filled cmsCmdStruct when param_len is positive, and what -2 with no obj when
 * param_len is not positive. It sends what -1 with the connection-error text when the status is
 * non-zero, the reply contains "error", or parsing fails.
 */
package com.cms.iermu.cms;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.baidu.baiducam.camapi.BaiduCam;
import com.cms.iermu.cmsUtils;

import org.json.JSONObject;

class FetchParamsCallback implements BaiduCam.OnCommandResultListener {
  private final Context c;
  private final Handler h;

  FetchParamsCallback(FetchParamsTask fetchParamsTask, Context c, Handler h) {
    super();
    this.c = c;
    this.h = h;
  }

  @Override
  public void onCommandCallback(int resStatus, String userData, String errorInfo) {
    cmsCmdStruct cmsData = new cmsCmdStruct();
    Message msg = new Message();
    String strErrTip = "";

    if (resStatus == 0 && userData.indexOf("error") < 0 ) {
      try {
        JSONObject cmsuserData = new JSONObject(userData);

        // A missing param_len key throws JSONException and ends in the catch as -1, not -2. A zero
        // or negative length gives -2.
        if (cmsuserData.getInt("param_len") > 0) {
          cmsData.cmsMainCmd = (byte) cmsuserData.getInt("main_cmd");
          cmsData.cmsSubCmd = (byte) cmsuserData.getInt("sub_cmd");
          // The hex string is decoded into a new array that replaces the struct's bParams.
          cmsData.bParams = cmsUtils.hexStringToBytes(cmsuserData.getString("params"));
          msg.what = 0;
          msg.obj = cmsData;
        } else
          msg.what = -2;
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
