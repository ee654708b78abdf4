// Stand-in for Google Play services' analytics tracker: a plain object that tracks nothing.
package com.google.android.gms.analytics;

public class Tracker {
}
