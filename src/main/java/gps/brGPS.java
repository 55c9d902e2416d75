/*
 * Thin business layer over daGPS for POIs: each method creates a fresh daGPS, forwards its
 * arguments and returns its result, letting any exception propagate to the caller.
 */
package gps;

import java.util.ArrayList;

public class brGPS {

	public long GetPOIsToCalculate(boolean all, ArrayList<bePOI> pois) throws Exception {
		daGPS dagps = new daGPS();
		return dagps.GetPOIsToCalculate(all, pois);
	}

	public boolean DeletePOI(int Entity, int EntityID) throws Exception {
		daGPS dagps = new daGPS();
		return dagps.DeletePOI(Entity, EntityID);
	}

	public boolean DeleteAllPOIs() throws Exception {
		daGPS dagps = new daGPS();
		return dagps.DeleteAllPOIs();
	}

	public boolean CreatePOIs(ArrayList<bePOI> pois) throws Exception {
		daGPS dagps = new daGPS();
		return dagps.CreatePOIs(pois);
	}

}
