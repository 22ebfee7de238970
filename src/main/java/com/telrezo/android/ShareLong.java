package com.telrezo.android;

import android.view.View;

/**
 * Shares the report of each shown signal through a send chooser.
 */
final class ShareLong implements View.OnClickListener {
	final ActivityMessageHandler activity;

	ShareLong(ActivityMessageHandler activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		Share.send(activity.activity, activity.activity.reportText, "Share Scan Report");
	}
}
