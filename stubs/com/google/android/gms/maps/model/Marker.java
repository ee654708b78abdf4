// Stand-in for Google Play services' map marker: gives back what its options set; remove() takes it off its map, any number of times.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
	private final Collection<Marker> owner;
	private final LatLng position;
	private final String title;
	private final String snippet;

	/** Made by GoogleMap.addMarker; owner is the map's synchronized list of live markers. */
	public Marker(MarkerOptions options, Collection<Marker> owner) {
		this.owner = owner;
		this.position = options == null ? null : options.getPosition();
		this.title = options == null ? null : options.getTitle();
		this.snippet = options == null ? null : options.getSnippet();
	}

	public void remove() {
		if (owner != null) {
			owner.remove(this);
		}
	}

	public void setIcon(BitmapDescriptor icon) {
	}

	public String getTitle() {
		return title;
	}

	/** Null when the options set no snippet. */
	public String getSnippet() {
		return snippet;
	}

	public LatLng getPosition() {
		return position;
	}
}
