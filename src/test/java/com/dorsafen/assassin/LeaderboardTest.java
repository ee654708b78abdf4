/*
 * Opens the leaderboard as hitman and checks the ranking rows against the seeded world, the toast
 * that a row tap gives, and that Back leads to the map.
 */
package com.dorsafen.assassin;

import android.widget.TextView;
import android.widget.ListView;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LeaderboardTest extends GameTestBase {

	/**
	 * Reads a text field of a row as laid out, so only rows on screen can be read.
	 */
	private String row(ListView list, int position, int id) {
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheRankingByExperience() {
		login("hitman");
		LeaderboardActivity board = open(LeaderboardActivity.class);
		ListView list = (ListView) board.findViewById(R.id.listView1);
		// Four rows, one for each seeded player.
		assertEquals(4, list.getChildCount());
		assertEquals("1. loner", row(list, 0, R.id.player));
		assertEquals("Level 2 - XP 120 - K/D 2/1", row(list, 0, R.id.details));
		assertEquals("2. hitman", row(list, 1, R.id.player));
		assertEquals("4. ghost", row(list, 3, R.id.player));
		shadowOf(list).performItemClick(0);
		// The first row yields id 3 rather than its position 0, so the toast carries the player's
		// id.
		assertEquals("clicked id 3", toast());
		assertNull(started());
		board.onBackPressed();
		assertEquals("MainActivity", startedScreen());
		assertTrue(board.isFinishing());
	}
}
