package com.telrezo.android;

import android.view.View;

/**
 * Shares the report of each shown signal through a send chooser.
 */
final class ShareLong implements View.OnClickListener {
	final ActivityMessageHandler handler;

	ShareLong(ActivityMessageHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onClick(View v) {
		Share.send(handler.activity, handler.activity.reportText, "Share Scan Report");
	}
}
