/*
 * Cancels the dialog whose button was pressed; the map reference is only stored.
 */
package com.telrezo.android;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnClickListener {
	final HotspotMap map;

	CancelDialogListener(HotspotMap map) {
		this.map = map;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}
