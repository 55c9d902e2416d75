/*
 * Shows the latest position of each tracked unit as a marker on a Google map, with a slide-out
 * list of the same units. A background task fetches the units through OperationLogic, using the
 * token and unit filter stored in Registry. Its onPostExecute then redraws the markers, fits the
 * camera and refills the list adapter. Loads start when the map becomes ready, on the refresh
 * button, after the filter screen returns OK, and on each alarm broadcast while the auto-refresh
 * switch is on. The camera is saved in Registry under "lastZoom" on teardown and restored in the
 * next onMapReady.
 */
package tracking.solutions.tsofleetbase;

import adapters.GenericAdapter;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import exceptions.ExceptionManager;

import general.Registry;

import java.util.ArrayList;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.Units;

import utilities.Utilities;

/**
 * Although it extends SupportMapFragment, the map it draws on is the child fragment R.id.map
 * inside its own inflated layout, and onCreateView returns that layout rather than the
 * superclass's view.
 */
public class UnitsLocator extends SupportMapFragment {

	public UnitsLocator() {
	}
	
	public static final String TAG = "unitsLocatorMap";
	
	RadioGroup rgGroupMapType;
	LinearLayout bottomBar, MapType;
	SupportMapFragment mapFragment;
	/**
	 * Zoom level saved just before zooming in on the selected unit, so the zoom-out tap can return
	 * to it.
	 */
	float currentZoom = 0;
	TextView txtTitleBarLeft, txtTitleBarRigth;
	/**
	 * True while the camera sits at street zoom on the selected unit; imgZoomStreet flips it on
	 * each tap.
	 */
	boolean isZoomIn = false;
	/**
	 * Set by the marker click handler and read by the street view and zoom buttons; it stays null
	 * until a marker has been clicked.
	 */
	Units unitSelected = null;
	ImageButton imgMapType, imgRefresh, imgStreetView, imgZoomStreet;
	Switch swcRefresh;
	GoogleMap googleMap = null;
	/**
	 * Request codes for the screens started from here; only RESULT_UNITFILTER is acted on in
	 * onActivityResult.
	 */
	int RESULT_UNITFILTER = 1001, RESULT_UNITDETAILS = 1002, RESULT_STREEVIEW = 1003;
    ImageView btnUnitList, btnUnitListCancel;
    LinearLayout lyListUnits;
	/**
	 * Replaced on the background thread by each load; the marker click handlers search it for the
	 * unit named in a marker title.
	 */
	ArrayList<Units> unitsList;
	LatLngBounds bounds;
	/**
	 * Created each time the auto-refresh switch is turned on; the same object is what the
	 * switch-off branch and onDestroy pass to AlarmManager.cancel.
	 */
	PendingIntent pendingIntent;
	/**
	 * Starts empty in onCreateView and is refilled with the full result list after each successful
	 * load.
	 */
	GenericAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
		// called.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// Clearing first drops items added by the host activity, so the filter entry is the only
		// item shown while this fragment is active.
		menu.clear();
		MenuItem item = menu.add(0, 0, 0, getString(R.string.title_filter));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // The item id is not checked, so every item delivered here opens the multiple-selection
        // filter screen; its OK result reloads the units through onActivityResult.
        Intent intent = new Intent(getActivity(), FilterUnits.class);
        intent.putExtra("Type", FilterUnits.enumFilterUnitsType.MULTIPLE.Value);
        startActivityForResult(intent, RESULT_UNITFILTER);
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The superclass view is created but discarded; the fragment's own layout is what gets
		// returned.
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_units_locator,
				container, false);
		try {
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			
			rgGroupMapType = (RadioGroup)rootView.findViewById(R.id.rgGroupMapType);
			bottomBar = (LinearLayout)rootView.findViewById(R.id.bottomBar);
			
			MapType = (LinearLayout)rootView.findViewById(R.id.MapType);
			
			// googleMap is assigned only in onMapReady, so these map-type changes depend on the
			// map having become ready.
			rgGroupMapType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedItem) { 
					if (checkedItem == R.id.rbNormal)
						googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					else if (checkedItem == R.id.rbHybrid)
						googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
					else if (checkedItem == R.id.rbSatelite)
						googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
					else if (checkedItem == R.id.rbTerrain)
						googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				}
			});
			
			imgMapType = (ImageButton)rootView.findViewById(R.id.imgMapType);
			// The map-type button only shows or hides the radio group; the choice itself is
			// applied by the radio listener above.
			imgMapType.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (rgGroupMapType.getVisibility() == View.VISIBLE)
						rgGroupMapType.setVisibility(View.GONE);
					else
						rgGroupMapType.setVisibility(View.VISIBLE);
				}
			});
			
			swcRefresh = (Switch)rootView.findViewById(R.id.swcRefresh);
			imgRefresh = (ImageButton)rootView.findViewById(R.id.imgRefresh);
			imgStreetView = (ImageButton)rootView.findViewById(R.id.imgStreetView);
			// The unit passed is the one from the most recent marker click.
			imgStreetView.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), StreetViewMap.class);
					intent.putExtra("unitInfo", unitSelected);
					startActivityForResult(intent, RESULT_STREEVIEW);
				}
			});

			imgZoomStreet = (ImageButton)rootView.findViewById(R.id.imgZoomStreet);
			imgZoomStreet.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The zoom button toggles between two states. For example, at zoom 12 the
					// first tap stores 12 and animates to zoom 17 on the unit, and the second tap
					// animates back to zoom 12, still centred on the unit.
					if (isZoomIn) {
						isZoomIn = false;
						imgZoomStreet.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.zoom_in));
						txtTitleBarRigth.setText(getString(R.string.zoom_in));
						CameraPosition cameraPosition = new CameraPosition.Builder()
				        .target(new LatLng(unitSelected.Latitude, unitSelected.Longitude))
				        .zoom(currentZoom).build();
				        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
					}
					else {
						isZoomIn = true;
				        currentZoom = googleMap.getCameraPosition().zoom;
						txtTitleBarRigth.setText(getString(R.string.zoom_out));
						imgZoomStreet.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.zoom_out));
						CameraPosition cameraPosition = new CameraPosition.Builder()
				        .target(new LatLng(unitSelected.Latitude, unitSelected.Longitude))
				        .zoom(17).build();
				        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
					}
				}
			});
			
			// Setting a listener makes the bar clickable, so taps on it are consumed there rather
			// than reaching the views beneath it.
			bottomBar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

				}
			});
			txtTitleBarLeft = (TextView)rootView.findViewById(R.id.txtTitleBarLeft);
			txtTitleBarRigth = (TextView)rootView.findViewById(R.id.txtTitleBarRigth);
			
			imgRefresh.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Markers are removed at once so the user sees the refresh start;
					// onPostExecute clears again before drawing.
					googleMap.clear();
					AsyncTask_LoadInfo asyncLoad = new AsyncTask_LoadInfo();
					asyncLoad.execute(getActivity());
				}
			});
			
			swcRefresh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			    @SuppressWarnings("unused")
				@Override
			    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			    	try {
				        if(isChecked){
		                    getActivity().registerReceiver(breceiver, new IntentFilter("tsoflet.RefrestUnitsLocator"));
				        	// RTC_WAKEUP with a start time of now fires the first broadcast
				        	// immediately, then repeats at the 30000 ms interval. Each broadcast
				        	// reaches breceiver, which clears the map and starts a new load.
				        	AlarmManager mgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
		                    // The same action string is used for the receiver's IntentFilter at
		                    // the registerReceiver call above. Both must match for the alarm to reach breceiver.
		                    pendingIntent = PendingIntent.getBroadcast(getActivity(), 0, new Intent("tsoflet.RefrestUnitsLocator"), 0);
		                    mgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() , 30000L, pendingIntent);
				        }else{
				            // Only the alarm is cancelled here; the receiver stays registered
				            // until onDestroy unregisters it.
				            AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE );
				            alarmManager.cancel(pendingIntent);
				        }
					} catch (Exception exc) {
						ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "googleMap.setOnCheckedChangeListener");
					}
			    }
			});
			
			// All map setup below waits for the asynchronous onMapReady callback; none of it runs
			// before the map exists.
			mapFragment = ((SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map));
			mapFragment.getMapAsync(new OnMapReadyCallback() {
			    @Override
			    public void onMapReady(GoogleMap googleMaps) {
			    	googleMap = googleMaps;
			    	googleMap.getCameraPosition();
			    	// A camera saved by onDestroyView or onDestroy is restored, so reopening the
			    	// screen returns to the previous view. When none was saved, the map keeps its
			    	// default camera.
			    	CameraPosition camera = (CameraPosition)Registry.GetInstance().GetAttribute("lastZoom");
			    	if (camera != null) {
				    	googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(camera));
			    	}
			    	
			    	// Info windows are drawn by CustomMakerAdapter instead of the default title
			    	// and snippet view.
			    	CustomMakerAdapter customInfoWindow = new CustomMakerAdapter(getActivity().getLayoutInflater());
			    	googleMap.setInfoWindowAdapter(customInfoWindow);

			    	googleMap.getUiSettings().setMapToolbarEnabled(false);
			    	googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {			
						@Override
						public boolean onMarkerClick(Marker marker) {
							try {
								
								// A marker click switches the bottom bar to unit mode: street view
								// and zoom controls replace the refresh controls.
								txtTitleBarLeft.setText(getString(R.string.street_view));
								txtTitleBarRigth.setText(getString(R.string.zoom_in));

								imgRefresh.setVisibility(View.GONE);
								imgZoomStreet.setVisibility(View.VISIBLE);
								imgStreetView.setVisibility(View.VISIBLE);
								swcRefresh.setVisibility(View.GONE);
								
								// The title is built in onPostExecute as eight fields joined by
								// "=", with the unit ID seventh (index 6). That field order must
								// match here and in onInfoWindowClick. An "=" inside an earlier field, such as
								// the address, shifts the ID to a later index.
								String[] separated = marker.getTitle().split("=");						
								// There is no break here, so when several units share an ID the
								// last one in the list becomes selected.
								for (Units item : unitsList) {
									if (separated[6].equals(item.ID)) {
										unitSelected = item;
									}
								}
							} catch (Exception exc) {
								ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "googleMap.setOnMarkerClickListener");
							}
							// Returning false keeps the map's default behaviour of centring on the
							// marker and opening its info window.
							return false;
						}
					});
			    	
			    	googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {			
						@Override
						public void onInfoWindowClick(Marker marker) {	
							try {
								// This local shadows the field, so opening details does not change
								// the selection used by the bottom-bar buttons. The loop stops at
								// the first unit with a matching ID.
								Units unitSelected = null;
								String[] separated = marker.getTitle().split("=");
								
								for (Units item : unitsList) {
									if (separated[6].equals(item.ID)) {
										unitSelected = item;
										break;
									}
								}
								if (unitSelected == null) {
									return;
								}

						        Intent intent = new Intent(getActivity(), ListResults.class);  
						        intent.putExtra("type", ListResults.enumResultType.UnitsDetails);
						        intent.putExtra("unitInfo", unitSelected);
						        // The request is started from the activity, so its result is
						        // delivered to the activity rather than to this fragment's
						        // onActivityResult.
						        getActivity().startActivityForResult(intent, RESULT_UNITDETAILS);
							} catch (Exception exc) {
								ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "googleMap.setOnInfoWindowClickListener");
							}
						}
					});
					
				googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {			
						@Override
						public void onMapClick(LatLng point) {
							// Tapping empty map returns the bottom bar to refresh mode and
							// collapses the unit list back to the width of its open button.
							txtTitleBarLeft.setText(getString(R.string.auto_refresh));
							txtTitleBarRigth.setText(getString(R.string.refresh));
							imgRefresh.setVisibility(View.VISIBLE);
							imgZoomStreet.setVisibility(View.GONE);
							imgStreetView.setVisibility(View.GONE);
							swcRefresh.setVisibility(View.VISIBLE);
							
							android.view.ViewGroup.LayoutParams params = lyListUnits.getLayoutParams();
					        params.width = btnUnitList.getLayoutParams().width;
					        btnUnitList.setVisibility(View.VISIBLE);
					        lyListUnits.setLayoutParams(params);
						}
					});
				
				googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
				    @Override
				    public void onMapLoaded() {
				        CameraPosition cameraPosition = googleMap.getCameraPosition();
				        // Once tiles have loaded, zoom is capped at 15. A restored camera at zoom
				        // 18 animates back to 15, while one at 12 is left alone.
				        if (cameraPosition.zoom > 15) {
				            googleMap.animateCamera(CameraUpdateFactory.zoomTo(15));
				        }
				    }
				});

				// This is the first load; it is started only after the map exists, because
				// onPostExecute draws on googleMap.
				AsyncTask_LoadInfo asyncLoad = new AsyncTask_LoadInfo();
				asyncLoad.execute(getActivity());
			    }
			});
			
			btnUnitList = (ImageView)rootView.findViewById(R.id.btnUnitList);
			btnUnitListCancel = (ImageView)rootView.findViewById(R.id.btnUnitListCancel);
			lyListUnits = (LinearLayout)rootView.findViewById(R.id.lyListUnits);

			btnUnitList.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Opens the unit list at half the screen width; on a 1080-pixel-wide display
					// the panel becomes 540 pixels wide, and the open button is hidden.
					android.view.ViewGroup.LayoutParams params = lyListUnits.getLayoutParams();
					Display display = getActivity().getWindowManager().getDefaultDisplay();
					Point size = new Point();
					display.getSize(size);
					params.width = size.x/2;
					btnUnitList.setVisibility(View.GONE);
					lyListUnits.setLayoutParams(params);

				}
			});

			// Returning false leaves the touch to the button, so a tap reaches its OnClickListener
			// and a swipe to the left opens the list too.
			btnUnitList.setOnTouchListener(new View.OnTouchListener() {	
				// Position where the current touch went down, kept across events so each
				// ACTION_MOVE can be compared with it.
				float x1 = 0, y1 = 0;
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						    x1 = event.getX();
						    y1 = event.getY();
						    break;
					case MotionEvent.ACTION_MOVE:
						 float x2 = event.getX();
					     float y2 = event.getY();
						
					     // Any move that ends left of the down point counts, even by one pixel, so
					     // the list opens early in the gesture.
					     float dx = x2 - x1;
					     float dy = y2 - y1;
						// a swipe to the left opens the units list
						if (dx < 0) {
							android.view.ViewGroup.LayoutParams params = lyListUnits.getLayoutParams();
							Display display = getActivity().getWindowManager().getDefaultDisplay();
							Point size = new Point();
							display.getSize(size);
							params.width = size.x/2;
							btnUnitList.setVisibility(View.GONE);
							lyListUnits.setLayoutParams(params);
						}
						break;
					}
				return false;
					}
			});
			
			btnUnitListCancel.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Collapses the panel to the button's own width and shows the button again;
					// the map click handler uses the same steps.
					android.view.ViewGroup.LayoutParams params = lyListUnits.getLayoutParams();
					params.width = btnUnitList.getLayoutParams().width;
					btnUnitList.setVisibility(View.VISIBLE);
					lyListUnits.setLayoutParams(params);
				}
			});

			adapter = new GenericAdapter(getActivity(), R.layout.item_simple_list_map,
					new ArrayList<Units>(), 0) {
			
			@Override
			protected void LoadItemView(View v, Object obj, int position) {
				try {
					Units item = (Units) obj;
					TextView txtItemList = (TextView) v.findViewById(R.id.txtItemList);
					// Each row shows the short name, with event name, event date and address on
					// three lines below it.
					txtItemList.setText(item.ShortName);

					TextView txtItemSubList = (TextView) v.findViewById(R.id.txtItemSubList);
					txtItemSubList.setText(item.EventName
					+ System.getProperty("line.separator")
					+ item.EventDate
					+ System.getProperty("line.separator")
					+ item.Address);

					ImageView imgIcon = (ImageView) v.findViewById(R.id.imgIcon);
					// Rows use the same event-code and direction mapping as the map markers, so a
					// row's icon matches its unit's marker.
					imgIcon.setImageDrawable(UnitsLocator.getIconEventDrawable(getActivity(), item.EventCode, item.Direction));
					
				} catch (Exception exc) {
					ExceptionManager.Publish(exc, this.getClass().getSimpleName(),
							"LoadItemView");
				}
			}

			// Filtering therefore depends on what Units.toString returns.
			@Override
			protected boolean ContainsString(Object obj, CharSequence constraint) {
				// Case-insensitive prefix match on toString().
				return obj.toString().toLowerCase().startsWith(constraint.toString().toLowerCase());
			}
		};

		ListView listView = (ListView) rootView.findViewById(R.id.listview);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(
				new AdapterView.OnItemClickListener(){
					  // Tapping a row centres the map on that unit at zoom 15; the list panel
					  // stays open.
					  public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
						  try {
							  Units item = (Units) adapter.getItem(position);
						      CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(item.Latitude, item.Longitude), 15);
						      googleMap.animateCamera(cu);
							} catch (Exception exc) {
								ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onItemClick");
							}
						}
					});

		} catch (Exception exc) {
			ExceptionManager.Publish(exc, this.getClass().getSimpleName(),
					"onDestroy");
		}
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// mapFragment is the child map fragment found in onCreateView. Lifecycle calls are forwarded to it.
		mapFragment.onResume();
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    mapFragment.onPause();
	}
	@Override
	public void onDestroy() {
		try {
			// The camera is saved first, so a later failure in this block still keeps it for the
			// next onMapReady. The map may not be ready yet; the alarm is cancelled either way.
			if (googleMap != null) {
				CameraPosition camera = googleMap.getCameraPosition();
				Registry.GetInstance().SetAttribute("lastZoom", camera);
			}
			// The child map fragment receives onDestroy as well, matching the onResume and onPause
			// forwarding above.
			mapFragment.onDestroy();
			AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE );
	        alarmManager.cancel(pendingIntent);
	        // unregisterReceiver throws when breceiver was never registered, that is, when the
	        // switch was never turned on. The catch below absorbs that, and super.onDestroy still
	        // runs in finally.
	        getActivity().unregisterReceiver(breceiver);
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, getClass().getSimpleName(),
					"onDestroy");
		} finally {
			// In finally, so the framework's required super call happens even when a teardown step
			// above throws.
			super.onDestroy();
		}
	}
	
	@Override
	public void onDestroyView() {
		// Saving here too keeps the camera when only the view is torn down while the fragment
		// survives, so the next onMapReady can restore it.
		if (googleMap != null) {
			CameraPosition camera = googleMap.getCameraPosition();
			Registry.GetInstance().SetAttribute("lastZoom", camera);
		}
		super.onDestroyView();
	}
	
	/**
	 * Toast categories whose int values 1 to 3 select the icon in ShowToast.
	 */
	public enum ToastType
	{
		Succeed(1),
		Warning(2),
		Error(3);
		
	    private int value;    

	    public int getValue() {
	        return value;
	    }
	    
		private ToastType(int iValue) {
			value = iValue;
		}
	}
	
	/**
	 * Target of the repeating alarm's broadcast. Each broadcast clears the map and starts a fresh
	 * load, exactly as the refresh button does.
	 */
	private BroadcastReceiver breceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
				googleMap.clear();
				AsyncTask_LoadInfo asyncLoad = new AsyncTask_LoadInfo();
				asyncLoad.execute(getActivity());
			} catch (Exception exc) {
				ExceptionManager.Publish(exc, this.getClass().getSimpleName(),
						"BroadcastReceiver");
			}
        }
    };
	
	/**
	 * Drawable form of the event icon, used for the list rows.
	 */
	public static Drawable getIconEventDrawable(Context context, String eventcode, String direction){
		return Utilities.GetDrawable(context, getIconEvent(eventcode, direction));
	}
	
	/**
	 * Marker form of the same event icon, built from the resource id that getIconEvent chooses.
	 */
	public static BitmapDescriptor getIconEventMaker(String eventcode, String direction){
        BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE);
		return  BitmapDescriptorFactory.fromResource(getIconEvent(eventcode, direction));
	}

	/**
	 * Maps an event code string to a drawable id, defaulting to R.drawable.circle; only code "03"
	 * also looks at direction. For example, ("03", "NE") gives circle_drive_ne, ("03", "X") gives
	 * circle_drive, and ("99", anything) gives circle. A null eventcode, or "03" with a null
	 * direction, throws inside the try, so the initial circle is returned.
	 */
	public static int getIconEvent(String eventcode, String direction){
		int icon = R.drawable.circle;
		try {
	        if (eventcode.equals("01")) {
	        	icon = R.drawable.tso_circle_ignition_on;
	        }
	        else if (eventcode.equals("02")) {
	        	icon = R.drawable.tso_circle_ignitionoff;
	        }
	        else if (eventcode.equals("03")) {

				if (direction.equals("N")) {
		        	icon = R.drawable.circle_drive_n;
				}
				else if (direction.equals("S")) {
		        	icon = R.drawable.circle_drive_s;
				}
				else if (direction.equals("E")) {
		        	icon = R.drawable.circle_drive_e;
				}
				else if (direction.equals("W")) {
		        	icon = R.drawable.circle_drive_w;
				}
				else if (direction.equals("NE")) {
					icon = R.drawable.circle_drive_ne;
				}
				else if (direction.equals("NW")) {
					icon = R.drawable.circle_drive_nw;
				}
				else if (direction.equals("SE")) {
					icon = R.drawable.circle_drive_se;
				}
				else if (direction.equals("SW")) {
					icon = R.drawable.circle_drive_sw;
				}
				else 
					icon = R.drawable.circle_drive;
	        }
	        else if (eventcode.equals("04")) {
	        	icon = R.drawable.circle_idle_stop;
	        }
	        else if (eventcode.equals("05")) {
	        	icon = R.drawable.circle_parked;
	        }
	        else if (eventcode.equals("06")) {	
	        	icon = R.drawable.power_up;
	        }
	        else if (eventcode.equals("07")) {
	        	icon = R.drawable.circle_ping;
	        }
	        else if (eventcode.equals("08")) {
	        	icon = R.drawable.circle_travel_start;
	        }
	        else if (eventcode.equals("09")) {
	        	icon = R.drawable.circle_travel_stop;
	        }
	        else if (eventcode.equals("11") || 
	        		eventcode.equals("13") || 
	        		eventcode.equals("15") || 
	        		eventcode.equals("17") || 
	        		eventcode.equals("19") || 
	        		eventcode.equals("21") || 
	        		eventcode.equals("23") || 
	        		eventcode.equals("25") ||
	        		eventcode.equals("129")||
	        		eventcode.equals("131")||
	        		eventcode.equals("133")||
	        		eventcode.equals("135")){
	        	icon = R.drawable.input_on;
	        }
	        else if (eventcode.equals("10") || 
	        		eventcode.equals("12") || 
	        		eventcode.equals("14") || 
	        		eventcode.equals("16") || 
	        		eventcode.equals("18") || 
	        		eventcode.equals("20") || 
	        		eventcode.equals("22") || 
	        		eventcode.equals("24") ||
	        		eventcode.equals("128")||
	        		eventcode.equals("130")||
	        		eventcode.equals("132")||
	        		eventcode.equals("134")) {
	        	icon = R.drawable.input_off;
	        }
	        else if (eventcode.equals("30")) { 	
	        	icon = R.drawable.gsm_location;
	        }
	        else if (eventcode.equals("38")) {
	        	icon = R.drawable.circle_spedding;
	        }
	        else if (eventcode.equals("39")) {
	        	icon = R.drawable.icon_warning;
	        }
	        else if (eventcode.equals("41") || eventcode.equals("46")) {	
	        	icon = R.drawable.low_battery;
	        }
	        else if (eventcode.equals("56")) {
	        	icon = R.drawable.satellite_blue;
	        }
	        else if (eventcode.equals("57")) {	
	        	icon = R.drawable.satellite_green;
	        }
	        else if (eventcode.equals("64")) {
	        	icon = R.drawable.idle;
	        }
	        else if (eventcode.equals("65")) {
	        	icon = R.drawable.ent_acceleration;
	        }
	        else if (eventcode.equals("66")) {
	        	icon = R.drawable.ent_deceleration;
	        }
	        else if (eventcode.equals("74")) { 
	        	icon = R.drawable.land_in;
	        }
	        else if (eventcode.equals("75")) {
	        	icon = R.drawable.land_out;
	        }
	        else if (eventcode.equals("82")) {
	        	icon = R.drawable.power_up;
	        }	        
	        else if (eventcode.equals("84")) {
	        	icon = R.drawable.temperature_alert;
	        }	        
	        else if (eventcode.equals("117")) {
	        	icon = R.drawable.circle_posted_speed_start;
	        }
	        else if (eventcode.equals("118")) {
	        	icon = R.drawable.circle_posted_speed_end;
	        }
	        else if (eventcode.equals("143")) {
	        	icon = R.drawable.fuel_yellow;
	        }
	        else if (eventcode.equals("144")) {
	        	icon = R.drawable.fuel_green;
	        }
	        else if (eventcode.equals("145")) { 	
	        	icon = R.drawable.fuelred;
	        }    
	        else if (eventcode.equals("146")) {
	        	icon = R.drawable.fuelblue;
	        }
	        else if (eventcode.equals("153")) { 	
	        	icon = R.drawable.circle;
	        }	        
	        else {
	        	icon = R.drawable.circle;
	        } 			
		} catch (Exception e) {
			ExceptionManager.Publish(e, "UnitsLocator", "getIconEvent");
		}
		return icon;
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Activity activity = getActivity();
		if (resultCode == activity.RESULT_OK && requestCode == RESULT_UNITFILTER) {
			AsyncTask_LoadInfo asyncLoad = new AsyncTask_LoadInfo();
			asyncLoad.execute(getActivity());
		}
	}	
    /**
     * Builds a long, vertically centred toast from the toast_layuot layout, with the message text
     * and an icon chosen by tType.
     */
    protected void ShowToast(String message, ToastType tType) {
		try
		{
		    LayoutInflater inflater = getActivity().getLayoutInflater(); 
		    View layout = inflater.inflate(R.layout.toast_layuot,(ViewGroup) getActivity().findViewById(R.id.toast_layout_root)); 
		    TextView text = (TextView) layout.findViewById(R.id.toast_text);
		    text.setText(message); 
		    ImageView icon = (ImageView) layout.findViewById(R.id.toast_icon);
		    
		    // The case values match ToastType's getValue numbers, so each of the three types gets
		    // its own icon.
		    switch (tType.getValue()) {
		    case 1:
		    	icon.setImageResource(R.drawable.succeed_toast);
		    	break;
		    case 2:
		    	icon.setImageResource(R.drawable.warning_toast);
		    	break;
		    case 3:
		    	icon.setImageResource(R.drawable.error_toast);
		    	break;
			}
		    
		    Toast toast = new Toast(getActivity().getApplicationContext()); 
		    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0); 
		    toast.setDuration(Toast.LENGTH_LONG); 
		    toast.setView(layout);  
		    toast.show();  
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "ShowToast");
		}
    }    	
    
	/**
	 * Loads the units on a worker thread and returns an error-code int. The code stays -1 when
	 * OperationLogic sets no result, and becomes 10 when an exception is thrown. onPostExecute
	 * turns the code back into an enum and draws on the UI thread.
	 */
	private class AsyncTask_LoadInfo extends AsyncTask<Context, String, Integer> {

		/**
		 * Filled only when the call returns a non-OK code; it is shown when that code is
		 * SERVERMESSAGE.
		 */
		private String serverMessage = "";
		ArrayList<Units> resultList;
		// Each load keeps its own dialog, so loads that overlap each dismiss the one they showed.
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			// Shown on the UI thread before the background work starts; the finally block in
			// onPostExecute dismisses it.
			progressDialog = ProgressDialog
					.show(getActivity(), "", getString(R.string.getting_information), true);
		}
		
		@Override
		protected Integer doInBackground(Context... context) {

			// Stays -1 when OperationLogic leaves result null.
			int result = -1;
			
			try {

				OperationLogic unitsBL = new OperationLogic();

				Registry r = Registry.GetInstance();
			
				String unitsFilterlist = r.GetAttributeAsString("unitsPreference");
				resultList = unitsBL.getUnitsInfo(
						r.GetAttributeAsString("Token"), unitsFilterlist);
				// The shared field gets the new list before onPostExecute draws markers from
				// resultList, so marker clicks search the latest load.
				unitsList = resultList;
				if (unitsBL.result != null) {
					result = unitsBL.result.ErrorCode.getValue();
					if (unitsBL.result.ErrorCode != beRestCallResult.enumErrorCode.OK) {
						serverMessage = unitsBL.result.Result;
					}
				}
        			
			} catch (Exception exc) {
				ExceptionManager.Publish(exc, getClass().getSimpleName(),
						"doInBackground");
				super.publishProgress("MSG", "10");
				result = 10;
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			try {
				super.onProgressUpdate(values);
			} catch (Exception exc) {
				ExceptionManager.Publish(exc, getClass().getSimpleName(),
						"onProgressUpdate");
			}
		}

		@Override
		protected void onPostExecute(Integer result) {

			try {
				super.onPostExecute(result);
				
				// For a code that matches none of the cases below, nothing is drawn and no toast
				// appears; the finally block still dismisses the dialog.
				beRestCallResult.enumErrorCode errorCode = beRestCallResult.enumErrorCode.fromInteger(result);
				LatLngBounds.Builder builder = new LatLngBounds.Builder(); 	
			    // Clearing here removes markers from the previous load, including those of units
			    // absent from this result.
			    googleMap.clear();

			    PolylineOptions rectOptions;
				switch (errorCode) {
	
				case OK:
					if (resultList.size() > 0) {
						   rectOptions = new PolylineOptions();
						for (Units item : resultList) {
							// Sleeping or suspended units get no marker and are left out of the
							// bounds, but they still appear in the list, since the adapter
							// receives the whole resultList.
							if (!item.Sleep && !item.Suspended){
								builder.include(new LatLng(item.Latitude, item.Longitude));
								googleMap.addMarker(new MarkerOptions()
						        .position(new LatLng(item.Latitude, item.Longitude))
						        .title(item.ShortName + "=" + item.Address + "=" + item.Speed + "=" + item.Direction  + "=" + item.EventName  + "=" + item.EventDate  + "=" + item.ID  + "=" + item.DriverName)
						        .snippet(item.Address)
						        .icon(getIconEventMaker(item.EventCode, item.Direction)));
								rectOptions.add(new LatLng(item.Latitude,item.Longitude));
							}
						}
		
						// build() needs at least one included point, so the camera is fitted only
						// when some unit got a marker; the list below is refreshed either way.
						if (rectOptions.getPoints().size() > 0) {
							bounds = builder.build();
					        // With padding 100, fitted markers stay at least 100 pixels inside
					        // each map edge.
					        int padding = 100; // offset from edges of the map in pixels
					        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
					        googleMap.animateCamera(cu);
						}
					}

			        // The list is refreshed even when no unit got a marker, or when the result was
			        // empty.
			        adapter.SetData(resultList);
			        adapter.notifyDataSetChanged();
					break;
				case CONNECTION_ERROR:
				case CONNECTION_DISABLED:
				case REQUEST_EXCEPTION:
				case RESPONSE_INVALID:
			         // All connection-type failures share one generic warning; only SERVERMESSAGE
			         // shows the server's own text.
			         ShowToast(getString(R.string.error_connection), ToastType.Warning);
					break;
	
				case SERVERMESSAGE:
			         ShowToast(serverMessage, ToastType.Warning);
					break;
				}
			} catch (Exception exc) { 
				ExceptionManager.Publish(exc, getClass().getSimpleName(),
						"onPostExecute");
			} finally {
				// The dialog is dismissed even when drawing throws, so it never stays on screen
				// after a load ends.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}
	
}
