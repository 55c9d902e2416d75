/*
 * Stand-in for Google Play services' OnStreetViewPanoramaReadyCallback (the Play services app is
 * not on these machines): told when a Street View fragment's panorama can be used.
 */
package com.google.android.gms.maps;

public interface OnStreetViewPanoramaReadyCallback {

	void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
