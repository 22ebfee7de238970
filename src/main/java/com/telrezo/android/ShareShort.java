package com.telrezo.android;

import android.view.View;

/**
 * Shares the list of the shown SSIDs through a send chooser.
 */
final class ShareShort implements View.OnClickListener {
	final ActivityMessageHandler handler;

	ShareShort(ActivityMessageHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onClick(View v) {
		Share.send(handler.activity, handler.activity.logText, "Share Scan Results");
	}
}
