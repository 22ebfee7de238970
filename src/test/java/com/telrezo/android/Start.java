package com.telrezo.android;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import wispr.WisprGateway;

/**
 * The start, run by mvn -q test -Dtest=Start: Robolectric hosts the app. It starts the WISPr
 * gateway stand-in, brings Wi-Fi up with a scan, starts TelrezoService and TelrezoActivity bound to
 * it, waits for the status and prints the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		WisprGateway gateway = new WisprGateway(Map.of("user", "secret"), true, true);
		Host.setting("probeUrl", gateway.probeUrl());
		Host.wifiUp("127.0.0.1");
		shadowOf(Host.wifi()).setScanResults(List.of(
				Host.signal("Lobby", Host.BSSID, "[ESS]", -52, 2437),
				Host.signal("CafeNet", "00:50:f2:12:34:56", "[WPA2-PSK-CCMP][ESS]", -67, 5180),
				Host.signal("Office", "f4:f5:d8:ab:cd:ef", "[WPA-EAP-TKIP][WPA2-EAP-CCMP][ESS]", -81, 2412)));

		TelrezoActivity activity = Host.startApp();
		Host.await(() -> Host.value(activity, "Internet Status") != null && activity.dataTable.getChildCount() > 1);

		System.out.println("\n== Telrezo: connection ==");
		for (int i = 0; i < activity.infoTable.getChildCount(); i++) {
			View row = activity.infoTable.getChildAt(i);
			if (row instanceof TableRow) {
				System.out.printf("%-16s %s%n", Host.text(((TableRow) row).getChildAt(0)), Host.text(((TableRow) row).getChildAt(1)));
			} else {
				System.out.println("[" + Host.text(row) + "]");
			}
		}
		System.out.println("\n== Telrezo: signals ==");
		for (int i = 0; i < activity.dataTable.getChildCount(); i++) {
			List<String> texts = new ArrayList<String>();
			for (TextView text : Host.texts(activity.dataTable.getChildAt(i))) {
				texts.add(Host.text(text));
			}
			System.out.println(String.join(" | ", texts));
		}
		System.out.println();
		gateway.stop();
	}
}
