/*
 * Stand-in for Google Play services' availability check (the Play services app is not on these
 * machines): the stand-in itself is always present, so the check answers SUCCESS.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

	/**
	 * Tells whether the services can be used from this app. The stand-in ships with the app, so
	 * this is always {@link ConnectionResult#SUCCESS}.
	 */
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
