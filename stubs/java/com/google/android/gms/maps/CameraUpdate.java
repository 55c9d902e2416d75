/*
 * Stand-in for Google Play services' CameraUpdate (the Play services app is not on these
 * machines): a camera move for GoogleMap.moveCamera/animateCamera. It names the new target and
 * zoom, or bounds the map fits with a padding in pixels.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	/** New target, null keeps the current one. */
	final LatLng target;
	/** New zoom, NaN keeps the current one. */
	final float zoom;
	/** Bounds to fit, or null. */
	final LatLngBounds bounds;
	final int padding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}
}
