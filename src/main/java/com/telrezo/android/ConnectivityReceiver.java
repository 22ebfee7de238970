/*
 * Starts the app's own service only when the autoStart preference is on and the active network is
 * Wi-Fi. The preference is checked first, so with autoStart off the network is never queried. When
 * there is no active network, or it is of any other type, nothing happens.
 */
package com.telrezo.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

public class ConnectivityReceiver extends BroadcastReceiver {
	private String tag = "TelrezoService/ConnectivityReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (WifiUtils.debug)
			Log.d(tag, intent.toString());
		
		boolean autoStart = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autoStart", false);
		
		if (autoStart) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			
			if (info != null) {
				switch (info.getType()) {
				case ConnectivityManager.TYPE_WIFI:
					Intent serviceIntent = new Intent();
					serviceIntent.putExtra("autoStart", true);
					serviceIntent.setAction("com.telrezo.android.TelrezoService");
					// Limiting the intent to this app's package means only this app's service can
					// match the action.
					serviceIntent.setPackage(context.getPackageName());
					context.startService(serviceIntent);
					break;
				}
			}
		}
	}
}
