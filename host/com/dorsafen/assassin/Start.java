// The host's launcher, not a test: runs SplashActivity under Robolectric (the app's host here) against the game
// server stand-in in stubs/gameserver, lets its start-up checks finish and prints what the splash screen then shows.
// -Dplayername=NAME -Dpassword=PW put a player into the app's preferences first; -Dnoserver=true leaves the server off.
package com.dorsafen.assassin;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(GameTestBase.Runner.class) // the app's httpclient, as in the tests
public class Start {

	@Test
	public void start() throws Exception {
		if (!Boolean.getBoolean("noserver")) gameserver.GameServer.start();
		if (System.getProperty("playername") != null) {
			SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences("AssassinPreferences", 0).edit();
			editor.putString("playername", System.getProperty("playername"));
			editor.putString("password", System.getProperty("password", ""));
			editor.commit();
		}
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		int[] buttons = {R.id.button1, R.id.button2, R.id.button3};
		android.content.Intent next = null;
		// The checks run on a worker and end by showing one of the buttons, or by leaving for Settings.
		for (int i = 0; i < 300 && (next = shadowOf(splash).getNextStartedActivity()) == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean shown = false;
			for (int id : buttons) shown |= splash.findViewById(id).getVisibility() == View.VISIBLE;
			if (shown) break;
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("---- splash screen ----");
		System.out.println(((TextView) splash.findViewById(R.id.editText1)).getText());
		System.out.println("status: " + ((TextView) splash.findViewById(R.id.textfragment2)).getText());
		for (int id : buttons) {
			Button button = (Button) splash.findViewById(id);
			if (button.getVisibility() == View.VISIBLE) System.out.println("button: " + button.getText());
		}
		if (next == null) next = shadowOf(splash).getNextStartedActivity();
		if (next != null) System.out.println("opened: " + next.getComponent().getShortClassName());
	}
}
