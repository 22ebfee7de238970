package com.telrezo.android;

import android.view.View;

/**
 * Shares the list of the shown SSIDs through a send chooser.
 */
final class ShareShort implements View.OnClickListener {
	final ActivityMessageHandler activity;

	ShareShort(ActivityMessageHandler activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		Share.send(activity.activity, activity.activity.logText, "Share Scan Results");
	}
}
