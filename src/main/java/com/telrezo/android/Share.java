/*
 * Click listener that shares the activity's pendingText; its static send is reused by the other
 * share listeners for their own texts and chooser titles.
 */
package com.telrezo.android;

import android.content.Intent;
import android.view.View;

/**
 * Shares the one-line summary of the connection through a send chooser.
 */
final class Share implements View.OnClickListener {
	final ActivityMessageHandler handler;

	Share(ActivityMessageHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onClick(View v) {
		send(handler.activity, handler.activity.pendingText, "Share Info");
	}

	static void send(TelrezoActivity activity, CharSequence text, String title) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text.toString());
		sendIntent.putExtra("description", text.toString());
		sendIntent.setType("text/plain");
		// The chooser makes the user pick a target each time instead of going to a default app.
		activity.startActivity(Intent.createChooser(sendIntent, title));
	}
}
