/*
 * Drives the message screens in turn: the list, a message's view and the compose screen, against
 * the server's message store. hitman's seeded messages are id 1 from partner (unread, with one
 * smiley) and id 2 from loner. The list's tap stores the chosen id in prefs and starts the view;
 * the view marks the message read, deletes it after a confirm and starts replies; the compose
 * screen sends and goes back to the list. Server-side effects come from asynchronous calls, so the
 * tests wait for them with settleUntil.
 */
package com.dorsafen.assassin;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import gameserver.GameServer;
import gameserver.World;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MessagesTest extends GameTestBase {

	/**
	 * getChildAt counts only rows laid out on screen; both messages fit, so positions 0 and 1 are
	 * the two rows.
	 */
	private static String row(ListView list, int position, int id) {
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	private static boolean bold(ListView list, int position) {
		Typeface face = ((TextView) list.getChildAt(position).findViewById(R.id.tsubject)).getTypeface();
		// A row with no typeface set counts as not bold.
		return face != null && face.getStyle() == Typeface.BOLD;
	}

	private World.Message message(int id) {
		// Linear search by id; null once the message is deleted, which ms1 waits for.
		for (World.Message m : world.messages) if (m.id == id) return m;
		return null;
	}

	/** MS0: the list shows hitman's two messages (newest first, unread bold); a tap opens the second one. */
	@Test
	public void ms0ListOpensTappedMessage() {
		login("hitman");
		MessagesActivity messages = open(MessagesActivity.class);
		ListView list = messages.findViewById(R.id.listView1);

		assertEquals(2, list.getChildCount());
		assertEquals("partner", row(list, 0, R.id.tfrom));
		assertEquals("Meet at the base", row(list, 0, R.id.tsubject));
		assertEquals("loner", row(list, 1, R.id.tfrom));
		assertEquals("Truce?", row(list, 1, R.id.tsubject));
		// The unread message's subject is bold; the read one is not.
		assertTrue(bold(list, 0));
		assertFalse(bold(list, 1));

		shadowOf(list).performItemClick(1);
		Intent next = started();
		assertEquals(ViewMessageActivity.class.getName(), next.getComponent().getClassName());
		// The tapped row's id is passed on in prefs as "dbid", and the view opens with the started
		// intent.
		assertEquals("2", prefs().getString("dbid", null));

		ViewMessageActivity view = open(ViewMessageActivity.class, next);
		assertEquals("loner", text(view, R.id.tfrom));
		assertEquals("Truce?", text(view, R.id.tsubject));
		assertEquals("Let us not shoot each other this week.", text(view, R.id.tmessage));
	}

	/** MS1: reading marks the message read and shows smileys as images; delete asks first, then removes it. */
	@Test
	public void ms1ReadThenDeleteMessage() {
		login("hitman");
		// The id is given both in prefs, as the list's tap stores it, and as the intent extra.
		prefs().edit().putString("dbid", "1").commit();
		ViewMessageActivity view = open(ViewMessageActivity.class, new Intent().putExtra("dbid", "1"));

		assertEquals("partner", text(view, R.id.tfrom));
		assertEquals("Meet at the base", text(view, R.id.tsubject));
		CharSequence body = ((TextView) view.findViewById(R.id.tmessage)).getText();
		assertTrue(body.toString(), body.toString().startsWith("Come to the team house, we have a job.\nBring the gun"));
		// The smiley in the stored text is shown as one image span.
		assertEquals(1, ((Spanned) body).getSpans(0, body.length(), ImageSpan.class).length);
		assertTrue(message(1).read);

		clickHandler(view, "deleteclick");
		assertEquals(app.getString(R.string.msg_confirmdel), alertText());
		// Declining the confirm keeps the message and starts nothing.
		press(alert(), android.app.AlertDialog.BUTTON_NEGATIVE);
		assertNotNull(message(1));
		assertNull(started());

		clickHandler(view, "deleteclick");
		press(alert(), android.app.AlertDialog.BUTTON_POSITIVE);
		// The delete reaches the server asynchronously, so the test waits for the message to go
		// before expecting the list screen.
		assertTrue(settleUntil(() -> message(1) == null));
		assertEquals("MessagesActivity", startedScreen());
	}

	/** MS2: a reply is prefilled, a smiley goes in at the cursor, and sending stores the message and returns to the list. */
	@Test
	public void ms2ReplyIsSentToSender() {
		login("hitman");
		prefs().edit().putString("dbid", "2").commit();
		ViewMessageActivity view = open(ViewMessageActivity.class, new Intent().putExtra("dbid", "2"));
		clickHandler(view, "replyclick");
		Intent next = started();
		assertEquals(ComposeMessageActivity.class.getName(), next.getComponent().getClassName());

		ComposeMessageActivity compose = open(ComposeMessageActivity.class, next);
		assertEquals("loner", text(compose, R.id.tto));
		assertEquals("Re: Truce?", text(compose, R.id.editSubject));
		android.widget.EditText body = compose.findViewById(R.id.tmessage);
		// A reply opens with two empty lines above the quoted original.
		assertEquals("\n\n--- original message ---\nLet us not shoot each other this week.", body.getText().toString());
		body.setSelection(0);
		body.getText().insert(0, "Fine");
		// The cursor is placed right after "Fine", so the smiley goes in at position 4.
		body.setSelection(4);
		clickHandler(compose, "twinkclick");
		assertTrue(body.getText().toString().startsWith("Fine[;)]\n\n--- original"));

		// With the server stopped the send fails; the finally block restarts it so the second send
		// can go through.
		server.stop(); // a failed send says so and keeps the text on the screen
		try {
			clickHandler(compose, "sendclick");
			assertTrue(settleUntil(() -> "Message not sent".equals(toast())));
			assertNull(started());
			assertFalse(compose.isFinishing());
			assertTrue(body.getText().toString().startsWith("Fine[;)]"));
		} finally {
			GameServer.start();
		}

		int before = world.messages.size();
		clickHandler(compose, "sendclick");
		assertTrue(settleUntil(() -> world.messages.size() == before + 1));
		assertTrue(settleUntil(() -> "Message sent".equals(toast())));
		assertEquals("MessagesActivity", startedScreen());
		World.Message sent = world.messages.get(world.messages.size() - 1);
		assertEquals("1", sent.from);
		assertEquals("3", sent.to);
		assertEquals("Re: Truce?", sent.subject);
		// The sent body keeps the smiley's text code, and its first line break becomes "<br />".
		assertTrue(sent.msg, sent.msg.startsWith("Fine[;)]<br />"));
		assertFalse(sent.read);
	}
}
