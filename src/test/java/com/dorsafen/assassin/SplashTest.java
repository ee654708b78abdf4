/*
 * Runs the splash screen's start-up checks against the local GameServer and world: network, server
 * port, login, version and push registration. The tests read the log view, the status line and
 * which buttons appear. done() keeps settling until the background checks report. online()
 * switches the active network through the shadow ConnectivityManager, and some tests stop the
 * server or change world fields first.
 */
package com.dorsafen.assassin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;

import gameserver.GameServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SplashTest extends GameTestBase {

	/** Lets the splash's checks (on workers) run until it shows their result in the status line or leaves. */
	private SplashActivity done(SplashActivity splash) {
		// The loop stops once the screen is finishing, or once the status line holds text other
		// than the standby text. It is capped at 100 settles, so a check that never reports leads
		// to failed assertions instead of a hang.
		for (int i = 0; i < 100 && !splash.isFinishing() && (text(splash, R.id.textfragment2).isEmpty()
				|| text(splash, R.id.textfragment2).equals(app.getString(R.string.splash_standby))); i++) settle();
		return splash;
	}

	private String log(SplashActivity splash) {
		return text(splash, R.id.editText1);
	}

	private void online(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Offline means there is no active network info, and online means the Wi-Fi network's
		// info.
		shadowOf(cm).setActiveNetworkInfo(on ? cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null);
	}

	@Test
	public void checksPassThenEntersTheMap() {
		login("hitman");
		SplashActivity splash = done(open(SplashActivity.class));
		assertTrue(log(splash), log(splash).contains("Login succeeded") && log(splash).contains("VERSION OK"));
		// On success the status line reads "Connected. Latency:" followed by the time and " ms".
		assertTrue(text(splash, R.id.textfragment2).startsWith("Connected. Latency:"));
		assertTrue(text(splash, R.id.textfragment2).endsWith(" ms"));
		// button1 enters the map, and the settings button button3 stays hidden when login
		// succeeds.
		assertTrue(shown(splash, R.id.button1));
		assertFalse(shown(splash, R.id.button3));
		click(splash, R.id.button1);
		assertEquals("MainActivity", startedScreen());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void retryAfterOfflineStartAndFailedPortCheckReachesTheLogin() {
		login("hitman");
		online(false);
		SplashActivity splash = open(SplashActivity.class);
		// No connection is found right away, without done(): the log says so, and only the retry
		// button button2 shows.
		assertTrue(log(splash).contains("No active connection!"));
		assertTrue(shown(splash, R.id.button2));
		assertFalse(shown(splash, R.id.button1));

		online(true);
		// With the server stopped the port check fails. The finally block restarts the server even
		// if an assertion fails, so the rest of the test has a server.
		server.stop();
		try {
			click(splash, R.id.button2);
			done(splash);
			assertEquals(app.getString(R.string.splash_connectionerror), text(splash, R.id.textfragment2));
			assertTrue(shown(splash, R.id.button2));
		} finally {
			GameServer.start();
		}

		click(splash, R.id.button2);
		// Retry hides itself while the checks run again.
		assertFalse(shown(splash, R.id.button2));
		done(splash);
		assertTrue(log(splash), log(splash).contains("Loaded Agent hitman") && log(splash).contains("Login succeeded"));
		assertTrue(shown(splash, R.id.button1));
		// Passing checks do not start a screen by themselves; the map opens only on button1.
		assertNull(started());
	}

	@Test
	public void wrongPasswordOffersTheSettings() {
		login("hitman");
		// A wrong stored password fails the login and offers button3. That button opens settings
		// with "splash" as the return target.
		prefs().edit().putString("password", "wrong").commit();
		SplashActivity splash = done(open(SplashActivity.class));
		assertTrue(log(splash).contains("Login to system failed"));
		assertTrue(shown(splash, R.id.button3));
		assertFalse(shown(splash, R.id.button1));
		click(splash, R.id.button3);
		Intent next = started();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("splash", next.getStringExtra("returnto"));
		assertTrue(splash.isFinishing());

		prefs().edit().putString("password", "secret").commit(); // a server error is no login either
		// A null password hash in the world makes the login error out, and this is reported the
		// same way as a failed login.
		synchronized (world) { player("hitman").pwmd5 = null; }
		splash = done(open(SplashActivity.class));
		assertTrue(log(splash), log(splash).contains("Login to system failed"));
		assertFalse(shown(splash, R.id.button1));
		assertTrue(shown(splash, R.id.button3));
	}

	@Test
	public void newPlayerGoesToSettings() {
		// Without login() no details are stored, so the splash goes straight to settings.
		SplashActivity splash = done(open(SplashActivity.class));
		assertTrue(log(splash).contains("No userdetails found"));
		Intent next = started();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("splash", next.getStringExtra("returnto"));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void registersForPushInTheBackground() {
		login("hitman");
		done(open(SplashActivity.class));
		// The registration id is kept in the "GCMService" preferences with appVersion 1 and sent
		// to the world as hitman's regid.
		SharedPreferences gcm = app.getSharedPreferences("GCMService", Context.MODE_PRIVATE);
		String id = gcm.getString("registration_id", "");
		assertFalse(id.isEmpty());
		assertEquals(1, gcm.getInt("appVersion", 0));
		assertEquals(id, player("hitman").regid);
		open(SettingsActivity.class); // Settings drops the registration, so the next start registers again
		assertEquals("", gcm.getString("registration_id", null));
	}

	@Test
	public void versionBelowTheMinimumOrOtherPhaseOffersNoStart() {
		login("hitman");
		// Each of these minimum versions is expected to be logged and rejected, with neither the
		// start button nor the settings button shown.
		for (String min : new String[] {"1.0.1 beta", "1.0.0 release", "1.0.0"}) {
			synchronized (world) { world.minVersion = min; }
			SplashActivity splash = done(open(SplashActivity.class));
			assertTrue(min, log(splash).contains("Required min. version: " + min) && log(splash).contains("INVALID VERSION!"));
			assertFalse(shown(splash, R.id.button1));
			assertFalse(shown(splash, R.id.button3));
		}
	}
}
