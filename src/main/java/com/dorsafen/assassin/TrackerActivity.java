package com.dorsafen.assassin;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

// Application class (manifest <application android:name>): hands out the analytics trackers
public class TrackerActivity extends Application {
	// One tracker per name, made on first request
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	public enum TrackerName {
		APP_TRACKER, // Tracker used only in this app
		GLOBAL_TRACKER, // Tracker used by all the apps from a company
		ECOMMERCE_TRACKER, // Tracker used by all ecommerce transactions from a company
	}

	synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			mTrackers.put(trackerId, new Tracker());
		}
		return mTrackers.get(trackerId);
	}
}
