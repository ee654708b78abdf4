package com.dorsafen.assassin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import gameserver.GameServer;
import gameserver.World;

import static org.robolectric.Shadows.shadowOf;

/** Starts the game server stand-in from its seed for each test and plays the user's part on the Robolectric host. */
@RunWith(GameTestBase.Runner.class)
public abstract class GameTestBase {

	/** Robolectric, with the app's httpclient 4.5 taken from the class path: android-all holds older copies of some of its classes. */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http").build();
		}
	}

	protected GameServer server;
	protected World world;
	protected Application app;

	@Before
	public void startServer() {
		server = GameServer.start();
		world = server.world;
		app = RuntimeEnvironment.getApplication();
	}

	protected SharedPreferences prefs() {
		return app.getSharedPreferences("AssassinPreferences", Context.MODE_PRIVATE);
	}

	protected World.Player player(String nick) {
		for (World.Player p : world.players) if (p.nick.equals(nick)) return p;
		throw new AssertionError("no player " + nick);
	}

	/** The stored login of a seeded player, as Settings and the map leave it; background music off (no audio here). */
	protected void login(String nick) {
		World.Player p = player(nick);
		prefs().edit().putString("playername", nick).putString("password", "secret").putString("userid", p.id)
				.putString("level", String.valueOf(p.level)).putString("servername", "localhost")
				.putString("security_token", app.getString(R.string.auth_token))
				.putString("security_key", app.getString(R.string.auth_pass))
				.putBoolean("playBackgroundMusic", false).commit();
	}

	/** Runs the main looper while the app's requests come and go. */
	protected void settle() {
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(40); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app's timers fire (the clock of the main looper moves on). */
	protected void wait(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		settle();
	}

	protected <T extends Activity> T open(Class<T> screen) {
		return open(screen, new Intent(app, screen));
	}

	protected <T extends Activity> T open(Class<T> screen, Intent intent) {
		intent.setClass(app, screen);
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		settle();
		return activity;
	}

	protected void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		settle();
	}

	protected String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The screen the app started last (null if none), taken off the list. */
	protected Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}

	protected String startedScreen() {
		Intent next = started();
		return next == null ? null : next.getComponent().getShortClassName().replaceFirst("^\\.", "");
	}

	protected AlertDialog alert() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	protected String alertText() {
		return String.valueOf(shadowOf(alert()).getMessage());
	}

	protected android.app.Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	protected void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		settle();
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The map screen of a logged-in player after a first accurate GPS fix at the player's position. */
	protected MainActivity openMap(String nick) {
		login(nick);
		MainActivity map = open(MainActivity.class);
		World.Player p = player(nick);
		fix(map, p.lat, p.lon);
		return map;
	}

	protected void fix(MainActivity map, double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		settle();
	}

	protected GoogleMap map(MainActivity activity) {
		return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** The live marker whose snippet starts with the given text and whose title is the given one (null: any). */
	protected Marker marker(MainActivity activity, String snippet, String title) {
		for (Marker m : map(activity).getMarkers()) {
			if (m.getSnippet() != null && m.getSnippet().startsWith(snippet) && (title == null || title.equals(m.getTitle()))) return m;
		}
		return null;
	}

	protected void tap(MainActivity activity, Marker marker) {
		map(activity).getOnMarkerClickListener().onMarkerClick(marker);
		settle();
	}

	/** Clicks the view under root whose android:onClick names the handler (for views without an id, also in dialogs). */
	protected void clickHandler(View root, String handler) {
		View view = withHandler(root, handler);
		if (view == null) throw new AssertionError("no view with android:onClick=\"" + handler + "\"");
		view.performClick();
		settle();
	}

	protected void clickHandler(Activity activity, String handler) {
		clickHandler(activity.getWindow().getDecorView(), handler);
	}

	private static View withHandler(View view, String handler) {
		try {
			java.lang.reflect.Field info = View.class.getDeclaredField("mListenerInfo");
			info.setAccessible(true);
			Object listeners = info.get(view);
			if (listeners != null) {
				java.lang.reflect.Field click = listeners.getClass().getDeclaredField("mOnClickListener");
				click.setAccessible(true);
				Object listener = click.get(listeners);
				if (listener != null) {
					for (java.lang.reflect.Field f : listener.getClass().getDeclaredFields()) {
						if (!f.getName().equals("mMethodName")) continue;
						f.setAccessible(true);
						if (handler.equals(f.get(listener))) return view;
					}
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = withHandler(group.getChildAt(i), handler);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Prefs the map screen leaves after its first load (get_userdata, get_myitems): credits, team, slot items. */
	protected void mapPrefs(String nick) {
		World.Player p = player(nick);
		SharedPreferences.Editor e = prefs().edit().putString("credits", String.valueOf(p.credits))
				.putString("MYTEAM", p.teamid).putString("MYTEAMLEAD", p.teamlead);
		for (int i = 1; i <= 4; i++) e.putString("slot" + i + "item", p.slots[i] == null ? "empty" : p.slots[i].name);
		e.commit();
	}

	/** Settles until the condition holds (a request the app does not wait for has landed), at most about 6 s; returns the condition. */
	protected boolean settleUntil(java.util.function.BooleanSupplier done) {
		for (int i = 0; i < 10 && !done.getAsBoolean(); i++) settle();
		return done.getAsBoolean();
	}
}
