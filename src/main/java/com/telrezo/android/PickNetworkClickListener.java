/*
 * Opens the system Wi-Fi network picker through the PICK_WIFI_NETWORK intent action, and shows a
 * toast asking the user to come back afterwards.
 */
package com.telrezo.android;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

final class PickNetworkClickListener implements View.OnClickListener {
	final ActivityMessageHandler handler;

	PickNetworkClickListener(ActivityMessageHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onClick(View v) {
		handler.activity.startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
		Toast.makeText(handler.activity, "Edit Wi-Fi settings then return", Toast.LENGTH_SHORT).show();
	}
}
