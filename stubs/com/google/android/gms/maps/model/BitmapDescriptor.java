// Stand-in for Google Play services' bitmap descriptor: an opaque marker icon made by BitmapDescriptorFactory.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	BitmapDescriptor() {
	}
}
