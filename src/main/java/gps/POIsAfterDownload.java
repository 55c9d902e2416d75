package gps;

import general.ICoreSync;

/**
 * After-download module of the POIs table (named by the POIs row of SyncObjects): when a download
 * brings POIs, the tracking service checks them against the current position at once, which also
 * re-arms its POI monitor for the nearest one.
 */
public class POIsAfterDownload implements ICoreSync {

	@Override
	public void AfterDownload(int records) {
		LocationService gpsAgent = LocationService.GetInstance();
		if (gpsAgent != null)
			gpsAgent.CheckPOIs();
	}
}
