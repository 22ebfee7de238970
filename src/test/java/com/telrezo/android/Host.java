package com.telrezo.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric: the device's Wi-Fi (Robolectric's WifiManager and
 * ConnectivityManager), and TelrezoService started and bound to TelrezoActivity as Android does.
 */
final class Host {
	static final String SSID = "Lobby";
	static final String BSSID = "00:1a:2b:3c:4d:5e";

	/** The service of the last start. */
	static TelrezoService service;

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static WifiManager wifi() {
		return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
	}

	static void setting(String key, Object value) {
		android.content.SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(app()).edit();
		if (value instanceof Boolean) {
			edit.putBoolean(key, (Boolean) value);
		} else {
			edit.putString(key, (String) value);
		}
		edit.commit();
	}

	/** Wi-Fi connected to SSID/BSSID with the given IPv4 address, DNS 192.168.1.1 and 8.8.4.4. */
	static void wifiUp(String ip) throws Exception {
		wifiUp(ip, BSSID);
	}

	static void wifiUp(String ip, String bssid) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(SSID);
		shadowOf(info).setBSSID(bssid);
		shadowOf(info).setInetAddress(InetAddress.getByName(ip));
		shadowOf(wifi()).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.dns1 = 0x0101A8C0;
		dhcp.dns2 = 0x04040808;
		dhcp.gateway = 0x0101A8C0;
		shadowOf(wifi()).setDhcpInfo(dhcp);
		network(ConnectivityManager.TYPE_WIFI);
	}

	/** The device trusts the certificates in the key store (password changeit), or with null the JDK's CAs. */
	static void trust(String keyStore) {
		if (keyStore == null) {
			System.clearProperty("javax.net.ssl.trustStore");
		} else {
			System.setProperty("javax.net.ssl.trustStore", keyStore);
			System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		}
	}

	/** The active network, named as Android names it: WIFI or MOBILE. */
	static void network(int type) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	private static HttpServer web;

	/** Points the probe at a web server whose pages carry no WISPr: open internet. */
	static void openInternet() throws IOException {
		if (web == null) {
			web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			web.createContext("/", exchange -> {
				exchange.sendResponseHeaders(200, 2);
				exchange.getResponseBody().write("ok".getBytes());
				exchange.close();
			});
			web.start();
		}
		setting("probeUrl", "http://127.0.0.1:" + web.getAddress().getPort() + "/");
	}

	static ScanResult signal(String ssid, String bssid, String caps, int level, int freq) {
		return ShadowScanResult.newInstance(ssid, bssid, caps, level, freq);
	}

	/** The device reports a scan. */
	static void scan(ScanResult... results) {
		shadowOf(wifi()).setScanResults(new ArrayList<ScanResult>(Arrays.asList(results)));
		app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		idle();
	}

	/** Creates and starts the service, and lets bindService reach its binder. */
	static ServiceController<TelrezoService> startService(Intent start) {
		Intent intent = new Intent(app(), TelrezoService.class);
		ServiceController<TelrezoService> service = Robolectric.buildService(TelrezoService.class, intent).create();
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app(), TelrezoService.class), service.get().onBind(intent));
		service.withIntent(start).startCommand(0, 1);
		Host.service = service.get();
		return service;
	}

	static TelrezoActivity startApp() {
		startService(new Intent(app(), TelrezoService.class));
		TelrezoActivity activity = Robolectric.buildActivity(TelrezoActivity.class).setup().get();
		idle();
		return activity;
	}

	/** The text of the service's ongoing notification. */
	static String notificationText() {
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(R.string.telrezo_service_started);
		View view = notification.contentView.apply(app(), new FrameLayout(app()));
		return text(view.findViewById(R.id.notificationText));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done, while the app's threads work. */
	static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			idle();
		}
	}

	/** Each info row as label and value. */
	static List<String[]> rows(TelrezoActivity activity) {
		List<String[]> rows = new ArrayList<String[]>();
		for (int i = 0; i < activity.infoTable.getChildCount(); i++) {
			View row = activity.infoTable.getChildAt(i);
			if (row instanceof TableRow) {
				rows.add(new String[] { text(((TableRow) row).getChildAt(0)), text(((TableRow) row).getChildAt(1)) });
			}
		}
		return rows;
	}

	/** The value view of the first info row with the label, or null. */
	static TextView value(TelrezoActivity activity, String label) {
		for (int i = 0; i < activity.infoTable.getChildCount(); i++) {
			View row = activity.infoTable.getChildAt(i);
			if (row instanceof TableRow && label.equals(text(((TableRow) row).getChildAt(0)))) {
				return (TextView) ((TableRow) row).getChildAt(1);
			}
		}
		return null;
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** Every TextView in the view, depth first. */
	static List<TextView> texts(View view) {
		List<TextView> found = new ArrayList<TextView>();
		if (view instanceof TextView) {
			found.add((TextView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return found;
	}
}
