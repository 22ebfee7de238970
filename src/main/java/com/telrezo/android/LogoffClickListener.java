package com.telrezo.android;

import android.view.View;
import android.widget.Toast;

/**
 * Starts logoff and shows a toast at once, without waiting for the result.
 */
final class LogoffClickListener implements View.OnClickListener {
	final ActivityMessageHandler activity;

	LogoffClickListener(ActivityMessageHandler activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.activity.notifyService();
		Toast.makeText(activity.activity, "Logging off...", Toast.LENGTH_SHORT).show();
	}
}
