/*
 * Stand-in for Google Play services' map model BitmapDescriptor (the Play services app is not on
 * these machines): names the image a marker is drawn with, a drawable resource or the default
 * pin in a given hue.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	/** Drawable resource id, 0 for the default pin. */
	final int resourceId;
	/** Hue of the default pin, in degrees. */
	final float hue;

	BitmapDescriptor(int resourceId, float hue) {
		this.resourceId = resourceId;
		this.hue = hue;
	}
}
