/*
 * Hostname check for the WISPr client's HTTPS connections: each call goes to HttpsURLConnection's
 * default verifier, and verify never reads the stored client.
 */
package com.telrezo.android;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class DefaultHostnameVerifier implements HostnameVerifier {

	final WisprClient client;

	DefaultHostnameVerifier(WisprClient client) {
		this.client = client;
	}

	@Override
	public final boolean verify(String host, SSLSession session) {
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
	}
}
