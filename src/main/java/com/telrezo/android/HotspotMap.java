/*
 * Map screen that opens the hotspot database and asks for GPS updates in onCreate, then lets
 * refreshSignals draw the recorded hotspots near lastLocation as two marker overlays, one for open
 * networks and one for secured ones. signalOverlays remembers which overlays refreshSignals added,
 * so each refresh removes exactly those and leaves any other overlay on the map. onDestroy undoes
 * both setups: it removes the listener from the LocationManager and closes the database.
 */
package com.telrezo.android;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Waits for a good GPS fix (HotspotLocationListener), centres on it and shows the recorded
 * hotspots around it.
 */
public class HotspotMap extends MapActivity {

	/** Half the side, in degrees, of the square around the fix whose hotspots are shown. */
	private static final double SPAN = 0.01;

	MapView mapView;
	MapController mapController;
	LocationOverlay overlay;
	GeoPoint lastLocation;
	LocationManager locationManager;
	HotspotLocationListener locationListener;

	private HotspotDatabase hotspots;
	private final List<Overlay> signalOverlays = new ArrayList<Overlay>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.hotspot_map);

		mapView = (MapView) findViewById(R.id.mapView);
		mapController = mapView.getController();
		mapController.setZoom(17);

		// A missing package is logged and the database is built with a null PackageInfo.
		PackageInfo pinfo = null;
		try {
			pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("HotspotMap", e.getMessage());
		}

		hotspots = new HotspotDatabase(this, pinfo);
		hotspots.openDatabaseDefault();

		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		locationListener = new HotspotLocationListener(this);
		// A minimum time of 0 and distance of 0 ask for every update the GPS provider gives.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
	}

	/**
	 * Replaces the hotspot items with those recorded around lastLocation, open ones with the open
	 * signal icon and the others with the lock.
	 */
	final void refreshSignals() {
		List<Overlay> overlays = mapView.getOverlays();
		overlays.removeAll(signalOverlays);
		signalOverlays.clear();

		// Before any fix the old markers are still cleared, so the map shows none.
		if (lastLocation == null) {
			return;
		}

		LocationOverlay open = new LocationOverlay(this, getResources().getDrawable(R.drawable.ic_wifi_signal_4));
		LocationOverlay secured = new LocationOverlay(this, getResources().getDrawable(R.drawable.ic_wifi_lock_signal_4));

		// lastLocation holds microdegrees: 51500000 becomes 51.5, and SPAN 0.01 then bounds the
		// search at about 51.49 to 51.51.
		for (WiFiNetworkDesc hotspot : hotspots.findAround(lastLocation.getLatitudeE6() / 1E6,
				lastLocation.getLongitudeE6() / 1E6, SPAN)) {
			String security = WifiUtils.securityLabel(hotspot.getCapabilities());
			// findAround returns only rows with a position, so these Doubles are not null here;
			// 51.5 becomes 51500000 for GeoPoint.
			GeoPoint point = new GeoPoint((int) (hotspot.getLatitude() * 1E6), (int) (hotspot.getLongitude() * 1E6));
			String details = hotspot.getBssid() + "\n" + security + ", "
					+ WifiUtils.frequencyLabel(hotspot.getFrequency()) + ", " + hotspot.getLevel() + " dBm";
			("Open".equals(security) ? open : secured).addOverlay(new OverlayItem(point, hotspot.getSsid(), details));
		}

		for (LocationOverlay signals : new LocationOverlay[] { open, secured }) {
			// Empty overlays are not added, so a refresh with no nearby hotspots leaves the map
			// with no signal overlays.
			if (signals.size() > 0) {
				overlays.add(signals);
				signalOverlays.add(signals);
			}
		}
		// invalidate makes the MapView redraw with the new overlays.
		mapView.invalidate();
	}

	final void clearLocationListener() {
		locationListener = null;
	}

	@Override
	protected void onDestroy() {
		// The listener is null once clearLocationListener has run, so updates are removed at most
		// once.
		if (locationListener != null) {
			locationManager.removeUpdates(locationListener);
			clearLocationListener();
		}
		hotspots.closeDatabase();
		super.onDestroy();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
}
