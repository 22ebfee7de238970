/*
 * Robolectric tests that drive the app through the Host helpers and check what ends up in its
 * stores. They cover the vendor registry copied to external storage, hotspot rows recorded from
 * scans together with the last GPS fix, networks added automatically by SSID prefix, and repeated
 * scanning. Settings are changed between scans to show their effect on the next scan.
 */
package com.telrezo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	@Before
	public void online() throws Exception {
		Host.openInternet();
	}

	/**
	 * Reads the version row of the copied registry: the companyName values of the vendor rows
	 * whose organization is '__database_version__', joined by group_concat.
	 */
	private static String stamp() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Environment.getExternalStorageDirectory() + "/TelrezoAX/static.db", null,
				SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		try {
			return android.database.DatabaseUtils.stringForQuery(db,
					"select group_concat(companyName) from vendor where organization = '__database_version__'", null);
		} finally {
			db.close();
		}
	}

	@Test
	public void vendorsComeFromTheCopiedRegistry() throws Exception {
		Host.wifiUp("127.0.0.1", "fc:ff:ff:00:00:01");
		TelrezoActivity activity = Host.startApp();
		// The copied registry carries the stamp "2.0" right after startup.
		assertEquals("2.0", stamp());
		// The activity shows no Wi-Fi Vendor value right after startup.
		assertNull(Host.value(activity, "Wi-Fi Vendor"));
		Host.scan(Host.signal("A", "00:1a:2b:00:00:01", "", -50, 2412),
				Host.signal("B", "02:1a:2b:00:00:02", "", -50, 2412));
		// Rows 1 and 2 of the data table hold the two signals, and text view 3 of each is the
		// vendor; the second BSSID differs from the first only in the 0x02 bit of the first octet,
		// yet the same vendor is expected.
		assertEquals("Ayecom Technology Co., Ltd.", Host.text(Host.texts(activity.dataTable.getChildAt(1)).get(3)));
		assertEquals("Ayecom Technology Co., Ltd.", Host.text(Host.texts(activity.dataTable.getChildAt(2)).get(3)));

		PackageInfo next = new PackageInfo();
		next.versionName = "2.0";
		// A matching versionName leaves the stamp alone, while a different one, "2.1", rewrites
		// the stamp to that version.
		new OuiVendorDatabase(activity, next);
		assertEquals("2.0", stamp());
		next.versionName = "2.1";
		new OuiVendorDatabase(activity, next);
		assertEquals("2.1", stamp());
	}

	@Test
	public void trackingRecordsScansWithTheLastFix() throws Exception {
		Host.setting("hotspotTracking", true);
		Host.setting("locationTracking", true);
		Host.wifiUp("127.0.0.1");
		Host.startApp();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.5);
		fix.setLongitude(-0.12);
		LocationManager locations = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).simulateLocation(fix);
		// The scan comes after the fix, so the new row takes 51.5 and -0.12 as its position.
		Host.scan(Host.signal("Cafe", "00:50:f2:00:00:01", "", -60, 2412));

		HotspotDatabase hotspots = Host.service.networkDescs;
		WiFiNetworkDesc cafe = hotspots.findByBssid("00:50:f2:00:00:01");
		assertEquals("Cafe", cafe.getSsid());
		assertEquals(51.5, cafe.getLatitude(), 0);
		assertEquals(-0.12, cafe.getLongitude(), 0);

		// Same BSSID again: the existing row is updated with the new SSID, capabilities and level
		// instead of a second row being added.
		Host.scan(Host.signal("Cafe 2", "00:50:f2:00:00:01", "[WEP]", -40, 2437));
		cafe = hotspots.findByBssid("00:50:f2:00:00:01");
		assertEquals("Cafe 2", cafe.getSsid());
		assertEquals("[WEP]", cafe.getCapabilities());
		assertEquals(-40, cafe.getLevel());

		// With hotspot tracking off, a scan of a new BSSID adds no row.
		Host.setting("hotspotTracking", false);
		Host.scan(Host.signal("Bar", "00:50:f2:00:00:02", "", -60, 2412));
		assertNull(hotspots.findByBssid("00:50:f2:00:00:02"));
	}

	private static List<String> configured() {
		List<String> ssids = new ArrayList<String>();
		for (WifiConfiguration config : Host.wifi().getConfiguredNetworks()) {
			// Configured SSIDs come back wrapped in double quotes, which the expected values below
			// include.
			ssids.add(config.SSID);
		}
		return ssids;
	}

	@Test
	public void autoAddTakesUnconfiguredSsidsWithThePrefix() throws Exception {
		Host.setting("autoAdd", true);
		Host.setting("autoAddPrefix", "Free");
		Host.wifiUp("127.0.0.1");
		Host.startApp();
		Host.scan(Host.signal("FreeNet", "00:50:f2:00:00:01", "", -60, 2412),
				Host.signal("Private", "00:50:f2:00:00:02", "[WPA2-PSK]", -60, 2412));
		// Only FreeNet, which starts with the prefix, is configured.
		assertEquals(List.of("\"FreeNet\""), configured());

		Host.setting("autoAddPrefix", "");
		Host.scan(Host.signal("FreeNet", "00:50:f2:00:00:01", "", -60, 2412),
				Host.signal("Private", "00:50:f2:00:00:02", "[WPA2-PSK]", -60, 2412));
		// With the prefix cleared, the secured Private network is added too, and FreeNet is not
		// added a second time, giving exactly 2.
		assertEquals(2, configured().size());
		assertTrue(configured().contains("\"Private\""));
	}

	@Test
	public void scanAlwaysStartsANewScanAfterEachResult() throws Exception {
		Host.wifiUp("127.0.0.1");
		Host.startApp();
		int[] results = { 0 };
		Host.app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Counts scan-result broadcasts; on the third it empties the shadow's scan
				// results, so later scans report no signals.
				if (++results[0] == 3) {
					shadowOf(Host.wifi()).setScanResults(new ArrayList<ScanResult>());
				}
			}
		}, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		Host.scan(Host.signal("Cafe", "00:50:f2:00:00:01", "", -60, 2412));
		// Without scanAlways, one scan gives exactly one broadcast.
		assertEquals(1, results[0]);

		Host.setting("scanAlways", true);
		Host.scan(Host.signal("Cafe", "00:50:f2:00:00:01", "", -60, 2412));
		// With scanAlways each result starts another scan, so the count, already 1 from the first
		// scan, reaches at least 3.
		assertTrue(results[0] >= 3);
	}
}
