// Stand-in for Google Play services' map polygon: remove() takes it off its map, any number of times.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Polygon {
	private final Collection<Polygon> owner;

	/** Made by GoogleMap.addPolygon; owner is the map's synchronized list of live polygons. */
	public Polygon(PolygonOptions options, Collection<Polygon> owner) {
		this.owner = owner;
	}

	public void remove() {
		if (owner != null) {
			owner.remove(this);
		}
	}
}
