/*
 * Asks the activity to log off and then shows a short "Logging off..." toast. The toast appears
 * once requestLogoff() returns.
 */
package com.telrezo.android;

import android.view.View;
import android.widget.Toast;

final class LogoffClickListener implements View.OnClickListener {
	final ActivityMessageHandler handler;

	LogoffClickListener(ActivityMessageHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onClick(View v) {
		handler.activity.requestLogoff();
		Toast.makeText(handler.activity, "Logging off...", Toast.LENGTH_SHORT).show();
	}
}
