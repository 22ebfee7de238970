/*
 * Opens the activity's login dialog when the "Internet Status" row shown in the Login state is
 * tapped.
 */
package com.telrezo.android;

import android.view.View;

final class LoginClickListener implements View.OnClickListener {
	final ActivityMessageHandler handler;

	LoginClickListener(ActivityMessageHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onClick(View v) {
		handler.activity.showLoginDialog();
	}
}
