/*
 * Runs the app against a local WISPr gateway to check the login states shown in the Internet
 * Status row. showLogin builds a gateway with one account, optionally with WISPr 2 and over https,
 * trusts its key store if asked, points the probe at it and waits for the expected status text.
 * The tests then cover plain and SSL logins, an untrusted certificate, rejected and accepted
 * credentials, logoff, auto-login and the debug dialog. The @After method stops the gateway and
 * clears the trust store property, because the property applies to the whole JVM and would
 * otherwise carry into later tests.
 */
package com.telrezo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import wispr.WisprGateway;

@RunWith(RobolectricTestRunner.class)
public class WisprTest {
	private WisprGateway gateway;

	@After
	public void stopGateway() {
		// gateway stays null in tests that never call showLogin, such as openInternetIsOnline.
		if (gateway != null) {
			gateway.stop();
		}
		Host.trust(null);
	}

	/** trusted: the device trusts the https gateway's certificate, as a CA-issued one. */
	private TelrezoActivity showLogin(boolean wispr2, boolean secure, boolean trusted, String expected) throws Exception {
		// The map holds the one account the gateway accepts; the two flags choose WISPr 2 support
		// and https.
		gateway = new WisprGateway(Map.of("user", "secret"), wispr2, secure);
		if (trusted) {
			// Trust is set before the app starts, so it is in place before the app connects to the
			// gateway.
			Host.trust(gateway.keyStore());
		}
		Host.setting("probeUrl", gateway.probeUrl());
		Host.wifiUp("127.0.0.1");
		TelrezoActivity activity = Host.startApp();
		awaitStatus(activity, expected);
		return activity;
	}

	private static void awaitStatus(TelrezoActivity activity, String expected) throws Exception {
		// The row can exist while still showing an earlier status, so the poll checks both that
		// the row exists and its exact text.
		Host.await(() -> Host.value(activity, "Internet Status") != null
				&& expected.equals(Host.text(Host.value(activity, "Internet Status"))));
	}

	/**
	 * A null username leaves the fields as the dialog filled them, for example from the
	 * defaultUsername and defaultPassword settings.
	 */
	private static void login(TelrezoActivity activity, String username, String password) {
		Host.value(activity, "Internet Status").performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (username != null) {
			((TextView) dialog.findViewById(R.id.login_username)).setText(username);
			((TextView) dialog.findViewById(R.id.login_password)).setText(password);
		}
		dialog.findViewById(R.id.buttonLogin).performClick();
		assertTrue(!dialog.isShowing());
	}

	@Test
	public void plainHttpGatewayIsInsecureLogin() throws Exception {
		// A plain http login is labelled insecure and shown in red, and without https there is no
		// certificate row.
		TelrezoActivity activity = showLogin(false, false, false, "Login (insecure)");
		assertEquals(Color.RED, Host.value(activity, "Internet Status").getCurrentTextColor());
		assertEquals("Main Lobby", Host.text(Host.value(activity, "Location Name")));
		assertEquals("1.0", Host.text(Host.value(activity, "WISPr Version")));
		assertEquals("127.0.0.1", Host.text(Host.value(activity, "Login Server")));
		assertNull(Host.value(activity, "SSL Certificate"));
		assertTrue(Host.notificationText(), Host.notificationText().contains("Login Required"));
	}

	@Test
	public void sslGatewayWithWispr2ShowsUntrustedCertificate() throws Exception {
		TelrezoActivity activity = showLogin(true, true, false, "Login using SSL/EAP");
		assertEquals(Color.CYAN, Host.value(activity, "Internet Status").getCurrentTextColor());
		assertEquals("1.0, 2.0", Host.text(Host.value(activity, "WISPr Version")));
		// An untrusted certificate is still shown, with a prefix marking it invalid.
		assertEquals("[INVALID] CN=127.0.0.1", Host.text(Host.value(activity, "SSL Certificate")));

		// The credentials never reach a login server whose certificate is not trusted.
		login(activity, "user", "secret");
		// Success is never expected here, so the test waits for the client's failure log and then
		// checks that the status text is unchanged.
		Host.await(() -> ShadowLog.getLogsForTag("TelrezoService/WISPrClient").stream()
				.anyMatch(log -> log.msg.startsWith("Login failed")));
		Host.idle();
		assertEquals("Login using SSL/EAP", Host.text(Host.value(activity, "Internet Status")));
	}

	@Test
	public void openInternetIsOnline() throws Exception {
		Host.openInternet();
		Host.wifiUp("127.0.0.1");
		TelrezoActivity activity = Host.startApp();
		awaitStatus(activity, "Online");
		assertEquals(View.VISIBLE, activity.adView.getVisibility());
		assertTrue(Host.notificationText().startsWith("Online via WIFI"));
	}

	@Test
	public void acceptedLoginIsRememberedAndRejectedShowsReply() throws Exception {
		Host.setting("defaultUsername", "user");
		Host.setting("defaultPassword", "wrong");
		// The wrong default password goes first, by confirming the prefilled dialog, and the
		// gateway's rejection text becomes the status.
		TelrezoActivity activity = showLogin(false, true, true, "Login using SSL");
		assertEquals("CN=127.0.0.1", Host.text(Host.value(activity, "SSL Certificate")));
		login(activity, null, null);
		awaitStatus(activity, "Invalid username or password");
		login(activity, "user", "secret");
		awaitStatus(activity, "Success - logoff");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// A successful login is expected to store the logoff URL under a key built from the BSSID,
		// and the credentials as username and password joined by a fixed separator.
		assertTrue(prefs.getString("logoff-" + Host.BSSID, "").endsWith("/logoff"));
		assertTrue(prefs.getAll().containsValue("user" + "=:=:=:=:=" + "secret"));
	}

	@Test
	public void logoffFromRememberedUrlReturnsToLogin() throws Exception {
		TelrezoActivity activity = showLogin(false, false, false, "Login (insecure)");
		login(activity, "user", "secret");
		awaitStatus(activity, "Success - logoff");
		// A refresh after login reports Online with the remembered logoff URL. Clicking the status
		// then logs off, and the gateway asks for a login again.
		shadowOf(activity).clickMenuItem(R.id.refresh);
		awaitStatus(activity, "Online - logoff");
		Host.value(activity, "Internet Status").performClick();
		assertEquals("Logging off...", ShadowToast.getTextOfLatestToast());
		awaitStatus(activity, "Login (insecure)");
	}

	@Test
	public void autoLoginUsesCredentialsRememberedForTheCertificate() throws Exception {
		TelrezoActivity activity = showLogin(false, true, true, "Login using SSL");
		login(activity, "user", "secret");
		awaitStatus(activity, "Success - logoff");
		// Clicking the status after a successful login logs off. The next refresh must then log in
		// automatically with the credentials saved for this certificate.
		Host.value(activity, "Internet Status").performClick();
		awaitStatus(activity, "Login using SSL");
		Host.setting("autoLogin", true);
		shadowOf(activity).clickMenuItem(R.id.refresh);
		awaitStatus(activity, "Success - logoff");
		// Only the one manual login dialog was ever shown, so the automatic login needed no
		// dialog.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void debugShowsWisprUrlsAndSharesThem() throws Exception {
		TelrezoActivity activity = showLogin(false, false, false, "Login (insecure)");
		shadowOf(activity).clickMenuItem(R.id.debug);
		Dialog dialog = ShadowDialog.getLatestDialog();
		String login = Host.text(dialog.findViewById(R.id.debugWISPrLogin));
		assertTrue(login.endsWith("/login"));
		assertTrue(Host.text(dialog.findViewById(R.id.debugWISPrAbortLogin)).endsWith("/abort"));
		assertTrue(Host.text(dialog.findViewById(R.id.debugWISPrXML1)).contains("<MessageType>100</MessageType>"));
		dialog.findViewById(R.id.debugShare).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// Sharing from the debug dialog sends the same login URL inside a chooser intent.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("WISPr Login:\n" + login));
	}
}
