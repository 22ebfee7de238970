/*
 * Takes a single accurate location fix for the map: it moves the view there, marks it with one
 * overlay and refreshes the signals. Fixes coarser than 30 metres are ignored. The first fix
 * accepted ends location updates, so later fixes are not processed.
 */
package com.telrezo.android;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

public final class HotspotLocationListener implements LocationListener {
	final HotspotMap map;

	public HotspotLocationListener(HotspotMap map) {
		this.map = map;
	}

	@Override
	public final void onLocationChanged(Location location) {
		if (location == null || location.getAccuracy() > 30.0f) { return; }

		List<Overlay> overlays = map.mapView.getOverlays();

		if (map.overlay != null) {
			// The previous marker overlay is removed first, so the map never shows more than one
			// current-position marker.
			overlays.remove(map.overlay);
		}
	
		// GeoPoint takes microdegrees, so a latitude of 51.5 becomes 51500000.
		int lat = (int) (location.getLatitude() * 1E6);
		int lng = (int) (location.getLongitude() * 1E6);
		
		map.lastLocation = new GeoPoint(lat, lng);
	
		map.mapController.animateTo(map.lastLocation);

		Drawable drawable = map.getResources().getDrawable(R.drawable.ic_maps_indicator_current_position);
		
		LocationOverlay itemizedOverlay = new LocationOverlay(map, drawable);
	
		map.overlay = itemizedOverlay;
	
		OverlayItem overlayItem = new OverlayItem(map.lastLocation, "Current location", null);
	
		itemizedOverlay.addOverlay(overlayItem);
	
		overlays.add(itemizedOverlay);

		// Signals are refreshed after lastLocation is set, so the refresh sees the new position.
		map.refreshSignals();

		// stop further updates
		if (map.locationListener != null) {
			// Removing the updates and clearing the listener makes this a one-shot fix.
			map.locationManager.removeUpdates(map.locationListener);
			map.clearLocationListener();
		}
	}

	/**
	 * Provider and status changes are ignored.
	 */
	@Override
	public final void onProviderDisabled(String provider) {
	}

	@Override
	public final void onProviderEnabled(String provider) {
	}

	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
