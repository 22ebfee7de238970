/*
 * Finds out whether the network sits behind a WISPr gateway, and logs in and off through it. start
 * runs a probe thread that fetches the probe URL, cuts the WISPr XML out of the page and parses it
 * into a map from element name to text. probed then records the result on the main thread and,
 * when credentials are saved, calls login, whose worker posts the form and stores the reply the
 * same way. The plain state fields are written only from main-thread posts, and each of those
 * posts calls service.checkStatus afterwards. generation ties every post to the count of stop
 * calls at its start, so a stop or logoff discards answers still on their way.
 */
package com.telrezo.android;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Detects a WISPr hotspot gateway by probing a web page, then logs in and off through the URLs
 * that the gateway gives. Network work runs on its own threads; what it learns is applied on the
 * main thread, followed by service.checkStatus().
 */
final class WisprClient {

	private static final String TAG = "TelrezoService/WISPrClient";
	private static final String PROBE_URL = "http://www.example.com/";
	private static final String XML_START = "<WISPAccessGatewayParam";
	private static final String XML_END = "</WISPAccessGatewayParam>";
	/**
	 * Connect and read timeout in milliseconds, set on every connection by open.
	 */
	private static final int TIMEOUT = 15000;

	/** The platform's default trust manager, which decides isCertificatesVerified. */
	X509TrustManager trustManager;

	/** The chain that the last HTTPS server presented. */
	volatile X509Certificate[] serverCertificates;

	private final TelrezoService service;
	/**
	 * Main-looper handler; worker threads post through it so that state changes only on the main
	 * thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private HashMap<String, X509Certificate[]> certificateMap;

	/**
	 * Non-null while a probe thread runs, which makes start refuse a second one.
	 */
	private Thread probe;
	/* Counts stop() calls, so the results of a probe or login that began earlier are dropped. */
	private int generation;

	private String state;
	private String locationName;
	private String loginUrl;
	private String abortLoginUrl;
	private String logoffUrl;
	private String resultsUrl;
	private String responseCode;
	private String replyMessage;
	private String firstResponse;
	private String secondResponse;
	private volatile String trustedCaMd5;
	private float versionLow = 1.0f;
	private float versionHigh = 1.0f;
	private boolean wisprDetected;
	private boolean eapProbed;
	private boolean loggedIn;

	WisprClient(TelrezoService service) {
		this.service = service;
		try {
			// Keeps the last X509TrustManager that the default factory offers; if setup fails,
			// trustManager stays null.
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					trustManager = (X509TrustManager) manager;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getClass().getSimpleName() + "/" + e.getMessage());
		}
	}

	static void log(String message) {
		if (WifiUtils.debug) {
			Log.d(TAG, message);
		}
	}

	final void setCertificateMap(HashMap<String, X509Certificate[]> certificateMap) {
		this.certificateMap = certificateMap;
	}

	/**
	 * Starts a probe unless one runs or its result is known.
	 */
	final void start() {
		// A known state also blocks a new probe, so only stop or reset lets the next start probe
		// again.
		if (probe != null || state != null) {
			return;
		}
		// The generation at start; results posted after a later stop no longer match it and are
		// dropped.
		final int started = generation;
		final String probeUrl = service.prefs.getString("probeUrl", PROBE_URL);
		probe = new Thread(new Runnable() {
			@Override
			public void run() {
				String xml = null;
				boolean online = false;
				Map<String, String> values = new HashMap<String, String>();
				try {
					xml = extract(get(probeUrl));
					values = parse(xml);
					// A page without WISPr XML means the internet answered directly, giving
					// "Online". A failed fetch leaves online false and values empty, giving
					// "Offline", and so does XML that is not a Redirect.
					online = xml == null;
					// The login page is fetched so that serverCertificates holds the login
					// server's chain when probed files it under that host; the page text is
					// discarded, and a failure here does not spoil the probe.
					if (isRedirect(values)) {
						try {
							get(values.get("LoginURL"));
						} catch (IOException e) {
							log("Login server probe failed: " + e.getMessage());
						}
					}
				} catch (IOException e) {
					log("Probe failed: " + e.getMessage());
				}
				final String fxml = xml;
				final boolean fonline = online;
				final Map<String, String> fvalues = values;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (started == generation) {
							probed(fxml, fonline, fvalues);
						}
					}
				});
			}
		}, "WISPr probe");
		probe.start();
	}

	private void probed(String xml, boolean online, Map<String, String> values) {
		// Cleared first, so a later start can run once the state has been reset.
		probe = null;
		if (isRedirect(values)) {
			wisprDetected = true;
			eapProbed = true;
			state = "Login";
			firstResponse = xml;
			loginUrl = values.get("LoginURL");
			abortLoginUrl = values.get("AbortLoginURL");
			locationName = values.get("LocationName");
			versionLow = version(values.get("VersionLow"));
			versionHigh = version(values.get("VersionHigh"));
			// Read once from the volatile field, so the null check and the put see the same chain.
			X509Certificate[] certs = serverCertificates;
			if (certs != null && certificateMap != null) {
				try {
					// The chain is filed under the login URL's host; a malformed login URL is
					// logged and the map is left unchanged.
					certificateMap.put(new URL(loginUrl).getHost(), certs);
				} catch (IOException e) {
					log(e.getMessage());
				}
			}
		} else {
			state = online ? "Online" : "Offline";
		}
		// Status is refreshed before login, so the UI shows the detected gateway even when no
		// credentials are saved.
		service.checkStatus();

		if (wisprDetected) {
			String credentials = service.recallUsername(serverCertificates);
			// The credentials come as username, separator, password, split at the first separator;
			// if the separator were "|", "ann|p|w" would give "ann" and "p|w". With no separator,
			// no login is tried.
			int split = credentials.indexOf(service.separator);
			if (split >= 0) {
				login(credentials.substring(0, split), credentials.substring(split + service.separator.length()));
			}
		}
	}

	/**
	 * Posts the credentials to the login URL; ResponseCode 50 logs in.
	 */
	final void login(final String username, final String password) {
		// The URL is read on the calling thread before the worker starts, so a stop during the
		// request cannot change it underneath.
		final String url = loginUrl;
		final int started = generation;
		if (url == null) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				String xml = null;
				try {
					// Both fields are URL-encoded as UTF-8, so an & or = inside a password cannot
					// split the form.
					xml = extract(post(url, "UserName=" + URLEncoder.encode(username, "UTF-8")
							+ "&Password=" + URLEncoder.encode(password, "UTF-8")));
				} catch (IOException e) {
					Log.e(TAG, "Login failed: " + e.getMessage());
				}
				final String fxml = xml;
				// A failed post leaves xml null, which parse turns into an empty map, so
				// responseCode becomes null and the client stays logged out.
				final Map<String, String> values = parse(xml);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (started != generation) {
							return;
						}
						secondResponse = fxml;
						responseCode = values.get("ResponseCode");
						replyMessage = values.get("ReplyMessage");
						// Only an authentication reply (MessageType 120) with ResponseCode 50
						// counts as logged in; other replies still store responseCode and
						// replyMessage for display.
						if ("120".equals(values.get("MessageType")) && "50".equals(responseCode)) {
							loggedIn = true;
							state = "Success";
							logoffUrl = values.get("LogoffURL");
							resultsUrl = values.get("LoginResultsURL");
							service.rememberCredentials(username, password, logoffUrl);
						}
						// Called on failure too, so the UI can show the reply.
						service.checkStatus();
					}
				});
			}
		}, "WISPr login").start();
	}

	/**
	 * Calls the logoff URL, then forgets the login and probes again.
	 */
	final void logoff() {
		final String url = logoffUrl;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Without a logoff URL nothing is sent, but the state is still cleared below.
				if (url != null && url.length() > 0) {
					try {
						get(url);
					} catch (IOException e) {
						Log.e(TAG, "Logoff failed: " + e.getMessage());
					}
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						// stop clears the state, so the next start probes afresh.
						stop();
						service.checkStatus();
					}
				});
			}
		}, "WISPr logoff").start();
	}

	/**
	 * Ends a running probe and forgets all that was learned.
	 */
	final void stop() {
		// Incremented first, so pending posts from probe or login threads see a changed generation
		// and return.
		generation++;
		if (probe != null) {
			// The generation check, not the interrupt, is what discards anything the thread posts
			// later.
			probe.interrupt();
			probe = null;
		}
		state = locationName = loginUrl = abortLoginUrl = logoffUrl = resultsUrl = null;
		// trustedCaMd5 going null makes isCertificatesVerified false until setTrustedCaMd5 runs
		// again.
		responseCode = replyMessage = firstResponse = secondResponse = trustedCaMd5 = null;
		versionLow = versionHigh = 1.0f;
		wisprDetected = eapProbed = loggedIn = false;
		serverCertificates = null;
	}

	/**
	 * The network changed: the next start() probes again.
	 */
	final void reset() {
		// Behaves exactly like stop, including dropping results still in flight.
		stop();
	}

	/**
	 * Called once the platform's trust manager accepted serverCertificates: keeps the MD5 of the
	 * chain's last certificate, the trusted CA's.
	 */
	final void setTrustedCaMd5() {
		X509Certificate[] certs = serverCertificates;
		try {
			// Hashes the DER encoding of the chain's last entry; a null or empty chain throws, is
			// logged, and leaves trustedCaMd5 unchanged.
			byte[] md5 = MessageDigest.getInstance("MD5").digest(certs[certs.length - 1].getEncoded());
			StringBuilder hex = new StringBuilder();
			for (byte b : md5) {
				// Two lowercase hex digits per byte turn the 16-byte digest into a 32-character
				// string; & 0xff keeps negative bytes from being sign-extended.
				hex.append(String.format("%02x", b & 0xff));
			}
			trustedCaMd5 = hex.toString();
		} catch (Exception e) {
			Log.e(TAG, e.getClass().getSimpleName() + "/" + e.getMessage());
		}
	}

	/* A WISPr Redirect (MessageType 100) that names its login URL. */
	private static boolean isRedirect(Map<String, String> values) {
		// Any other message type, or a Redirect without a LoginURL, does not count as a usable
		// gateway.
		return "100".equals(values.get("MessageType")) && values.get("LoginURL") != null;
	}

	private static float version(String value) {
		try {
			// A missing or non-numeric version becomes 1.0; "2.0" parses to 2.0.
			return value == null ? 1.0f : Float.parseFloat(value);
		} catch (NumberFormatException e) {
			return 1.0f;
		}
	}

	/* The WISPr XML that a page carries, or null. */
	private static String extract(String page) {
		// For "x<WISPAccessGatewayParam a>..</WISPAccessGatewayParam>y" this returns the text from
		// the opening tag through the closing one, with x and y dropped; a missing opening or
		// closing tag gives null.
		int start = page == null ? -1 : page.indexOf(XML_START);
		int end = start < 0 ? -1 : page.indexOf(XML_END, start);
		return end < 0 ? null : page.substring(start, end + XML_END.length());
	}

	/* Each element's text by its name. */
	private static Map<String, String> parse(String xml) {
		Map<String, String> values = new HashMap<String, String>();
		if (xml == null) {
			return values;
		}
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			String name = null;
			// Builds a flat map: each TEXT event goes under the name of the element last opened.
			// End tags clear the name, so text between siblings is not filed under the previous
			// one, and a repeated element keeps its last value.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					name = parser.getName();
				} else if (event == XmlPullParser.TEXT && name != null) {
					values.put(name, parser.getText().trim());
				} else if (event == XmlPullParser.END_TAG) {
					name = null;
				}
			}
		} catch (Exception e) {
			// A parse error keeps the values read before it.
			Log.e(TAG, "Bad WISPr XML: " + e.getMessage());
		}
		return values;
	}

	/* GETs the page, following redirects until one carries WISPr XML. */
	private String get(String url) throws IOException {
		// Makes at most 10 requests; a longer redirect chain fails with an IOException.
		for (int hops = 0; hops < 10; hops++) {
			HttpURLConnection connection = open(url);
			int code = connection.getResponseCode();
			String page = read(connection);
			String location = connection.getHeaderField("Location");
			// Stops on any non-3xx reply, on a 3xx without Location, or on a redirect whose body
			// already carries WISPr XML, because the gateway's Redirect message can sit in such a
			// reply.
			if (code / 100 != 3 || location == null || page.contains(XML_START)) {
				return page;
			}
			log("Redirect to " + location);
			url = new URL(new URL(url), location).toString();
		}
		throw new IOException("Too many redirects");
	}

	private String post(String url, String form) throws IOException {
		HttpURLConnection connection = open(url);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = connection.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		// The output stream is closed before read asks for the response code.
		out.close();
		return read(connection);
	}

	private HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Automatic redirects are off so that get sees each 3xx reply and its body.
		connection.setInstanceFollowRedirects(false);
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		if (connection instanceof HttpsURLConnection) {
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				// Each connection gets a new TLS context with a single trust manager chosen by
				// WifiUtils.debug; setup errors become IOException, so callers treat them as
				// network failures.
				context.init(null, new TrustManager[] { WifiUtils.debug ? new LoggingTrustManager(this)
						: new DelegatingTrustManager(this, true) }, null);
				((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
			} catch (Exception e) {
				throw new IOException(e.getMessage());
			}
			((HttpsURLConnection) connection).setHostnameVerifier(new DefaultHostnameVerifier(this));
		}
		return connection;
	}

	private static String read(HttpURLConnection connection) throws IOException {
		// Responses with code 400 and up come from the error stream, which may be null, and then
		// the result is an empty string.
		InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream()
				: connection.getInputStream();
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				page.write(buffer, 0, n);
			}
			in.close();
		}
		// The body is decoded as UTF-8 whatever charset the server declares.
		return page.toString("UTF-8");
	}

	final String getState() {
		return state;
	}

	final boolean isWisprDetected() {
		return wisprDetected;
	}

	final boolean isEapProbed() {
		return eapProbed;
	}

	final boolean isLoggedIn() {
		return loggedIn;
	}

	final boolean isCertificatesVerified() {
		// True only after setTrustedCaMd5 has succeeded since the last stop.
		return trustedCaMd5 != null;
	}

	final X509Certificate[] getServerCertificates() {
		return serverCertificates;
	}

	final String getLocationName() {
		return locationName;
	}

	final String getLoginUrl() {
		return loginUrl;
	}

	final String getAbortLoginUrl() {
		return abortLoginUrl;
	}

	final String getLogoffUrl() {
		return logoffUrl;
	}

	final void setLogoffUrl(String logoffUrl) {
		this.logoffUrl = logoffUrl;
	}

	final String getResultsUrl() {
		return resultsUrl;
	}

	final String getResponseCode() {
		return responseCode;
	}

	final String getReplyMessage() {
		return replyMessage;
	}

	final String getFirstResponse() {
		return firstResponse;
	}

	final String getSecondResponse() {
		return secondResponse;
	}

	final float getVersionLow() {
		return versionLow;
	}

	final float getVersionHigh() {
		return versionHigh;
	}
}
