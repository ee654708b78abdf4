// Stand-in for Google Play services' GoogleMap: keeps what is added to it and the two listeners; draws nothing.
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
	public interface OnMapLongClickListener {
		void onMapLongClick(com.google.android.gms.maps.model.LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	// Live objects; calls come from worker threads too, so every list is synchronized
	private final List<Marker> markers = Collections.synchronizedList(new ArrayList<Marker>());
	private final List<Circle> circles = Collections.synchronizedList(new ArrayList<Circle>());
	private final List<Polygon> polygons = Collections.synchronizedList(new ArrayList<Polygon>());
	private final UiSettings uiSettings = new UiSettings();
	private final Projection projection = new Projection();
	private volatile OnMapLongClickListener onMapLongClickListener;
	private volatile OnMarkerClickListener onMarkerClickListener;

	GoogleMap() {
	}

	public final Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers);
		markers.add(marker);
		return marker;
	}

	public final Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options, circles);
		circles.add(circle);
		return circle;
	}

	public final Polygon addPolygon(PolygonOptions options) {
		Polygon polygon = new Polygon(options, polygons);
		polygons.add(polygon);
		return polygon;
	}

	public final void moveCamera(CameraUpdate update) {
	}

	public final void animateCamera(CameraUpdate update) {
	}

	public final UiSettings getUiSettings() {
		return uiSettings;
	}

	public final Projection getProjection() {
		return projection;
	}

	public final void setOnMapLongClickListener(OnMapLongClickListener listener) {
		onMapLongClickListener = listener;
	}

	public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public final void setMyLocationEnabled(boolean enabled) {
	}

	/** No location layer here: always null. */
	public final Location getMyLocation() {
		return null;
	}

	// For whoever plays the user (tests)

	/** A copy of the markers added and not yet removed, oldest first. */
	public List<Marker> getMarkers() {
		synchronized (markers) {
			return new ArrayList<Marker>(markers);
		}
	}

	/** A copy of the circles added and not yet removed, oldest first. */
	public List<Circle> getCircles() {
		synchronized (circles) {
			return new ArrayList<Circle>(circles);
		}
	}

	/** A copy of the polygons added and not yet removed, oldest first. */
	public List<Polygon> getPolygons() {
		synchronized (polygons) {
			return new ArrayList<Polygon>(polygons);
		}
	}

	public OnMapLongClickListener getOnMapLongClickListener() {
		return onMapLongClickListener;
	}

	public OnMarkerClickListener getOnMarkerClickListener() {
		return onMarkerClickListener;
	}
}
