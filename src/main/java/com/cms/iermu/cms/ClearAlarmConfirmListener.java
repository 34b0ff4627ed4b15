/*
 * Handles the confirm button of the clear-alarm dialog. It deletes every alarm row flagged in
 * cmsMenu.m_bAlmSel from the alarm table, then reloads the rows for the same natid into
 * cmsMenu.m_alminfoRows and rebinds the list view. The row list and the selection flags are static
 * state shared with cmsMenu and ClearAlarmListener.
 */
package com.cms.iermu.cms;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;

import com.evvaNix.WebCamViewer.database.AlminfoRow;
import com.evvaNix.WebCamViewer.database.WebCamCamerasDb;

import java.util.ArrayList;

class ClearAlarmConfirmListener implements DialogInterface.OnClickListener {
  private final WebCamCamerasDb dbhelper;
  private final ListView lstAlminfo;
  private final Context c;

  ClearAlarmConfirmListener(ClearAlarmListener clearAlarmListener, WebCamCamerasDb dbhelper, ListView lstAlminfo, Context c) {
    this.dbhelper = dbhelper;
    this.lstAlminfo = lstAlminfo;
    this.c = c;
  }

  @Override
  public void onClick(DialogInterface dialog, int whichButton) {
    // natid is read from the first row before any deletion, because the list is cleared and
    // replaced afterwards. ClearAlarmListener only opens this dialog when the list is non-empty.
    String natid = cmsMenu.m_alminfoRows.get(0).natid;
    for (int i = 0; i < cmsMenu.m_alminfoRows.size(); i++) {
      // m_bAlmSel is indexed in step with the row list, so it must be at least as long as the
      // list.
      if (cmsMenu.m_bAlmSel[i])
        dbhelper.deleteRow(cmsMenu.m_alminfoRows.get(i)._id, WebCamCamerasDb.TABLE_ALM_INFO);
    }
    if (cmsMenu.m_alminfoRows != null) {
      cmsMenu.m_alminfoRows.clear();
      cmsMenu.m_alminfoRows = null;
    }
    // The reloaded rows replace the list, and the same selection array is passed unchanged to the
    // new adapter.
    cmsMenu.m_alminfoRows = (ArrayList<AlminfoRow>) (dbhelper.fetchAlminfoRowByNatID(natid));
    lstAlminfo.setAdapter(new cmsMenu.ItemAdapterAlm(c, cmsMenu.m_alminfoRows, cmsMenu.m_bAlmSel));
  }
}
