/*
 * Asks the user to confirm clearing alarm records before any are deleted. The OK button hands the
 * database helper, list view and context to a ClearAlarmConfirmListener, which does the deletion.
 * The neutral cancel button has no listener, so it only closes the dialog.
 */
package com.cms.iermu.cms;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.cms.iermu.cmsUtils;
import com.evvaNix.WebCamViewer.database.WebCamCamerasDb;

class ClearAlarmListener implements View.OnClickListener {
  private final Context c;
  private final WebCamCamerasDb dbhelper;
  private final ListView lstAlminfo;

  ClearAlarmListener(Context c, WebCamCamerasDb dbhelper, ListView lstAlminfo) {
    this.c = c;
    this.dbhelper = dbhelper;
    this.lstAlminfo = lstAlminfo;
  }

  @Override
  public void onClick(View v) {
    // With no loaded rows there is nothing to delete, and the confirm step reads the first row, so
    // no dialog is shown.
    if (cmsMenu.m_alminfoRows == null || cmsMenu.m_alminfoRows.size() == 0)
      return;
    new AlertDialog.Builder(c).setTitle(cmsUtils.getRes(c, "app_name", "string"))
        .setMessage(cmsUtils.getRes(c, "tip_del_alm_rec_all", "string"))
        .setPositiveButton(cmsUtils.getRes(c, "btn_cam_ok", "string"), new ClearAlarmConfirmListener(this, dbhelper, lstAlminfo, c))
        .setNeutralButton(cmsUtils.getRes(c, "btn_cam_cancel", "string"), null).create().show();
  }
}
