/*
 * Stand-in for a WISPr hotspot access gateway (a hotspot's captive portal), for the tests and the
 * start: plain Java on com.sun.net.httpserver, on 127.0.0.1. Before login every page carries a
 * WISPr Redirect in an HTML comment; the login URL (http, or https with a self-signed key made by
 * keytool) accepts the given accounts; the logoff URL logs off; after login pages are plain.
 */
package wispr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WisprGateway {
	public static final String LOCATION_NAME = "Main_Lobby";

	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<WISPAccessGatewayParam xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
			+ "xsi:noNamespaceSchemaLocation=\"http://www.wballiance.net/wispr_2_0.xsd\">%s</WISPAccessGatewayParam>";
	private static final char[] PASSWORD = "changeit".toCharArray();

	private final Map<String, String> accounts;
	private final boolean wispr2;
	private final HttpServer http;
	private final HttpsServer https;
	private final String base;
	private final File store;
	/**
	 * One login flag for the whole gateway rather than one per client, so a login or logoff by any
	 * client changes the page every client gets.
	 */
	private boolean loggedIn;

	/**
	 * accounts: user name to password; wispr2: announce WISPr 1.0 to 2.0; secure: the login,
	 * logoff and abort URLs are https.
	 */
	public WisprGateway(Map<String, String> accounts, boolean wispr2, boolean secure) throws Exception {
		this.accounts = accounts;
		this.wispr2 = wispr2;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		http.start();
		if (secure) {
			store = new File(Files.createTempDirectory("gateway").toFile(), "gw.p12");
			https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(selfSigned(store)));
			https.createContext("/", this::handle);
			https.start();
			base = "https://127.0.0.1:" + https.getAddress().getPort() + "/";
		} else {
			store = null;
			https = null;
			base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		}
	}

	/** Any page on the gateway's http port. */
	public String probeUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	/** The PKCS12 key store (password changeit) that holds the https certificate. */
	public String keyStore() {
		return store.getPath();
	}

	public void stop() {
		http.stop(0);
		if (https != null) {
			https.stop(0);
		}
	}

	private static SSLContext selfSigned(File store) throws Exception {
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "gw", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
				"-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit")
				.redirectErrorStream(true).start();
		keytool.getInputStream().readAllBytes();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		return context;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String page;
		if (path.equals("/login") && "POST".equals(exchange.getRequestMethod())) {
			Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String password = accounts.get(form.get("UserName"));
			// A failed login attempt also clears the flag, so a wrong password after a good login
			// logs everyone off.
			loggedIn = password != null && password.equals(form.get("Password"));
			page = wispr(loggedIn
					? "<AuthenticationReply><MessageType>120</MessageType><ResponseCode>50</ResponseCode>"
							+ "<LogoffURL>" + base + "logoff</LogoffURL><LoginResultsURL>" + base
							+ "results</LoginResultsURL></AuthenticationReply>"
					: "<AuthenticationReply><MessageType>120</MessageType><ResponseCode>100</ResponseCode>"
							+ "<ReplyMessage>Invalid username or password</ReplyMessage></AuthenticationReply>");
		} else if (path.equals("/logoff")) {
			loggedIn = false;
			page = wispr("<LogoffReply><MessageType>130</MessageType><ResponseCode>150</ResponseCode></LogoffReply>");
		} else if (loggedIn) {
			page = "<html><body>You are online.</body></html>";
		} else {
			page = wispr("<Redirect><AccessProcedure>1.0</AccessProcedure><LocationName>" + LOCATION_NAME
					+ "</LocationName><LoginURL>" + base + "login</LoginURL><AbortLoginURL>" + base
					+ "abort</AbortLoginURL><MessageType>100</MessageType><ResponseCode>0</ResponseCode>"
					+ (wispr2 ? "<VersionLow>1.0</VersionLow><VersionHigh>2.0</VersionHigh>" : "")
					+ "</Redirect>");
		}
		byte[] body = page.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String wispr(String message) {
		return "<html><head><title>Hotspot</title></head><body>Log in to use this hotspot.\n<!--"
				+ String.format(XML, message) + "-->\n</body></html>";
	}

	private static Map<String, String> form(String body) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}
}
