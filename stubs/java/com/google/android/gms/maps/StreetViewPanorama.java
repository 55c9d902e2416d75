/*
 * Stand-in for Google Play services' StreetViewPanorama (the Play services app is not on these
 * machines, so no imagery is drawn): keeps the position it shows, and its view (the one its
 * SupportStreetViewPanoramaFragment shows) says that position in one line.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

public class StreetViewPanorama {

	private LatLng position;
	private TextView view;

	StreetViewPanorama() {
	}

	/** Binds the view that shows this panorama (null when the fragment's view is gone). */
	void setView(TextView view) {
		this.view = view;
		refresh();
	}

	public void setPosition(LatLng position) {
		this.position = position;
		refresh();
	}

	/** The position shown, or null before one is set. */
	public LatLng getPosition() {
		return position;
	}

	private void refresh() {
		if (view == null) {
			return;
		}
		if (position == null) {
			view.setText("Street View");
		} else {
			view.setText("Street View " + position.latitude + ", " + position.longitude);
		}
	}
}
