// Stand-in for Google Play services' polygon options: points, fill colour, stroke width and geodesic are accepted.
package com.google.android.gms.maps.model;

public final class PolygonOptions {
	public PolygonOptions() {
	}

	public PolygonOptions add(LatLng point) {
		return this;
	}

	public PolygonOptions fillColor(int color) {
		return this;
	}

	public PolygonOptions strokeWidth(float width) {
		return this;
	}

	public PolygonOptions geodesic(boolean geodesic) {
		return this;
	}
}
