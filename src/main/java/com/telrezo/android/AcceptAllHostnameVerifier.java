package com.telrezo.android;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class AcceptAllHostnameVerifier implements HostnameVerifier {

	final WisprClient client;

	AcceptAllHostnameVerifier(WisprClient client) {
		this.client = client;
	}

	@Override
	public final boolean verify(String host, SSLSession session) {
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
	}
}
