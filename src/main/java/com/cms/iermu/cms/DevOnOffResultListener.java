/*
 * When the success dialog is acknowledged, reports the new on/off state to the camera handler
 * h_cam. The message has what 0x1010, with arg1 set to 1 for on and 0 for off.
 */
package com.cms.iermu.cms;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.RadioButton;

class DevOnOffResultListener implements DialogInterface.OnClickListener {
  private final RadioButton rbOn;
  private final Handler h_cam;

  DevOnOffResultListener(DevOnOffHandler devOnOffHandler, RadioButton rbOn, Handler h_cam) {
    this.rbOn = rbOn;
    this.h_cam = h_cam;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    Message msg = new Message();
    msg.what = 0x1010;
    // The state is read from the radio button at click time, not when the dialog was built.
    msg.arg1 = (rbOn.isChecked()) ? 1 : 0;
    h_cam.sendMessage(msg);
  }
}
