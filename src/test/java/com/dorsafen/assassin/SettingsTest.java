/*
 * Exercises the settings, sign-up and push-alert screens against the in-process game world. Each
 * test opens an activity, fills its views and fires a click handler by its name. It then checks
 * the stored preferences, the world's player list and the next screen started. settings() picks
 * the return target. signupForm() and submit() fill the sign-up form, and submit() answers its
 * repeat-password prompt. keys() types one character at a time so the fields' filtering shows.
 */
package com.dorsafen.assassin;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import gameserver.World;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends GameTestBase {

	/**
	 * With "splash" as the return target, the sign-up button shows and leaving returns to
	 * SplashActivity. Without the extra, leaving goes to MainActivity.
	 */
	private SettingsActivity settings(String returnto) {
		Intent intent = new Intent();
		if (returnto != null) intent.putExtra("returnto", returnto);
		return open(SettingsActivity.class, intent);
	}

	private void type(android.app.Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Types character by character, as a keyboard does (input filters see each one). */
	private void keys(android.app.Activity screen, int id, String text) {
		EditText field = (EditText) screen.findViewById(id);
		for (char c : text.toCharArray()) field.append(String.valueOf(c));
	}

	/**
	 * Empty strings and an unchecked ToS box are allowed here, so tests can trigger the
	 * missing-input toasts.
	 */
	private SignupActivity signupForm(String name, String password, String mail, boolean tos) {
		SignupActivity signup = open(SignupActivity.class);
		type(signup, R.id.eUsername, name);
		type(signup, R.id.ePassword, password);
		type(signup, R.id.eEmail, mail);
		((CheckBox) signup.findViewById(R.id.tosCheckBox)).setChecked(tos);
		return signup;
	}

	/** Taps sign-up and answers the repeat-password prompt. */
	private void submit(SignupActivity signup, String repeat) {
		// The handler is expected to open an AlertDialog titled "repeat Password" whose view is an
		// EditText. The repeat is appended one character at a time, as keys() does, so both
		// passwords pass through the same filtering.
		clickHandler(signup, "signupclick");
		AlertDialog prompt = alert();
		assertEquals("repeat Password", String.valueOf(shadowOf(prompt).getTitle()));
		for (char c : repeat.toCharArray()) ((EditText) shadowOf(prompt).getView()).append(String.valueOf(c));
		press(prompt, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void savesNamePasswordAndMusic() {
		// login("hitman") stores hitman with the password "secret". Music is expected to start
		// unchecked with the volume at 50.
		login("hitman");
		SettingsActivity fromSplash = settings("splash");
		assertEquals("hitman", text(fromSplash, R.id.eUsername));
		assertEquals("secret", text(fromSplash, R.id.ePassword));
		assertFalse(((CheckBox) fromSplash.findViewById(R.id.backgroundCheck)).isChecked());
		assertEquals(50, ((SeekBar) fromSplash.findViewById(R.id.backgroundVolumeBar)).getProgress());
		assertTrue(shown(fromSplash, R.id.signupbtn));
		type(fromSplash, R.id.eUsername, "loner");
		type(fromSplash, R.id.ePassword, "pw2");
		((CheckBox) fromSplash.findViewById(R.id.backgroundCheck)).setChecked(true);
		((SeekBar) fromSplash.findViewById(R.id.backgroundVolumeBar)).setProgress(30);
		// leaveclick writes the name, password, music flag and volume, finishes, and starts the
		// screen named by the return target.
		clickHandler(fromSplash, "leaveclick");
		assertEquals("loner", prefs().getString("playername", null));
		assertEquals("pw2", prefs().getString("password", null));
		assertTrue(prefs().getBoolean("playBackgroundMusic", false));
		assertEquals(30, prefs().getInt("backgroundVolume", 0));
		assertEquals("SplashActivity", startedScreen());
		assertTrue(fromSplash.isFinishing());

		SettingsActivity fromMap = settings(null);
		assertFalse(shown(fromMap, R.id.signupbtn));
		clickHandler(fromMap, "leaveclick");
		assertEquals("MainActivity", startedScreen());
	}

	@Test
	public void cancelKeepsTheStoredSettings() {
		login("hitman");
		SettingsActivity settings = settings("splash");
		type(settings, R.id.eUsername, "loner");
		// closeclick finishes without writing anything: the stored name stays "hitman" and no
		// screen is started.
		clickHandler(settings, "closeclick");
		assertTrue(settings.isFinishing());
		assertEquals("hitman", prefs().getString("playername", null));
		assertNull(started());
	}

	@Test
	public void opensSignUp() {
		SettingsActivity settings = settings("splash");
		click(settings, R.id.signupbtn);
		assertEquals("SignupActivity", startedScreen());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void opensNotificationSettingsWithoutReturnTarget() {
		SettingsActivity settings = settings("splash");
		// The push-alert screen is GCMService. It opens without the return target, even when
		// settings came from the splash.
		clickHandler(settings, "bgserviceclick");
		Intent next = started();
		assertEquals(GCMService.class.getName(), next.getComponent().getClassName());
		assertNull(next.getStringExtra("returnto"));
		assertTrue(settings.isFinishing());
	}

	@Test
	public void registersAnAccount() {
		SignupActivity signup = signupForm("", "", "", true);
		// Typed one character at a time, "new bie!" becomes "newbie" and the mail loses its
		// trailing space. The password "pw1!" is stored as the md5 of "pw1". The repeat "pw1!"
		// loses the same character, so the two still match.
		keys(signup, R.id.eUsername, "new bie!");
		keys(signup, R.id.eEmail, "newbie@example.com ");
		keys(signup, R.id.ePassword, "pw1!"); // the repeat prompt drops the same characters
		assertEquals("newbie", text(signup, R.id.eUsername));
		submit(signup, "pw1!");
		assertEquals("Sign-Up", String.valueOf(shadowOf(alert()).getTitle()));
		assertEquals(app.getString(R.string.OK), alertText());
		World.Player created = world.player("newbie");
		assertNotNull(created);
		assertEquals("newbie@example.com", created.email);
		assertEquals(World.md5("pw1"), created.pwmd5);
		// Sign-up creates the account in the world but leaves the stored player name untouched.
		assertNull(prefs().getString("playername", null));
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(signup.isFinishing());
	}

	@Test
	public void signUpRefusesTakenNameOrMail() {
		// "hitman" is taken, so the ALREADYACTIVE dialog appears and the screen stays open. Next,
		// loner's mail address triggers MAILALREADYACTIVE. The world keeps its four players
		// throughout.
		SignupActivity signup = signupForm("hitman", "pw1", "new@example.com", true);
		submit(signup, "pw1");
		assertEquals(app.getString(R.string.ALREADYACTIVE), alertText());
		press(alert(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(signup.isFinishing());

		type(signup, R.id.eUsername, "newbie");
		type(signup, R.id.eEmail, "loner@example.com");
		submit(signup, "pw1");
		assertEquals(app.getString(R.string.MAILALREADYACTIVE), alertText());
		assertEquals(4, world.players.size());
	}

	@Test
	public void signUpWithMissingInputSendsNothing() {
		// With every field empty and ToS unchecked, all four problem toasts show at once and
		// nothing reaches the world.
		SignupActivity signup = signupForm("", "", "", false);
		submit(signup, "");
		for (String toast : new String[] {"Please select a username!", "Please enter an email address!",
				"Please select a password!", "You will have to accept the ToS!"})
			assertTrue(toast, ShadowToast.showedToast(toast));
		assertEquals(4, ShadowToast.shownToastCount());

		signup = signupForm("newbie", "pw1", "newbie@example.com", false);
		submit(signup, "pw1");
		// Toast counts add up across the whole test, so each later form adds exactly one toast,
		// naming its single problem.
		assertEquals(5, ShadowToast.shownToastCount());
		assertEquals("You will have to accept the ToS!", toast());

		signup = signupForm("", "pw1", "newbie@example.com", true);
		submit(signup, "pw1");
		assertEquals(6, ShadowToast.shownToastCount());
		assertEquals("Please select a username!", toast());

		signup = signupForm("newbie", "pw1", "newbie@example.com", true);
		// A repeat that differs gives a "Wrong Password" alert instead of a toast.
		submit(signup, "pw2");
		assertEquals("Wrong Password", alertText());

		assertEquals(4, world.players.size());
		assertNull(world.player("newbie"));
	}

	@Test
	public void leavesSignUp() {
		SignupActivity signup = open(SignupActivity.class);
		clickHandler(signup, "closeclick");
		assertTrue(signup.isFinishing());
		signup = open(SignupActivity.class);
		// The back key also finishes sign-up, just like closeclick.
		signup.onBackPressed();
		assertTrue(signup.isFinishing());
	}

	@Test
	public void choosesPushAlerts() {
		// Vibrate is stored as off before opening, so its checkbox starts unchecked. Alert has no
		// stored value and starts checked.
		prefs().edit().putBoolean("vibrate", false).commit();
		GCMService screen = open(GCMService.class);
		CheckBox alert = (CheckBox) screen.findViewById(R.id.calert);
		CheckBox ring = (CheckBox) screen.findViewById(R.id.cring);
		assertTrue(alert.isChecked());
		assertFalse(((CheckBox) screen.findViewById(R.id.cvibrate)).isChecked());
		// Unchecking alert disables the ring and flash boxes.
		alert.performClick();
		assertFalse(ring.isEnabled());
		assertFalse(screen.findViewById(R.id.cflash).isEnabled());
		// closeclick discards the change: no "alert" key is written, and the settings screen is
		// started.
		clickHandler(screen, "closeclick");
		assertFalse(prefs().contains("alert"));
		assertEquals("SettingsActivity", startedScreen());

		// Alert starts checked again because nothing was saved, so this click unchecks it.
		// leaveclick then stores all four flags, with ring still true and vibrate still false.
		screen = open(GCMService.class);
		((CheckBox) screen.findViewById(R.id.calert)).performClick();
		((CheckBox) screen.findViewById(R.id.cflash)).setChecked(false);
		clickHandler(screen, "leaveclick");
		assertFalse(prefs().getBoolean("alert", true));
		assertFalse(prefs().getBoolean("flash", true));
		assertFalse(prefs().getBoolean("vibrate", true));
		assertTrue(prefs().getBoolean("ring", false));
		assertEquals("SettingsActivity", startedScreen());
		assertTrue(screen.isFinishing());

		// On reopening, the stored alert=false unchecks alert and disables ring from the start.
		screen = open(GCMService.class);
		assertFalse(((CheckBox) screen.findViewById(R.id.calert)).isChecked());
		assertFalse(screen.findViewById(R.id.cring).isEnabled());
	}
}
