/*
 * Shows the result of a find-closest search on a Google map. onCreate keeps the start intent's
 * extras and asks for the map; onMapReady then reads the list from those extras, adds one marker
 * per item and builds the bounds of all points; onMapLoaded fits the camera to those bounds. The
 * radio group and image button switch and show the map type, acting on the map that onMapReady
 * stored.
 */
package tracking.solutions.tsofleetbase;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.Registry;

import java.util.ArrayList;

import tracking.solutions.tsofleetbase.entities.FindClosest;

/**
 * Map of a find-closest search; started by FindClosestFilter with extra "data" (ArrayList<FindClosest>):
 * the starting point (IsFrom 1) and the closest units or landmarks, each with its name, street and
 * distance in the info window.
 */
public class FindClosestMap extends ActivityBase implements OnMapReadyCallback {

	/**
	 * Extras of the start intent, kept here because onMapReady reads "data" from them later.
	 */
	Bundle bundle;
	RadioGroup rgGroupMapType;
	ImageButton imgMapType;
	/**
	 * Built in onMapReady and read by the map-loaded callback, which runs after it.
	 */
	LatLngBounds bounds;

	GoogleMap googleMaps;
	ArrayList<FindClosest> resultList;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		try {

			setContentView(R.layout.fragment_generic_map);
			bundle = getIntent().getExtras();

			ChangeActionBar(R.drawable.icon_back_white, R.color.blue_tso, R.color.white_tso, getString(R.string.find_closest), false, true);
			ToolbarColor(R.color.blue_tso);

			SupportMapFragment mapFragment =
					(SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

			// A stored "lastZoom" camera opens the map at that position, as in GenericMap
			CameraPosition camera = (CameraPosition) Registry.GetInstance().GetAttribute("lastZoom");
			if (camera != null) {
				// The new fragment goes into the R.id.map container, so getMapAsync below is asked
				// of the fragment that carries the stored camera.
				mapFragment = SupportMapFragment.newInstance(new GoogleMapOptions().camera(camera));
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.add(R.id.map, mapFragment, "");
				fragmentTransaction.commit();
			}

			mapFragment.getMapAsync(this);

			LoadControls();

		} catch (Exception exc) {
			ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onCreate", false);
		}

	}

	private void LoadControls() {

		try {

			// RadioGroup - MapType; googleMaps is set in onMapReady
			rgGroupMapType = (RadioGroup) findViewById(R.id.rgGroupMapType);
			rgGroupMapType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if (checkedId == R.id.rbNormal)
						googleMaps.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					else if (checkedId == R.id.rbHybrid)
						googleMaps.setMapType(GoogleMap.MAP_TYPE_HYBRID);
					else if (checkedId == R.id.rbSatelite)
						googleMaps.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
					else if (checkedId == R.id.rbTerrain)
						googleMaps.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				}
			});

			// Button - MapType
			imgMapType = (ImageButton) findViewById(R.id.imgMapType);
			imgMapType.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each click toggles the list between shown and hidden.
					if (rgGroupMapType.getVisibility() == View.VISIBLE)
						rgGroupMapType.setVisibility(View.GONE);
					else
						rgGroupMapType.setVisibility(View.VISIBLE);
				}
			});

		} catch (Exception exc) {
			ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "LoadControls");
		}

	}

	@Override
	public void onMapReady(final GoogleMap googleMap) {

		try {

			googleMaps = googleMap;
			googleMap.getUiSettings().setMapToolbarEnabled(false);
			// Removes any markers already on the map, so that it shows only those of resultList.
			googleMap.clear();

			// Info window: name, street and distance
			CustomMakerAdapter customInfoWindow = new CustomMakerAdapter(getLayoutInflater(), "FindClosestMap");
			googleMap.setInfoWindowAdapter(customInfoWindow);

			LatLngBounds.Builder builder = new LatLngBounds.Builder();

			// A missing "data" extra leaves resultList null; the loop then throws, the catch below
			// publishes it, and the map stays without markers.
			resultList = (ArrayList<FindClosest>) bundle.get("data");
			for (int i = 0; i < resultList.size(); i++) {

				// The title joins name, address and distance with "=", for example "Unit 5", "Main
				// St", 2.3 and "km" give "Unit 5=Main St=2.3 km"; the snippet holds the address
				// alone.
				FindClosest item = resultList.get(i);

				builder.include(new LatLng(item.Latitude, item.Longitude));

				// The starting point keeps the default pin; units and landmarks take their event icon
				MarkerOptions marker = new MarkerOptions()
						.position(new LatLng(item.Latitude, item.Longitude))
						.title(item.MarkerName + "=" + item.Address + "=" + item.Distance + " " + item.UnitMedide)
						.snippet(item.Address);
				if (item.IsFrom == 1)
					marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
				else
					marker.icon(UnitsLocator.getIconEventMaker(item.LastEventCode, item.Direction));

				googleMap.addMarker(marker);
			}

			// LatLngBounds.Builder.build throws when no point was included, so an empty list ends
			// here in the catch and no load callback is set.
			bounds = builder.build();

			// Fits the origin and its closest markers once the map has its size, at zoom 15 at most
			googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
				@Override
				public void onMapLoaded() {
					try {
						// Keeps 200 pixels of padding between the markers and the map's edges.
						CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 200);
						googleMaps.animateCamera(cu);

						CameraPosition camera = googleMaps.getCameraPosition();
						// A single marker, or several close together, makes the bounds tiny and
						// the fitted zoom high; in that case the camera is brought back out to 15.
						if (camera.zoom > 15)
							googleMaps.animateCamera(CameraUpdateFactory.zoomTo(15));
					} catch (Exception exc) {
						ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "googleMap.setOnMapLoadedCallback", false);
					}
				}
			});

		} catch (Exception exc) {
			ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onMapReady");
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Removes every item, so this screen shows no options menu.
		menu.clear();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The up arrow returns RESULT_CANCELED with an empty intent to the activity that started
		// this one, then closes the map.
		if (item.getItemId() == android.R.id.home) {
			Intent intent = new Intent();
			setResult(RESULT_CANCELED, intent);
			finish();
		}

		super.onOptionsItemSelected(item);
		// True is returned for every item, whatever super returns.
		return true;
	}

}
