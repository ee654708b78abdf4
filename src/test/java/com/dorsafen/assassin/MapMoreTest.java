package com.dorsafen.assassin;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;

import gameserver.World;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Map jobs M11–M19: houses, burglary, incognito, options menu, unread indicator, leaderboard, data timer. */
public class MapMoreTest extends GameTestBase {

	// ---- the user's part ----

	/** Long-press on the map: the app drops its temporary marker and opens the options menu. */
	private Menu longPress(MainActivity map, double lat, double lon) {
		rebuildPanel(map);
		map(map).getOnMapLongClickListener().onMapLongClick(new LatLng(lat, lon));
		settle();
		return optionsMenu(map);
	}

	/** Back on the map: the app opens the options menu. */
	private Menu back(MainActivity map) {
		rebuildPanel(map);
		map.onBackPressed();
		settle();
		return optionsMenu(map);
	}

	private Object panel(Activity screen) {
		return ReflectionHelpers.callInstanceMethod(screen.getWindow(), "getPanelState",
				ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
	}

	/** The host's legacy options panel keeps its decor once closed and then shows nothing: have it built afresh. */
	private void rebuildPanel(Activity screen) {
		Object panel = panel(screen);
		if (panel != null) ReflectionHelpers.setField(panel, "refreshDecorView", true);
	}

	/** The open options panel's menu as the window holds it (the app overrides onCreateOptionsMenu, so no shadow records it). */
	private Menu optionsMenu(Activity screen) {
		Object panel = panel(screen);
		assertNotNull("options menu opened", panel);
		assertTrue("options menu open", (Boolean) ReflectionHelpers.getField(panel, "isOpen"));
		return ReflectionHelpers.getField(panel, "menu");
	}

	/** Taps an item of the open options menu (the window passes it to the activity, then closes the menu). */
	private void choose(Menu menu, int item) {
		assertNotNull("menu item", menu.findItem(item));
		menu.performIdentifierAction(item, 0);
		settle();
	}

	/** Types a name into the open prompt and confirms it. */
	private void answer(String name) {
		((EditText) shadowOf(alert()).getView()).setText(name);
		press(alert(), DialogInterface.BUTTON_POSITIVE);
	}

	private String title() {
		return String.valueOf(shadowOf(alert()).getTitle());
	}

	/** The label of a shown button of the latest alert, null if it has none there. */
	private String button(int which) {
		View b = alert().getButton(which);
		return b != null && b.getVisibility() == View.VISIBLE ? alert().getButton(which).getText().toString() : null;
	}

	private String s(int id) {
		return app.getString(id);
	}

	private Marker tempMarker(MainActivity map) {
		for (Marker m : map(map).getMarkers()) if (s(R.string.mapinteractiontmpmarker).equals(m.getTitle())) return m;
		return null;
	}

	private int icon(MainActivity map, int id) {
		return shadowOf(((ImageView) map.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private World.House house(World.Player owner, String name, double lat, double lon) {
		World.House h = new World.House();
		h.id = world.newId();
		h.owner = owner.id;
		h.name = name;
		h.lat = lon;   // stored the client's way: lat = LONGITUDE
		h.lon = lat;
		h.creation = h.lastPaid = World.now();
		return h;
	}

	private int housesOf(World.Player p) {
		int n = 0;
		synchronized (world) {
			for (World.House h : world.houses) if (p.id.equals(h.owner)) n++;
		}
		return n;
	}

	// ---- one test a job ----

	/** M11: long-press → temp marker and the safehouse item → name prompt with the rent → the house on server and map. */
	@Test
	public void m11LongPressCreatesSafehouse() {
		World.Player loner = player("loner");
		synchronized (world) {   // two houses already: the new one is the third and spans the action field
			world.houses.add(house(loner, "North", 48.2090, 16.3744));
			world.houses.add(house(loner, "West", 48.2082, 16.3730));
		}
		MainActivity map = openMap("loner");
		assertTrue(map(map).getPolygons().isEmpty());

		Menu menu = longPress(map, 48.2075, 16.3750);
		assertNotNull(tempMarker(map));
		assertEquals(1, menu.size());   // no team lead: safehouse item only
		choose(menu, R.id.map_addsafehouse);
		assertNull(tempMarker(map));    // menu closed
		assertEquals(s(R.string.SetNewSafeHouse_title), title());
		assertEquals("Set up a safe house here? The rent is 500 credits.", alertText());
		answer("Attic");

		World.House made = null;
		synchronized (world) {
			for (World.House h : world.houses) if ("Attic".equals(h.name)) made = h;
		}
		assertNotNull(made);
		assertEquals(loner.id, made.owner);
		assertEquals(48.2075, made.trueLat(), 1e-9);
		assertEquals(16.3750, made.trueLon(), 1e-9);
		assertEquals(1500, loner.credits);
		Marker m = marker(map, "SafeHouse", "Attic");
		assertNotNull(m);
		assertEquals(48.2075, m.getPosition().latitude, 1e-9);
		assertEquals(16.3750, m.getPosition().longitude, 1e-9);
		assertEquals(1, map(map).getPolygons().size());
	}

	/** M12: the team lead's long-press menu has the team item → prompt → the team's house on server and map. */
	@Test
	public void m12TeamLeadCreatesTeamHouse() {
		synchronized (world) {
			world.teamHouses.clear();
		}
		MainActivity map = openMap("hitman");

		Menu menu = longPress(map, 48.2085, 16.3720);
		assertEquals(2, menu.size());
		choose(menu, R.id.map_addteamsafehouse);
		assertEquals(s(R.string.SetNewTeamSafeHouse_title), title());
		answer("Den");

		synchronized (world) {
			assertEquals(1, world.teamHouses.size());
			World.House h = world.teamHouses.get(0);
			assertEquals("1", h.teamid);
			assertEquals("Den", h.name);
			assertEquals(48.2085, h.trueLat(), 1e-9);
			assertEquals(16.3720, h.trueLon(), 1e-9);
		}
		assertEquals(4500, player("hitman").credits);   // the lead pays the rent
		assertNotNull(marker(map, "TeamHouse", "Den"));
	}

	/** M13: tap the own safehouse ~40 m away → "enter?" → Yes → SafehouseActivity with its name and position. */
	@Test
	public void m13TapNearbyHouseEntersIt() {
		MainActivity map = openMap("hitman");
		tap(map, marker(map, "SafeHouse", "Hideout"));
		assertEquals("Hideout", title());
		assertEquals(s(R.string.house_enter), alertText());
		press(alert(), DialogInterface.BUTTON_POSITIVE);

		Intent next = started();
		assertEquals(SafehouseActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Hideout", next.getStringExtra("name"));
		assertEquals(48.2082, next.getDoubleExtra("lat", 0), 1e-9);
		assertEquals(16.37434, next.getDoubleExtra("lon", 0), 1e-9);
		assertTrue(map.isFinishing());
	}

	/**
	 * M14: the burglary target ~43 m away appears with the 3 s timer; tap → Break in → loot shown and credited. No attack
	 * dialog was ever opened (no pref agressor): the server's log still names the player (mended slip).
	 */
	@Test
	public void m14BurglaryPaysLoot() {
		MainActivity map = openMap("hitman");
		wait(3);
		Marker target = marker(map, "Burglar", "1");
		assertNotNull(target);
		tap(map, target);
		assertEquals(s(R.string.burglar_interact), alertText());
		assertEquals(s(R.string.burglar_OK), button(DialogInterface.BUTTON_POSITIVE));
		press(alert(), DialogInterface.BUTTON_POSITIVE);

		assertEquals(s(R.string.result_title), title());
		assertEquals("You gained 250 credits.", alertText());
		assertNull(prefs().getString("agressor", null));
		synchronized (world) {
			assertEquals(1, world.burglaries.size());
			assertEquals("1", world.burglaries.get(0).attacker);
			assertEquals("1", world.burglaries.get(0).target);
		}
		assertEquals(5250, player("hitman").credits);
	}

	/** M15: incognito counts 30 s down; meanwhile positions go up invisible; at 0 the timer hides and she is visible again. */
	@Test
	public void m15IncognitoHidesForItsTime() {
		MainActivity map = openMap("hitman");
		World.Player me = player("hitman");
		assertTrue(shown(map, R.id.itimer));

		click(map, R.id.itimer);
		assertEquals("30", text(map, R.id.ttimer));
		assertEquals(R.drawable.incognito, icon(map, R.id.itimer));
		wait(1);
		assertEquals("29", text(map, R.id.ttimer));
		fix(map, me.lat, me.lon);
		assertFalse(me.visible);

		wait(30);
		assertEquals("0", text(map, R.id.ttimer));
		assertEquals(R.drawable.incognito_off, icon(map, R.id.itimer));
		fix(map, me.lat, me.lon);
		assertTrue(me.visible);
	}

	/** M16: Back opens the main menu; Game info shows the info text; Quit asks, and its OK closes the map. */
	@Test
	public void m16BackMenuInfoAndQuit() {
		MainActivity map = openMap("hitman");
		Menu menu = back(map);
		assertEquals(3, menu.size());
		choose(menu, R.id.info);
		assertEquals(s(R.string.GameInfoText), alertText());

		choose(back(map), R.id.close);
		assertEquals(s(R.string.closeapp_title), title());
		assertEquals(s(R.string.closeapp_OK), button(DialogInterface.BUTTON_NEGATIVE));
		assertFalse(map.isFinishing());
		press(alert(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(map.isFinishing());
	}

	/** M17: the 5 s poll lights the message icon for hitman's unread message, dims it once read; tap → messages. */
	@Test
	public void m17UnreadIndicatorFollowsServer() {
		MainActivity map = openMap("hitman");
		wait(5);
		assertEquals(R.drawable.ic_message_enabled, icon(map, R.id.message));
		synchronized (world) {
			for (World.Message m : world.messages) m.read = true;
		}
		wait(5);
		assertEquals(R.drawable.ic_message_disabled, icon(map, R.id.message));

		click(map, R.id.message);
		assertEquals("MessagesActivity", startedScreen());
		assertTrue(map.isFinishing());
	}

	/** M18: the trophy button opens the leaderboard and closes the map. */
	@Test
	public void m18TrophyOpensLeaderboard() {
		MainActivity map = openMap("hitman");
		ArrayList<View> found = new ArrayList<>();
		map.getWindow().getDecorView().findViewsWithText(found, "Top", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
		found.get(0).performClick();
		settle();
		assertEquals("LeaderboardActivity", startedScreen());
		assertTrue(map.isFinishing());
	}

	/** M19: the 10 s data timer picks up a level-up (dialog) and new credits (HUD). */
	@Test
	public void m19DataTimerRefreshesHudAndLevel() {
		MainActivity map = openMap("hitman");
		World.Player me = player("hitman");
		synchronized (world) {
			me.credits = 4321;
			me.experience = 120;
			me.level = 2;
		}
		wait(10);
		assertEquals(s(R.string.lvluptitle), title());
		assertEquals(s(R.string.lvluptext), alertText());
		wait(10);
		assertEquals("4321 $", text(map, R.id.infoCredits));
		assertEquals(s(R.string.caption_level) + " 2", text(map, R.id.infoPlayerLevel));
	}

	// ---- rules and error paths ----

	/** M11/M12 limits: with 3 own houses the safehouse item only says so; a team that has a house gets no second one. */
	@Test
	public void houseLimitsStopNewHouses() {
		World.Player me = player("hitman");
		synchronized (world) {
			world.houses.add(house(me, "Second", 48.2090, 16.3744));
			world.houses.add(house(me, "Third", 48.2082, 16.3730));
		}
		MainActivity map = openMap("hitman");

		choose(longPress(map, 48.2075, 16.3750), R.id.map_addteamsafehouse);   // first menu action after the login
		assertEquals(s(R.string.SetNewTeamSafeHouseLimitExceeded), title());
		assertEquals(s(R.string.SetNewTeamSafeHouseMaxReached), alertText());
		press(alert(), DialogInterface.BUTTON_POSITIVE);
		synchronized (world) {
			assertEquals(1, world.teamHouses.size());
		}

		choose(longPress(map, 48.2075, 16.3750), R.id.map_addsafehouse);
		assertEquals(s(R.string.SetNewSafeHouseLimitExceeded), title());
		assertEquals(s(R.string.SetNewSafeHouseMaxReached), alertText());
		assertEquals(3, housesOf(me));
		assertEquals(3, map(map).getMarkers().stream().filter(m -> "SafeHouse".equals(m.getSnippet())).count()); // reloads replace them
	}

	/** M13: ~200 m from the house the tap only says "too far": no way in. */
	@Test
	public void houseTooFarCannotBeEntered() {
		MainActivity map = openMap("hitman");
		fix(map, 48.2100, 16.37434);
		tap(map, marker(map, "SafeHouse", "Hideout"));
		assertEquals(s(R.string.house_toofar), alertText());
		assertNull(button(DialogInterface.BUTTON_POSITIVE));
		assertEquals(s(R.string.house_CANCEL), button(DialogInterface.BUTTON_NEGATIVE));
		press(alert(), DialogInterface.BUTTON_NEGATIVE);
		assertNull(started());
		assertFalse(map.isFinishing());
	}

	/** M14: a break-in within the last MIN_H_BTW_BURGLAR hours (counted for the player's own id) blocks the next one. */
	@Test
	public void burglaryCooldownBlocksBreakIn() {
		synchronized (world) {
			World.Burglary b = new World.Burglary();
			b.attacker = "1";
			b.target = "2";
			b.time = World.now() - 3600000L;
			b.credits = 400;
			world.burglaries.add(b);
		}
		MainActivity map = openMap("hitman");
		wait(3);
		tap(map, marker(map, "Burglar", "1"));
		assertEquals("You can break in only once every 6 hours.", alertText());
		assertNull(button(DialogInterface.BUTTON_POSITIVE));
		assertEquals(s(R.string.burglar_CANCEL), button(DialogInterface.BUTTON_NEUTRAL));
		assertEquals(5000, player("hitman").credits);
	}

	/** M14: in range but without a crowbar the tap says a crowbar is needed and offers no break-in. */
	@Test
	public void burglaryNeedsCrowbar() {
		synchronized (world) {
			player("hitman").slots[3] = null;
		}
		MainActivity map = openMap("hitman");
		wait(3);
		tap(map, marker(map, "Burglar", "1"));
		assertEquals(s(R.string.burglar_nocrowbar), alertText());
		assertNull(button(DialogInterface.BUTTON_POSITIVE));
		synchronized (world) {
			assertTrue(world.burglaries.isEmpty());
		}
	}

	/** M19: killed while on the map: the next data cycle sees alive 0 and the one after opens the dead screen. */
	@Test
	public void deathOnMapOpensDeadScreen() {
		MainActivity map = openMap("hitman");
		synchronized (world) {
			player("hitman").alive = false;
			player("hitman").health = 0;
		}
		wait(10);
		wait(10);
		assertEquals("DeadActivity", startedScreen());
		assertTrue(map.isFinishing());
	}
}
