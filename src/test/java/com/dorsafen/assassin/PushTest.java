/*
 * Drives the app's push receiver by broadcasting cloud-messaging receive intents, then reads the
 * resulting notification and vibration back through Robolectric shadows. push() builds and sends
 * the intent and settles the queued work. notifications() and vibrator() then expose what the
 * receiver produced. The tests vary the stored "alert", "ring" and "vibrate" preferences and the
 * push type, and check that each combination changes the notification and vibration.
 */
package com.dorsafen.assassin;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowVibrator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends GameTestBase {

	/**
	 * A null type leaves the "type" extra off, so the receiver gets an untyped notice. settle()
	 * runs the queued work, so the notification exists before any assertion reads it.
	 */
	private void push(String type, String message) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		if (type != null) intent.putExtra("type", type);
		intent.putExtra("message", message);
		app.sendBroadcast(intent);
		settle();
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private ShadowVibrator vibrator() {
		return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
	}

	@Test
	public void attackPushNotifiesAndVibrates() {
		push("Attack", "hitman attacks you");
		// Attack pushes are expected under notification id 1, while messages and untyped notices
		// share id 2.
		Notification n = notifications().getNotification(1);
		assertNotNull(n);
		assertEquals("hitman attacks you", String.valueOf(n.tickerText));
		assertEquals(R.drawable.logo, n.icon);
		assertEquals("Attack", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals("hitman attacks you", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("android.resource://com.dorsafen.assassin/" + R.raw.attack_sound, String.valueOf(n.sound));
		// Attacks light the LED red, while messages use blue (0xFF0000FF below).
		assertEquals(0xFFFF0000, n.ledARGB);
		assertEquals(600, vibrator().getMilliseconds());
	}

	@Test
	public void pushPreferencesAndKinds() {
		// With ring and vibrate off, the message carries no sound and the vibrator stays at 0 ms.
		prefs().edit().putBoolean("ring", false).putBoolean("vibrate", false).commit();
		push("Message", "new message from partner");
		Notification n = notifications().getNotification(2);
		assertEquals("new message from partner", String.valueOf(n.tickerText));
		assertNull(n.sound);
		assertEquals(0xFF0000FF, n.ledARGB);
		assertNull(notifications().getNotification(1));
		assertEquals(0, vibrator().getMilliseconds());

		push("Message", "second message");
		// A second message replaces the one at id 2 instead of adding a notification, and the
		// untyped notice below reuses that id too.
		assertEquals(1, notifications().size());
		assertEquals("second message", String.valueOf(notifications().getNotification(2).tickerText));
		push(null, "messages were deleted"); // no type: a plain notice
		assertEquals("messages were deleted", String.valueOf(notifications().getNotification(2).tickerText));

		// With alert off, the attack adds no notification and does not vibrate, even though
		// vibrate is on again, so alert gates both.
		prefs().edit().putBoolean("alert", false).putBoolean("vibrate", true).commit();
		push("Attack", "silent attack");
		assertEquals(1, notifications().size());
		assertEquals(0, vibrator().getMilliseconds());
	}
}
