// Stand-in for Google Play services' map projection: there is no screen, so every point maps to the origin.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {
	Projection() {
	}

	public Point toScreenLocation(LatLng location) {
		return new Point(0, 0);
	}
}
