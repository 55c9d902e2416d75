/*
 * Stand-in for Google Play services' OnMapReadyCallback (the Play services app is not on these
 * machines): told when a map fragment's map can be used.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

	void onMapReady(GoogleMap googleMap);
}
