/*
 * Main screen that lists Wi-Fi networks and talks to TelrezoService through Messengers. onCreate
 * picks a layout by screen rotation, then starts and binds the service. Once connected, the
 * activity registers clientMessenger as the reply address; replies are handled by
 * ActivityMessageHandler. Commands are plain integer Messages sent only while bound with a live
 * messenger: 3 from requestStatus, 5 from the login dialog, 6 from requestLogoff, 7 from
 * selectNetwork, 8 from forgetNetwork, 9 from the refresh menu item. The fields ssids, bssids and
 * wisprData are read here to build the network list and to decide which dialogs may open.
 */
package com.telrezo.android;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Map;

public class TelrezoActivity extends BaseActivity implements View.OnClickListener {

	// network info views
	LinearLayout mainLayout;

	TableLayout infoTable;
	TableLayout dataTable;

	/**
	 * Set as soon as bindService is called, before the connection arrives. Every send checks both
	 * this flag and serviceMessenger.
	 */
	boolean bound;
	Messenger serviceMessenger = null;

	/**
	 * The login, filter and debug dialogs each do nothing while this is null.
	 */
	Bundle wisprData;
	/**
	 * Parallel to bssids: index i of one array belongs to index i of the other. An SSID may be
	 * stored wrapped in double quotes, and a null BSSID matches any access point of that SSID (see
	 * isConfigured).
	 */
	String[] ssids;
	String[] bssids;

	/**
	 * Holds only the most recently opened dialog. Each new dialog replaces the reference, so
	 * onDestroy and the click listeners only see the latest one.
	 */
	Dialog dialog;

	private SharedPreferences prefs;

	StringBuilder pendingText;
	StringBuilder reportText;
	StringBuilder logText;

	View adView;

	boolean portrait = true;
	/**
	 * The three filters are stored trimmed and lower-cased by FilterClickListener. An empty string
	 * counts as no filter in hasFilters.
	 */
	String filterSsid = null;
	String filterBssid = null;
	String filterVendor = null;

	/** called onCreate */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		// A custom title must be requested before setContentView, which is why this comes ahead of
		// the rotation switch; setFeatureInt then fills the title.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		// Landscape uses main with the window_title_ad title, and portrait uses main_ad with the
		// plain title. The ad view can sit in either, so both ids are tried below.
		switch (display.getRotation()) {
		case Surface.ROTATION_90:
		case Surface.ROTATION_270:
			portrait = false;
			setContentView(R.layout.main);
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title_ad);
			break;
		case Surface.ROTATION_0:
		case Surface.ROTATION_180:
			setContentView(R.layout.main_ad);
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);
			break;
		}

		adView = findViewById(R.id.mainAdView);
		
		if (adView == null)
			adView = findViewById(R.id.titleAdView);

		// The ad starts hidden; showAdView and hideAdView switch it later.
		if (adView != null)
			adView.setVisibility(View.GONE);
			
		mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
		infoTable = (TableLayout)findViewById(R.id.infoTableLayout);
		dataTable = (TableLayout)findViewById(R.id.dataTableLayout);

		View infoView = findViewById(R.id.infoView);
		View dataView = findViewById(R.id.dataView);

		if (WifiUtils.debug)
			Log.d("TelrezoActivity", "Rotation " + display.getRotation());
		
		TableRow.LayoutParams layoutParams = null;
		
		switch (display.getRotation()) {
		case Surface.ROTATION_90:
		case Surface.ROTATION_270:
			mainLayout.setOrientation(LinearLayout.HORIZONTAL);
			
			layoutParams = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			
			// In landscape the two panes sit side by side, and weight 1 on each splits the width
			// evenly. Portrait stacks them and gives no weight.
			layoutParams.weight = 1;
			break;
		case Surface.ROTATION_0:
		case Surface.ROTATION_180:
			mainLayout.setOrientation(LinearLayout.VERTICAL);
			
			layoutParams = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			break;
		}
					
		// Stays null only for a rotation value outside the four cases handled.
		if (layoutParams != null) {
			infoView.setLayoutParams(layoutParams);
			dataView.setLayoutParams(layoutParams);
		}

		// startService keeps the service alive on its own. The bind below uses flags 0, which
		// connects to the service but does not create it.
		Intent intent = new Intent(this, TelrezoService.class);
		startService(intent);

		bindService(intent, connection, 0);

		bound = true;

		sendCommand(3);

		if (WifiUtils.debug)
			Log.d("TelrezoActivity", "onCreate()");

	}

	final void requestStatus() {
		sendCommand(3);
	}

	/**
	 * Rebuilds the table in the open dialog from ssids and bssids. Each entry gets one block with
	 * the SSID in bold, a forget button and, when known, the BSSID in 12px text. It returns early
	 * if no dialog is open or the dialog has no such table, so it only has an effect after the
	 * configs menu item sets the configured_networks layout.
	 */
	final void showConfiguredNetworks() {

		if (dialog == null)
			return;

		TableLayout table = (TableLayout) dialog.findViewById(R.id.networkTableLayout);
		
		if (table == null)
			return;
		
		table.removeAllViews();

		if (ssids != null) {

			for (int i = 0; i < ssids.length; i++) {

				String ssid = ssids[i];

				// Strips surrounding quotes, so "Cafe" in quotes becomes Cafe. Only the first
				// character is tested, and the last character is removed with it. The length check
				// leaves strings of two characters or fewer unchanged.
				if (ssid != null && ssid.length() > 2 && ssid.startsWith("\""))
					ssid = ssid.substring(1, ssid.length() - 1);

				final String fssid = ssid;
				// Relies on bssids being at least as long as ssids.
				final String fbssid = bssids[i];

				TableLayout netLayout = new TableLayout(this);

				TableRow ssidRow = new TableRow(this);

				addCell(ssidRow, ssid, Typeface.DEFAULT_BOLD, null);

				Button btnDelete = new Button(this);

				btnDelete.setText("forget");
				btnDelete.setPadding(0, 0, 10, 0);
				btnDelete.setTextColor(Color.CYAN);
				btnDelete.setTypeface(Typeface.DEFAULT_BOLD);
				btnDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Uses the unquoted SSID captured above, together with the BSSID stored
						// for that entry.
						forgetNetwork(fssid, fbssid);
					}
				});

				ssidRow.addView(btnDelete);

				netLayout.addView(ssidRow, new TableRow.LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT));

				if (fbssid != null && fbssid.length() > 0) {

					TableRow bssidRow = new TableRow(this);
					addCell(bssidRow, fbssid, null, Integer.valueOf(12));
					netLayout.addView(bssidRow, new TableRow.LayoutParams(LayoutParams.FILL_PARENT,
							LayoutParams.WRAP_CONTENT));

				}

				TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT);

				netLayout.setLayoutParams(params);
				// Stretching column 0 lets the SSID cell take the spare width, which pushes the
				// forget button to the right.
				netLayout.setColumnStretchable(0, true);

				table.addView(netLayout, params);

			}

		}

	}

	/**
	 * True when any of the three filters is non-empty; null and an empty string both count as
	 * unset.
	 */
	boolean hasFilters() {
		return (
				(filterSsid != null && filterSsid.length() > 0) || 
				(filterBssid != null && filterBssid.length() > 0) || 
				(filterVendor != null && filterVendor.length() > 0));
		
	}
	
	/**
	 * Appends one network to pview: a signal icon beside two table lines. The first line shows the
	 * SSID and the security label; the second shows the BSSID, vendor, channel label and level.
	 * Text colour and tap handling depend on whether the network is configured, open, or secured.
	 */
	public final void addNetworkView(ViewGroup pview, final String ssid, final String bssid, String security,
			String vendor, int freq, int level) {

		String secure = WifiUtils.securityLabel(security);
		boolean configured = isConfigured(ssid, bssid);

		LinearLayout linearLayout = new LinearLayout(this);
		LinearLayout subLayout = new LinearLayout(this);

		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		subLayout.setOrientation(LinearLayout.VERTICAL);

		// An empty security string or the label "Open" both count as unsecured. That choice picks
		// the unlocked icon set and makes the SSID tappable.
		boolean unsecured = security == null || security.length() == 0 || secure.equals("Open");
		int signalLevel = 0;

		// Thresholds: above -60 gives four bars, above -70 three, above -80 two, and anything
		// lower one. For example, -65 fails the first test and passes the second, so it gets three
		// bars.
		if (unsecured) {
			if (level > -60)
				signalLevel = R.drawable.ic_wifi_signal_4;
			else if (level > -70)
				signalLevel = R.drawable.ic_wifi_signal_3;
			else if (level > -80)
				signalLevel = R.drawable.ic_wifi_signal_2;
			else
				signalLevel = R.drawable.ic_wifi_signal_1;
		} else {
			if (level > -60)
				signalLevel = R.drawable.ic_wifi_lock_signal_4;
			else if (level > -70)
				signalLevel = R.drawable.ic_wifi_lock_signal_3;
			else if (level > -80)
				signalLevel = R.drawable.ic_wifi_lock_signal_2;
			else
				signalLevel = R.drawable.ic_wifi_lock_signal_1;
		}

		ImageView img = new ImageView(this);
		img.setImageResource(signalLevel);

		linearLayout.addView(img);
		pview.addView(linearLayout);

		linearLayout.addView(subLayout);

		// The whole row takes taps for configured networks and for networks with no security
		// string. A non-empty security string labelled "Open" is not covered here; the SSID cell
		// below handles that case.
		if (configured || security == null || security.length() == 0) {
			linearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectNetwork(ssid, bssid);
				}
			});
		}

		TableLayout layout = new TableLayout(this);
		TableRow row = new TableRow(this);

		// Each step of the fontSize preference adds 3px to every size. With "1" the sizes become
		// fn 18, fsv 15 and fss 21. A value that is not an integer makes Integer.valueOf throw
		// NumberFormatException.
		Integer fs = Integer.valueOf(prefs.getString("fontSize", "0"));

		int fn = 15 + (3 * fs);
		int fsv = 12 + (3 * fs);
		int fss = 18 + (3 * fs);

		// fss is autoboxed to an Integer, so the SSID always gets an explicit pixel size.
		TextView ssidTextView = addCell(row, ssid, Typeface.DEFAULT_BOLD, fss);
		ssidTextView.setTextColor(Color.GREEN);

		// Cyan marks a configured network, magenta an unsecured one, and red a secured one that is
		// not configured. Only cyan and magenta SSIDs react to taps.
		if (configured) {
			ssidTextView.setTextColor(Color.CYAN);
			ssidTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectNetwork(ssid, bssid);
				}
			});

		} else if (unsecured) {
			ssidTextView.setTextColor(Color.MAGENTA);
			ssidTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectNetwork(ssid, bssid);
				}
			});

		} else {
			ssidTextView.setTextColor(Color.RED);
		}

		LinearLayout lv = new LinearLayout(this);

		TextView sec = new TextView(this);
		sec.setText(secure);
		sec.setTextSize(TypedValue.COMPLEX_UNIT_PX, fn);
		sec.setGravity(Gravity.RIGHT);

		lv.setPadding(0, 3, 0, 0);
		lv.setGravity(Gravity.RIGHT);
		lv.addView(sec);

		row.addView(lv);

		// Column 0 holds the SSID and stretches, which pushes the security label to the right
		// edge.
		layout.setColumnStretchable(0, true);
		layout.addView(row, new TableRow.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));

		subLayout.addView(layout, new TableRow.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));

		// The second line reuses the variables for a new table and row; the first table is already
		// attached to subLayout.
		layout = new TableLayout(this);
		row = new TableRow(this);

		LinearLayout bv = new LinearLayout(this);

		TextView bssidText = new TextView(this);
		bssidText.setText(bssid);
		bssidText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fn);
		bssidText.setPadding(0, 0, 7, 0);

		bv.addView(bssidText);

		TextView vendorText = new TextView(this);
		vendorText.setText(vendor);
		vendorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fsv);
		vendorText.setPadding(0, 0, 0, 0);

		bv.addView(vendorText);

		row.addView(bv);

		LinearLayout lf = new LinearLayout(this);

		TextView channelText = new TextView(this);
		channelText.setText(WifiUtils.frequencyLabel(freq));
		channelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fn);
		channelText.setGravity(Gravity.RIGHT);
		channelText.setPadding(0, 0, 7, 0);

		lf.addView(channelText);

		TextView levelText = new TextView(this);
		levelText.setText("" + level);
		levelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fn);
		levelText.setPadding(0, 0, 0, 0);
		levelText.setGravity(Gravity.RIGHT);

		lf.setPadding(0, 0, 0, 0);
		lf.setGravity(Gravity.RIGHT);
		lf.addView(levelText);

		row.addView(lf, new TableRow.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));

		layout.addView(row, new TableRow.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));

		// Again column 0 (BSSID and vendor) stretches, so the channel and level sit at the right.
		layout.setColumnStretchable(0, true);
		subLayout.addView(layout, new TableRow.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));

	}

	/**
	 * Sends a bare message whose what field is the command, with no reply address. Nothing is sent
	 * until the service is bound and connected, and a RemoteException is dropped.
	 */
	final void sendCommand(int command) {
		if (bound && serviceMessenger != null) {
			try {
				Message msg = Message.obtain(null, command);
				serviceMessenger.send(msg);
			} catch (RemoteException e) {
				// There is nothing special we need to do if the service has
				// crashed.
			}
		}
	}

	/**
	 * Same gate as sendCommand. The ssid and bssid travel in a Bundle set as the message's obj.
	 */
	private void sendNetworkCommand(int command, String ssid, String bssid) {
		if (bound && serviceMessenger != null) {
			try {
				Bundle data = new Bundle();
				data.putString("ssid", ssid);
				data.putString("bssid", bssid);
				
				Message msg = Message.obtain(null, command, data);
				serviceMessenger.send(msg);

			} catch (RemoteException e) {
				// There is nothing special we need to do if the service has
				// crashed.
			}
		}
	}

	/**
	 * Matches a network against the configured list. The stored SSID may be bare or quoted, and a
	 * null stored BSSID matches any BSSID. For example, Cafe with any BSSID matches a stored
	 * quoted "Cafe" whose bssid is null. The search runs from the end and stops at the first
	 * match, and returns false when ssids is null. ssid must be non-null, and so must bssid
	 * whenever the stored BSSID is set.
	 */
	private boolean isConfigured(String ssid, String bssid) {
		boolean configured = false;

		if (ssids != null) {

			for (int i = ssids.length - 1; i >= 0; i--) {
				if (ssid.equals(ssids[i]) || ("\"" + ssid + "\"").equals(ssids[i])) {
					if (bssids[i] == null || bssid.equals(bssids[i])) {
						configured = true;
						break;
					}
				}
			}

		}

		return configured;
	}

	private void selectNetwork(String ssid, String bssid) {
		sendNetworkCommand(7, ssid, bssid);
	}

	// removes the configured network, then asks the service for a fresh status
	private void forgetNetwork(String ssid, String bssid) {
		sendNetworkCommand(8, ssid, bssid);
		sendCommand(3);
	}

	void requestLogoff() {
		sendCommand(6);
	}

	/**
	 * Only switches GONE to VISIBLE; a view left INVISIBLE stays as it is.
	 */
	void showAdView() {
		if (adView.getVisibility() == View.GONE)
			adView.setVisibility(View.VISIBLE);
	}

	void hideAdView() {
		if (adView.getVisibility() == View.VISIBLE)
			adView.setVisibility(View.GONE);
	}

	/**
	 * Opens only when wisprData is set. The fields are prefilled with the stored default username
	 * and password, and the button hands both fields to LoginClickListener.
	 */
	void showLoginDialog() {
		if (wisprData != null) {

			dialog = new Dialog(this);

			dialog.setContentView(R.layout.hotspot_login);
			dialog.setTitle("Login");
			dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

			if (WifiUtils.debug) {
				Map<String, ?> all = preferences.getAll();
				for (String key : all.keySet()) {
					// keep the stored password out of the log
					Object value = "defaultPassword".equals(key) ? "***" : all.get(key);
					Log.d("TelrezoActivity", "Pref " + key + " = " + value.toString());
				}
			}

			String username = preferences.getString("defaultUsername", "");
			String password = preferences.getString("defaultPassword", "");

			TextView usernameText = (TextView) dialog.findViewById(R.id.login_username);
			usernameText.setText(username);

			TextView passwordText = (TextView) dialog.findViewById(R.id.login_password);
			passwordText.setText(password);

			((Button) dialog.findViewById(R.id.buttonLogin)).setOnClickListener(
					new LoginClickListener(this, usernameText, passwordText));

			dialog.setCancelable(true);
			dialog.show();
		}
	}

	/**
	 * Follows the same pattern as the login dialog and is also gated on wisprData. The fields are
	 * prefilled with the current filters. This layout's apply button is looked up under the
	 * buttonLogin id.
	 */
	void showFilterDialog() {
		if (wisprData != null) {

			dialog = new Dialog(this);

			dialog.setContentView(R.layout.filter_signals);
			dialog.setTitle("Filter signals");
			dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

			if (WifiUtils.debug) {
				Map<String, ?> all = preferences.getAll();
				for (String key : all.keySet()) {
					// keep the stored password out of the log
					Object value = "defaultPassword".equals(key) ? "***" : all.get(key);
					Log.d("TelrezoActivity", "Pref " + key + " = " + value.toString());
				}
			}

			TextView ssidText = (TextView) dialog.findViewById(R.id.filter_ssid);
			ssidText.setText(filterSsid);

			TextView bssidText = (TextView) dialog.findViewById(R.id.filter_bssid);
			bssidText.setText(filterBssid);

			TextView vendorText = (TextView) dialog.findViewById(R.id.filter_vendor);
			vendorText.setText(filterVendor);

			((Button) dialog.findViewById(R.id.buttonLogin)).setOnClickListener(
					new FilterClickListener(this, ssidText, bssidText, vendorText));

			dialog.setCancelable(true);
			dialog.show();
		}
	}

	/**
	 * Adds a label and value row: the value is bold and fills the remaining width. The value view
	 * is returned so callers can change its text.
	 */
	public final TextView addInfoRow(TableLayout ptl, String name, String value) {
		TableRow row = new TableRow(this);
		TextView txt = new TextView(this);
		txt.setText(name);
		txt.setPadding(0, 0, 20, 0);
		row.addView(txt);
		TextView tval = new TextView(this);
		tval.setTypeface(Typeface.DEFAULT_BOLD);
		tval.setText(value);
		row.addView(tval, new TableRow.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		ptl.addView(row, new TableRow.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		return tval;
	}

	@Override
	public void onClick(View view) {
		view.getId();
	}

	/**
	 * On connect, the binder is wrapped in a Messenger and CLIENT_CONNECT is sent with
	 * clientMessenger as replyTo. Only then is status requested, so the reply has somewhere to go.
	 */
	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			serviceMessenger = new Messenger(service);
			bound = true;

			try {
				Message msg = Message.obtain(null, TelrezoService.CLIENT_CONNECT);
				msg.replyTo = clientMessenger;
				serviceMessenger.send(msg);

			} catch (RemoteException e) {
				// this should never happen
			}

			requestStatus();

		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Android calls this when the service's process goes away; clearing the messenger stops
			// sendCommand until it reconnects. The binding stays, so onDestroy still unbinds.
			serviceMessenger = null;
		}
	};

	/**
	 * Field initialisers run before onCreate, so this reply Messenger exists before any connection
	 * can use it.
	 */
	final Messenger clientMessenger = new Messenger(new ActivityMessageHandler(this));

	@Override
	protected void onResume() {
		super.onResume();
		// Requests status again each time the screen returns to the foreground; before the first
		// connection this sends nothing.
		sendCommand(3);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (bound) {
			if (serviceMessenger != null) {
				try {
					// Carries the same replyTo as the CLIENT_CONNECT message, and has to go out
					// before unbindService while the link still exists. Clearing bound afterwards
					// keeps the unbind to a single call.
					Message msg = Message.obtain(null, 2);
					msg.replyTo = clientMessenger;
					serviceMessenger.send(msg);
				} catch (RemoteException e) {
					// There is nothing special we need to do if the service
					// has crashed
				}
			}
			// Detach our existing connection.
			unbindService(connection);
			bound = false;
		}
		// An open dialog would leak its window past this activity.
		if (dialog != null) dialog.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.refresh:
			// Refresh uses command 9, which is separate from the status request 3.
			sendCommand(9);
			return true;

		case R.id.quit:
			// Stopping the service and finishing closes the app's screen; onDestroy then sends its
			// message and unbinds.
			Intent intent = new Intent(this, TelrezoService.class);
			stopService(intent);
			finish();
			return true;
			
		case R.id.configs:
			// The menu item is gated on bssids, while showConfiguredNetworks loops over ssids. The
			// layout must be set before that call, because it looks up its table inside the
			// dialog.
			if (bssids != null) {
			
				dialog = new Dialog(this);
				
				dialog.setContentView(R.layout.configured_networks);
				dialog.setTitle("Configured Wi-Fi Networks");
								
				showConfiguredNetworks();
				
				dialog.setCancelable(true);
				dialog.show();
			
			}
			return true;
			
		case R.id.settings:
			startActivity(new Intent(this, Preferences.class));
			return true;
		
		case R.id.map:
			startActivity(new Intent(this, HotspotMap.class));
			return true;
			
		case R.id.debug:
			
			// Collects five WISPr strings into the dialog and into one text for sharing. A null
			// string shows as empty and is left out of the text. The second XML part is appended
			// without a heading of its own.
			if (wisprData != null) {

				dialog = new Dialog(this);
				
				final StringBuilder debug = new StringBuilder();
				
				dialog.setContentView(R.layout.debug_dialog);
				dialog.setTitle("WISPr XML Data");

				TextView txt = (TextView)dialog.findViewById(R.id.debugWISPrLogin);
				String wisprLogin = wisprData.getString("wisprLogin");
				txt.setText(wisprLogin);
				if (wisprLogin != null) debug.append("WISPr Login:\n").append(wisprLogin).append("\n");
				
				txt = (TextView)dialog.findViewById(R.id.debugWISPrLogoff);
				String wisprLogoff = wisprData.getString("wisprLogoff");
				txt.setText(wisprLogoff);
				if (wisprLogoff != null) debug.append("WISPr Logoff:\n").append(wisprLogoff).append("\n");
				
				txt = (TextView)dialog.findViewById(R.id.debugWISPrAbortLogin);
				String wisprAbortLogin = wisprData.getString("wisprAbortLogin");
				txt.setText(wisprAbortLogin);
				if (wisprAbortLogin != null) debug.append("WISPr Abort:\n").append(wisprAbortLogin).append("\n");
				
				txt = (TextView)dialog.findViewById(R.id.debugWISPrXML1);
				String wisprXML1 = wisprData.getString("wisprXML1");
				txt.setText(wisprXML1);
				if (wisprXML1 != null) debug.append("WISPr XML:\n").append(wisprXML1).append("\n");
				
				txt = (TextView)dialog.findViewById(R.id.debugWISPrXML2);
				String wisprXML2 = wisprData.getString("wisprXML2");
				txt.setText(wisprXML2);
				if (wisprXML2 != null) debug.append(wisprXML2).append("\n");
				
				txt = (TextView)dialog.findViewById(R.id.debugShare);
				txt.setTextColor(Color.CYAN);
				
				final String fdebug = debug.toString();
				
				// Share opens a chooser and passes the text both as EXTRA_TEXT and as a
				// description extra.
				txt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.putExtra(Intent.EXTRA_TEXT, fdebug);
						sendIntent.putExtra("description", fdebug);
						sendIntent.setType("text/plain");
						startActivity(Intent.createChooser(sendIntent, "Send Debug Info"));
					}
				});
				
				dialog.setCancelable(true);
				dialog.show();
			
			}
			return true;
		}

		// Items not handled above fall through to the Activity default.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The login dialog's button: sends the credentials to the service (message 5) and closes the
	 * dialog.
	 */
	static final class LoginClickListener implements View.OnClickListener {
		final TelrezoActivity activity;
		final TextView username;
		final TextView password;

		LoginClickListener(TelrezoActivity activity, TextView username, TextView password) {
			this.activity = activity;
			this.username = username;
			this.password = password;
		}

		@Override
		public final void onClick(View v) {
			// When the service is not connected, the credentials are not sent, but the dialog
			// below still closes.
			if (activity.bound && activity.serviceMessenger != null) {
				Bundle data = new Bundle();
				data.putString("username", username.getText().toString());
				data.putString("password", password.getText().toString());
				try {
					activity.serviceMessenger.send(Message.obtain(null, 5, data));
				} catch (RemoteException e) {
					// There is nothing special we need to do if the service has
					// crashed.
				}
			}
			// Closes whatever dialog is current, which is this login dialog as long as no other
			// dialog has been opened since.
			activity.dialog.dismiss();
		}
	}

	/**
	 * The filter dialog's button: stores the fields as the filters in lower case (an empty field
	 * sets none), closes the dialog and asks for status so that the list is rebuilt.
	 */
	static final class FilterClickListener implements View.OnClickListener {
		final TelrezoActivity activity;
		final TextView ssid;
		final TextView bssid;
		final TextView vendor;

		FilterClickListener(TelrezoActivity activity, TextView ssid, TextView bssid, TextView vendor) {
			this.activity = activity;
			this.ssid = ssid;
			this.bssid = bssid;
			this.vendor = vendor;
		}

		@Override
		public final void onClick(View v) {
			// Trimming first means a field of only spaces is stored as an empty string, so
			// hasFilters treats it as unset. For example, "  MyNet " is stored as mynet.
			activity.filterSsid = ssid.getText().toString().trim().toLowerCase();
			activity.filterBssid = bssid.getText().toString().trim().toLowerCase();
			activity.filterVendor = vendor.getText().toString().trim().toLowerCase();
			activity.dialog.dismiss();
			activity.requestStatus();
		}
	}
}
