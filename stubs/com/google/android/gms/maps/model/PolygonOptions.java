// Stand-in for Google Play services' polygon options: collects points; fill colour, stroke width and geodesic are accepted.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
	private final List<LatLng> points = new ArrayList<LatLng>();
	private int fillColor;
	private float strokeWidth;
	private boolean geodesic;

	public PolygonOptions() {
	}

	public PolygonOptions add(LatLng point) {
		points.add(point);
		return this;
	}

	public PolygonOptions fillColor(int color) {
		this.fillColor = color;
		return this;
	}

	public PolygonOptions strokeWidth(float width) {
		this.strokeWidth = width;
		return this;
	}

	public PolygonOptions geodesic(boolean geodesic) {
		this.geodesic = geodesic;
		return this;
	}

	/** The points added so far (a copy). */
	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(points);
	}
}
