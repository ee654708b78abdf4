// Stand-in for Google Play services' map UI settings: the setters do nothing.
package com.google.android.gms.maps;

public final class UiSettings {
	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setTiltGesturesEnabled(boolean enabled) {
	}
}
