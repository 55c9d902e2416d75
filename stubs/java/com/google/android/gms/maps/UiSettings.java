/*
 * Stand-in for Google Play services' map UiSettings (the Play services app is not on these
 * machines): keeps whether the map toolbar is offered.
 */
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean mapToolbarEnabled = true;

	UiSettings() {
	}

	public void setMapToolbarEnabled(boolean enabled) {
		mapToolbarEnabled = enabled;
	}

	public boolean isMapToolbarEnabled() {
		return mapToolbarEnabled;
	}
}
