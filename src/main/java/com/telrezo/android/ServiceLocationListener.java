/*
 * Keeps the service's lastLocation up to date with each location fix while the service is running.
 * Once service.stopping is set, new fixes are dropped. Provider and status callbacks only log, and
 * only in debug mode.
 */
package com.telrezo.android;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

final class ServiceLocationListener implements LocationListener {
	final TelrezoService service;

	ServiceLocationListener(TelrezoService service) {
		this.service = service;
	}

	@Override
	public final void onLocationChanged(Location location) {
		if (service.stopping) {
			return;
		}
		// The fix is stored as delivered; no accuracy check is applied here.
		service.lastLocation = location;
	}

	@Override
	public final void onProviderDisabled(String provider) {
		if (WifiUtils.debug) { Log.d("TelrezoService", "LocationListener.onProviderDisabled()"); }
	}

	@Override
	public final void onProviderEnabled(String provider) {
		if (WifiUtils.debug) { Log.d("TelrezoService", "LocationListener.onProviderEnabled()"); }
	}

	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {
		if (WifiUtils.debug) { Log.d("TelrezoService", "LocationListener.onStatusCahnged()"); }
	}
}
