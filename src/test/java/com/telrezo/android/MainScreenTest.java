/*
 * Checks the main screen that TelrezoActivity builds from the status pushed by the bound
 * TelrezoService. Before each test, Wi-Fi is up on the loopback address and the probe points at a
 * local page without WISPr, so the service can report online. Most tests then wait for the
 * Internet Status row before asserting. The tests cover the layout in each orientation, the Wi-Fi
 * and mobile info rows (including IPv6 read from the host's /proc files), the scan list with its
 * icons, colours and font size setting, and the row that opens the Wi-Fi picker.
 */
package com.telrezo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Before
	public void wifiUp() throws Exception {
		Host.openInternet();
		Host.wifiUp("127.0.0.1");
	}

	/**
	 * The Internet Status row appears only once the service's check has finished, so Host.await
	 * keeps pumping the main looper until the row exists.
	 */
	private static TelrezoActivity startOnline() throws Exception {
		TelrezoActivity activity = Host.startApp();
		Host.await(() -> Host.value(activity, "Internet Status") != null);
		return activity;
	}

	@Test
	public void startsBindsAndGetsStatusPushed() throws Exception {
		TelrezoActivity activity = startOnline();
		// Checks that the app itself asked Android to start TelrezoService, apart from the start
		// Host performs directly through Robolectric.
		assertEquals(TelrezoService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
		assertNotNull(activity.findViewById(R.id.mainAdView));
		assertEquals(LinearLayout.VERTICAL, activity.mainLayout.getOrientation());
		// The value begins with the network type name that Host.network set, followed by a share
		// hint.
		assertEquals("WIFI  - Share info", Host.text(Host.value(activity, "Connectivity")));
		// The SSID appears wrapped in double quotes, the same way the info row shows it.
		assertTrue(Host.notificationText().startsWith("Online via WIFI, SSID \"Lobby\""));
	}

	@Test
	public void landscapeShowsInfoAndDataSideBySide() throws Exception {
		WindowManager windows = (WindowManager) Host.app().getSystemService(Context.WINDOW_SERVICE);
		// Rotation is set before startOnline so that the activity is created in landscape.
		shadowOf(windows.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		TelrezoActivity activity = startOnline();
		// In landscape the ad moves from the main area into the title, and the info and data
		// tables sit side by side in a horizontal layout.
		assertNull(activity.findViewById(R.id.mainAdView));
		assertNotNull(activity.findViewById(R.id.titleAdView));
		assertEquals(LinearLayout.HORIZONTAL, activity.mainLayout.getOrientation());
		assertEquals(View.VISIBLE, activity.adView.getVisibility());
	}

	@Test
	public void wifiStatusShowsDhcpAndNativeIpv6Rows() throws Exception {
		TelrezoActivity activity = startOnline();
		assertEquals("\"Lobby\"", Host.text(Host.value(activity, "Wi-Fi SSID")));
		assertEquals(Host.BSSID, Host.text(Host.value(activity, "Wi-Fi BSSID")));
		assertEquals("127.0.0.1", Host.text(Host.value(activity, "IP Address")));
		// The DNS and gateway rows render the integers from the DhcpInfo that Host.wifiUp set as
		// dotted quads.
		assertEquals("192.168.1.1", Host.text(Host.value(activity, "IP DNS 1")));
		assertEquals("8.8.4.4", Host.text(Host.value(activity, "IP DNS 2")));
		assertEquals("192.168.1.1", Host.text(Host.value(activity, "IP Gateway")));

		List<InetAddress> loopback = new ArrayList<InetAddress>();
		// The expected IPv6 address comes from the test machine itself. Each line of if_inet6
		// holds the address as 32 hex digits, then the interface index, prefix length, scope,
		// flags and name, so field 5 is the interface name.
		for (String line : Files.readAllLines(Paths.get("/proc/net/if_inet6"))) {
			String[] field = line.trim().split("\\s+");
			if (field[5].equals("lo")) {
				loopback.add(address(field[0]));
			}
		}
		TextView ipv6 = Host.value(activity, "IPv6 Address");
		// The row must be present exactly when the loopback interface has an IPv6 address, so the
		// test also passes on hosts with IPv6 disabled.
		assertEquals(loopback.isEmpty(), ipv6 == null);
		if (ipv6 != null) {
			assertTrue(loopback.contains(InetAddress.getByName(Host.text(ipv6))));
			InetAddress router = null;
			// In ipv6_route, field 0 is the destination and field 1 its prefix length in hex. A
			// zero-length prefix to the unspecified address is a default route, and field 4 is its
			// next hop. The first default route with a non-zero next hop is taken as the router;
			// if there is none, no IPv6 Router row is expected.
			for (String line : Files.readAllLines(Paths.get("/proc/net/ipv6_route"))) {
				String[] field = line.trim().split("\\s+");
				if (router == null && field[1].equals("00") && address(field[0]).isAnyLocalAddress()
						&& !address(field[4]).isAnyLocalAddress()) {
					router = address(field[4]);
				}
			}
			TextView shown = Host.value(activity, "IPv6 Router");
			assertEquals(router, shown == null ? null : InetAddress.getByName(Host.text(shown)));
		}
		View last = activity.infoTable.getChildAt(activity.infoTable.getChildCount() - 1);
		// The Wi-Fi settings entry is expected as the table's last child, after every info row.
		assertEquals("Configure Wi-Fi Settings", Host.text(last));
	}

	/**
	 * Parses 32 hex digits, two per byte, into a 16-byte IPv6 address; for example, "fe" becomes
	 * byte -2. Input shorter than 32 digits throws from substring.
	 */
	private static InetAddress address(String hex) throws Exception {
		byte[] bytes = new byte[16];
		for (int i = 0; i < 16; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return InetAddress.getByAddress(bytes);
	}

	@Test
	public void mobileNetworkShowsMobileStateAndInterfaces() throws Exception {
		// With mobile as the active network, Connectivity shows MOBILE, a Mobile State row
		// appears, the Wi-Fi rows are absent and the ad view is gone.
		Host.network(ConnectivityManager.TYPE_MOBILE);
		TelrezoActivity activity = Host.startApp();
		assertEquals("MOBILE", Host.text(Host.value(activity, "Connectivity")));
		assertNotNull(Host.value(activity, "Mobile State"));
		assertNull(Host.value(activity, "Wi-Fi SSID"));
		assertEquals(View.GONE, activity.adView.getVisibility());
	}

	@Test
	public void scanListShowsEachSignal() throws Exception {
		WifiConfiguration home = new WifiConfiguration();
		home.SSID = "\"Home\"";
		// Home is saved as a configured network and is the row expected in cyan; the unsaved Cafe
		// and Office rows are expected in magenta and red.
		Host.wifi().addNetwork(home);
		TelrezoActivity activity = startOnline();
		Host.scan(Host.signal("Home", "00:50:f2:00:00:01", "[WPA2-PSK-CCMP]", -55, 2437),
				Host.signal("Cafe", "00:50:f2:00:00:02", "", -65, 5180),
				Host.signal("Office", "00:50:f2:00:00:03", "[WPA-EAP][WPA2-EAP]", -85, 2412));
		ViewGroup data = activity.dataTable;
		// Child 0 of the data table is the header, and the signal rows follow from child 1 in the
		// order they were scanned.
		assertEquals("Found 3 signals", Host.text(((ViewGroup) data.getChildAt(0)).getChildAt(0)));
		// Frequencies map to channels: 2437 MHz is channel 6, 5180 MHz is 5 GHz channel 36 and
		// 2412 MHz is channel 1. The icon's bar count falls with the level (-55 gets 4, -65 gets
		// 3, -85 gets 1), and the lock variants mark secured networks.
		assertSignal(data.getChildAt(1), R.drawable.ic_wifi_lock_signal_4, Color.CYAN,
				"Home", "WPA2 PSK", "00:50:f2:00:00:01", "MICROSOFT CORP.", "Ch 6", "-55");
		assertSignal(data.getChildAt(2), R.drawable.ic_wifi_signal_3, Color.MAGENTA,
				"Cafe", "Open", "00:50:f2:00:00:02", "MICROSOFT CORP.", "5G Ch 36", "-65");
		assertSignal(data.getChildAt(3), R.drawable.ic_wifi_lock_signal_1, Color.RED,
				"Office", "WPA(2) EAP", "00:50:f2:00:00:03", "MICROSOFT CORP.", "Ch 1", "-85");
		// The default title size is 18. After fontSize is set to "2", the rebuilt list is expected
		// at 24.
		assertEquals(18f, Host.texts(data.getChildAt(1)).get(0).getTextSize(), 0f);

		Host.setting("fontSize", "2");
		// requestStatus followed by idle rebuilds the list with the new setting before it is
		// measured.
		activity.requestStatus();
		Host.idle();
		assertEquals(24f, Host.texts(activity.dataTable.getChildAt(1)).get(0).getTextSize(), 0f);
	}

	private static void assertSignal(View item, int icon, int color, String... texts) {
		// Each signal row's first child is a group whose first child is the icon. Host.texts lists
		// the row's TextViews depth first, so index 0 is the SSID title whose colour is checked,
		// and the other texts follow in the order given.
		ImageView image = (ImageView) ((ViewGroup) ((ViewGroup) item).getChildAt(0)).getChildAt(0);
		assertEquals(icon, shadowOf(image.getDrawable()).getCreatedFromResId());
		List<TextView> views = Host.texts(item);
		assertEquals(color, views.get(0).getCurrentTextColor());
		for (int i = 0; i < texts.length; i++) {
			assertEquals(texts[i], Host.text(views.get(i)));
		}
	}

	@Test
	public void configureWifiSettingsOpensThePicker() throws Exception {
		TelrezoActivity activity = startOnline();
		// Clicking the last info row is expected to launch the system Wi-Fi picker and show a
		// toast with instructions.
		activity.infoTable.getChildAt(activity.infoTable.getChildCount() - 1).performClick();
		Intent picker = shadowOf(activity).getNextStartedActivity();
		assertEquals("android.net.wifi.PICK_WIFI_NETWORK", picker.getAction());
		assertEquals("Edit Wi-Fi settings then return", ShadowToast.getTextOfLatestToast());
	}
}
