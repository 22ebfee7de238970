/*
 * Drives the hotspot map end to end under Robolectric. The app is started online, and three
 * hotspots are recorded into the service's database with location fixes. The map activity is then
 * launched from the intent the main screen's menu item starts, and simulated GPS fixes are fed to
 * it. The test expects a fix with accuracy 31 to be ignored, while one with accuracy 10 centres
 * the map, drops the location listener and builds overlays for the current location, open hotspots
 * and secured ones, leaving out the distant hotspot. Tapping an open hotspot opens a details
 * dialog that its negative button dismisses.
 */
package com.telrezo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.maps.Overlay;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HotspotMapTest {

	/**
	 * Builds a GPS-provider Location from degrees and an accuracy in metres; accuracy is the only
	 * value that differs between the rejected and accepted fixes below.
	 */
	private static Location fix(double latitude, double longitude, float accuracy) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(accuracy);
		return fix;
	}

	@Test
	public void mapCentresOnAGoodFixAndShowsHotspotsAround() throws Exception {
		Host.openInternet();
		Host.wifiUp("127.0.0.1");
		TelrezoActivity activity = Host.startApp();
		HotspotDatabase hotspots = Host.service.networkDescs;
		// Cafe and Home lie a few metres from the fix simulated later, while Far lies hundreds of
		// kilometres away, so the overlay counts below expect Far to be left out.
		hotspots.recordScan(Host.signal("Cafe", "00:50:f2:00:00:01", "", -60, 2412), fix(51.5001, -0.1201, 5));
		hotspots.recordScan(Host.signal("Home", "00:50:f2:00:00:02", "[WPA2-PSK]", -70, 2437), fix(51.5002, -0.1202, 5));
		hotspots.recordScan(Host.signal("Far", "00:50:f2:00:00:03", "", -70, 2437), fix(48.85, 2.35, 5));

		shadowOf(activity).clickMenuItem(R.id.map);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		HotspotMap map = Robolectric.buildActivity(HotspotMap.class, intent).setup().get();
		LocationManager locations = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		// With accuracy 31 m this fix is expected to be ignored, so lastLocation stays null.
		shadowOf(locations).simulateLocation(fix(51.5, -0.12, 31));
		Host.idle();
		assertNull(map.lastLocation);
		shadowOf(locations).simulateLocation(fix(51.5, -0.12, 10));
		Host.idle();
		// The position is kept in microdegrees: 51.5 × 1e6 gives 51500000 and -0.12 × 1e6 gives
		// -120000. A null listener afterwards shows that the map stopped listening once it had an
		// accepted fix.
		assertEquals(51500000, map.lastLocation.getLatitudeE6());
		assertEquals(-120000, map.lastLocation.getLongitudeE6());
		assertNull(map.locationListener);

		List<Overlay> overlays = map.mapView.getOverlays();
		assertEquals(3, overlays.size());
		// Overlay order matters here. Index 0 holds the current position, index 1 the open
		// hotspots (only Cafe, since Home is WPA2 and Far is out of range) and index 2 the secured
		// ones (Home).
		assertEquals("Current location", ((LocationOverlay) overlays.get(0)).createItem(0).getTitle());
		LocationOverlay open = (LocationOverlay) overlays.get(1);
		assertEquals(1, open.size());
		assertEquals(1, ((LocationOverlay) overlays.get(2)).size());
		assertEquals("Home", ((LocationOverlay) overlays.get(2)).createItem(0).getTitle());

		open.onTap(0);
		AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cafe", shadowOf(details).getTitle());
		// The message is the BSSID on one line, then security, channel and level; 2412 MHz is
		// shown as channel 1.
		assertEquals("00:50:f2:00:00:01\nOpen, Ch 1, -60 dBm", shadowOf(details).getMessage());
		details.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertFalse(details.isShowing());
	}
}
