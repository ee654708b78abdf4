/*
 * Drives the map screen (MainActivity) against the game server's shared world: each test logs in
 * one of the seeded players (hitman, loner, partner, ghost), acts on the screen through taps,
 * clicks, button presses, GPS fixes and waits on the app's timers, then checks both the screen
 * (HUD text, markers, dialogs, the next screen started) and the world the server changed. World
 * objects are read or changed under the world's lock. The helpers at the end build the attack
 * dialog and read dialog rows, icons and marker counts on top of the base class's marker and
 * dialog lookups.
 */
package com.dorsafen.assassin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import gameserver.World;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The map screen (jobs M1–M10): start and routing, GPS, follow-me, hints, agents, attacks, profile, drops. */
public class MapTest extends GameTestBase {

	// ---- one test a job ----

	@Test
	public void startShowsHudAndHouses() {
		login("hitman");
		// Taken after login() returns, so lastLogin >= before can only hold if the map's own start
		// reached the server, not the login step.
		long before = World.now();
		MainActivity map = open(MainActivity.class);
		assertEquals("hitman", text(map, R.id.infoPlayerName));
		assertEquals("Level 1", text(map, R.id.infoPlayerLevel));
		assertEquals("5000 $", text(map, R.id.infoCredits));
		// Besides the HUD, the credits are kept in prefs as a string.
		assertEquals("5000", prefs().getString("credits", null));
		assertTrue(player("hitman").lastLogin >= before);          // check_login reached the server
		// The house marker sits at the house's true coordinates (48.2082, 16.37434), found by its
		// kind and name.
		Marker house = marker(map, "SafeHouse", "Hideout");
		assertEquals(48.2082, house.getPosition().latitude, 1e-6);
		assertEquals(16.37434, house.getPosition().longitude, 1e-6);
		assertNotNull(marker(map, "TeamHouse", "Team Base"));
		// hitman is alive and in no house, so the map stays and starts nothing
		// (startRoutesDeadHousedAndRefusedPlayers covers the other cases).
		assertNull(started());
		assertFalse(map.isFinishing());
	}

	@Test
	public void firstAccurateFixBringsMapAlive() {
		login("hitman");
		MainActivity map = open(MainActivity.class);
		// A fix with 500 m accuracy counts as too weak: the map shows the inaccurate-GPS overlay
		// and places no own marker.
		Location weak = new Location(LocationManager.GPS_PROVIDER);
		weak.setLatitude(48.2085);
		weak.setLongitude(16.3745);
		weak.setAccuracy(500);
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(weak);
		settle();
		assertTrue(shown(map, R.id.disable));
		assertEquals(map.getString(R.string.base_gps_inaccurate), text(map, R.id.disable));
		assertNull(marker(map, "Hitman", "hitman"));

		// The base class's fix, unlike the weak one above, is accepted: both overlays go away and
		// the own marker, range circle, prefs and server position follow it.
		fix(map, 48.2085, 16.3745);
		assertFalse(shown(map, R.id.disable));
		assertFalse(shown(map, R.id.conninterrupt));
		Marker me = marker(map, "Hitman", "hitman");
		assertEquals(48.2085, me.getPosition().latitude, 1e-9);
		assertEquals(16.3745, me.getPosition().longitude, 1e-9);
		// The map's first circle is the 200 m action range, centred on the fix.
		Circle range = map(map).getCircles().get(0);
		assertEquals(200, range.getRadius(), 0);
		assertEquals(48.2085, range.getCenter().latitude, 1e-9);
		assertEquals("48.2085", prefs().getString("mylatitude", null));
		assertEquals(48.2085, player("hitman").lat, 1e-9);           // set_currentposition
		assertEquals(16.3745, player("hitman").lon, 1e-9);
	}

	@Test
	public void musicPausesAndPlaysOnWithTheScreen() {
		// Without a media info provider Robolectric's media player cannot prepare a data source;
		// an empty MediaInfo is enough here.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		login("hitman");
		prefs().edit().putBoolean("playBackgroundMusic", true).commit();
		// Built with a controller instead of open() so the test can run the lifecycle steps by
		// hand.
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		ShadowMediaPlayer music = shadowOf(screen.get().backgroundPlayer);
		assertEquals(ShadowMediaPlayer.State.STARTED, music.getState());
		// Leaving the screen pauses the music, and coming back starts it again.
		screen.pause().stop();
		assertEquals(ShadowMediaPlayer.State.PAUSED, music.getState());
		screen.restart().start().resume();
		assertEquals(ShadowMediaPlayer.State.STARTED, music.getState());
	}

	@Test
	public void followMeTogglesOffAndOn() {
		MainActivity map = openMap("hitman");
		// Follow-me starts on; each click flips the stored pref and the button's icon.
		click(map, R.id.location);
		assertFalse(prefs().getBoolean("followme", true));
		assertEquals(R.drawable.ic_location_disabled, iconOf(map, R.id.location));
		click(map, R.id.location);
		assertTrue(prefs().getBoolean("followme", false));
		assertEquals(R.drawable.ic_location_enabled, iconOf(map, R.id.location));
	}

	@Test
	public void firstRunHintsShowOnceEach() {
		MainActivity map = openMap("hitman");
		// The house hint shows first, and its pref is cleared as soon as it is shown, not when it
		// is dismissed.
		assertTrue(shown(map, R.id.InfoCaption));
		assertEquals(map.getString(R.string.HouseInfo), text(map, R.id.InfoText));
		assertFalse(prefs().getBoolean("showHouseInfo", true));
		click(map, R.id.InfoText);
		assertFalse(shown(map, R.id.InfoCaption));
		assertFalse(shown(map, R.id.InfoText));

		// A second map start moves on to the next hint, the drop hint, and clears its pref the
		// same way.
		MainActivity again = openMap("hitman");
		assertTrue(shown(again, R.id.InfoText));
		assertEquals(map.getString(R.string.DropInfo), text(again, R.id.InfoText));
		assertFalse(prefs().getBoolean("showDropInfo", true));
	}

	@Test
	public void nearbyAgentsAppearAndMove() {
		MainActivity map = openMap("hitman");
		// The 3 s wait lets the nearby-agents update run once before any marker is looked for.
		wait(3);
		Marker loner = marker(map, "Hitman", "loner");
		assertEquals(48.2082, loner.getPosition().latitude, 1e-6);
		assertEquals(16.37441, loner.getPosition().longitude, 1e-6);
		// A teammate is marked as TEAMMATE rather than Hitman; the dead ghost gets no marker at
		// all.
		assertNotNull(marker(map, "TEAMMATE", "partner"));
		assertNull(marker(map, "Hitman", "partner"));
		assertNull(marker(map, "", "ghost"));                        // dead: not shown

		// Only loner's latitude moves on the server; after the next 3 s update the same marker
		// follows and is not doubled.
		synchronized (world) { player("loner").lat = 48.2079; }
		wait(3);
		assertEquals(48.2079, marker(map, "Hitman", "loner").getPosition().latitude, 1e-6);
		assertEquals(1, count(map, "loner"));
	}

	@Test
	public void agentProfileThenMessage() {
		MainActivity map = openMap("hitman");
		wait(3);
		tap(map, marker(map, "Hitman", "loner"));
		AlertDialog profile = alert();
		// The profile shows loner's stats as the server holds them: level 2, health 120, 2 kills,
		// 1 death.
		assertEquals("loner", dialogText(profile, R.id.alertTitle));
		assertEquals(map.getString(R.string.hitman_interact), dialogText(profile, R.id.message));
		assertEquals("2", dialogText(profile, R.id.tLevel));
		assertEquals("120", dialogText(profile, R.id.tHealth));
		assertEquals("2", dialogText(profile, R.id.tKills));
		assertEquals("1", dialogText(profile, R.id.tDeath));
		assertEquals(map.getString(R.string.hitman_OK), profile.getButton(BUTTON_POSITIVE).getText().toString());

		// The negative button writes to the agent: the compose screen gets loner's id 3 and name
		// plus the screen to return to, and the map closes.
		press(profile, BUTTON_NEGATIVE);
		Intent compose = started();
		assertEquals(ComposeMessageActivity.class.getName(), compose.getComponent().getClassName());
		assertEquals("3", compose.getStringExtra("msgto_id"));
		assertEquals("loner", compose.getStringExtra("msgto_name"));
		assertEquals("MainActivity", compose.getStringExtra("returnto"));
		assertTrue(map.isFinishing());
	}

	@Test
	public void attackHitsTheAgent() {
		MainActivity map = openMap("hitman");
		wait(3);
		AlertDialog attack = attackDialog(map, "loner");
		assertEquals("Attack loner", dialogText(attack, R.id.alertTitle));
		// At ~45 m the Knife has no reach, so only the Gun row is filled and it becomes the chosen
		// weapon in prefs.
		assertEquals("Gun,none,none,none", weapons(attack));        // ~45 m: the knife does not reach
		assertEquals("Gun", prefs().getString("weapon", null));

		press(attack, BUTTON_POSITIVE);
		// The blocker covers the map while the result dialog is up and goes once it is dismissed.
		assertTrue(shown(map, R.id.blocker));
		assertEquals("You gained 25 XP and 0 credits.", alertText());
		// Health drops from 120 to 95 and the Gun's ammo from 8 to 7, with one attack recorded.
		assertEquals(95, player("loner").health);
		assertEquals(Integer.valueOf(7), player("hitman").slots[2].cur);
		assertEquals(1, world.attacks.size());
		press(alert(), BUTTON_POSITIVE);
		assertFalse(shown(map, R.id.blocker));
	}

	@Test
	public void ownProfileShowsStatsAndSlots() {
		MainActivity map = openMap("hitman");
		click(map, R.id.avatar);
		AlertDialog profile = alert();
		assertEquals(map.getString(R.string.ProfilePreviewOwn), dialogText(profile, R.id.alertTitle));
		assertEquals(map.getString(R.string.hitman_stats), dialogText(profile, R.id.message));
		assertEquals("1", dialogText(profile, R.id.tLevel));
		assertEquals("100", dialogText(profile, R.id.tHealth));
		assertEquals("1", dialogText(profile, R.id.tKills));
		assertEquals("0", dialogText(profile, R.id.tDeath));
		// The Knife has no ammo count and shows "~"; the Gun shows current/maximum.
		assertEquals("~", dialogText(profile, R.id.vItem1));          // Knife: no ammo
		assertEquals("8/8", dialogText(profile, R.id.vItem2));        // Gun
		// Item rows are clickable: a click starts a drop (dropAnItemFromTheProfile).
		assertTrue(profile.findViewById(R.id.vItem1).isClickable());

		press(profile, BUTTON_POSITIVE);
		assertEquals("SettingsActivity", startedScreen());
	}

	@Test
	public void dropAnItemFromTheProfile() {
		MainActivity map = openMap("hitman");
		click(map, R.id.avatar);
		AlertDialog profile = alert();
		profile.findViewById(R.id.vItem2).performClick();
		settle();
		AlertDialog confirm = alert();
		assertEquals("Gun", String.valueOf(shadowOf(confirm).getTitle()));
		assertEquals(map.getString(R.string.dropad_message), alertText());

		// In the drop dialog the negative button carries the OK.
		press(confirm, BUTTON_NEGATIVE);                             // dropad_OK
		assertEquals(map.getString(R.string.dropsucceeded), toast());
		assertFalse(profile.isShowing());
		// The Gun's slot is emptied and the new drop holds owner 1, weapon type 2 and value 8, the
		// rounds the profile showed.
		assertNull(player("hitman").slots[2]);
		World.Drop dropped = world.drops.get(world.drops.size() - 1);
		assertEquals("1", dropped.owner);
		assertEquals(1, dropped.isweapon);
		assertEquals(2, dropped.type);
		assertEquals(8, dropped.value);
	}

	@Test
	public void pickUpDroppedItemsAndCoins() {
		MainActivity map = openMap("hitman");
		wait(3);
		// Of the three seeded drops, the Gun lies ~3 km away and gets no marker; the other two are
		// near.
		assertNull(marker(map, "DroppedItem", "Gun"));                // ~3 km away
		tap(map, marker(map, "DroppedItem:2", "Kevlar Vest"));
		assertEquals(map.getString(R.string.item_pickup), alertText());
		press(alert(), BUTTON_POSITIVE);
		assertEquals("Kevlar Vest", player("hitman").slots[4].name);
		assertEquals(map.getString(R.string.item_OK), toast());
		assertNull(marker(map, "DroppedItem", "Kevlar Vest"));

		// 150 coins bring 5000 credits to 5150; with the vest taken as well, only the far Gun drop
		// is left.
		tap(map, marker(map, "DroppedItem:1", "150 coins"));
		press(alert(), BUTTON_POSITIVE);
		assertEquals(5150, player("hitman").credits);
		assertEquals(1, world.drops.size());
	}

	// ---- rules, branches and error paths ----

	@Test
	public void startRoutesDeadHousedAndRefusedPlayers() {
		// A dead player is sent straight on to the dead screen.
		login("ghost");
		MainActivity dead = open(MainActivity.class);
		assertEquals("DeadActivity", startedScreen());
		assertTrue(dead.isFinishing());

		// A player marked inside a safehouse or team house is routed to that house's screen with
		// its id, instead of the map.
		synchronized (world) { player("hitman").inSafehouse = "1"; player("partner").inTeamhouse = "2"; }
		login("hitman");
		open(MainActivity.class);
		Intent house = started();
		assertEquals(SafehouseActivity.class.getName(), house.getComponent().getClassName());
		assertEquals("1", house.getStringExtra("houseid"));
		login("partner");
		open(MainActivity.class);
		Intent teamHouse = started();
		assertEquals(TeamSafehouseActivity.class.getName(), teamHouse.getComponent().getClassName());
		assertEquals("2", teamHouse.getStringExtra("houseid"));

		login("loner");
		// A wrong stored password makes the server refuse the login: an alert shows, and only its
		// check button leaves for the settings screen.
		prefs().edit().putString("password", "wrong").commit();
		MainActivity refused = open(MainActivity.class);
		assertEquals(refused.getString(R.string.loginfailed), alertText());
		assertNull(started());
		press(alert(), BUTTON_NEGATIVE);                             // button_check
		assertEquals("SettingsActivity", startedScreen());
		assertTrue(refused.isFinishing());
	}

	@Test
	public void tooFarAgentsAndDropsOfferNoAction() {
		MainActivity map = openMap("hitman");
		wait(3);
		// The fix moves ~220 m north, past both the 200 m attack range and the 100 m pickup range.
		fix(map, 48.2102, 16.3738);                                   // ~220 m north: outside 200 m and 100 m
		tap(map, marker(map, "Hitman", "loner"));
		AlertDialog agent = alert();
		assertEquals(map.getString(R.string.hitman_toofar), dialogText(agent, R.id.message));
		// Out of range the agent dialog hides its action and keeps only Cancel; the drop dialog
		// does the same.
		assertFalse(agent.getButton(BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
		assertEquals(map.getString(R.string.house_CANCEL), agent.getButton(BUTTON_NEUTRAL).getText().toString());
		press(agent, BUTTON_NEUTRAL);

		tap(map, marker(map, "DroppedItem:2", "Kevlar Vest"));
		assertEquals(map.getString(R.string.item_toofar), alertText());
		assertFalse(alert().getButton(BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
		assertEquals(map.getString(R.string.house_CANCEL), alert().getButton(BUTTON_NEGATIVE).getText().toString());
	}

	@Test
	public void pickUpWithAllSlotsTakenShowsNoSlot() {
		// A fifth slot filled with an Injection leaves no free slot for the vest.
		synchronized (world) { player("hitman").slots[4] = new World.Slot("Injection", null, null); }
		MainActivity map = openMap("hitman");
		wait(3);
		tap(map, marker(map, "DroppedItem:2", "Kevlar Vest"));
		press(alert(), BUTTON_POSITIVE);
		assertEquals(map.getString(R.string.noslot_title), String.valueOf(shadowOf(alert()).getTitle()));
		assertEquals(map.getString(R.string.noslot_text), alertText());
		// The pickup is refused: the slot keeps the Injection and all three drops stay in the
		// world.
		assertEquals("Injection", player("hitman").slots[4].name);
		assertEquals(3, world.drops.size());
	}

	@Test
	public void attacksPerHourUsedUpLeaveOnlyTheLimitButton() {
		// Four attacks on loner within the last minute already use up the attacks allowed per
		// hour.
		synchronized (world) {
			for (int i = 0; i < 4; i++) {
				World.Attack a = new World.Attack();
				a.attacker = "1";
				a.victim = "3";
				a.weapon = "Gun";
				a.time = World.now() - 60000;
				world.attacks.add(a);
			}
		}
		MainActivity map = openMap("hitman");
		wait(3);
		AlertDialog attack = attackDialog(map, "loner");
		assertFalse(attack.getButton(BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
		// With the limit reached, the attack button is hidden and the negative button says so;
		// pressing it changes nothing on the server.
		assertEquals(map.getString(R.string.button_maxattacks), attack.getButton(BUTTON_NEGATIVE).getText().toString());
		press(attack, BUTTON_NEGATIVE);
		assertEquals(120, player("loner").health);
		assertEquals(4, world.attacks.size());
	}

	@Test
	public void weaponListFollowsDistanceAndAmmo() {
		MainActivity map = openMap("hitman");
		wait(3);
		press(attackDialog(map, "loner"), BUTTON_NEGATIVE);          // ~45 m: Gun only (see attackHitsTheAgent)
		// At ~1 m both weapons reach, listed in slot order: Knife, Gun.
		fix(map, 48.2082, 16.37440);                                  // ~1 m from loner: both reach
		AlertDialog close = attackDialog(map, "loner");
		assertEquals("Knife,Gun,none,none", weapons(close));
		press(close, BUTTON_NEGATIVE);

		// No wait is needed before reopening: the next dialog already shows the new slots.
		synchronized (world) {                                        // Gun first, out of ammo; Knife second
			World.Player me = player("hitman");
			me.slots[1] = new World.Slot("Gun", 0, 8);
			me.slots[2] = new World.Slot("Knife", null, null);
		}
		AlertDialog empty = attackDialog(map, "loner");
		// A Gun with 0 ammo is left out even in range, so only the Knife is offered and the attack
		// button remains.
		assertEquals("Knife,none,none,none", weapons(empty));
		assertEquals(map.getString(R.string.button_attack), empty.getButton(BUTTON_POSITIVE).getText().toString());
		press(empty, BUTTON_NEGATIVE);

		// At ~45 m the Knife is out of reach and the Gun is empty: no weapon, no attack button,
		// and the negative button says so.
		fix(map, 48.2082, 16.3738);                                   // back at ~45 m: only the empty Gun reaches
		AlertDialog none = attackDialog(map, "loner");
		assertEquals("none,none,none,none", weapons(none));
		assertFalse(none.getButton(BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
		assertEquals(map.getString(R.string.button_noweapon), none.getButton(BUTTON_NEGATIVE).getText().toString());
	}

	// ---- small local helpers ----

	/** Taps the agent's marker and chooses Attack in its profile: the attack dialog. */
	private AlertDialog attackDialog(MainActivity map, String agent) {
		// The profile's positive button (hitman_OK) opens the attack dialog, which is then the
		// newest alert.
		tap(map, marker(map, "Hitman", agent));
		press(alert(), BUTTON_POSITIVE);
		return alert();
	}

	/**
	 * Joins the four weapon rows with commas, filled or not, so one string shows which rows hold a
	 * weapon, e.g. "Gun,none,none,none".
	 */
	private static String weapons(AlertDialog attack) {
		return dialogText(attack, R.id.item1name) + "," + dialogText(attack, R.id.item2name) + ","
				+ dialogText(attack, R.id.item3name) + "," + dialogText(attack, R.id.item4name);
	}

	private static String dialogText(AlertDialog dialog, int id) {
		// A missing view makes this throw instead of failing an assertion.
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static int iconOf(MainActivity map, int id) {
		return shadowOf(((ImageView) map.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Counts markers whose title matches, whatever their kind; used to see that a moved agent
	 * keeps a single marker.
	 */
	private int count(MainActivity map, String title) {
		int n = 0;
		for (Marker m : map(map).getMarkers()) if (title.equals(m.getTitle())) n++;
		return n;
	}
}
