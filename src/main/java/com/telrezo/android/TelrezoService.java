/*
 * Runs as a long-lived Android service that watches Wi-Fi, connectivity and scan broadcasts,
 * drives a WisprClient for hotspot login, and reports a status snapshot both to bound clients and
 * to an ongoing notification. onCreate sets up the system managers, the LocalReceiver, the
 * notification, the WisprClient and two databases. Each broadcast the receiver handles ends in
 * refreshStatus, which rebuilds a Bundle in broadcastStatus and sends it to every registered
 * Messenger. Static helpers that take the service as their first argument add, prioritise, forget
 * and connect to open networks through WifiManager, while logoff URLs and credentials are kept in
 * the default SharedPreferences, keyed by BSSID and by certificate fingerprint.
 */
package com.telrezo.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps all per-service state in instance fields that the static helpers and LocalReceiver reach
 * through a TelrezoService reference; broadcastStatus, showNotification, onCreate and onDestroy
 * are synchronized on this instance.
 */
public class TelrezoService extends Service {

	static final int CLIENT_CONNECT = 1;

	private NotificationManager notificationManager;

	private ConnectivityManager connectivityManager;

	private BroadcastReceiver localReceiver;

	WifiManager wifiManager;

	List<ScanResult> scanResults;

	/**
	 * Messengers of bound clients that receive each status Bundle; broadcastStatus drops an entry
	 * when sending to it throws RemoteException.
	 */
	ArrayList<Messenger> clients = new ArrayList<Messenger>();

	/**
	 * Re-read from ConnectivityManager at the start of every broadcastStatus call.
	 */
	private NetworkInfo activeNetwork;

	/**
	 * When set, its toString is reported under "taskThread" and it is interrupted in onDestroy.
	 */
	private Thread taskThread;

	/**
	 * Also the fallback notification text: showNotification puts it in the view first, and
	 * broadcastStatus uses it if the status message would be empty.
	 */
	public static String copyright = "Copyright \u00a9 2012 Jane Roe (Sample Networks). All Rights Reserved.";

	public static String author = "Jane Roe <jane.roe@mail.example>";

	public static int version = 2;

	/**
	 * The string resource id doubles as the notification id, so showNotification, broadcastStatus
	 * and onDestroy all post or cancel the same notification.
	 */
	private int notificationId = R.string.telrezo_service_started;

	private Notification notification;

	/**
	 * Built in showNotification; broadcastStatus rewrites its text and re-posts the notification,
	 * so it must exist before the first status broadcast.
	 */
	RemoteViews notificationView;

	WisprClient wispr;
	
	HotspotDatabase networkDescs;
	
	private OuiVendorDatabase vendors;
	
	/**
	 * Non-null only while GPS updates are requested; onCreate, the scan branch of LocalReceiver
	 * and onDestroy set or clear it together with the request.
	 */
	ServiceLocationListener locationListener;
	
	LocationManager locationManager;
	
	SharedPreferences prefs;
	
	/**
	 * Location handed to HotspotDatabase along with each recorded or refreshed scan result.
	 */
	Location lastLocation;
	
    /**
     * Binder endpoint returned by onBind; messages from clients go to ServiceMessageHandler, which
     * is given this service.
     */
    final Messenger messenger = new Messenger(new ServiceMessageHandler(this));

    /**
     * Joins username and password into the single preference value that rememberCredentials stores
     * per certificate fingerprint.
     */
    public final String separator = "=:=:=:=:=";
    
	/**
	 * Server certificate chains per login host; the same map is handed to WisprClient in onCreate,
	 * and broadcastStatus falls back to it when the client reports no certificates.
	 */
	private HashMap<String, X509Certificate[]> certificateCache = new HashMap<String, X509Certificate[]>();
	/**
	 * Verification result per host, kept beside certificateCache so a cached chain is shown with
	 * its matching [INVALID] marking.
	 */
	private HashMap<String, Boolean> validityCache = new HashMap<String, Boolean>();
	
    /**
     * Null until the first start intent is seen; onStartCommand decides how it changes.
     */
    private Boolean autoStart = null;
    /**
     * Set first in onDestroy; broadcastStatus and LocalReceiver check it so no status work or
     * notification update happens after teardown begins.
     */
    boolean stopping = false;
	
    /**
     * Builds an open configuration with no key management, adds it through WifiManager and saves
     * the list; the returned config carries the id from addNetwork, which is -1 when adding fails.
     * The SSID is wrapped in double quotes as WifiConfiguration expects for a plain-text name, and
     * the BSSID is pinned only when the wifiConfigBSSID preference is on.
     */
    private WifiConfiguration createNetwork(String ssid, String bssid, int priority) {

		WifiConfiguration config = new WifiConfiguration();
				
		if (prefs.getBoolean("wifiConfigBSSID", false))
			config.BSSID = bssid;
		
		config.SSID = "\"" + ssid + "\"";
		
		config.status = WifiConfiguration.Status.ENABLED;
		
		config.priority = priority;

		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		
		config.hiddenSSID = false;
		
		config.networkId = wifiManager.addNetwork(config);
		
		wifiManager.saveConfiguration();
		
		return config;
	}

	/* Adds an open network for the given SSID with no BSSID and the lowest priority. */
	static WifiConfiguration addOpenNetwork(TelrezoService service, String ssid) {
		return service.createNetwork(ssid, null, 0);
	}

	/* Gives the matching configured network the highest priority (adding it when missing)
	 * and connects to it. */
	static void connectToNetwork(TelrezoService service, String ssid, String bssid) {
		int maxPriority = 0;
		List<WifiConfiguration> configNetworks = service.wifiManager.getConfiguredNetworks();
		if (configNetworks == null) return; // Wi-Fi is off
		
		// Finds the highest priority among configured networks; if all are negative, maxPriority
		// stays at its starting 0.
		for (int i = configNetworks.size() - 1; i >= 0; i--) {
			maxPriority = configNetworks.get(i).priority > maxPriority ? configNetworks.get(i).priority : maxPriority;
		}
		
		int priority;
		// The target gets one above the current maximum, capped at 99999: with priorities 3 and 5
		// it gets 6, but if some network already has 99999 the target also gets 99999.
		if (maxPriority < 99999) {
			priority = maxPriority + 1;
		} else {
			priority = 99999;
		}
		
		int networkId = -1;
		// A config matches when its SSID equals the name quoted or unquoted and its BSSID is null
		// or equal. Each match is raised to the new priority and its id kept, so the last match
		// seen, the lowest index, wins; every other network at or above that priority drops by
		// one, e.g. at the cap a rival at 99999 falls to 99998 and the target stays on top.
		for (int i = configNetworks.size() - 1; i >= 0; i--) {
			WifiConfiguration config = configNetworks.get(i);
			if (config.SSID != null
					&& (ssid.equals(config.SSID) || ("\"" + ssid + "\"").equals(config.SSID))
					&& (config.BSSID == null || bssid.equals(config.BSSID))) {
				networkId = config.networkId;
				if (config.priority < priority) {
					config.priority = priority;
				}
				service.wifiManager.updateNetwork(config);
			} else if (config.priority >= priority) {
				config.priority--;
				service.wifiManager.updateNetwork(config);
			}
			if (WifiUtils.debug)
				Log.d("TelrezoService", "Configured Network: " + config.SSID + " prio " + config.priority);
		}
		
		// No configuration matched, so a new one is created directly at the computed priority.
		if (networkId == -1) {
			WifiConfiguration config = service.createNetwork(ssid, bssid, priority);
			networkId = config.networkId;
			if (WifiUtils.debug)
				Log.d("TelrezoService", "New Configured Network: " + config.SSID + " prio " + config.priority);
		}
		
		// enableNetwork with true disables the other networks so the device tries this one; it is
		// skipped when addNetwork failed and left the id at -1.
		if (networkId != -1) {
			service.wifiManager.enableNetwork(networkId, true);
		}
	}

	/* Logs off, falling back to the logoff URL remembered for the current access point. */
	static void logoff(TelrezoService service) {
		// When WisprClient has no logoff URL, the one saved by rememberCredentials for the current
		// BSSID is used; it is cleared afterwards so a later logoff does not reuse it.
		String logoff = service.wispr.getLogoffUrl();
		if (logoff == null || logoff.length() == 0) {
			WifiInfo wifiInfo = service.wifiManager.getConnectionInfo();
			service.wispr.setLogoffUrl(service.prefs.getString("logoff-" + wifiInfo.getBSSID(), null));
		}
		service.wispr.logoff();
		service.wispr.setLogoffUrl(null);
	}

	/* Removes every configured network matching the SSID (and BSSID, when set). */
	static void forgetNetwork(TelrezoService service, String ssid, String bssid) {
		List<WifiConfiguration> configNetworks = service.wifiManager.getConfiguredNetworks();
		if (configNetworks == null) return; // Wi-Fi is off
		// Uses the same SSID/BSSID matching as connectToNetwork and saves the configuration after
		// each removal.
		for (WifiConfiguration config : configNetworks) {
			if (config.SSID != null
					&& (ssid.equals(config.SSID) || ("\"" + ssid + "\"").equals(config.SSID))
					&& (config.BSSID == null || bssid.equals(config.BSSID))) {
				service.wifiManager.removeNetwork(config.networkId);
				service.wifiManager.saveConfiguration();
			}
		}
	}

	static void login(TelrezoService service, String username, String password) {
		service.wispr.login(username, password);
	}
	
    /* Formats an IPv4 address held in an int with the first octet in the lowest byte. */
    public static String ipToString(int i) {
      return String.format("%d.%d.%d.%d",
              (i & 0xff),
              (i >> 8 & 0xff),
              (i >> 16 & 0xff),
              (i >> 24 & 0xff));
    }
	
	/**
	 * Normalises a MAC to upper-case dash form and, only for a full 17-character address, resolves
	 * its first three octets through the OUI database, caching what it finds. Returns null when
	 * the database is not loaded or the MAC is null or not 17 characters long.
	 */
	private String lookupVendor(String mac) {
		String vendor = null;
		if (this.vendors != null && mac != null) {
			mac = mac.replaceAll(":", "-").toUpperCase().trim();
			if (mac.length() == 17) {
				String oui = mac.substring(0,8);
				vendor = vendorCache.get(oui);
				if (vendor == null) {
					String prefix;
					String[] macp = mac.split("-");
					// The two low bits of the first octet mark multicast and locally administered
					// addresses; clearing them maps the address to its base vendor prefix.
					// Example: 02:1A:2B:3C:4D:5E gives oui 02-1A-2B, m = 2, masked to 0, padded to
					// 00, so prefix 00-1A-2B is looked up.
					int m = Integer.parseInt(macp[0],16);
					 
					/* is this a multicast or locally-administered address? */
					if ((m & 3) != 0) {
						/* mask off the multicast and locally-administered bits */ 
						macp[0] = Integer.toHexString(m & 0xFF & ~3);
						if (macp[0].length() == 1) macp[0] = "0" + macp[0];
						 
						prefix =
							macp[0].toUpperCase() + "-" +
							macp[1].toUpperCase() + "-" +
							macp[2].toUpperCase();
						
						if (WifiUtils.debug)
							Log.d("TelrezoService","Checking oui address "+prefix+" for vendor instead of "+oui);
					} else {
						prefix = oui;
					}
					vendor = vendors.getVendorName(prefix);
					// The result is stored under the prefix that was actually looked up.
					vendorCache.put(prefix, vendor);
				}
			}
		}
		return vendor;
	}
	
	static {
		// Loads the native library needed by the native methods declared further down; it runs
		// when the class is initialised, before any instance exists.
		System.loadLibrary("telrezo-ax");
	}
	
	/**
	 * Returns the SHA-1 of the certificate's DER encoding as 40 lower-case hex characters; this
	 * string forms the "cert-" preference key used by rememberCredentials and recallUsername.
	 */
	private static String certificateFingerprint(X509Certificate cert)
			throws NoSuchAlgorithmException, CertificateEncodingException {

		MessageDigest md = MessageDigest.getInstance("SHA-1");
		byte[] digest = md.digest(cert.getEncoded());

		char[] hexArray = "0123456789abcdef".toCharArray();
		StringBuffer fp = new StringBuffer(digest.length * 2);
		for (int i = 0; i < digest.length; i++) {
			// Masking before shifting avoids sign extension of negative bytes: byte 0xA5 yields
			// 'a' then '5', high nibble first.
			fp.append(hexArray[((digest[i] & 0xf0) >> 4)]).append(hexArray[(digest[i] & 0x0f)]);
		}

		return fp.toString();
	}
	
	/**
	 * Memoises OUI lookups for lookupVendor, which runs for every scan result on each status
	 * broadcast.
	 */
	private HashMap<String, String> vendorCache = new HashMap<String, String>();
	
	/**
	 * Rebuilds the full status snapshot, sends it to every client and rewrites the notification
	 * text. The Bundle gets the connectivity type and, depending on the network type, Wi-Fi and
	 * WISPr details or the mobile state; off Wi-Fi it lists interface addresses, and then it adds
	 * scan results and configured networks. It also starts or stops WisprClient according to
	 * whether Wi-Fi is the active network.
	 */
	private synchronized void broadcastStatus() {
		if (stopping) return;
		
		activeNetwork = connectivityManager.getActiveNetworkInfo();
		
		String stateString;
		
		boolean promptUser = true;
		
		StringBuilder message = new StringBuilder();
		Bundle statusMessage = new Bundle();
		
        statusMessage.putString("connectivity",(activeNetwork == null ? "None" : activeNetwork.getTypeName()));
        
        if (taskThread != null) {
        	statusMessage.putString("taskThread",  taskThread.toString());
        }
		
        // With no active network WisprClient is stopped and only the Offline state goes into the
        // message.
        if (activeNetwork == null) {
        	stateString = "Offline";
        	
        	wispr.stop();
        	
        	message.append(stateString);
        	
        } else {
        	stateString = String.format("Online via %s", activeNetwork.getTypeName());
			message.append(stateString);
			
			switch (activeNetwork.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				
		        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				
		        message.append(String.format(", SSID %s",wifiInfo.getSSID()));

				// A login is flagged only when WisprClient is not logged in, has detected WISPr
				// and has finished its EAP probe.
				boolean loginRequired = !wispr.isLoggedIn()
						&& wispr.isWisprDetected() && wispr.isEapProbed();

				if (loginRequired)
					message.append(", Login Required");

		        // Falls back to the logoff URL saved for this BSSID, as the static logoff helper
		        // does.
		        String logoff = wispr.getLogoffUrl();
		        if (logoff == null || logoff.length() == 0) {
		        	logoff = 
		        		PreferenceManager.getDefaultSharedPreferences(this).getString("logoff-"+wifiInfo.getBSSID(), null);
		        }
		        
		        statusMessage.putString("wisprLogoff", logoff);
		        
		        DhcpInfo d = wifiManager.getDhcpInfo();
		        if (d != null) {
		        	statusMessage.putParcelable("wifiDhcp", d);
		        }
		        
		        statusMessage.putString("wifiSsid", wifiInfo.getSSID());
		        statusMessage.putString("wifiBssid", wifiInfo.getBSSID());
		        statusMessage.putString("wifiVendor", lookupVendor(wifiInfo.getBSSID()));
		        
		        String wifiIpString = ipToString(wifiInfo.getIpAddress());
		        
		        statusMessage.putString("wifiIp", wifiIpString);
				
		        statusMessage.putString("wifiStatus", wispr.getState());
		        statusMessage.putString("wifiLocation", wispr.getLocationName());
		        statusMessage.putString("wisprLogin", wispr.getLoginUrl());
		        statusMessage.putString("wisprLoginResult", wispr.getResponseCode());
		        statusMessage.putString("wisprLoginResultUrl", wispr.getResultsUrl());
		        statusMessage.putString("wisprReplyMessage", wispr.getReplyMessage());
		        statusMessage.putString("wisprAbortLogin", wispr.getAbortLoginUrl());
		        
		        statusMessage.putString("wisprXML1", wispr.getFirstResponse());
		        statusMessage.putString("wisprXML2", wispr.getSecondResponse());
		        
		        statusMessage.putFloat("wisprVersionHigh", wispr.getVersionHigh());
		        statusMessage.putFloat("wisprVersionLow", wispr.getVersionLow());
		        
		        // Finds the interface that holds the Wi-Fi IPv4 address by comparing address
		        // strings and asks native code for that interface's IPv6 address; only a non-empty
		        // result adds the IPv6 fields and the ", IPv6" note. Throwable is caught, so
		        // errors as well as exceptions leave the rest of the status to be sent.
		        try {
		        	Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
		        	while (ifaces.hasMoreElements()) {
		        		NetworkInterface iface = ifaces.nextElement();
		        		Enumeration<InetAddress> iaddresses = iface.getInetAddresses();
		        		while (iaddresses.hasMoreElements()) {
		        			InetAddress iaddr = iaddresses.nextElement();
		        			
		        			if (wifiIpString != null && wifiIpString.equals(iaddr.getHostAddress())) {
		        				if (WifiUtils.debug) 
		        					Log.i("TelrezoService",
		        							wifiIpString+"/"+iaddr.getHostAddress()+"/"+iface.getName());
		        				
		        				String ipv6 = getIPv6Address(iface.getName());
		        	        	if (ipv6 != null && !"".equals(ipv6)) {
		        	        		statusMessage.putString("wifiIpv6", ipv6);
		        	        		statusMessage.putString("wifiIpv6Router", getIPv6DefaultRouter());
		        	        		message.append(", IPv6");
		        	        	}
		        			}
		        		}
		        	}
		        } catch (Throwable e) {
		        	e.printStackTrace();
		        }
				
		        // Certificates from the current WisprClient session are cached under the login
		        // host; when the session has none, the chain last cached for that host is shown
		        // instead.
		        boolean certificatesVerified = wispr.isCertificatesVerified();
		        X509Certificate[] certificates = wispr.getServerCertificates();
		        
		        String host = null;
		        
		        try {
		        	// new URL throws when the login URL is missing or malformed, which skips all
		        	// certificate fields.
		        	host = new URL(wispr.getLoginUrl()).getHost();

		        	if (certificates == null) {
		        		certificates = certificateCache.get(host);
		        		certificatesVerified = validityCache.get(host);
		        	} else {
		        		certificateCache.put(host,certificates);
		        		validityCache.put(host,certificatesVerified);
		        	}
		        	
		        	if (certificates != null) {
		        		String[] issuers = new String[certificates.length];
		        		int cn = 0;
		        		// Each entry is the certificate's subject DN, prefixed with [INVALID] when
		        		// the chain was not verified.
		        		for (X509Certificate cert : certificates) {
		        			issuers[cn] = cert.getSubjectDN().toString();
		        			issuers[cn] = ((!certificatesVerified) ? "[INVALID] "
		        					: "")
		        					+ issuers[cn];
		        			cn++;
		        		}
		        		statusMessage.putStringArray("wisprLoginCerts", issuers);
		        		statusMessage.putBoolean("wisprLoginCertValid", certificatesVerified);
		        	}
		        	
		        } catch (Throwable t2) {
		        	// do nothing
		        }
		        
		        // WisprClient is started only on this Wi-Fi branch; the offline, mobile and
		        // default branches all stop it.
		        wispr.start();
		        
		        // Wi-Fi details replace the generic interface listing that follows.
		        promptUser = false;
				break;
				
			case ConnectivityManager.TYPE_MOBILE:
				
				NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				
				if (mobile != null) statusMessage.putString("mobileState",mobile.getState().toString());
				
				wispr.stop();
				
				// An auto-started service stops itself when a non-Wi-Fi network is active and the
				// autoStop preference is on.
				if (Boolean.TRUE.equals(autoStart) && prefs.getBoolean("autoStop", false)) {
					stopService(new Intent(TelrezoService.this, TelrezoService.class));
				}
				break;

			default:
				wispr.stop();
			
				if (Boolean.TRUE.equals(autoStart) && prefs.getBoolean("autoStop", false)) {
					stopService(new Intent(TelrezoService.this, TelrezoService.class));
				}
				
				promptUser = true;
				break;
			}
        }
        
        // For each interface, the last non-loopback address enumerated wins, and each later
        // interface with such an address overwrites the same keys, so the Bundle ends up
        // describing the last one.
        if (promptUser) {
        	try {
        		Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
        		while (ifaces.hasMoreElements()) {
        			NetworkInterface iface = ifaces.nextElement();
        			
        			if (WifiUtils.debug) Log.i("TelrezoService", iface.toString());
        			
        			Enumeration<InetAddress> iaddresses = iface.getInetAddresses();
        			
        			String iaddr = "";
        			String iface_name = "";
        			String iface_ipv6 = "";
        			
        			while (iaddresses.hasMoreElements()) {
        				InetAddress addr = iaddresses.nextElement();
        				if (!addr.isLoopbackAddress()) {
        					iface_name = iface.getName();
        					iaddr = addr.getHostAddress();
                			iface_ipv6 = getIPv6Address(iface.getName());
        				}
        				if (WifiUtils.debug) Log.i("TelrezoService", iaddr);
        			}
        			
        			if (iaddr.length() > 0) {
        				statusMessage.putString("interface", iface_name);
        				statusMessage.putString("ip", iaddr);
        				
                		statusMessage.putString("ipv6", iface_ipv6);
                		statusMessage.putString("ipv6router", getIPv6DefaultRouter());
        			}
        		}
        	} catch(Throwable t) {
        		t.printStackTrace();
        	}
        }
        
        // Scan results are flattened into parallel arrays, so entry i of ssid, bssid,
        // capabilities, vendors, level and freq describes the same access point.
        if (scanResults != null) {
        	int sLen = scanResults.size();
        	String[] ssids = new String[sLen];
        	String[] bssids = new String[sLen];
        	String[] caps = new String[sLen];
        	String[] vndrs = new String[sLen];
        	int[] levels = new int[sLen];
        	int[] freqs = new int[sLen];
        	
        	int i = 0;
        	for (ScanResult result: scanResults) {
        		ssids[i] = result.SSID;
        		bssids[i] = result.BSSID;
        		caps[i] = result.capabilities;
        		freqs[i] = result.frequency;
        		levels[i] = result.level;
        		vndrs[i] = lookupVendor(result.BSSID);
        		i++;
        	}
        	
        	statusMessage.putInt("signals", sLen);
        	statusMessage.putStringArray("ssid", ssids);
        	statusMessage.putStringArray("bssid", bssids);
        	statusMessage.putStringArray("capabilities", caps);
        	statusMessage.putStringArray("vendors", vndrs);
        	statusMessage.putIntArray("level", levels);
        	statusMessage.putIntArray("freq", freqs);
        }
        
        // A null or empty list adds none of the config keys.
        List<WifiConfiguration> configNetworks = wifiManager.getConfiguredNetworks();
        
        if (configNetworks != null && configNetworks.size() > 0) {
        	int sLen = configNetworks.size();
        	String[] ssids = new String[sLen];
        	String[] bssids = new String[sLen];
        	int i = 0;
        	for (WifiConfiguration result: configNetworks) {
        		ssids[i] = result.SSID;
        		bssids[i] = result.BSSID;
        		i++;
        	}
        	
        	statusMessage.putInt("configs", sLen);
        	statusMessage.putStringArray("configSSID", ssids);
        	statusMessage.putStringArray("configBSSID", bssids);
        }
        
	// Each client gets a Message with what code 3 that carries the Bundle as its obj.
	for (int i = clients.size() - 1; i >= 0; i--) {
		try {
			clients.get(i).send(Message.obtain(null, 3, statusMessage));
		} catch (RemoteException e){
	        // The client is dead.  Remove it from the list;
	        // we are going through the list from back to front
	        // so this is safe to do inside the loop.
	    		clients.remove(i);
	    	}
	}
        
		// Builds the notification text, e.g. "Online via WIFI, SSID x, Login Required. 5 networks
		// found. IP 192.168.1.20. ", with one IP sentence per interface that has non-loopback
		// addresses.
		message.append(". ");
		
		if (scanResults != null) {
			message.append(String.format("%s networks found. ", scanResults.size()));
		}
		
		try {
			Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
			while (ifaces.hasMoreElements()) {
				NetworkInterface iface = ifaces.nextElement();
				StringBuilder ifaceMsg = new StringBuilder();
				Enumeration<InetAddress> iaddresses = iface.getInetAddresses();
				while (iaddresses.hasMoreElements()) {
					InetAddress iaddr = iaddresses.nextElement();
					if (!iaddr.isLoopbackAddress()) {
						if (ifaceMsg.length() > 0) ifaceMsg.append(", ");
						ifaceMsg.append(iaddr.getHostAddress().toString());
					}
				}
				if (ifaceMsg.length() > 0) message.append("IP " + ifaceMsg.toString() + ". ");
			}
		} catch(Throwable t){
			// don't care..
		}
		
        
		if (!stopping) {
			if (message.length() == 0) message.append(copyright);
			
			// Updates the text of the existing notification view and re-posts it under the same
			// id, so it replaces the one already shown.
			notificationView.setTextViewText(R.id.notificationText, message.toString());
			notificationManager.notify(notificationId, notification);
		}
    }
	
    /**
     * Posts the ongoing, non-clearable notification with a custom layout whose text
     * broadcastStatus later replaces; tapping it opens TelrezoActivity.
     */
    private synchronized void showNotification() {
        CharSequence text = getText(R.string.telrezo_service_started);

        notification = new Notification(
        		R.drawable.icon, text, 0);
        
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        
        notificationView = new RemoteViews(getPackageName(), R.layout.notification_layout);
        notificationView.setImageViewResource(R.id.notificationImage, R.drawable.icon);
        notificationView.setTextViewText(R.id.notificationText, copyright);
        
        notification.contentView = notificationView;
        
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, TelrezoActivity.class), 0);
        
        notification.contentIntent = contentIntent;
        
        notificationManager.notify(notificationId, notification);
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (WifiUtils.debug) Log.i("TelrezoService", "Received start id " + startId + ": " + intent+ " flags " + flags);
		
		// We want this service to continue running until it is explicitly
	    // stopped, so return sticky.
		if (intent != null) {
			Bundle extras = intent.getExtras();
			
			// autoStart follows the autoStart extra only while it is null or true, so once it is
			// false it stays false. Example: a start with the extra gives true, a later plain
			// start gives false, and a further start with the extra leaves it false. A null
			// intent, as on a sticky restart, leaves it unchanged.
			if (autoStart == null || autoStart) {
				if (extras != null && extras.getBoolean("autoStart")) {
					autoStart = true;
				} else {
					autoStart = false;
				}
			}
			Log.i("TelrezoService","Auto-Start = " + autoStart);
		}
		return START_STICKY;
	}

    /**
     * Sets up the preferences and managers, registers the receiver for Wi-Fi and connectivity
     * actions, starts GPS updates when both tracking preferences are on, then creates the
     * notification, WisprClient and the two databases.
     */
    @Override
    public synchronized void onCreate() {
    	
    	super.onCreate();
    	
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
        wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        
        if (localReceiver == null) localReceiver = new LocalReceiver(this);
        
        // Requests an initial scan so that a scan-results broadcast reaches LocalReceiver and
        // fills scanResults.
        wifiManager.startScan();
        
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		if (prefs.getBoolean("hotspotTracking", false)) {
			if (prefs.getBoolean("locationTracking", false)) {
				locationListener = new ServiceLocationListener(this);
				locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, locationListener);
			}		
		}

        IntentFilter filter = new IntentFilter();
        
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        
        registerReceiver(localReceiver, filter);
		
       	showNotification();
       	
       	// WisprClient is given the same certificateCache map that broadcastStatus reads and fills.
       	if (wispr == null) {
       		wispr = new WisprClient(this);
       		wispr.setCertificateMap(certificateCache);
       	}
        
        Log.i("TelrezoService", "-- STARTED TELREZO SERVICE --");
        
        PackageInfo pinfo = null;
        try {
			pinfo = getPackageManager().getPackageInfo(getPackageName(),0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        
        Log.i("TelrezoService", getPackageName() + " version " + pinfo.versionName);
        
        if (vendors == null) vendors = new OuiVendorDatabase(this, pinfo);
        
        if (networkDescs == null) networkDescs = new HotspotDatabase(this, pinfo);
        
        // Both databases are opened here; resetService reopens either one if it is found closed.
        vendors.openDatabaseDefault();
        
        networkDescs.openDatabaseDefault();
    }

    /**
     * stopping is set first so later receiver callbacks and status broadcasts return early; then
     * the notification, receiver, WisprClient, task thread, databases and GPS updates are
     * released.
     */
    @Override
    public synchronized void onDestroy() {
    	
    	stopping = true;
    	
    	notificationManager.cancel(notificationId);
    	
    	if (localReceiver != null) unregisterReceiver(localReceiver);
    	
    	if (wispr != null) wispr.stop();
    	
    	if (taskThread != null) taskThread.interrupt();
    	
    	if (vendors != null) vendors.closeDatabase();
    	
    	if (networkDescs != null) networkDescs.closeDatabase();
    	
    	if (locationListener != null) {
        	locationManager.removeUpdates(locationListener);
    		locationListener = null;
    	}
    	
    	notificationManager.cancelAll();
    	
    	Log.i("TelrezoService", "-- STOPPED TELREZO SERVICE --");
    }
    
    /**
     * Declared native and resolved from the library loaded in the static block; broadcastStatus
     * treats a null or empty result as no IPv6 address.
     */
    private native String getIPv6Address(String iface);
    
    private native String getIPv6DefaultRouter();

    /**
     * Returns the value saved for the fingerprint of the first certificate when autoLogin is on,
     * and an empty string otherwise or on any failure. Because rememberCredentials stores username
     * and password joined by separator, the value holds both parts, not just the username.
     */
    public final String recallUsername(X509Certificate[] certs) {
    	if (prefs.getBoolean("autoLogin", false) &&
    		certs != null && certs.length > 0 ) {
	        try {
	        	String footprint = certificateFingerprint(certs[0]);
                String custom = prefs.getString("cert-"+footprint, "");
	            Log.i("TelrezoService", "Recalling username for certificate footprint " + footprint);
	            return custom;
	        } catch (Exception e) {
	        	// don't care
	        }
    	}
        return "";
    }
    
    /**
     * Broadcasts status first, then stops the service once WisprClient reports the Online state,
     * but only if it was auto-started.
     */
    public final void checkStatus () {
    	broadcastStatus();
    	
    	// stop an auto-started service once we are online
    	if ("Online".equals(wispr.getState())) {
    		if (Boolean.TRUE.equals(autoStart)) {
    			stopService(new Intent(TelrezoService.this, TelrezoService.class));
    		}
    	}
    	
    }
    
    /**
     * Saves the logoff URL under the current BSSID and the credentials under the fingerprint of
     * the server's first certificate; each part is skipped when its input is missing, and
     * fingerprint failures are ignored. Example: key "cert-" plus 40 hex digits, value
     * user=:=:=:=:=secret.
     */
    public final void rememberCredentials(String username, String password, String logoffUrl) {
    	
    	SharedPreferences.Editor edit = prefs.edit();
    	
    	WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    	
        if (logoffUrl != null && logoffUrl.length() > 0) {
            edit.putString("logoff-"+wifiInfo.getBSSID(), logoffUrl);
            edit.commit();
        }
        
        // fingerprint the server certificate
        X509Certificate[] certs = wispr.getServerCertificates();
        if (certs != null && certs.length > 0) {
            try {
                String footprint = certificateFingerprint(certs[0]);
            	edit.putString("cert-"+footprint, username+separator+password);
            	edit.commit();
            	Log.i("TelrezoService", "Remembering username "+username+" for certificate footprint " + footprint);
            } catch (Exception e) {
            	// don't care
            }
        }
    }

	/**
	 * Uses the same quoted-or-plain SSID match as the static helpers, and a config without a BSSID
	 * matches any access point.
	 */
	public final boolean hasConfiguredNetwork(String ssid, String bssid) {
		List<WifiConfiguration> configNetworks = wifiManager.getConfiguredNetworks();
		
		if (configNetworks != null && configNetworks.size() > 0) {
			for (WifiConfiguration result: configNetworks) {
				if (ssid.equals(result.SSID) || ('"'+ssid+'"').equals(result.SSID)) {
					if (result.BSSID == null || bssid.equals(result.BSSID))
						return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Reopens closed databases, stops WisprClient and requests a fresh scan before broadcasting;
	 * the scan results then trigger another broadcast through LocalReceiver.
	 */
	public final void resetService() {
		
		if (!vendors.isOpen()) vendors.openDatabaseDefault();
		if (!networkDescs.isOpen()) networkDescs.openDatabaseDefault();
        
        wispr.stop();
        
        wifiManager.startScan();
        
        broadcastStatus();
        
        Log.i("TelrezoService", "-- RESET TELREZO SERVICE --");
	}
	
	/**
	 * LocalReceiver calls this after every broadcast it handles.
	 */
	public final void refreshStatus() {
        broadcastStatus();
	}

	/**
	 * Static nested receiver holding an explicit service reference. On scan results it stores
	 * them, follows the tracking preferences for GPS, auto-adds networks and updates the hotspot
	 * database; on connectivity or network state changes it resets WisprClient; every action ends
	 * with a status refresh.
	 */
	static class LocalReceiver extends BroadcastReceiver {

		final TelrezoService service;

		LocalReceiver(TelrezoService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			if (service.stopping) return;
		
			try {

				if (WifiUtils.debug) Log.d("TelrezoService",
						"onReceive() intent: " + intent.toString());

				// The literal is the value of WifiManager.SCAN_RESULTS_AVAILABLE_ACTION, the scan
				// action registered in onCreate.
				if (intent.getAction().equals("android.net.wifi.SCAN_RESULTS")) {
				
					service.scanResults = service.wifiManager.getScanResults();
				
					boolean autoAdd = service.prefs.getBoolean("autoAdd", false);
					String autoAddPrefix = service.prefs.getString("autoAddPrefix", "").trim();
					boolean trackHotspots = service.prefs.getBoolean("hotspotTracking", false);
					boolean trackLocation = service.prefs.getBoolean("locationTracking", false);
				
					// GPS updates start or stop to follow the two tracking preferences, so a
					// settings change takes effect on the next scan rather than only at onCreate.
					if (trackHotspots && trackLocation) {
					
						if (service.locationListener == null) {

							service.locationManager.requestLocationUpdates(
									LocationManager.GPS_PROVIDER, 0, 0,
									service.locationListener = new ServiceLocationListener(service));
						
						}
					
					} else if ((!trackHotspots || !trackLocation) &&
							    (service.locationListener != null)) {
					
						service.locationManager.removeUpdates(service.locationListener);
						service.locationListener = null;
					
					}
				
					// With autoAdd on, each unconfigured SSID gets an open configuration, limited
					// to SSIDs that start with the trimmed prefix when one is set; an empty prefix
					// admits every SSID.
					for (ScanResult result: service.scanResults) {
					
						if (autoAdd && !service.hasConfiguredNetwork(result.SSID, result.BSSID)) {
						
							if ((autoAddPrefix == null || autoAddPrefix.length() == 0) || 
									result.SSID.startsWith(autoAddPrefix)) {
						
								TelrezoService.addOpenNetwork(service, result.SSID);
						
							}	
						}
					
						// Unknown BSSIDs are recorded as new entries; known ones are rewritten
						// only when SSID or capabilities changed, then refreshed with this
						// sighting and the last location.
						if (trackHotspots) {
				
							WiFiNetworkDesc wnd =
								service.networkDescs.findByBssid(result.BSSID);
			
							if (wnd == null) {
								service.networkDescs.recordScan(result,service.lastLocation);
							} else {
								if (wnd.getSsid() == null || !wnd.getSsid().equals(result.SSID) ||
									wnd.getCapabilities() == null || !wnd.getCapabilities().equals(result.capabilities)) {
									wnd.setSsid(result.SSID);
									wnd.setCapabilities(result.capabilities);
									service.networkDescs.updateEntry(wnd);
								}
								service.networkDescs.refreshEntry(wnd, result, service.lastLocation);
							}
						}
					}
				
	                if (WifiUtils.debug) Log.d("TelrezoService",
	                		"onReceive() message: " + service.scanResults.size() + " networks found");
                
	                // With scanAlways on, the next scan is requested at once, so results keep
	                // arriving one after another.
	                if (service.prefs.getBoolean("scanAlways", false)) {
	                    service.wifiManager.startScan();
	                }
                
	            } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)
	            		  || intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {

	            	// WisprClient is reset on each connectivity or Wi-Fi network state change.
	            	service.wispr.reset();
            	
	    	        if (WifiUtils.debug) Log.d("TelrezoService",
	    	        		"onReceive() reset WISPr");
	            }
           
	            // Runs for every received action, including WIFI_STATE_CHANGED, which has no
	            // branch of its own.
	            service.refreshStatus();
            
	        } catch (Exception e) {
	        	// Exceptions are logged by class name and message and then swallowed, so one
	        	// failing callback does not reach the system.
	        	Log.e("TelrezoService",
	        			e.getClass().getSimpleName() + "/" + e.getMessage());
	        }
	    }
	}
}
