/*
 * Shows units passed in the launching intent on a Google map, either as a traced route with a
 * slide-out list of points or as individual points. onCreate reads the title and the optional
 * saved camera, requests the map, then LoadControls wires the map-type picker and, for the trace
 * type, the list and its adapter. onMapReady stores the map in googleMaps, which the picker and
 * list listeners reuse, and draws markers from the "data" extra. It sets bounds, which the
 * map-loaded callback uses to fit the camera. The "type" extra is decoded again in each place that
 * needs it, and the trace branch relies on the adapter built in LoadControls.
 */
package tracking.solutions.tsofleetbase;

import adapters.GenericAdapter;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.Registry;

import java.util.ArrayList;

import tracking.solutions.tsofleetbase.entities.Units;

public class GenericMap extends ActivityBase implements OnMapReadyCallback {
	
	/**
	 * Integer codes carried in the "type" intent extra. fromInteger maps any code it does not know
	 * to None, and bundle.getInt returns 0 for a missing key, so an absent type also ends as None.
	 * For example, fromInteger(5) returns None.
	 */
	public enum enumGenericMapType {
		
		None(0),
		ViewPointsTrace(1),
		ViewPoint(2);
		
		/**
		 * Code sent in the intent and compared by fromInteger.
		 */
		public int Value = 0;
		
		enumGenericMapType(int val) {
			Value = val;
		}
		
		public static enumGenericMapType fromInteger(int val) {
	        for (enumGenericMapType ev : values())
	            if (ev.Value == val) return ev;
	        return None;
	    }
		
	}

	Bundle bundle;
	ProgressDialog progressDialog;
	LinearLayout bottomBar;
	LinearLayout bottomBarLeft;
	LinearLayout bottomBarRigth;
	RadioGroup rgGroupMapType;
	ImageButton imgBarRigth;
	ImageButton imgBarLeft;
	ImageButton imgMapType;
	ImageView btnUnitList;
	ImageView btnUnitListCancel;
	/**
	 * Set by onMapReady to the box around every traced point, or to null for ViewPoint.
	 * onMapLoaded fits the camera to it only when it is not null.
	 */
	LatLngBounds bounds;
	
	/**
	 * Null until onMapReady runs; the map-type picker, list clicks and load callback all act
	 * through this reference.
	 */
	GoogleMap googleMaps;
	Object value;
	
	// Items
	GenericAdapter adapter; 
	/**
	 * Units from the "data" extra. The info window click searches it by ID to find the tapped
	 * unit.
	 */
	ArrayList<Units> resultList;
	/**
	 * Collapsed, this panel is as wide as btnUnitList; expanded, it takes half the screen width.
	 */
	LinearLayout lyListUnits;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
    	
    	try {
    	
	    	// Load
	    	setContentView(R.layout.fragment_generic_map);
	    	
	    	// Mapa
	    	bundle = getIntent().getExtras();
	    	String title = getString(R.string.units_locator);
	    	// A "title" extra replaces the default units-locator title.
	    	if (bundle.containsKey("title"))
	    		title = bundle.getString("title");
	    	
	    	ChangeActionBar(R.drawable.icon_back_white, R.color.blue_tso, R.color.white_tso, title, false, true);
	    	
	    	ToolbarColor(R.color.blue_tso);
	    	
	    	// Carga mapa
	    	SupportMapFragment mapFragment = 
	    			(SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
	    	
	    	// Se localiza el Zoom or CameraPosition
			CameraPosition camera = (CameraPosition) Registry.GetInstance().GetAttribute("lastZoom");
			// When the registry holds a saved camera, a new map fragment starting at that position
			// is added to the map container. That fragment, not the one from the layout, then
			// receives getMapAsync.
			if (camera != null) {
				
				mapFragment = SupportMapFragment.newInstance( new GoogleMapOptions().camera(camera) );
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.add(R.id.map, mapFragment, "");
				fragmentTransaction.commit();
				
			}
	    	
	    	// The map is delivered to onMapReady later, so nothing in onCreate may use googleMaps.
	    	mapFragment.getMapAsync(this);
	    	
	    	LoadControls();
    	
    	} catch (Exception exc) {
    		ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onCreate", false);
    	}
    	
    }
    
    private void LoadControls() {

    	try {
    		
	    	// Control
	    	bottomBar = (LinearLayout) findViewById(R.id.bottomBar);
	    	bottomBarLeft = (LinearLayout) findViewById(R.id.bottomBarLeft);
	    	bottomBarRigth = (LinearLayout) findViewById(R.id.bottomBarRigth);
	    	imgBarRigth = (ImageButton) findViewById(R.id.imgBarRigth);
	    	imgBarLeft = (ImageButton) findViewById(R.id.imgBarLeft);
	    	
	    	// RadioGruop - MapType
	    	rgGroupMapType = (RadioGroup) findViewById(R.id.rgGroupMapType);
	    	// Each radio button selects one Google map type; any other checked id leaves the type
	    	// as it is.
	    	rgGroupMapType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if (checkedId == R.id.rbNormal) {
						googleMaps.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					} else if (checkedId == R.id.rbHybrid) {
						googleMaps.setMapType(GoogleMap.MAP_TYPE_HYBRID);	
					} else if (checkedId == R.id.rbSatelite) {
						googleMaps.setMapType(GoogleMap.MAP_TYPE_SATELLITE);	
					} else if (checkedId == R.id.rbTerrain) {
						googleMaps.setMapType(GoogleMap.MAP_TYPE_TERRAIN);						
					}				
				}
			});
	    	
	    	// Button - MapType
	    	imgMapType = (ImageButton) findViewById(R.id.imgMapType);
	    	// Shows or hides the map-type radio group on each tap.
	    	imgMapType.setOnClickListener(new View.OnClickListener() {
	    		@Override
				public void onClick(View v) {
	    			
	    			if (rgGroupMapType.getVisibility() == View.VISIBLE)
	    				rgGroupMapType.setVisibility(View.GONE);
	    			else
	    				rgGroupMapType.setVisibility(View.VISIBLE);
	    			
	    		}
	    	});
	    	
	    	// Button - Right
	    	imgBarRigth.setOnClickListener(new View.OnClickListener() {
	    		@Override
				public void onClick(View v) {
	    			
	    			
	    		}
	    	});
	    	
	    	// Button - Left
	    	imgBarLeft.setOnClickListener(new View.OnClickListener() {
	    		@Override
				public void onClick(View v) {
	    			
	    			
	    		}
	    	});
	    	
	    	// ListUnits
	    	btnUnitList = (ImageView) findViewById(R.id.btnUnitList);
	    	btnUnitListCancel = (ImageView) findViewById(R.id.btnUnitListCancel);
	    	lyListUnits = (LinearLayout) findViewById(R.id.lyListUnits);
	    	
	    	// Si la send es para este layout
	    	enumGenericMapType type = 
	    			enumGenericMapType.fromInteger(bundle.getInt("type"));
	    	
	    	// Only the trace type gets the list panel, its gestures and the adapter; other types
	    	// keep the layout's default panel state.
	    	if (type == enumGenericMapType.ViewPointsTrace) {
	    		
		    	lyListUnits.setVisibility(View.VISIBLE);
		    	
		    	// Button - List
		    	btnUnitList.setOnClickListener(new View.OnClickListener() {
		    		@Override
					public void onClick(View v) {
		    			
		    			ViewGroup.LayoutParams params = lyListUnits.getLayoutParams();
		                Display display = getWindowManager().getDefaultDisplay();
		                Point size = new Point();
		                display.getSize(size);
		                // Expands the panel to half the display width, for example 540 px on a
		                // 1080 px wide screen. The open button is hidden while the panel is
		                // expanded.
		                params.width = size.x / 2;
		                btnUnitList.setVisibility(View.GONE);
		                
		    			lyListUnits.setLayoutParams(params);
		    			
		    		}
		    	});
		    	
		    	// Button - Slide List
		    	btnUnitList.setOnTouchListener(new View.OnTouchListener() {	

		    		// Touch position recorded on ACTION_DOWN
		    		float curX = 0, curY = 0;

		    	    // Returning false leaves the gesture to the button, so a tap reaches its click
		    	    // listener; a leftward drag (dx < 0) from the ACTION_DOWN point opens the list too.
		    	    public boolean onTouch(View v, MotionEvent event) {

		    	        // ACTION_DOWN stores the start point and ACTION_MOVE compares each new
		    	        // position with it. ACTION_UP does nothing.
		    	        switch (event.getAction()) {
		    	            case MotionEvent.ACTION_DOWN:
		    	                curX = event.getX();
		    	                curY = event.getY();
		    	                break;
		    	            case MotionEvent.ACTION_MOVE:
		    	                float newX = event.getX();
			    	            float newY = event.getY();
			    	            float dx = newX - curX;
			    	            float dy = newY - curY;
			    	            // Any leftward movement opens the panel. For example, a press at
			    	            // x=80 that moves to x=60 gives dx=-20 and expands the list to
			    	            // half the screen.
			    	            if (dx < 0) {
			    	            	
			    	    			ViewGroup.LayoutParams params = lyListUnits.getLayoutParams();
			    	                Display display = getWindowManager().getDefaultDisplay();
			    	                Point size = new Point();
			    	                display.getSize(size);
			    	                params.width = size.x / 2;
			    	                btnUnitList.setVisibility(View.GONE);
			    	                
			    	    			lyListUnits.setLayoutParams(params);
			            		} 
		    	                break;
		    	            case MotionEvent.ACTION_UP:
		    	            	break;
		    	        }

		    	        return false;
		    	    }
		    	});
		    	
		    	// Cancel
		    	btnUnitListCancel.setOnClickListener(new View.OnClickListener() {
		    		@Override
					public void onClick(View v) {
		    			
		    			ViewGroup.LayoutParams params = lyListUnits.getLayoutParams();
		                // Collapses the panel back to the open button's width and shows that
		                // button again, which undoes the expand steps.
		                params.width = btnUnitList.getLayoutParams().width;
		                btnUnitList.setVisibility(View.VISIBLE);
		                
		    			lyListUnits.setLayoutParams(params);
		    			
		    		}
		    	});
		    	
		    	// Adapter
		    	adapter = new GenericAdapter(this, R.layout.item_simple_list_map, new ArrayList<Object>(), 0) {

					// Fills one row with the event name, then the event date and address on two
					// lines. The icon comes from UnitsLocator using the event code and heading. A
					// failure is published and leaves that row partly filled.
					@Override
					protected void LoadItemView(View v, Object obj, int position) {
						
						try {
							
							Units item = (Units) obj;
							
							TextView txtItemList = (TextView) v.findViewById(R.id.txtItemList);
							txtItemList.setText(item.EventName);
							
							TextView txtItemSubList = (TextView) v.findViewById(R.id.txtItemSubList);
							txtItemSubList.setText(item.EventDate + System.getProperty("line.separator") + item.Address);
							
							ImageView imgIcon = (ImageView) v.findViewById(R.id.imgIcon);
							imgIcon.setImageDrawable(UnitsLocator.getIconEventDrawable(GenericMap.this, item.EventCode, item.Direction));
							
						} catch (Exception exc) {
							ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "LoadItemView");
						}
						
					}

					@Override
					protected boolean ContainsString(Object obj, CharSequence constraint) {
						// Filtering is a case-insensitive prefix match on the item's toString().
						return obj.toString().toLowerCase().startsWith(constraint.toString().toLowerCase());
					}
			    	
			    };
			    
			    ListView listView = (ListView) findViewById(R.id.listview);
		        listView.setAdapter(adapter);
		        
		        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        	@Override
		        	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

		        		try {
		        			
		        			// Centres the camera on the tapped unit at zoom 15, the same close
		        			// zoom used for single points and as the cap after fitting bounds.
		        			Units item = (Units) adapter.getItem(position);
		        			
		        			// Mueve las camara del mapa a las coordenadas
		        			CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(item.Latitude, item.Longitude), 15);
		                    googleMaps.animateCamera(cu);
		                    
		        		} catch (Exception exc) {
		        			ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onItemClick");
		        		}

		        	}
		        });
	    	}
	    	
    	} catch (Exception exc) {
    		ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "LoadControls");
    	}

    }
    
	/**
	 * Keeps the map for the other listeners and installs the info-window, marker, map-click and
	 * info-window-click handlers. It then draws the units for the requested type and registers the
	 * load callback that fits the camera.
	 */
	@Override
	public void onMapReady(final GoogleMap googleMap) {
		
		try {
			
		    googleMaps = googleMap;
			googleMap.getUiSettings().setMapToolbarEnabled(false);	
		
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			
			// Removes any markers and lines already on the map before the units are added.
			googleMap.clear();
			
			// Custom layout for the maker
			CustomMakerAdapter customInfoWindow = new CustomMakerAdapter(getLayoutInflater());
			// Info windows are drawn by CustomMakerAdapter using this activity's layout inflater.
			googleMap.setInfoWindowAdapter(customInfoWindow);
			
			// Oculta los controles de google (para abrir la ap en native)
			googleMap.getUiSettings().setMapToolbarEnabled(false);
	
			// Marker click keeps the default behaviour
			googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
		        @Override
		        public boolean onMarkerClick(Marker marker) {
		        	     	
		            // Returning false lets the map keep its default tap handling, which opens the
		            // marker's info window.
		            return false;
		        }
		    });
			
			// Map click collapses the units list
			googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
		        @Override
		        public void onMapClick(LatLng point) {
		        	
		        	// Si la send es para este layout
			    	enumGenericMapType type = 
			    			enumGenericMapType.fromInteger(bundle.getInt("type"));
			    	
			    	// For the trace type, a tap on the map collapses the list panel the same way
			    	// the cancel button does.
			    	if (type == enumGenericMapType.ViewPointsTrace) {
			    		
				        ViewGroup.LayoutParams params = lyListUnits.getLayoutParams();
		                params.width = btnUnitList.getLayoutParams().width;
		                btnUnitList.setVisibility(View.VISIBLE);
		                
		    			lyListUnits.setLayoutParams(params);
			    	}
		        }
		    });
		
			// Info window click opens the unit details
			googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				 @Override
				 public void onInfoWindowClick(Marker marker) {
					 
					 try {
						 
						 // title => info
						 String[] data = marker.getTitle().split("=");
						 
						 // Localiza la unidad seleccionada
						 Units unitSelected = null;
						 // Marker titles hold the unit fields separated by "=", and the unit ID is
						 // always at index 6. For example, "U1=Main St=40=90=Stop=10:00=77" splits
						 // into seven parts, so data[6] is "77".
						 for (Units item : resultList) {
							 if (data[6].equals(item.ID)) {
								 unitSelected = item;
								 break;
							 }
						 }
						 
						 // When no loaded unit has that ID, the tap does nothing.
						 if (unitSelected == null)
							 return;
						 
				        Intent intent = new Intent(GenericMap.this, ListResults.class);
				        // Opens ListResults in unit-details mode with the selected unit. A
				        // "title_detail" extra, if present, becomes that screen's title.
				        intent.putExtra("type", ListResults.enumResultType.UnitsDetails);
				        intent.putExtra("unitInfo", unitSelected);
				        
				        if (bundle.containsKey("title_detail"))
				        	intent.putExtra("title", bundle.getString("title_detail"));
				        
				        // Start an activity for result
				        startActivityForResult(intent, 1002);
				        
					 } catch (Exception exc) {
						 ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "googleMap.setOnInfoWindowClickListener", false);
					 }
				 }
			});

			// Si la send es para este layout
			enumGenericMapType type = 
					enumGenericMapType.fromInteger(bundle.getInt("type"));
	    	
	    	// data
	    	resultList = (ArrayList<Units>) bundle.get("data");
	    	// None draws nothing and leaves bounds as it was.
	    	switch (type) {
	    	case None:
		    	break;
		    	
	    	case ViewPointsTrace:
	    		
	    		// Actualiza el listado de units
	    		adapter.SetData(resultList);
	    		// Fills the side list with the same units that become markers.
	    		adapter.notifyDataSetChanged();
	    		
	    		// Polyline
		    	PolylineOptions rectOptions = new PolylineOptions();
		    	
		    	// Add all point
		    	for (int i = 0; i < resultList.size(); i++) {
		    		
		    		Units item = resultList.get(i);
		    
		    		// Every traced point widens the bounds and is added as a marker and a polyline
		    		// vertex in list order, so the route links consecutive points. With an empty
		    		// list, build() throws IllegalStateException; the outer catch publishes it and
		    		// the load callback is never registered.
		    		builder.include(new LatLng(item.Latitude, item.Longitude));
		    		
		    		// The title packs seven fields joined by "=", with the ID last at index 6. The
		    		// info window adapter and click handler read it back by position.
		    		googleMap.addMarker(new MarkerOptions()
		    			.position(new LatLng(item.Latitude, item.Longitude))
		    		    .title(item.ShortName + "=" + item.Address + "=" + item.Speed + "=" 
				    	    	+ item.Direction + "=" + item.EventName + "=" + item.EventDate + "=" 
				    	    	+ item.ID)
				  	    .snippet(item.Address)
				  	    .icon(UnitsLocator.getIconEventMaker(item.EventCode, item.Direction))
		    		);
		    		
		    		// Ruta entre puntos de la ruta
		    		rectOptions.add(new LatLng(item.Latitude, item.Longitude));
			    		
		    	}
		    			  
		    	// Location ruta a travez del mapa
		    	googleMaps.addPolyline(rectOptions.width(3).color(Color.BLUE).geodesic(true));
		    			    			    	
		    	bounds = builder.build();
		    	
	    		break;
	    		
	    	// No bounds fitting here. Each point animates the camera to itself at zoom 15, so with
	    	// several points the view ends on the last one.
	    	case ViewPoint:

	    		// No enfoca los bounds
	    		bounds = null;
	    		
	    		// Add all point
		    	for (int i = 0; i < resultList.size(); i++) {
		    		
		    		Units item = resultList.get(i);
		    
		    		builder.include(new LatLng(item.Latitude, item.Longitude));
		    		
		    		googleMap.addMarker(new MarkerOptions()
		    			.position(new LatLng(item.Latitude, item.Longitude))
		    		    .title(item.ShortName + "=" + item.Address + "=" + item.Speed + "=" 
				    	    	+ item.Direction + "=" + item.EventName + "=" + item.EventDate + "=" 
				    	    	+ item.ID + "=" + item.DriverName)
				  	    .snippet(item.Address)
				  	    .icon(UnitsLocator.getIconEventMaker(item.EventCode, item.Direction))
		    		);
		    		
		    		CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(item.Latitude, item.Longitude), 15);
		            googleMaps.animateCamera(cu);
					
		    	}
	    		
	    		break;
	    	}	    	
	    	
	    	// Permite establecer la vista deseada una ves cargado el mapa
	    	googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
	    	    
	    		@Override
	    	    public void onMapLoaded() {
	    			
	    			try {
	    		    	
		    			// Fitting waits for the map to finish loading, when its size is known. The
		    			// fit applies only when the trace branch set bounds.
		    			if (bounds != null) {
		    		    	
		    		    	// Keeps 200 px between the outermost markers and the map edges.
		    		    	int padding = 200; 
		    		    	CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
		    		    	// Moved at once, so the zoom read below is the fitted one.
		    		    	googleMaps.moveCamera(cu);
		    		    	
		    		    	// Se localiza el Zoom... cuando llega a cierto nivel se hacerca...
		    				CameraPosition camera = googleMaps.getCameraPosition();
		    				
		    				// Limits the fitted zoom to 15. For example, points a few metres apart
		    				// would fit at about zoom 20 and are then animated out to 15.
		    				if (camera.zoom > 15)
		    					googleMaps.animateCamera(CameraUpdateFactory.zoomTo( 15 ));
		    			}
	    		    	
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
    	
        // Clears the menu before the base class builds it, so this screen shows none of the items
        // added earlier.
        menu.clear();
        
        return super.onCreateOptionsMenu(menu);
        
    }

    /*
     *  Evento cuando se sleecciona una opcion del menu superior
     */
    public boolean onOptionsItemSelected(MenuItem item) {
       
    	// The toolbar back arrow closes the screen with RESULT_CANCELED and an empty intent. The
    	// method reports every item as handled.
    	if (item.getItemId() == android.R.id.home) {
    		
    		Intent intent = new Intent();
			setResult(RESULT_CANCELED, intent);
			finish();
    		
    	}

        super.onOptionsItemSelected(item);
        
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	// Clears any entries before the base class builds the context menu.
    	menu.clear();
    	
    	super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	
    	// Context item handling is left entirely to the base class.
    	return super.onContextItemSelected(item);
    }

}
