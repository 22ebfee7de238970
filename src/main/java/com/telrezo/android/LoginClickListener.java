package com.telrezo.android;

import android.view.View;

/**
 * Tapping starts the login flow on the handler's activity.
 */
final class LoginClickListener implements View.OnClickListener {
	final ActivityMessageHandler activity;

	LoginClickListener(ActivityMessageHandler activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.activity.showLoginDialog();
	}
}
