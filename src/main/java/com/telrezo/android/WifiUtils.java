/*
 * Builds display labels for Wi-Fi scan results: a channel label from a frequency in MHz and a
 * security summary from a capability string. Both methods are static and share no state apart from
 * the public debug flag.
 */
package com.telrezo.android;

public final class WifiUtils {

	/**
	 * Read by the trust managers and OuiVendorDatabase to decide whether to write debug log lines.
	 */
	public static boolean debug = false;

	public static String frequencyLabel(int freq) {

		String label;

		// Frequencies above 5000 use the 5 GHz table and get a "5G " prefix. Everything at or
		// below 5000, including the 49xx entries, uses the other table with no prefix. For
		// example, 5180 gives "5G Ch 36", 2437 gives "Ch 6" and 4920 gives "Ch 184".
		if (freq > 5000) {

			label = null;

			switch (freq) {
			case 5035:
				label = "Ch 7";
				break;
			case 5040:
				label = "Ch 8";
				break;
			case 5045:
				label = "Ch 9";
				break;
			case 5055:
				label = "Ch 11";
				break;
			case 5060:
				label = "Ch 12";
				break;
			case 5080:
				label = "Ch 16";
				break;
			case 5170:
				label = "Ch 34";
				break;
			case 5180:
				label = "Ch 36";
				break;
			case 5190:
				label = "Ch 38";
				break;
			case 5200:
				label = "Ch 40";
				break;
			case 5210:
				label = "Ch 42";
				break;
			case 5220:
				label = "Ch 44";
				break;
			case 5230:
				label = "Ch 46";
				break;
			case 5240:
				label = "Ch 48";
				break;
			case 5260:
				label = "Ch 52";
				break;
			case 5280:
				label = "Ch 56";
				break;
			case 5300:
				label = "Ch 60";
				break;
			case 5320:
				label = "Ch 64";
				break;
			case 5500:
				label = "Ch 100";
				break;
			case 5520:
				label = "Ch 104";
				break;
			case 5540:
				label = "Ch 108";
				break;
			case 5560:
				label = "Ch 112";
				break;
			case 5580:
				label = "Ch 116";
				break;
			case 5600:
				label = "Ch 120";
				break;
			case 5620:
				label = "Ch 124";
				break;
			case 5640:
				label = "Ch 128";
				break;
			case 5660:
				label = "Ch 132";
				break;
			case 5680:
				label = "Ch 136";
				break;
			case 5700:
				label = "Ch 140";
				break;
			case 5745:
				label = "Ch 149";
				break;
			case 5765:
				label = "Ch 153";
				break;
			case 5785:
				label = "Ch 157";
				break;
			case 5805:
				label = "Ch 161";
				break;
			case 5825:
				label = "Ch 165";
				break;

			}

			if (label != null) {
				label = "5G " + label;
			}

		} else {

			label = null;

			switch (freq) {
			case 2412:
				label = "Ch 1";
				break;
			case 2417:
				label = "Ch 2";
				break;
			case 2422:
				label = "Ch 3";
				break;
			case 2427:
				label = "Ch 4";
				break;
			case 2432:
				label = "Ch 5";
				break;
			case 2437:
				label = "Ch 6";
				break;
			case 2442:
				label = "Ch 7";
				break;
			case 2447:
				label = "Ch 8";
				break;
			case 2452:
				label = "Ch 9";
				break;
			case 2457:
				label = "Ch 10";
				break;
			case 2462:
				label = "Ch 11";
				break;
			case 2467:
				label = "Ch 12";
				break;
			case 2472:
				label = "Ch 13";
				break;
			case 2484:
				label = "Ch 14";
				break;
			case 4915:
				label = "Ch 183";
				break;
			case 4920:
				label = "Ch 184";
				break;
			case 4925:
				label = "Ch 185";
				break;
			case 4935:
				label = "Ch 187";
				break;
			case 4940:
				label = "Ch 188";
				break;
			case 4945:
				label = "Ch 189";
				break;
			case 4960:
				label = "Ch 192";
				break;
			case 4980:
				label = "Ch 196";
				break;
			}
		}

		// A frequency missing from both tables falls back to its number; 5000 is not above 5000,
		// matches nothing in the second table, and gives "5000Mhz".
		if (label == null) {
			label = "" + freq + "Mhz";
		}

		return label;
	}

	public static String securityLabel(String capabilities) {

		// Splits on runs of square brackets, so "[WPA2-PSK-CCMP][WPS][ESS]" yields an empty first
		// element, then "WPA2-PSK-CCMP", "WPS" and "ESS". The empty element matches no prefix, and
		// a null capabilities string throws NullPointerException.
		String[] capabilityArray = capabilities.split("[\\]\\[]+");

		boolean rsna = false, wpa = false, eap = false, psk = false, wep = false, wps = false;

		for (String capability : capabilityArray) {

			// Matching is by prefix, so cipher suffixes are ignored. "WPA-EAP" cannot match a
			// "WPA2-EAP" entry, so WPA2 entries set only rsna and WPA entries set only wpa.
			if (capability.startsWith("WPA2-EAP")) {
				rsna = true;
				eap = true;
			}

			if (capability.startsWith("WPA-EAP")) {
				wpa = true;
				eap = true;
			}

			if (capability.startsWith("WPA2-PSK")) {
				rsna = true;
				psk = true;
			}

			if (capability.startsWith("WPA-PSK")) {
				wpa = true;
				psk = true;
			}

			if (capability.startsWith("WEP")) {
				wep = true;
			}

			if (capability.startsWith("WPS")) {
				wps = true;
			}
		}

		StringBuilder enc = new StringBuilder();

		if (wpa && rsna) {
			enc.append("WPA(2)");
		} else if (wpa) {
			enc.append("WPA");
		} else if (rsna) {
			enc.append("WPA2");
		}

		// EAP wins when both eap and psk are set, so "[WPA-PSK-TKIP][WPA2-EAP-CCMP]" gives "WPA(2)
		// EAP".
		if ((wpa || rsna) && (eap || psk)) {
			enc.append(" ");

			if (eap) {
				enc.append("EAP");
			} else if (psk) {
				enc.append("PSK");
			}
		}

		// WEP and WPS are appended after any WPA part with a comma separator, so
		// "[WPA2-PSK-CCMP][WPS]" gives "WPA2 PSK, WPS".
		if (wep) {
			if (enc.length() > 0) {
				enc.append(", ");
			}

			enc.append("WEP");
		}

		if (wps) {
			if (enc.length() > 0) {
				enc.append(", ");
			}

			enc.append("WPS");
		}

		// Only when no recognised capability was found, including for an empty string, is the
		// network labelled Open.
		if (enc.length() == 0) {
			enc.append("Open");
		}

		return enc.toString();
	}
}
