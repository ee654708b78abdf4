// Stand-in for Google Play services' camera update: an opaque value made by CameraUpdateFactory.
package com.google.android.gms.maps;

public final class CameraUpdate {
	CameraUpdate() {
	}
}
