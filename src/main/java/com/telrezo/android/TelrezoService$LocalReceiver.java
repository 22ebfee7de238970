package com.telrezo.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

public class TelrezoService$LocalReceiver extends BroadcastReceiver {

	final TelrezoService service;

	public TelrezoService$LocalReceiver(TelrezoService service) {
		this.service = service;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onReceive(Context context, Intent intent) {

		if (service.stopping) return;
		
		try {

			if (WifiUtils.debug) Log.d("TelrezoService",
					"onReceive() intent: " + intent.toString());

			if (intent.getAction().equals("android.net.wifi.SCAN_RESULTS")) {
				
				service.scanResults = service.wifiManager.getScanResults();
				
				boolean autoAdd = service.prefs.getBoolean("autoAdd", false);
				String autoAddPrefix = service.prefs.getString("autoAddPrefix", "").trim();
				boolean trackHotspots = service.prefs.getBoolean("hotspotTracking", false);
				boolean trackLocation = service.prefs.getBoolean("locationTracking", false);
				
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
				
				for (ScanResult result: (List<ScanResult>)service.scanResults) {
					
					if (autoAdd && !service.hasConfiguredNetwork(result.SSID, result.BSSID)) {
						
						if ((autoAddPrefix == null || autoAddPrefix.length() == 0) || 
								result.SSID.startsWith(autoAddPrefix)) {
						
							TelrezoService.addOpenNetwork(service, result.SSID);
						
						}	
					}
					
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
                
                if (service.prefs.getBoolean("scanAlways", false)) {
                    service.wifiManager.startScan();
                }
                
            } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)
            		  || intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {

            	service.wispr.refresh2();
            	
    	        if (WifiUtils.debug) Log.d("TelrezoService",
    	        		"onReceive() reset WISPr");
            }
           
            service.refreshStatus();
            
        } catch (Exception e) {
        	Log.e("TelrezoService",
        			e.getClass().getSimpleName() + "/" + e.getMessage());
        }
    }
}
