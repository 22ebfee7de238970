/*
 * Decides whether a TLS peer's certificate chain is accepted for a WisprClient connection, logging
 * each certificate's subject when debug logging is on. A server chain is stored on the client and
 * then checked by the client's own trust manager only when delegation is enabled. On success the
 * client records a trusted CA digest through setTrustedCaMd5; a failed check, or disabled
 * delegation, ends in a CertificateException.
 */
package com.telrezo.android;

import android.util.Log;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class DelegatingTrustManager implements X509TrustManager {

	final WisprClient client;
	private final boolean delegate;

	DelegatingTrustManager(WisprClient client, boolean delegate) {
		this.client = client;
		this.delegate = delegate;
	}

	@Override
	public final void checkClientTrusted(X509Certificate[] cert,
			String authType) {
		if (WifiUtils.debug) {
			Log.d("TelrezoService/WISPrClient", "checkClientTrusted authType "
					+ authType);
		}

		for (X509Certificate c : cert) {
			if (WifiUtils.debug) {
				Log.d("TelrezoService/WISPrClient", "cert "
						+ c.getSubjectDN().getName());
			}
		}

		if (delegate) {
			try {
				client.trustManager.checkClientTrusted(cert, authType);
			} catch (CertificateException e) {
				Log.e("TelrezoService/WISPrClient", e.getMessage());
			}
		}
	}

	@Override
	public final void checkServerTrusted(X509Certificate[] cert, String authType)
			throws CertificateException {

		for (X509Certificate c : cert) {
			if (WifiUtils.debug) {
				Log.d("TelrezoService/WISPrClient", "cert "
						+ c.getSubjectDN().getName());
			}
		}

		// Stored before any check, so the client keeps the chain even when the check below rejects
		// it or delegation is off.
		client.serverCertificates = cert;

		if (delegate) {
			try {
				client.trustManager.checkServerTrusted(cert, authType);
				// Reached only when checkServerTrusted returned without throwing, so the digest is
				// recorded only for an accepted chain.
				client.setTrustedCaMd5();
			} catch (CertificateException e) {
				Log.e("TelrezoService/WISPrClient", e.getMessage());
				throw e;
			}
		} else {
			// Without the platform's check nothing vouches for the server.
			throw new CertificateException("Server certificate not checked");
		}
	}

	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
