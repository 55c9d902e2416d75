/*
 * Stand-in for Google Play services' ConnectionResult (the Play services app is not on these
 * machines): the result code the availability check answers with.
 */
package com.google.android.gms.common;

public class ConnectionResult {

	/** The services are present and usable. */
	public static final int SUCCESS = 0;
}
