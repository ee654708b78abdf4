package com.dorsafen.assassin;

import android.widget.ImageView;

import org.junit.Test;

import gameserver.World;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DeadTest extends GameTestBase {

	/**
	 * One hour in milliseconds; the tests build death times and respawn times from it.
	 */
	private static final long HOUR = 3600000L;

	/** ghost logged in, with the last death the map leaves in the prefs (from get_userdata); the world agrees. */
	private World.Player ghostDiedAt(long lastDeath) {
		login("ghost");
		World.Player ghost = player("ghost");
		// The server threads read the world, so it is changed only while holding its lock.
		synchronized (world) { ghost.lastDeath = lastDeath; }
		prefs().edit().putString("last_death", World.date(lastDeath)).commit();
		return ghost;
	}

	@Test
	public void showsKillerAndRespawnTime() {
		// Died 30 minutes ago, inside the two hours the expected respawn text implies, so the
		// screen stays and shows death + 2 h.
		long death = World.now() - HOUR / 2;
		ghostDiedAt(death);
		DeadActivity dead = open(DeadActivity.class);
		assertEquals("hitman", text(dead, R.id.textfragment3));
		assertEquals(app.getString(R.string.dead_text1), text(dead, R.id.textfragment1));
		assertEquals("(" + World.date(death) + ")", text(dead, R.id.textfragment4));
		assertEquals(app.getString(R.string.dead_text2) + "\n" + World.date(death + 2 * HOUR), text(dead, R.id.textfragment2));
		assertTrue(shown(dead, R.id.vItem1));
		assertFalse(shown(dead, R.id.vItem2));

		// A new message in the world; wait(5) lets the screen's timer poll, after which the mail
		// icon switches to enabled.
		World.Message note = new World.Message();
		note.id = 50; note.from = "1"; note.to = "4"; note.time = World.now();
		synchronized (world) { world.messages.add(note); }
		wait(5);
		ImageView messages = (ImageView) dead.findViewById(R.id.messagelogo);
		assertEquals(R.drawable.ic_message_enabled, shadowOf(messages.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void respawnsWhenTheTimeHasCome() {
		// Three hours dead is past the two-hour wait, so opening the screen revives ghost on the
		// server with 100 health and moves to the map.
		World.Player ghost = ghostDiedAt(World.now() - 3 * HOUR);
		DeadActivity dead = open(DeadActivity.class);
		assertEquals("MainActivity", startedScreen());
		assertTrue(dead.isFinishing());
		assertTrue(ghost.alive);
		assertEquals(100, ghost.health);
	}

	@Test
	public void respawnWaitsForTheConfiguredHours() {
		World.Player ghost = ghostDiedAt(World.now() - 3 * HOUR);
		// With four hours configured, three hours dead still waits; the shown respawn is lastDeath
		// + 4 h.
		synchronized (world) { world.config.put("respawn_hrs", "4"); }
		prefs().edit().putString("RESPAWN_HRS", "4").commit(); // as the config load leaves it
		DeadActivity dead = open(DeadActivity.class);
		assertNull(started());
		assertFalse(dead.isFinishing());
		assertFalse(ghost.alive);
		assertTrue(text(dead, R.id.textfragment2).endsWith(World.date(ghost.lastDeath + 4 * HOUR)));

		prefs().edit().remove("last_death").commit(); // no stored death time: the wait counts from now
		dead = open(DeadActivity.class);
		// Without a stored death the date shows "(error)" and the screen still waits.
		assertEquals("(error)", text(dead, R.id.textfragment4));
		assertNull(started());
		assertFalse(dead.isFinishing());
	}

	@Test
	public void revitalizesWithAnItem() {
		World.Player ghost = ghostDiedAt(World.now() - HOUR / 2);
		DeadActivity dead = open(DeadActivity.class);
		click(dead, R.id.vItem1);
		for (int i = 0; i < 20 && !ghost.alive; i++) settle(); // revitalize.php is sent without waiting for it
		// The item sets health 50 and uses up slot 1, so the server slot is emptied.
		assertEquals("50", prefs().getString("sethealth", null));
		assertEquals("1", prefs().getString("healitem", null));
		assertEquals("MainActivity", startedScreen());
		assertTrue(dead.isFinishing());
		assertTrue(ghost.alive);
		assertEquals(50, ghost.health);
		assertNull(ghost.slots[1]);
	}

	@Test
	public void opensMessagesAndLeaderboardOrCloses() {
		ghostDiedAt(World.now() - HOUR / 2);
		DeadActivity dead = open(DeadActivity.class);
		click(dead, R.id.messagelogo);
		assertEquals("MessagesActivity", startedScreen());
		assertTrue(dead.isFinishing());

		dead = open(DeadActivity.class);
		// The trophy is found by its onClick handler name, not by an id.
		clickHandler(dead, "trophyclick");
		assertEquals("LeaderboardActivity", startedScreen());
		assertTrue(dead.isFinishing());

		dead = open(DeadActivity.class);
		// Back only finishes the screen and starts nothing.
		dead.onBackPressed();
		assertTrue(dead.isFinishing());
		assertNull(started());
	}
}
