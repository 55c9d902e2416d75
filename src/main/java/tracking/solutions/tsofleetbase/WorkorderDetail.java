/*
 * onCreate reads the work order from the starting intent, requests the map, and calls LoadControls
 * to fill the text fields and wire the map type controls. onMapReady keeps the map in googleMaps,
 * installs the custom info window adapter, and places and opens one marker at the order's
 * coordinates. googleMaps is assigned only in onMapReady, and the map type radio buttons act on
 * it. The home item ends the screen with a cancelled result.
 */
package tracking.solutions.tsofleetbase;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import exceptions.ExceptionManager;

import general.ActivityBase;

import tracking.solutions.tsofleetbase.entities.WorkOrders;

/**
 * One work order; started by WorkOrdersList with extra "data" (WorkOrders). Shows its fields and its
 * place on the map, with the work order info window open on its marker.
 */
public class WorkorderDetail extends ActivityBase implements OnMapReadyCallback {
	Bundle bundle;
	RadioGroup rgGroupMapType;
	ImageButton imgMapType;
	/**
	 * Assigned only in onMapReady; the map type listener in LoadControls reads it.
	 */
	GoogleMap googleMaps;

	WorkOrders workOrder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_workorder_detail);
			bundle = getIntent().getExtras();
			// The Serializable "data" extra; the text fields and the marker both read from this
			// one order.
			workOrder = (WorkOrders) bundle.get("data");

			ChangeActionBar(R.drawable.icon_back_white, R.color.blue_tso, R.color.white_tso, getString(R.string.work_orders), false, true);
			ToolbarColor(R.color.blue_tso);

			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			// The map is delivered through onMapReady.
			mapFragment.getMapAsync(this);

			LoadControls();
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, getClass().getSimpleName(), "onCreate");
		}
	}

	private void LoadControls() {
		((TextView) findViewById(R.id.txtJobNumber)).setText(workOrder.JobNumber);
		((TextView) findViewById(R.id.txtDescription)).setText(workOrder.Description);
		((TextView) findViewById(R.id.txtCustomer)).setText(workOrder.CustumerName);
		((TextView) findViewById(R.id.txtPhone)).setText(workOrder.Phone);
		((TextView) findViewById(R.id.txtUnit)).setText(workOrder.UnitName);
		((TextView) findViewById(R.id.txtDate)).setText(workOrder.ActiveDate);

		//region MapType
		rgGroupMapType = (RadioGroup) findViewById(R.id.rgGroupMapType);
		rgGroupMapType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each radio button maps to one GoogleMap type; any other id leaves the type
				// unchanged.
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

		imgMapType = (ImageButton) findViewById(R.id.imgMapType);
		imgMapType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The image button shows or hides the map type choices, flipping between VISIBLE
				// and GONE.
				if (rgGroupMapType.getVisibility() == View.VISIBLE)
					rgGroupMapType.setVisibility(View.GONE);
				else
					rgGroupMapType.setVisibility(View.VISIBLE);
			}
		});
		//endregion
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		googleMaps = googleMap;
		try {
			// Turns off the map toolbar that the library otherwise shows when a marker is tapped.
			googleMap.getUiSettings().setMapToolbarEnabled(false);
			// Clearing first leaves this order's marker as the only one on the map.
			googleMap.clear();
			googleMap.setInfoWindowAdapter(new CustomMakerAdapter(getLayoutInflater(), "WorkOrder"));

			// The title is what the WorkOrder info window reads: "id=job=customer=unit=date".
			LatLng position = new LatLng(workOrder.Latitude, workOrder.Longitude);
			// With Id 7, JobNumber A1, CustumerName C, UnitName U and ActiveDate D the title is
			// "7=A1=C=U=D"; a null field is concatenated as the text "null".
			Marker marker = googleMap.addMarker(new MarkerOptions()
					.position(position)
					.title(workOrder.Id + "=" +
							workOrder.JobNumber + "=" +
							workOrder.CustumerName + "=" +
							workOrder.UnitName + "=" +
							workOrder.ActiveDate)
					.snippet(workOrder.Description));

			// Zoom 15 centres the camera on the order at street level, in one step with no
			// animation.
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
			// Opens the info window without a tap, so the details are visible as soon as the map
			// loads.
			marker.showInfoWindow();
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, getClass().getSimpleName(), "onMapReady");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Removes any items before the base class builds the menu.
		menu.clear();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Intent intent = new Intent();
			setResult(RESULT_CANCELED, intent);
			finish();
		}
		// Returns true for every item, so each one counts as handled; only the home item finishes
		// the screen.
		super.onOptionsItemSelected(item);
		return true;
	}
}
