/*
 * Logs certificate subjects through WisprClient.log and always passes both client and server
 * chains to the client's own trust manager, unlike DelegatingTrustManager, which has no switch
 * here. A server chain is stored on the client first, a failed server check is logged and
 * rethrown, and setTrustedCaMd5 runs only after a successful one.
 */
package com.telrezo.android;

import android.util.Log;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class LoggingTrustManager implements X509TrustManager {

	final WisprClient client;

	LoggingTrustManager(WisprClient client) {
		this.client = client;
	}

	@Override
	public final void checkClientTrusted(X509Certificate[] cert,
			String authType) {
		WisprClient.log("checkClientTrusted authType " + authType);

		for (X509Certificate c : cert) {
			WisprClient.log("cert " + c.getSubjectDN().getName());
		}

		try {
			client.trustManager.checkClientTrusted(cert, authType);
		} catch (CertificateException e) {
			Log.e("TelrezoService/WISPrClient", e.getMessage());
		}
	}

	@Override
	public final void checkServerTrusted(X509Certificate[] cert, String authType)
			throws CertificateException {

		if (WifiUtils.debug) {
			Log.d("TelrezoService/WISPrClient", "checkServerTrusted authType "
					+ authType);
		}

		for (X509Certificate c : cert) {
			WisprClient.log("cert " + c.getSubjectDN().getName());
		}

		// Set before the check, so the chain stays on the client even when it is rejected.
		client.serverCertificates = cert;

		try {
			client.trustManager.checkServerTrusted(cert, authType);
			client.setTrustedCaMd5();
		} catch (CertificateException e) {
			Log.e("TelrezoService/WISPrClient", e.getMessage());
			throw e;
		}
	}

	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
