/*
 * Copies each checkbox's state into the shared cmsMenu.m_bAlmSel array, at the list index given
 * when the listener was built.
 */
package com.cms.iermu.cms;

import android.widget.CompoundButton;

class AlmCheckedListener implements CompoundButton.OnCheckedChangeListener{
	
	final cmsMenu.ItemAdapterAlm adapter;
	private final int position;
	
	AlmCheckedListener(final cmsMenu.ItemAdapterAlm adapter,final int position) {
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean  isChecked) {
		// position must be a valid index into m_bAlmSel.
		cmsMenu.m_bAlmSel[position] = isChecked;
	}
}
