// Stand-in for Google Play services' map circle: keeps its centre and radius; remove() takes it off its map, any number of times.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {
	private final Collection<Circle> owner;
	private final LatLng center;
	private final double radius;

	/** Made by GoogleMap.addCircle; owner is the map's synchronized list of live circles. */
	public Circle(CircleOptions options, Collection<Circle> owner) {
		this.owner = owner;
		this.center = options == null ? null : options.getCenter();
		this.radius = options == null ? 0 : options.getRadius();
	}

	public void remove() {
		if (owner != null) {
			owner.remove(this);
		}
	}

	public LatLng getCenter() {
		return center;
	}

	public double getRadius() {
		return radius;
	}
}
