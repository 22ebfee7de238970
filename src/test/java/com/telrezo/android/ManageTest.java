/*
 * Covers what the user manages from the main screen: filtering the scan list, choosing a signal to
 * connect to, forgetting configured networks, quitting, the settings screen, sharing, and auto
 * start and stop as connectivity changes. Every test except the last calls startWithSignals. That
 * method starts the app online, waits for the Internet Status row and then broadcasts a
 * three-signal scan, leaving a header at child 0 of the data table and one row per signal after
 * it. Configured networks are added through the shadow WifiManager before the start and read back
 * by SSID afterwards.
 */
package com.telrezo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ManageTest {
	private TelrezoActivity activity;

	@Before
	public void online() throws Exception {
		Host.openInternet();
		Host.wifiUp("127.0.0.1");
	}

	private void startWithSignals() throws Exception {
		activity = Host.startApp();
		Host.await(() -> Host.value(activity, "Internet Status") != null);
		// The rows come in the order Cafe, Home, Office, with falling levels. The row indexes and
		// the shared SSID list below rely on that order.
		Host.scan(Host.signal("Cafe", "00:50:f2:00:00:01", "", -60, 2412),
				Host.signal("Home", "00:1a:2b:00:00:02", "[WPA2-PSK]", -70, 2437),
				Host.signal("Office", "00:50:f2:00:00:03", "[WPA2-PSK]", -80, 2462));
	}

	/**
	 * Adds a configuration with a quoted SSID to the device and keeps the id that addNetwork
	 * returns. Priority and BSSID can then be compared with what the app writes later.
	 */
	private static WifiConfiguration network(String ssid, String bssid, int priority) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		config.BSSID = bssid;
		config.priority = priority;
		config.networkId = Host.wifi().addNetwork(config);
		return config;
	}

	/**
	 * Keys are the quoted SSIDs, so a second configuration with the same SSID would replace the
	 * first in the map.
	 */
	private static Map<String, WifiConfiguration> configured() {
		Map<String, WifiConfiguration> found = new HashMap<String, WifiConfiguration>();
		for (WifiConfiguration config : Host.wifi().getConfiguredNetworks()) {
			found.put(config.SSID, config);
		}
		return found;
	}

	/**
	 * Opens the filter dialog from the header's second child, fills the three fields and confirms.
	 * The dialog must close, and idle lets the list redraw.
	 */
	private void filter(String ssid, String bssid, String vendor) {
		((ViewGroup) activity.dataTable.getChildAt(0)).getChildAt(1).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.filter_ssid)).setText(ssid);
		((TextView) dialog.findViewById(R.id.filter_bssid)).setText(bssid);
		((TextView) dialog.findViewById(R.id.filter_vendor)).setText(vendor);
		dialog.findViewById(R.id.buttonLogin).performClick();
		assertTrue(!dialog.isShowing());
		Host.idle();
	}

	private String header(int child) {
		return Host.text(((ViewGroup) activity.dataTable.getChildAt(0)).getChildAt(child));
	}

	@Test
	public void filterDialogFiltersSignalsCaseInsensitively() throws Exception {
		startWithSignals();
		// The filter ignores case, so "OFF" matches only Office. The header's button text changes
		// to show that a filter is on.
		filter("OFF", "", "");
		assertEquals("Filtered signals", header(1));
		assertEquals("Found 3 signals, showing 1", header(0));
		assertEquals("Office", Host.text(Host.texts(activity.dataTable.getChildAt(1)).get(0)));

		// Every BSSID contains the fragment. The vendor text then keeps only the two signals that
		// share the 00:50:f2 prefix, dropping Home.
		filter("", ":00:00:0", "MICROSOFT");
		assertEquals("Found 3 signals, showing 2", header(0));

		((ViewGroup) activity.dataTable.getChildAt(0)).getChildAt(1).performClick();
		// Reopening the dialog shows the vendor filter stored in lowercase, although it was typed
		// in capitals.
		assertEquals("microsoft", Host.text(ShadowDialog.getLatestDialog().findViewById(R.id.filter_vendor)));
		filter("", "", "");
		assertEquals("Filter signals", header(1));
		assertEquals("Found 3 signals", header(0));
	}

	@Test
	public void tappingASignalGivesItTheTopPriority() throws Exception {
		network("Home", null, 5);
		network("Work", null, 9);
		// With wifiConfigBSSID on, connecting is expected to also write the chosen signal's BSSID
		// into its configuration.
		Host.setting("wifiConfigBSSID", true);
		startWithSignals();
		// Tapping a row's title connects to it. Cafe has no configuration yet, so one is expected
		// with priority one above the highest existing one (Work at 9), giving 10, and that
		// network is enabled.
		Host.texts(activity.dataTable.getChildAt(1)).get(0).performClick();
		Host.idle();
		WifiConfiguration cafe = configured().get("\"Cafe\"");
		assertEquals(10, cafe.priority);
		assertEquals("00:50:f2:00:00:01", cafe.BSSID);
		assertEquals(cafe.networkId, (int) shadowOf(Host.wifi()).getLastEnabledNetwork().first);

		activity.dataTable.getChildAt(2).performClick();
		Host.texts(activity.dataTable.getChildAt(2)).get(0).performClick();
		Host.idle();
		Map<String, WifiConfiguration> after = configured();
		// Choosing Home next gives it 11, one above Cafe's 10, and Home becomes the last enabled
		// network.
		assertEquals(11, after.get("\"Home\"").priority);
		assertTrue(after.get("\"Cafe\"").priority < 11 && after.get("\"Work\"").priority < 11);
		assertEquals(after.get("\"Home\"").networkId, (int) shadowOf(Host.wifi()).getLastEnabledNetwork().first);
	}

	@Test
	public void configuredNetworksListForgetsOne() throws Exception {
		network("Home", null, 1);
		// Pinned carries a BSSID, which the list shows as an extra text after its forget button.
		network("Pinned", "00:11:22:33:44:55", 2);
		startWithSignals();
		shadowOf(activity).clickMenuItem(R.id.configs);
		ViewGroup table = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.networkTableLayout);
		String list = "";
		for (TextView text : Host.texts(table)) {
			list += Host.text(text) + "|";
		}
		// The configured networks can come back in either order, so both orders of the two
		// networks are accepted.
		assertTrue(list, list.equals("Home|forget|Pinned|forget|00:11:22:33:44:55|")
				|| list.equals("Pinned|forget|00:11:22:33:44:55|Home|forget|"));
		for (TextView text : Host.texts(table)) {
			// The forget button is the second child of the row that holds the network's name.
			if (Host.text(text).equals("Home")) {
				((ViewGroup) text.getParent()).getChildAt(1).performClick();
			}
		}
		Host.idle();
		// After forgetting Home, only Pinned remains on the device, and the dialog's table is
		// redrawn with Pinned's three texts.
		assertEquals(List.of("\"Pinned\""), List.copyOf(configured().keySet()));
		assertEquals("Pinned", Host.text(Host.texts(table).get(0)));
		assertEquals(3, Host.texts(table).size());
	}

	@Test
	public void quitStopsTheServiceAndFinishes() throws Exception {
		startWithSignals();
		shadowOf(activity).clickMenuItem(R.id.quit);
		// Quit is expected to stop the service through stopService and to finish the activity.
		assertEquals(TelrezoService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void settingsScreenHoldsEveryKey() throws Exception {
		startWithSignals();
		shadowOf(activity).clickMenuItem(R.id.settings);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		Preferences screen = Robolectric.buildActivity(Preferences.class, settings).setup().get();
		// Each key listed must exist on the settings screen. Every fontSize entry value must also
		// parse as an integer; otherwise Integer.valueOf throws and fails the test.
		for (String key : new String[] { "autoStart", "autoStop", "autoLogin", "defaultUsername", "defaultPassword",
				"autoAdd", "autoAddPrefix", "hotspotTracking", "locationTracking", "scanAlways", "wifiConfigBSSID" }) {
			assertNotNull(key, screen.findPreference(key));
		}
		for (CharSequence value : ((ListPreference) screen.findPreference("fontSize")).getEntryValues()) {
			Integer.valueOf(value.toString());
		}
	}

	/**
	 * Clicks a share link, checks that a chooser was started, and returns the text of the send
	 * intent wrapped inside it.
	 */
	private String shared(View link) {
		link.performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void sharesCarryTheSummaryTheSsidsAndTheReport() throws Exception {
		startWithSignals();
		// The Connectivity value also acts as a share link for a connection summary: SSID and
		// access point vendor first, then addresses and status.
		String summary = shared(Host.value(activity, "Connectivity"));
		assertTrue(summary, summary.startsWith("SSID \"Lobby\", AP by Ayecom Technology Co., Ltd., "));
		assertTrue(summary, summary.endsWith("IP 127.0.0.1, DNS 192.168.1.1, Gateway 192.168.1.1, Online"));
		// Child 4 is the footer after the header and the three signal rows. Its second text shares
		// the SSIDs, and its fourth shares a tab-separated report per signal with a blank line
		// between signals.
		List<TextView> share = Host.texts(activity.dataTable.getChildAt(4));
		assertEquals("Cafe, Home, Office", shared(share.get(1)));
		assertTrue(shared(share.get(3)).startsWith("SSID\tCafe\nVendor\tMICROSOFT CORP.\nSecurity\tOpen\n"
				+ "Freq\t2412\nLevel\t-60 dBm\n\nSSID\tHome\n"));
	}

	@Test
	public void autoStartOnWifiAndAutoStop() throws Exception {
		// With autoStart off, a connectivity change is expected to start nothing.
		Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idle();
		assertNull(shadowOf(Host.app()).getNextStartedService());

		Host.setting("autoStart", true);
		Host.setting("autoStop", true);
		Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idle();
		// The start intent carries autoStart=true and resolves through the package manager to
		// TelrezoService.
		Intent start = shadowOf(Host.app()).getNextStartedService();
		assertTrue(start.getBooleanExtra("autoStart", false));
		assertEquals(TelrezoService.class.getName(),
				Host.app().getPackageManager().resolveService(start, 0).serviceInfo.name);

		// Once the auto-started service is running, another connectivity broadcast is expected to
		// lead to a stop. The stop follows work off the main thread, so await polls until one is
		// recorded.
		Host.startService(start);
		Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.await(() -> shadowOf(Host.app()).getNextStoppedService() != null);

		shadowOf(Host.app()).clearStartedServices();
		// Recorded starts are cleared before switching to mobile, so the null check below proves
		// the mobile broadcast started nothing, while a stop is still recorded.
		Host.network(ConnectivityManager.TYPE_MOBILE);
		Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idle();
		assertNull(shadowOf(Host.app()).getNextStartedService());
		assertNotNull(shadowOf(Host.app()).getNextStoppedService());

		// Only bound, never started, the service was not auto-started: it keeps running.
		Robolectric.buildService(TelrezoService.class).create().get().refreshStatus();
		assertNull(shadowOf(Host.app()).getNextStoppedService());
	}
}
