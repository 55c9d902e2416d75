/*
 * Stand-in for Google Play services' map model Polyline (the Play services app is not on these
 * machines): a line on a map, as it was added.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

	private final List<LatLng> points;
	private final float width;
	private final int color;
	private final boolean geodesic;

	public Polyline(PolylineOptions options) {
		this.points = new ArrayList<LatLng>(options.getPoints());
		this.width = options.getWidth();
		this.color = options.getColor();
		this.geodesic = options.isGeodesic();
	}

	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(points);
	}

	public float getWidth() {
		return width;
	}

	public int getColor() {
		return color;
	}

	public boolean isGeodesic() {
		return geodesic;
	}
}
