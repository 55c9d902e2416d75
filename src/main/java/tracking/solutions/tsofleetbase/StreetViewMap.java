/*
 * Reads the unit from the starting intent in onCreate, then asks the street view fragment for its
 * panorama; the panorama arrives later through onStreetViewPanoramaReady, which reads the unit's
 * coordinates, so the unit has to be assigned before that request is made. The action bar shows
 * the unit's short name, and its home item closes the screen with a cancelled result.
 */
package tracking.solutions.tsofleetbase;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

import exceptions.ExceptionManager;

import general.ActivityBase;

import tracking.solutions.tsofleetbase.entities.Units;

/**
 * Street view of a unit; started by UnitsLocator and ListResults with extra "unitInfo" (Units). It
 * shows the panorama at the unit's last position.
 */
public class StreetViewMap extends ActivityBase implements OnStreetViewPanoramaReadyCallback {

	Units unit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_street_view);
			unit = (Units) getIntent().getExtras().get("unitInfo");
			ChangeActionBar(R.drawable.icon_back_white, R.color.blue_tso, R.color.white_tso, unit.ShortName, false, true);
			ToolbarColor(R.color.blue_tso);

			SupportStreetViewPanoramaFragment fragment = (SupportStreetViewPanoramaFragment) getSupportFragmentManager().findFragmentById(R.id.streetview);
			// The panorama comes back through onStreetViewPanoramaReady, which reads the unit set
			// above.
			fragment.getStreetViewPanoramaAsync(this);
		} catch (Exception exc) { ExceptionManager.Publish(exc, getClass().getSimpleName(), "onCreate"); }
	}

	@Override
	public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
		panorama.setPosition(new LatLng(unit.Latitude, unit.Longitude));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// RESULT_CANCELED with an empty intent tells the caller nothing was picked, and
			// returning true stops the home item from reaching the base class.
			setResult(RESULT_CANCELED, new Intent());
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
