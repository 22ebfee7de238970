package com.telrezo.android;

/**
 * One hotspot recorded in the hotspot database. Latitude and longitude are null until a scan
 * brought a GPS fix with it.
 */
public final class WiFiNetworkDesc {
	String bssid;
	String ssid;
	String capabilities;
	int frequency;
	int level;
	Double latitude;
	Double longitude;

	public final String getBssid() {
		return bssid;
	}

	public final String getSsid() {
		return ssid;
	}

	public final void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public final String getCapabilities() {
		return capabilities;
	}

	public final void setCapabilities(String capabilities) {
		this.capabilities = capabilities;
	}

	public final int getFrequency() {
		return frequency;
	}

	public final int getLevel() {
		return level;
	}

	public final Double getLatitude() {
		return latitude;
	}

	public final Double getLongitude() {
		return longitude;
	}
}
