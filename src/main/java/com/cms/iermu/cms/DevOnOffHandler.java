/*
 * Receives the outcome of the on/off command. It first dismisses the shared connection dialog in
 * cmsMenu. On what == 0 it closes the settings menu and shows a success dialog whose OK button
 * goes to DevOnOffResultListener. On any other code it shows msg.obj as a short toast.
 */
package com.cms.iermu.cms;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.RadioButton;
import android.widget.Toast;

import com.cms.iermu.cmsUtils;

class DevOnOffHandler extends Handler {
  private final Context c;
  private final AlertDialog dlgMenu;
  private final RadioButton rbOn;
  private final Handler h_cam;

  DevOnOffHandler(DevOnOffConfirmListener devOnOffConfirmListener, Context c, AlertDialog dlgMenu, RadioButton rbOn, Handler h_cam) {
    super();
    this.c = c;
    this.dlgMenu = dlgMenu;
    this.rbOn = rbOn;
    this.h_cam = h_cam;
  }

  @Override
  public void handleMessage(Message msg) {
    String strErrTip = c.getString(cmsUtils.getRes(c, "tip_savemenu_ok", "string"));

    // The static progress dialog is closed and cleared before either branch runs, so it goes away
    // whether the command succeeded or failed.
    if (cmsMenu.m_cmsConnDlg != null) {
      cmsMenu.m_cmsConnDlg.dismiss();
      cmsMenu.m_cmsConnDlg = null;
    }

    if (msg.what == 0) {
      strErrTip = c.getString(cmsUtils.getRes(c, "dev_on_off_ok_tip", "string"));
      // dlgMenu may be null. The success dialog is built on c rather than on the menu, so it still
      // shows after the menu is closed.
      if (dlgMenu != null) {
        dlgMenu.dismiss();
      }
      new AlertDialog.Builder(c).setTitle(cmsUtils.getRes(c, "dev_on_off", "string")).setMessage(strErrTip)
          .setPositiveButton(cmsUtils.getRes(c, "btn_cam_ok", "string"), new DevOnOffResultListener(this, rbOn, h_cam)).show();
    }
    else {
      // On non-zero codes obj must be a String, or null, for this cast to succeed.
      strErrTip = (String) msg.obj;
      Toast.makeText(c, strErrTip, Toast.LENGTH_SHORT).show();
    }
  }
}
