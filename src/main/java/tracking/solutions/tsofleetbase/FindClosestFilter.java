/*
 * Lets the user set up a find-closest search, send it to the server, and open the results on a
 * map. The current choices (starting point, what to find, landmark group, distance and unit) live
 * in fields. Each selector button opens a picker activity, and onActivityResult writes the picked
 * item back and switches which input rows are visible. The Find menu item builds a JSON parameter
 * string from the choices. A unit start is sent straight away; an address start first geocodes the
 * typed text into a list to tap; a position start uses a GPS fix that is requested when "position"
 * is picked and then reverse-geocoded. asyncFinClosest sends the string with the stored token and
 * opens FindClosestMap with any results, and all three tasks and the GPS wait share the single
 * progressDialog field.
 */
package tracking.solutions.tsofleetbase;

import adapters.GenericAdapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import exceptions.ExceptionManager;

import general.FragmentBase;
import general.Registry;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.FindClosest;
import tracking.solutions.tsofleetbase.entities.Items;
import tracking.solutions.tsofleetbase.entities.LandmarkGroup;
import tracking.solutions.tsofleetbase.entities.Units;

/**
 * The fragment is its own LocationListener. It is registered in onActivityResult when "position"
 * is picked, and it is removed on the first fix, when the provider is disabled, or in onDetach.
 */
public class FindClosestFilter extends FragmentBase implements LocationListener
{
	public static final String TAG = "FindClosestFilter";	
	//UI
	LinearLayout lyUnit, lyAddress, lyLandmarkGroup, lyPosition;
	TextView btnStartingAt, btnLandmarkGroup, btnDistance, btnUnitInfo, btnType;
	EditText txtAddress;
	TextView txtPosition;
	LinearLayout lyResult;
	ListView listView;
	View view;
	//Varables
	int RESULT_VIEWMAP = 1001;
	/**
	 * Request codes passed to startActivityForResult. onActivityResult chooses its branch by
	 * comparing against these, so they must stay distinct.
	 */
	int RESULT_STARTINGAT = 1002;
	int RESULT_TYPE = 1003;
	int RESULT_LANDMARK = 1004;
	int RESULT_DISTANCE = 1005;
	int RESULT_UNITFILTER = 1006;
	GenericAdapter adapter;
	/**
	 * The current selections. Each gets a default in onCreateView and is replaced by the picker's
	 * "result" extra. The code compares IDs as strings: startingAt is "unit", "address" or
	 * "position"; type is "unit" or "landmark"; distance is a whole number of miles that is read
	 * with Integer.parseInt.
	 */
	Items startingAt;
	Items distance;
	Items type;
	/**
	 * Stays null until a unit is picked or found through the "unitPreference" registry entry.
	 * While it is null, Find with a unit start shows a warning instead of searching.
	 */
	Units unit;
	LandmarkGroup landmark;
	/**
	 * Each show call replaces this reference. It is dismissed at the end of each task and in
	 * onDetach, and hidden by the GPS callbacks.
	 */
	ProgressDialog progressDialog;
	//Location
	LocationManager locationManager;
	/**
	 * myLocation holds the first GPS fix, and addressSelected holds the first address
	 * reverse-geocoded for it. Find reads both when the start is "position".
	 */
	Location myLocation;
	Address addressSelected;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called and the Find item never appears.
		setHasOptionsMenu(true);//Habilita el menu de opciones
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{	
		getActivity().getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);		
		view = inflater.inflate(R.layout.fragment_find_closest_filter, container, false);	
		lyResult = (LinearLayout)view.findViewById(R.id.lyResult);
		Registry r = Registry.GetInstance();
		//Obtener referencias
		btnStartingAt = (TextView)view.findViewById(R.id.btnStartingAt);
		btnType = (TextView)view.findViewById(R.id.btnType);
		btnDistance = (TextView)view.findViewById(R.id.btnDistance);
		btnUnitInfo = (TextView)view.findViewById(R.id.btnUnitInfo);
		lyUnit = (LinearLayout)view.findViewById(R.id.lyUnit);
		lyAddress = (LinearLayout)view.findViewById(R.id.lyAddress);
		lyPosition = (LinearLayout)view.findViewById(R.id.lyPosition);
		txtPosition = (TextView)view.findViewById(R.id.txtPosition);
		//Event
		btnUnitInfo.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view)
			{
				// SINGLE mode lets one unit be chosen; it comes back under RESULT_UNITFILTER.
				Intent intent = new Intent(getActivity(), FilterUnits.class);
				intent.putExtra("Type",FilterUnits.enumFilterUnitsType.SINGLE.Value);
				startActivityForResult(intent, RESULT_UNITFILTER);	
			}	
		});
		btnUnitInfo.setText(getString(R.string.select_a_unit));
		btnStartingAt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view)
			{
				// onActivityResult and onOptionsItemSelected compare against these three IDs, so
				// renaming one here means changing those checks too.
				ArrayList<Items> typesList = new ArrayList<Items>();				
				typesList.add(new Items("unit", getString(R.string.unit)));
				typesList.add(new Items("address", getString(R.string.address)));
				typesList.add(new Items("position", getString(R.string.position)));				
				//Inicializa la actividad con la lista que muestra los registros
				Intent intent = new Intent(getActivity(), List.class);
				intent.putExtra("Type", List.enumListType.SIMPLE_SELECT.Value);
				intent.putExtra("data", typesList);
				intent.putExtra("title", getString(R.string.starting_at));
				startActivityForResult(intent, RESULT_STARTINGAT);		
			}
		});
		// The default start is a unit, so only the unit row is visible until something else is
		// picked.
		startingAt = new Items("unit", getString(R.string.unit));
		btnStartingAt.setText(startingAt.Name);
		lyUnit.setVisibility(View.VISIBLE);
		lyAddress.setVisibility(View.GONE);
		lyPosition.setVisibility(View.GONE);
		btnType.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view)
			{
				// A "unit" type is sent as findType 0; "landmark" shows the landmark group row and
				// is sent as findType 1.
				ArrayList<Items> typesList = new ArrayList<Items>();				
				typesList.add(new Items("unit", getString(R.string.unit)));
				typesList.add(new Items("landmark", getString(R.string.land_mark)));
				//Inicializa la actividad con la lista que muestra los registros
				Intent intent = new Intent(getActivity(), List.class);
				intent.putExtra("Type", List.enumListType.SIMPLE_SELECT.Value);
				intent.putExtra("data", typesList);
				intent.putExtra("title", getString(R.string.find_closest));
				startActivityForResult(intent, RESULT_TYPE);		
			}
		});
		// The default find type is unit, which is why the landmark group row starts hidden.
		type = new Items("unit", getString(R.string.unit));
		btnType.setText(startingAt.Name);
		lyLandmarkGroup = (LinearLayout)view.findViewById(R.id.lyLandmarkGroup);
		lyLandmarkGroup.setVisibility(View.GONE);
		btnLandmarkGroup = (TextView)view.findViewById(R.id.btnLandmarkGroup);
		btnLandmarkGroup.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view)
			{
				///Obtiene la lista de marcadores
				ArrayList<LandmarkGroup> listLandmark = (ArrayList<LandmarkGroup>)Registry.GetInstance().GetAttribute("LandmarkGroups");
				ArrayList<LandmarkGroup> listLandmarkGroups = (ArrayList<LandmarkGroup>)listLandmark.clone();
				LandmarkGroup any = new LandmarkGroup("-98", getString(R.string.any_group), "-98");
				listLandmarkGroups.add(0, any);
				//Inicializa la actividad con la lista que muestra los registros
				Intent intent = new Intent(getActivity(), List.class);
				intent.putExtra("Type", List.enumListType.SIMPLE_SELECT.Value);
				intent.putExtra("data", listLandmarkGroups);
				intent.putExtra("title", getString(R.string.landmark_group));
				startActivityForResult(intent, RESULT_LANDMARK);				
			}
		});
		// The default matches the inserted "any group" entry. Its ID is parsed as an int and sent
		// as findValue when the type is landmark.
		landmark = new LandmarkGroup("-98", getString(R.string.any_group), "-98");
		btnLandmarkGroup.setText(landmark.Name);
		btnDistance.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view)
			{
				// Each Items ID is the number of miles, and the label uses the singular resource
				// for 1 and the plural for the rest.
				String unitMileKm = getString(R.string.mille);
				String unitMilesKms = getString(R.string.milles);
				ArrayList<Items> typeDistance = new ArrayList<Items>();
				typeDistance.add(new Items("1", "1 "+unitMileKm));
				typeDistance.add(new Items("2", "2 "+unitMilesKms));
				typeDistance.add(new Items("3", "3 "+unitMilesKms));
				typeDistance.add(new Items("4", "4 "+unitMilesKms));
				typeDistance.add(new Items("5", "5 "+unitMilesKms));
				typeDistance.add(new Items("10", "10 "+unitMilesKms));
				typeDistance.add(new Items("15", "15 "+unitMilesKms));
				typeDistance.add(new Items("20", "20 "+unitMilesKms));
				typeDistance.add(new Items("25", "25 "+unitMilesKms));
				typeDistance.add(new Items("30", "30 "+unitMilesKms));				
				//Inicializa la actividad con la lista que muestra los registros
				Intent intent = new Intent(getActivity(), List.class);
				intent.putExtra("Type", List.enumListType.SIMPLE_SELECT.Value);
				intent.putExtra("data", typeDistance);
				intent.putExtra("title", getString(R.string.distance));
				startActivityForResult(intent, RESULT_DISTANCE);		
			}
		});
		// The default radius is one mile, matching the first entry of the picker.
		distance = new Items("1", "1 "+getString(R.string.mille));
		btnDistance.setText(distance.Name);
		// Lists the matches from asyncGeocode. ContainsString returns true, so a filter constraint
		// never drops a row.
		adapter = new GenericAdapter(getActivity(), R.layout.item_menu_list, new ArrayList<Address>(), 0){
			@Override
			protected void LoadItemView(View view, Object objectItem, int position)
			{
				try
				{
					Address item = (Address)objectItem;
					TextView txtTitleMenu = (TextView)view.findViewById(R.id.txtTitleMenu);
					StringBuilder strReturnedAddress = new StringBuilder("");
                    // The bound is inclusive because getMaxAddressLineIndex returns the last
                    // index, not a count. For lines "Main St 5" and "Springfield" the row reads
                    // "Main St 5 Springfield ".
                    for (int i = 0; i <= item.getMaxAddressLineIndex(); i++) {
                        strReturnedAddress.append(item.getAddressLine(i)).append(" ");
                    }
					txtTitleMenu.setText(strReturnedAddress);
					ImageView imgMenu = (ImageView)view.findViewById(R.id.imgMenu);
					imgMenu.setImageDrawable(ResourcesCompat.getDrawable(FindClosestFilter.this.getResources(), R.drawable.map_address, null));
					adapter.notifyDataSetChanged();
				}
				catch (Exception e)
				{
				}
			}
			@Override
			protected boolean ContainsString(Object item, CharSequence constraint)
			{
				return true;
			}
		};
		listView = (ListView)view.findViewById(R.id.listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				try
				{
					// Tapping a geocoded address searches from that address with startingType "2".
					// The payload matches the position branch of onOptionsItemSelected, except
					// that the coordinates come from the Address itself.
					Address item = (Address)adapter.getItem(position);
					JSONObject parameters = new JSONObject();
			        JSONObject address = new JSONObject();
			        try
			        {
			        	parameters.put("startingType", "2");
			        	parameters.put("originalradius", "1");
			        	parameters.put("startingValue", -1);
			        	StringBuilder strReturnedAddress = new StringBuilder("");
	    	        	// The same thoroughfare-plus-feature text fills both "address1" and "st".
	    	        	String addressLine1 = item.getThoroughfare() + " " + item.getFeatureName();
				        address.put("address2", "");
				        address.put("lat", item.getLatitude());
				        address.put("address1", addressLine1);
				        address.put("country", item.getCountryCode());
				        address.put("ct", item.getLocality());
				        address.put("lng", item.getLongitude());
				        address.put("sta", item.getAdminArea());
				        address.put("pc", item.getPostalCode());
				        address.put("st", addressLine1);
				        address.put("index", "0");
				        parameters.put("addressvalue", address);
				        // Finding units sends findType 0 with findValue -1. Finding landmarks
				        // sends findType 1 with the group ID parsed as an int.
				        if ("unit".equals(type.ID))
				        {
				        	parameters.put("findType", 0);
				        	parameters.put("findValue", -1);
				        }
				        else
				        {
				        	parameters.put("findType", 1);
				        	parameters.put("findValue", Integer.parseInt(landmark.ID));
				        }
						// The radius is sent in meters, at 1609.34 meters per mile; for example,
						// ID "5" gives 8046.7.
						parameters.put("closest", Integer.parseInt(distance.ID)*1609.34);				
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					// doInBackground reads the arguments in this order: the Context first, then
					// the JSON string.
					asyncFinClosest asyncLoad = new asyncFinClosest();
					asyncLoad.execute(getActivity(), parameters.toString());	
				}	
				catch (Exception e)
				{
					ExceptionManager.Publish(e, getClass().getSimpleName(), "onItemClick");
				}	
			}
		});
		txtAddress = (EditText)view.findViewById(R.id.txtAddress);
		//Obtiene la unidad de preferencia
		if (r.GetAttributeAsString("unitPreference").length() > 0)
		{
			String unitID = r.GetAttributeAsString("unitPreference");
			ArrayList<Units> templistUnits = (ArrayList<Units>)r.GetAttribute("Units");
			for (int i = 0; i < templistUnits.size(); i++)
			{
				Units item = templistUnits.get(i);
				if (item.ID.equals(unitID))
				{
					unit = item;
					btnUnitInfo.setText(unit.ShortName);
					break;
				}
			}				
		}
		return view;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The item is matched by its title because onCreateOptionsMenu adds it with ID 0 and the
		// find string as its title.
		if (getString(R.string.find).equals(item.getTitle()))
		{	
			if (startingAt.ID.equals("unit"))
			{
				if (unit != null)
				{
					JSONObject parameters = new JSONObject();
					try
					{
						// A unit start sends startingType "0" with the unit ID and no address
						// object.
						parameters.put("startingType", "0");
						parameters.put("startingValue", unit.ID);
						if ("unit".equals(type.ID))
				        {
				        	parameters.put("findType", 0);
				        	parameters.put("findValue", -1);
				        }
				        else
				        {
				        	parameters.put("findType", 1);
				        	parameters.put("findValue", Integer.parseInt(landmark.ID));
				        }
						parameters.put("closest", Integer.parseInt(distance.ID)*1609.34);				
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					asyncFinClosest asyncLoad = new asyncFinClosest();
					asyncLoad.execute(getActivity(), parameters.toString());			
				}
				else
					ShowToast(getString(R.string.select_a_unit), ToastType.Warning);					
			}
			else if (startingAt.ID.equals("address"))
			{
				// An address start does not search yet. It fills the result list with geocoded
				// matches, and the search runs when one is tapped in onItemClick.
				asyncGeocode asyncLoad = new asyncGeocode();
				asyncLoad.execute(getActivity());
			}
			// Without a reverse-geocoded fix (none yet, or no address found for it) there is
			// no starting point to search from.
			else if (startingAt.ID.equals("position") && addressSelected == null)
				ShowToast(getString(R.string.record_not_avaible), ToastType.Warning);
			else if (startingAt.ID.equals("position"))
			{
				JSONObject parameters = new JSONObject();
		        JSONObject address = new JSONObject();
		        try
		        {
		        	parameters.put("startingType", "2");
		        	parameters.put("originalradius", "1");
		        	parameters.put("startingValue", -1);
    	        	// Latitude and longitude come from the raw GPS fix, and the text fields come
    	        	// from its reverse-geocoded address.
    	        	String addressLine1 = addressSelected.getThoroughfare() + " " + addressSelected.getFeatureName();
    	        	address.put("address2", "");
			        address.put("lat", myLocation.getLatitude());
			        address.put("address1", addressLine1);
			        address.put("country", addressSelected.getCountryCode());
			        address.put("ct", addressSelected.getLocality());
			        address.put("lng", myLocation.getLongitude());
			        address.put("sta", addressSelected.getAdminArea());
			        address.put("pc", addressSelected.getPostalCode());
			        address.put("st", addressLine1);
			        address.put("index", "0");
			        parameters.put("addressvalue", address);
			        if ("unit".equals(type.ID))
			        {
			        	parameters.put("findType", 0);
			        	parameters.put("findValue", -1);
			        }
			        else
			        {
			        	parameters.put("findType", 1);
			        	parameters.put("findValue", Integer.parseInt(landmark.ID));
			        }
					parameters.put("closest", Integer.parseInt(distance.ID)*1609.34);				
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				asyncFinClosest asyncLoad = new asyncFinClosest();
				asyncLoad.execute(getActivity(), parameters.toString());
			}
		}		
		// Every item, Find or not, is passed to super and reported as handled.
		super.onOptionsItemSelected(item);
		return true;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
        // Clearing first leaves Find as the only item, even if items were added earlier in the
        // chain.
        menu.clear();
		menu.add(0, 0, 0, getString(R.string.find))
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu,inflater);
	}
	
	@Override
	public void onDetach()
	{
		// A position request still waiting for its fix is given up with the screen, and a task
		// still running closes its dialog here, while its window still exists.
		if (locationManager != null)
			locationManager.removeUpdates(this);
		if (progressDialog != null)
			progressDialog.dismiss();
		super.onDetach();
	}
	
	/**
	 * Sets the ListView tall enough to show every row without scrolling. Each row is measured with
	 * an unspecified size, and dividers are added between rows: three 48-pixel rows with a 2-pixel
	 * divider give 148. Any exception is swallowed.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView)
    {
		try
		{
			ListAdapter listAdapter = listView.getAdapter();
	        if (listAdapter == null)
	        {
	            // pre-condition
	            return;
	        }
	
	        int totalHeight = 0;
	        int len = listAdapter.getCount();
	        for (int i = 0; i < len; i++)
	        {
	            View listItem = listAdapter.getView(i, null, listView);
	            listItem.measure(0, 0);
	            totalHeight += listItem.getMeasuredHeight();
	        }
	        ViewGroup.LayoutParams params = listView.getLayoutParams();
	        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
	        listView.setLayoutParams(params);
		}
		catch (Exception e)
		{
			
		}
    }
	
	/**
	 * Sends the search. Its parameters are a Context and the JSON string. It returns 1 on success
	 * and 10 on failure, and only 1 is checked in onPostExecute.
	 */
	private class asyncFinClosest extends AsyncTask<Object, String, Integer>
	{
		ArrayList<FindClosest> resultList;
		Context context;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.getting_information), true);
		}
		
		@Override
		protected Integer doInBackground(Object... params)
		{
			int result = 1;			
			try
			{
				context = (Context) params[0];
				Registry r = Registry.GetInstance();
				OperationLogic operationLogic = new OperationLogic();
				// The token stored in the registry under "Token" goes with every request.
				resultList = operationLogic.getFindClosest(r.GetAttributeAsString("Token"), params[1].toString());								
			}
			catch (Exception e)
			{
				result = 10;
				ExceptionManager.Publish(e, getClass().getSimpleName(), "doInBackground");
				publishProgress("MSG", "10");
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			if (result == 1)
			{	
				// A null or empty result list shows the "not available" warning. Otherwise the
				// list goes to FindClosestMap as the "data" extra.
				if (resultList != null && resultList.size() > 0)
				{		
					//Inicializa la actividad con la lista que muestra los registros
					Intent intent = new Intent(getActivity(), FindClosestMap.class);
					intent.putExtra("data", resultList);
					startActivityForResult(intent, RESULT_VIEWMAP);
				}
				else
				{
					ShowToast(getString(R.string.record_not_avaible), ToastType.Warning);
				}
			}
			// The dialog is dismissed whatever the result, including after a failure.
			if (progressDialog != null)
				progressDialog.dismiss();
		}
	}
	
	/**
	 * Turns the typed address into at most 20 candidate addresses, using the device's default
	 * locale.
	 */
	private class asyncGeocode extends AsyncTask<Context, String, Integer>
	{
		java.util.List<Address> addressList;
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.getting_information), true);
		}
		
		@Override
		protected Integer doInBackground(Context... params)
		{
			int result = 1;
			Geocoder geocoder = new Geocoder(params[0], Locale.getDefault());
			try
			{
				addressList = geocoder.getFromLocationName(txtAddress.getText().toString(), 20);
			}
			catch (Exception e)
			{
				result = 10;
				ExceptionManager.Publish(e, getClass().getSimpleName(), "doInBackground");
				publishProgress("MSG", "10");
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			// When geocoding fails, addressList stays null, so the list is hidden, the warning
			// is shown and the list is emptied.
			if (addressList != null && addressList.size() > 0)
				lyResult.setVisibility(View.VISIBLE);
			else
			{
				lyResult.setVisibility(View.GONE);	
				ShowToast(getString(R.string.record_not_avaible), ToastType.Warning);
			}	
			// An empty list is set when geocoding failed so the adapter never holds null. The
			// height is then recomputed for the new number of rows.
			adapter.SetData(addressList != null ? addressList : new ArrayList<Address>());
			adapter.notifyDataSetChanged();
			FindClosestFilter.setListViewHeightBasedOnChildren(listView);
			if (progressDialog != null)
				progressDialog.dismiss();
		}
	}
	
	@Override
	public void onLocationChanged(final Location loc)
	{
		// Only the first non-null fix is used. Unregistering and nulling locationManager stops
		// further callbacks and makes onDetach skip removeUpdates. Reverse geocoding then fills
		// addressSelected and txtPosition.
		progressDialog.hide();
		if (loc != null)
		{
			myLocation = loc;
			locationManager.removeUpdates(this);
			locationManager = null;
			//Obtenemos información de la dirección
			asyncGeocodeReverse geocodeReverse = new asyncGeocodeReverse();
			geocodeReverse.execute(getActivity());			
		}
	}
	
	@Override
	public void onProviderDisabled(String provider)
	{
        Log.i("Localizacion", provider);
        progressDialog.hide();
		locationManager.removeUpdates(this);
		locationManager = null;
        getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run()
			{
				startingAt = new Items("unit", getString(R.string.unit));
				btnStartingAt.setText(startingAt.Name);
			}
		});
        ShowToast(getString(R.string.activate_gps), ToastType.Warning);
	}

	@Override
	public void onProviderEnabled(String provider)
	{
        Log.i("Localizacion",provider);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{	
        Log.i("Localizacion", provider + " - "+ status);
	}
	
	/**
	 * Looks up at most 20 addresses for myLocation and keeps only the first. If none come back,
	 * addressSelected keeps its earlier value, which is null before any success, and Find then
	 * warns.
	 */
	private class asyncGeocodeReverse extends AsyncTask<Context, String, Integer>
	{
		java.util.List<Address> addressList;
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.getting_information), true);
		}
		
		@Override
		protected Integer doInBackground(Context... params)
		{
			int result = 1;
			Geocoder geocoder = new Geocoder(params[0], Locale.getDefault());
			try
			{
				addressList = geocoder.getFromLocation(myLocation.getLatitude(), myLocation.getLongitude(), 20);
			}
			catch (Exception e)
			{
				result = 10;
				ExceptionManager.Publish(e, getClass().getSimpleName(), "doInBackground");
				publishProgress("MSG", "10");
			}
			return result;
		}
		@Override
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			if (addressList != null && addressList.size() > 0)
			{
				addressSelected = addressList.get(0);
				StringBuilder strReturnedAddress = new StringBuilder("");
                for (int i = 0; i <= addressSelected.getMaxAddressLineIndex(); i++)
                {
                    strReturnedAddress.append(addressSelected.getAddressLine(i)).append(" ");
                }
                txtPosition.setText(strReturnedAddress);
			}
			if (progressDialog != null)
				progressDialog.dismiss();
		}
	}	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A picker closed without a result changes nothing.
		if (resultCode == Activity.RESULT_OK)
		{
			if (requestCode == RESULT_STARTINGAT)
			{
				startingAt = (Items) data.getExtras().get("result");
				btnStartingAt.setText(startingAt.Name);
				// All rows and the geocode results are hidden before the row for the new start is
				// shown, so a list from a previous address start does not linger.
				lyUnit.setVisibility(View.GONE);
				lyAddress.setVisibility(View.GONE);
				lyPosition.setVisibility(View.GONE);
				lyResult.setVisibility(View.GONE);
				if (startingAt.ID.equals("unit"))
				{	
					lyUnit.setVisibility(View.VISIBLE);
				}
				else if (startingAt.ID.equals("address"))
					lyAddress.setVisibility(View.VISIBLE);
				else if (startingAt.ID.equals("position"))
				{
					lyPosition.setVisibility(View.VISIBLE);
					//Obtenemos la posición GPS
					locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
					// A zero interval and zero distance ask for fixes as soon as possible. The
					// dialog shown next stays until onLocationChanged or onProviderDisabled hides
					// it.
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, this);
					progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.getting_information), true);
				}
			}
			else if (requestCode == RESULT_TYPE)
			{
				type = (Items) data.getExtras().get("result");
				btnType.setText(type.Name);
				// The group row is visible only for the landmark type. The chosen group is kept
				// while the row is hidden, but it is sent only when the type is landmark.
				lyLandmarkGroup.setVisibility(View.GONE);
				if (type.ID.equals("landmark"))
				{					
					lyLandmarkGroup.setVisibility(View.VISIBLE);
				}
			}
			else if (requestCode == RESULT_LANDMARK)
			{
				landmark = (LandmarkGroup)data.getExtras().get("result");
				btnLandmarkGroup.setText(landmark.Name);
			}
			else if (requestCode == RESULT_DISTANCE)
			{
				distance = (Items) data.getExtras().get("result");
				btnDistance.setText(distance.Name);
			}
			else if (requestCode == RESULT_UNITFILTER)
			{
				unit = (Units)data.getExtras().get("result");
				btnUnitInfo.setText(unit.ShortName);	
			}
		}
	}
}
