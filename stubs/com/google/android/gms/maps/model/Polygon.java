// Stand-in for Google Play services' map polygon: keeps its points; remove() takes it off its map, any number of times.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polygon {
	private final Collection<Polygon> owner;
	private final List<LatLng> points;

	/** Made by GoogleMap.addPolygon; owner is the map's synchronized list of live polygons. */
	public Polygon(PolygonOptions options, Collection<Polygon> owner) {
		this.owner = owner;
		this.points = options == null ? new ArrayList<LatLng>() : options.getPoints();
	}

	public void remove() {
		if (owner != null) {
			owner.remove(this);
		}
	}

	/** The points the options held when the polygon was added (a copy). */
	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(points);
	}
}
