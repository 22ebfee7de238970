/*
 * Turns each status Bundle that the service sends into the activity's screen: the info table of
 * connection details, a header with a signal count and filter button, and one row per scanned
 * signal. The same pass fills the activity's shared text buffers (pendingText, reportText,
 * logText), so the listeners it attaches can share them later. Status values arrive as Bundle
 * keys, and any that are absent or empty produce no row. Tappable rows get listeners built from
 * this handler (login, logoff, share, filter, pick network), and those listeners reach the
 * activity through its activity field. Message codes other than 3 go to the base Handler.
 */
package com.telrezo.android;

import android.graphics.Color;
import android.graphics.Typeface;
import android.net.DhcpInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.URL;

final class ActivityMessageHandler extends Handler {
	final TelrezoActivity activity;

	ActivityMessageHandler(TelrezoActivity activity) {
		this.activity = activity;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void handleMessage(Message msg) {

		// Logs every incoming message, but only when WifiUtils.debug is set.
		if (WifiUtils.debug) {
			Log.i("TelrezoActivity", "Incoming "+msg.toString());
		}

		switch (msg.what) {

		// The obj of a what-3 message must be a Bundle, because the cast below assumes it.
		case 3: // status update from the service

			// New builders on each update, so the share and report text only ever describe the
			// latest status and scan.
			activity.pendingText = new StringBuilder();
			activity.reportText = new StringBuilder();
			activity.logText = new StringBuilder();

			activity.wisprData = (Bundle) msg.obj;
			
			// The configured-network arrays are stored before showConfiguredNetworks() runs, since
			// that call reads them from the activity.
			activity.ssids = activity.wisprData.getStringArray("configSSID");
			activity.bssids = activity.wisprData.getStringArray("configBSSID");

			activity.showConfiguredNetworks();
			
			TextView connectivity = null;
			// The table is cleared and rebuilt in full on each update, so rows from an earlier
			// status never remain.
			activity.infoTable.removeAllViews();

			String connectivitys = activity.wisprData.getString("connectivity");
			
			connectivity = activity.addInfoRow(activity.infoTable, "Connectivity", connectivitys);

			// The connectivity row stays referenced only for Wi-Fi, and it is made tappable for
			// sharing further down; for any other type the reference is cleared and the row stays
			// plain.
			if ("wifi".equalsIgnoreCase(connectivitys)) {
				connectivity.setText(connectivitys + "  - Share info");
			} else {
				connectivity = null;
			}

			String wifiSsid = activity.wisprData.getString("wifiSsid");
			// Each non-empty field adds a row and, for most fields, a comma-separated part of
			// pendingText; with SSID "Lobby" and vendor "V" the text becomes "SSID Lobby, AP by
			// V".
			if (wifiSsid != null && wifiSsid.length() > 0) {
				activity.addInfoRow(activity.infoTable, "Wi-Fi SSID", wifiSsid);
				if (activity.pendingText.length() > 0)
					activity.pendingText.append(", ");
				activity.pendingText.append("SSID ").append(wifiSsid);
			}

			String wifiBssid = activity.wisprData.getString("wifiBssid");
			if (wifiBssid != null && wifiBssid.length() > 0) {
				activity.addInfoRow(activity.infoTable, "Wi-Fi BSSID", wifiBssid);
			}

			String wifiVendor = activity.wisprData.getString("wifiVendor");
			if (wifiVendor != null && wifiVendor.length() > 0) {
				activity.addInfoRow(activity.infoTable, "Wi-Fi Vendor", wifiVendor);
				if (activity.pendingText.length() > 0)
					activity.pendingText.append(", ");
				activity.pendingText.append("AP by ").append(wifiVendor);
			}

			String wifiIpv6 = activity.wisprData.getString("wifiIpv6");
			if (wifiIpv6 != null && wifiIpv6.length() > 0) {
				activity.addInfoRow(activity.infoTable, "IPv6 Address", wifiIpv6);
				if (activity.pendingText.length() > 0)
					activity.pendingText.append(", ");
				activity.pendingText.append("IPv6 ").append(wifiIpv6);
			}

			String wifiIpv6Router = activity.wisprData.getString("wifiIpv6Router");
			if (wifiIpv6Router != null && wifiIpv6Router.length() > 0) {
				activity.addInfoRow(activity.infoTable, "IPv6 Router", wifiIpv6Router);
			}

			String wifiIp = activity.wisprData.getString("wifiIp");
			if (wifiIp != null && wifiIp.length() > 0) {
				activity.addInfoRow(activity.infoTable, "IP Address", wifiIp);
				if (activity.pendingText.length() > 0)
					activity.pendingText.append(", ");
				activity.pendingText.append("IP ").append(wifiIp);
			}

			// Zero DHCP fields are skipped; the second DNS server gets a row but is left out of
			// pendingText.
			DhcpInfo dhcp = (DhcpInfo) activity.wisprData.getParcelable("wifiDhcp");
			if (dhcp != null) {
				if (dhcp.dns1 != 0) {
					String ip = TelrezoService.ipToString(dhcp.dns1);
					activity.addInfoRow(activity.infoTable, "IP DNS 1", ip);
					if (activity.pendingText.length() > 0)
						activity.pendingText.append(", ");
					activity.pendingText.append("DNS ").append(ip);
				}
				if (dhcp.dns2 != 0) {
					String ip = TelrezoService.ipToString(dhcp.dns2);
					activity.addInfoRow(activity.infoTable, "IP DNS 2", ip);
				}
				if (dhcp.gateway != 0) {
					String ip = TelrezoService.ipToString(dhcp.gateway);
					activity.addInfoRow(activity.infoTable, "IP Gateway", ip);
					if (activity.pendingText.length() > 0)
						activity.pendingText.append(", ");
					activity.pendingText.append("Gateway ").append(ip);
				}
			}

			String wifiLocation = activity.wisprData.getString("wifiLocation");
			if (wifiLocation != null && wifiLocation.length() > 0) {
				// Underscores become spaces before the name is shown and added to the share text.
				wifiLocation = wifiLocation.replaceAll("_", " ");
				activity.addInfoRow(activity.infoTable, "Location Name", wifiLocation);
				if (activity.pendingText.length() > 0)
					activity.pendingText.append(", ");
				activity.pendingText.append(wifiLocation);
			}

			// Both versions default to 1.0 when missing, and EAP counts as supported once the high
			// version is at least 2.0.
			Float wisprVersionLow = activity.wisprData.getFloat("wisprVersionLow", 1.0f);
			Float wisprVersionHigh = activity.wisprData.getFloat("wisprVersionHigh", 1.0f);

			boolean eap = wisprVersionHigh >= 2.0f;

			String wifiStatus = activity.wisprData.getString("wifiStatus");

			if (wifiStatus != null && wifiStatus.length() > 0) {

				if (activity.pendingText.length() > 0)
					activity.pendingText.append(", ");

				activity.pendingText.append(wifiStatus);

				if ("Login".equals(wifiStatus)) {

					// Low 1.0 and high 2.0 give "1.0, 2.0"; when the two are equal only one value
					// is shown.
					String version = String.format("%.1f", wisprVersionLow);

					if (!wisprVersionLow.equals(wisprVersionHigh)) {
						version += ", " + String.format("%.1f", wisprVersionHigh);
					}

					activity.addInfoRow(activity.infoTable,
							"WISPr Version", version);							

					activity.pendingText.append(" using WISPr ").append(version);

					String wisprLogin = activity.wisprData.getString("wisprLogin");
					URL wispr_login_url = null;
					// A malformed login URL is ignored and leaves wispr_login_url null, which
					// later yields "Invalid login URL" unless a reply message exists.
					try { wispr_login_url = new URL(wisprLogin); }
					catch (MalformedURLException tb) { }

					int color = Color.CYAN;
					String message = null;

					String wisprReplyMessage = activity.wisprData.getString("wisprReplyMessage");

					// A reply message from the server takes priority and keeps the colour cyan;
					// otherwise https plus EAP gives "Login using SSL/EAP" in cyan, plain http
					// with EAP gives magenta, and plain http without EAP gives red "(insecure)".
					if (wisprReplyMessage != null && wisprReplyMessage.length() > 0) {
						message = wisprReplyMessage;
					} else if (wispr_login_url != null) {
						if ("https".equals(wispr_login_url.getProtocol())) {
							String sec = "SSL";
							if (eap) sec += "/EAP";
							message = wifiStatus + " using " + sec;
							activity.pendingText.append(" and " + sec);
						} else {
							if (eap) {
								color = Color.MAGENTA;
								message = wifiStatus + " (no SSL, EAP ok)";
								activity.pendingText.append(" and EAP");
							} else {
								color = Color.RED;
								message = wifiStatus + " (insecure)";
							}
						}
					} else {
						message = "Invalid login URL";
					}

					// The status row opens the login dialog when tapped, whatever message it
					// shows.
					TextView internetStatus = activity.addInfoRow(activity.infoTable, "Internet Status", message);
					internetStatus.setTextColor(color);
					internetStatus.setOnClickListener(new LoginClickListener(this));

					if (wispr_login_url != null) {
						activity.addInfoRow(activity.infoTable, "Login Server", wispr_login_url.getHost());
						activity.pendingText.append(" via ").append(wispr_login_url.getHost());
					}

					// Each certificate string gets its own row, in array order.
					String[] certDetails = activity.wisprData.getStringArray("wisprLoginCerts");
					if (certDetails != null) {
						for (String cert : certDetails) {
							activity.addInfoRow(activity.infoTable, "SSL Certificate", cert);
						}
					}

				} else

				if (("Success".equals(wifiStatus) || "Online".equals(wifiStatus))
						&& activity.wisprData.getString("wisprLogoff") != null) {

					// Logoff is offered only when the status is Success or Online and the bundle
					// carries a wisprLogoff value.
					String message =  wifiStatus + " - logoff";
					TextView internetStatus = activity.addInfoRow(activity.infoTable, "Internet Status", message);
					internetStatus.setTextColor(Color.CYAN);
					internetStatus.setOnClickListener(new LogoffClickListener(this));

				} else {
					// Any other status is shown as plain, untappable text.
					activity.addInfoRow(activity.infoTable, "Internet Status", wifiStatus);
				}
			}

			// The ad view is shown only while the status is exactly "Online" and hidden otherwise,
			// provided the activity has one.
			if (activity.adView != null) {

				if ("Online".equals(activity.wisprData.getString("wifiStatus"))) {

					activity.showAdView();

				} else {

					activity.hideAdView();

				}
			}

			String mobileState = activity.wisprData.getString("mobileState");

			if (mobileState != null && mobileState.length() > 0) {
				activity.addInfoRow(activity.infoTable, "Mobile State", mobileState);
			}

			String interfaces = activity.wisprData.getString("interface");

			if (interfaces != null && interfaces.length() > 0) {
				// The interface name is the label for both its IPv4 row and its IPv6 row.
				activity.addInfoRow(activity.infoTable, interfaces, activity.wisprData.getString("ip"));

				String ipv6 = activity.wisprData.getString("ipv6");

				if (ipv6 != null && ipv6.length() > 0) {
					activity.addInfoRow(activity.infoTable, interfaces, ipv6);
				}
			}

			// The Wi-Fi settings button is added after all info rows, so it is always the table's
			// last entry.
			TextView pickNetwork = new Button(activity);
			pickNetwork.setText("Configure Wi-Fi Settings");
			pickNetwork.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
			pickNetwork.setTypeface(Typeface.DEFAULT_BOLD);
			pickNetwork.setGravity(Gravity.LEFT);
			pickNetwork.setTextColor(Color.CYAN);
			pickNetwork.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			pickNetwork.setOnClickListener(new PickNetworkClickListener(this));

			activity.infoTable.addView(pickNetwork);

			// The share listener is attached only when the Wi-Fi check above kept the connectivity
			// row.
			if (connectivity != null) {
				connectivity.setTextColor(Color.CYAN);
				connectivity.setOnClickListener(new Share(this));
			}

			// The signal list is rebuilt from scratch, like the info table.
			activity.dataTable.removeAllViews();

			int signals = activity.wisprData.getInt("signals");
			boolean first = true;
			int filtered = 0;

			LinearLayout headerLayout = new LinearLayout(activity);
			headerLayout.setOrientation(LinearLayout.HORIZONTAL);

			TextView txt = new TextView(activity);
			txt.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
			txt.setGravity(Gravity.LEFT);
			txt.setTextColor(Color.WHITE);
			txt.setText("Found "+signals+" signals");
			headerLayout.addView(txt);

			Button filterSignals = new Button(activity);

			// The button label shows whether any filter is currently active.
			filterSignals.setText((activity.hasFilters())?
					"Filtered signals":
						"Filter signals");
			filterSignals.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
			filterSignals.setTypeface(Typeface.DEFAULT_BOLD);
			filterSignals.setGravity(Gravity.RIGHT);

			filterSignals.setTextColor(Color.CYAN);
			filterSignals.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			filterSignals.setOnClickListener(new FilterClickListener(this));
			headerLayout.addView(filterSignals,new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			activity.dataTable.addView(headerLayout,new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			if (signals > 0) {

				// The loop reads all six arrays with the same index up to signals, so each one
				// must hold at least that many entries.
				String[] ssid = activity.wisprData.getStringArray("ssid");
				String[] bssid = activity.wisprData.getStringArray("bssid");
				String[] capabilities = activity.wisprData.getStringArray("capabilities");
				String[] vendors = activity.wisprData.getStringArray("vendors");
				int[] level = activity.wisprData.getIntArray("level");
				int[] freq = activity.wisprData.getIntArray("freq");

				for (int i=0; i<signals; i++) {

					// An SSID filter hides entries whose lowercased SSID does not contain it, and
					// entries with a null SSID; each hidden entry is counted.
					if (activity.filterSsid != null && activity.filterSsid.length() > 0 && 
							(ssid[i] == null || !ssid[i].toLowerCase().contains(activity.filterSsid))) { 
						filtered++;
						continue;
					}

					if (activity.filterBssid != null && activity.filterBssid.length() > 0 && 
							(bssid[i] == null || !bssid[i].toLowerCase().contains(activity.filterBssid))) { 
						filtered++;
						continue;
					}

					if (activity.filterVendor != null && activity.filterVendor.length() > 0 && 
							(vendors[i] == null || !vendors[i].toLowerCase().contains(activity.filterVendor))) { 
						filtered++;
						continue;
					}

					LinearLayout item = new LinearLayout(activity);
					item.setOrientation(LinearLayout.VERTICAL);

					// logText collects visible non-empty SSIDs joined by commas, while reportText
					// gets one tab-separated block per signal, with blocks separated by a blank
					// line.
					if (ssid[i] != null && ssid[i].length() > 0) {
						if (activity.logText.length() > 0) activity.logText.append(", ");
						activity.logText.append(ssid[i]);
					}
					if (activity.reportText.length() > 0) activity.reportText.append("\n");
					if (ssid[i] != null && ssid[i].length() > 0) {
						activity.reportText.append("SSID\t").append(ssid[i]).append("\n");
					}
					if (vendors[i] != null && vendors[i].length() > 0) {
						activity.reportText.append("Vendor\t").append(vendors[i]).append("\n");
					}
					activity.reportText.append("Security\t").append(WifiUtils.securityLabel(capabilities[i])).append("\n");
					// A zero frequency or level is left out of the report rather than printed as
					// 0.
					if (freq[i] != 0) activity.reportText.append("Freq\t").append(freq[i]).append("\n");
					if (level[i] != 0) activity.reportText.append("Level\t").append(level[i]).append(" dBm\n");

					activity.addNetworkView(item,ssid[i],bssid[i],capabilities[i],vendors[i],freq[i],level[i]);

					// Only the first visible item gets the top-and-bottom border; later items get
					// a bottom border only, so the borders between rows do not double up.
					if (first) {
						item.setBackgroundResource(R.drawable.border_tb);
						first = false;
					}
					else {
						item.setBackgroundResource(R.drawable.border_b);
					}

					activity.dataTable.addView(item,new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				}

				if (filtered > 0) {
					// With 10 signals and 3 filtered out, the header reads "Found 10 signals,
					// showing 7".
					txt.setText(txt.getText()+", showing "+(signals-filtered));
				}

				// The share row appears only when the scan found at least one signal.
				LinearLayout shareRow = new LinearLayout(activity);
				shareRow.setOrientation(LinearLayout.HORIZONTAL);

				TextView shareText = new TextView(activity);
				shareText.setText("Share scan results -");
				shareText.setPadding(0,0,10,0);
				shareRow.addView(shareText);

				TextView shareShort = new TextView(activity);
				shareShort.setText("short");
				shareShort.setTextColor(Color.CYAN);
				shareShort.setTypeface(Typeface.DEFAULT_BOLD);
				shareShort.setPadding(0,0,10,0);
				shareShort.setOnClickListener(new ShareShort(this));
				shareRow.addView(shareShort);

				TextView shareDash = new TextView(activity);
				shareDash.setText("-");
				shareDash.setPadding(0,0,10,0);
				shareRow.addView(shareDash);

				TextView shareLong = new TextView(activity);
				shareLong.setText("long");
				shareLong.setTextColor(Color.CYAN);
				shareLong.setTypeface(Typeface.DEFAULT_BOLD);
				shareLong.setOnClickListener(new ShareLong(this));
				shareRow.addView(shareLong);

				activity.dataTable.addView(shareRow,new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				activity.dataTable.setStretchAllColumns(true);
			}

			break;

		// Any other message code is passed to the base Handler.
		default:
			super.handleMessage(msg);
		}
	}
}
