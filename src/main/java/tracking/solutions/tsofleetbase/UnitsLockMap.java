/*
 * Shows one locked unit on a map next to its geofence and lets the user unlock it. onCreate picks
 * the map fragment, reusing a camera position saved in Registry when present, then requests the
 * map and wires the map type controls. onMapReady reads the UnitLockStatus passed as unitLockInfo
 * and draws the unit marker, the geofence circle and a line between them. Once the map has loaded,
 * it fits the camera to both points. The Unlock menu item runs AsyncTask_UnlockUnit, which sends
 * the stored Token and the unit's ID and, on a confirmed unlock, returns RESULT_OK and closes the
 * screen.
 */
package tracking.solutions.tsofleetbase;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.Registry;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.UnitLockStatus;

/**
 * The map arrives through OnMapReadyCallback; the map, unitStatus and the dialog are shared
 * between the callbacks and the unlock task.
 */
public class UnitsLockMap extends ActivityBase implements OnMapReadyCallback {
    Bundle bundle;
    RadioGroup rgGroupMapType;
    LinearLayout bottomBar, bottomBarLeft, bottomBarRigth;
    ImageButton imgBarLeft, imgBarRigth;
    ImageButton imgMapType;
    /**
     * Dialog of the running unlock task, shared with onDestroy so either can close it.
     */
    ProgressDialog progressDialog;
    /**
     * Set only in onMapReady; the map type listener calls it, so a type change needs the map to be
     * ready.
     */
    GoogleMap googleMaps;

    /**
     * Read from the intent in onMapReady; the info window click and the unlock task both use it.
     */
    UnitLockStatus unitStatus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_generic_map);
        ChangeActionBar(R.drawable.icon_back_white, R.color.blue_tso, R.color.white_tso, getString(R.string.unit_lock), false, true);
        ToolbarColor(R.color.blue_tso);

        // Map fragment declared in the layout, used as is when no camera was saved.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        // Reuse the last camera position when one was saved
        CameraPosition camera = (CameraPosition) Registry.GetInstance().GetAttribute("lastZoom");
        // With a saved camera a new fragment is built with that starting position and added to the
        // same container, and the map is requested from it instead.
        if (camera != null) {
            mapFragment = SupportMapFragment.newInstance(new GoogleMapOptions().camera(camera));
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.map, mapFragment, "");
            fragmentTransaction.commit();
        }

        // Everything drawn on the map waits for onMapReady, which receives the map later.
        mapFragment.getMapAsync(this);
        // Extras are kept for onMapReady, which takes unitLockInfo from them.
        bundle = this.getIntent().getExtras();
        LoadControls();
    }

    private void LoadControls() {
        //region MapType
        bottomBar = (LinearLayout) findViewById(R.id.bottomBar);
        bottomBarLeft = (LinearLayout) findViewById(R.id.bottomBarLeft);
        bottomBarRigth = (LinearLayout) findViewById(R.id.bottomBarRigth);
        imgBarRigth = (ImageButton) findViewById(R.id.imgBarRigth);
        imgBarLeft = (ImageButton) findViewById(R.id.imgBarLeft);
        rgGroupMapType = (RadioGroup) findViewById(R.id.rgGroupMapType);

        // Each radio button selects one Google Maps type; any other id is ignored.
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

        imgMapType = (ImageButton) findViewById(R.id.imgMapType);
        imgMapType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button only toggles whether the map type choices are visible.
                if (rgGroupMapType.getVisibility() == View.VISIBLE)
                    rgGroupMapType.setVisibility(View.GONE);
                else
                    rgGroupMapType.setVisibility(View.VISIBLE);
            }
        });
        //endregion
        imgBarRigth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        imgBarLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMaps = googleMap;

        try {
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            // Starts from an empty map before the marker, circle and line are added.
            googleMap.clear();

            CustomMakerAdapter customInfoWindow = new CustomMakerAdapter(getLayoutInflater());
            googleMap.setInfoWindowAdapter(customInfoWindow);

            googleMap.getUiSettings().setMapToolbarEnabled(false);
            // Returning false keeps the map's default marker behaviour, which centres the marker
            // and opens its info window.
            googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    return false;
                }
            });

            googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override

                public void onInfoWindowClick(Marker marker) {

                    String info[] = marker.getTitle().split("=");
                    // Opens ListResults in UnitsDetails mode and passes the whole unitStatus
                    // object, with request code 1002.
                    Intent intent = new Intent(UnitsLockMap.this, ListResults.class);
                    intent.putExtra("type", ListResults.enumResultType.UnitsDetails);
                    intent.putExtra("unitInfo", unitStatus);
                    startActivityForResult(intent, 1002);
                }
            });

            // This is the UnitLockStatus UnitsLock put under unitLockInfo. builder collects this
            // position and the geofence centre for the later camera fit.
            unitStatus = (UnitLockStatus) bundle.get("unitLockInfo");
            builder.include(new LatLng(unitStatus.Latitude, unitStatus.Longitude));
            // The title joins seven fields with = between them, such as
            // name=address=speed=direction=event=date=id. The snippet repeats the address, and
            // UnitsLocator picks the icon from the event code and direction.
            googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(unitStatus.Latitude, unitStatus.Longitude))
                    .title(
                            unitStatus.ShortName + "=" +
                                    unitStatus.Address + "=" +
                                    unitStatus.Speed + "=" +
                                    unitStatus.Direction + "=" +
                                    unitStatus.EventName + "=" +
                                    unitStatus.EventDate + "=" +
                                    unitStatus.ID
                    )
                    .snippet(unitStatus.Address)
                    .icon(UnitsLocator.getIconEventMaker(unitStatus.EventCode, unitStatus.Direction))
            );

            //pinto el circulo
            googleMaps.addCircle(new CircleOptions()
                    .center(new LatLng(unitStatus.GeofenceLatitude, unitStatus.GeofenceLongitude))
                    .radius(112.6) // in metres
                    .strokeWidth(2)
                    .strokeColor(Color.RED)
                    .fillColor(Color.parseColor("#4DFF0000")));
            //Borde rojo #FFFF0000
            //color relleno #4DFF0000

            builder.include(new LatLng(unitStatus.GeofenceLatitude, unitStatus.GeofenceLongitude));
            // Together with the 112.6 metre circle drawn around the geofence centre, this geodesic
            // red line shows the unit's distance from that centre.
            googleMaps.addPolyline(new PolylineOptions()
                    .add(new LatLng(unitStatus.GeofenceLatitude, unitStatus.GeofenceLongitude), new LatLng(unitStatus.Latitude, unitStatus.Longitude))
                    .width(3)
                    .color(Color.RED)
                    .geodesic(true));

            // The camera fit waits for onMapLoaded because newLatLngBounds needs the map to have
            // been laid out; by then builder holds both points.
            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    // 200 pixels stay free on each side, so both points sit inside the visible
                    // area.
                    int padding = 200; // offset from edges of the map in pixels
                    try {
                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
                        googleMaps.animateCamera(cu);
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
            });
        } catch (Exception exc) {
            // Any failure while drawing is printed, and the map keeps whatever was drawn before
            // it.
            exc.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first leaves only the Unlock item in the menu.
        menu.clear();

        menu.add(0, 0, 0, getString(R.string.unlock)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The back arrow returns RESULT_CANCELED; UnitsLock reloads its list for any result.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
        }

        // Unlock is matched by its title, and each tap starts a new task, since an AsyncTask runs
        // only once.
        if (getString(R.string.unlock).equals(item.getTitle())) {
            AsyncTask_UnlockUnit asyncLoad = new AsyncTask_UnlockUnit();
            asyncLoad.execute();
        }

        super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.clear();
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // A task still running closes its dialog here, while its window still exists; its own
        // dismiss after the screen is gone then does nothing.
        if (progressDialog != null)
            progressDialog.dismiss();
        super.onDestroy();
    }

    private class AsyncTask_UnlockUnit extends AsyncTask<Context, String, Integer> {
        /**
         * Answer of setUnitUnlock; it is read only when the server outcome is OK.
         */
        boolean resultBolean;
        private String serverMessage = "";

        @Override
        protected void onPreExecute() {
            // Stored in the activity field so onDestroy can close it if the screen closes first.
            progressDialog = ProgressDialog.show(UnitsLockMap.this, "", getString(R.string.sending_message), true);
        }

        @Override
        protected Integer doInBackground(Context... context) {
            // -1 remains when OperationLogic leaves no result object.
            int result = -1;
            try {
                Registry r = Registry.GetInstance();
                OperationLogic unitsBL = new OperationLogic();

                // Sends the unitStatus read in onMapReady, with the token kept in Registry.
                resultBolean = unitsBL.setUnitUnlock(r.GetAttributeAsString("Token"), unitStatus.ID);
                // The outcome comes from the result object left on OperationLogic, separate from
                // the boolean answer.
                beRestCallResult rs = unitsBL.result;
                if (rs != null) {
                    result = rs.ErrorCode.getValue();
                    if (rs.ErrorCode != beRestCallResult.enumErrorCode.OK)
                        serverMessage = rs.Result;
                }
            } catch (Exception exc) {
                ExceptionManager.Publish(exc, getClass().getSimpleName(), "doInBackground");
                // Code 10 reaches onPostExecute like any server code; the progress update only
                // calls the base method.
                publishProgress("MSG", "10");
                result = 10;
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            try {
                super.onProgressUpdate(values);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            try {
                super.onPostExecute(result);
                // The code is mapped back to the enum; codes not listed show nothing and only
                // close the dialog.
                beRestCallResult.enumErrorCode errorCode = beRestCallResult.enumErrorCode.fromInteger(result);
                switch (errorCode) {
                    case OK:
                        // An OK call can still report no unlock. Only true ends the screen with
                        // RESULT_OK, which makes UnitsLock reload its list.
                        if (resultBolean) {
                            ShowToast(getString(R.string.unit_unlock), ToastType.Succeed);
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            ShowToast(getString(R.string.unit_not_unlock), ToastType.Warning);
                        }
                        break;

                    case SERVERMESSAGE:
                        ShowToast(serverMessage, ToastType.Warning);
                        break;

                    case CONNECTION_ERROR:
                    case CONNECTION_DISABLED:
                    case REQUEST_EXCEPTION:
                    case RESPONSE_INVALID:
                        ShowToast(getString(R.string.error_connection), ToastType.Warning);
                        break;
                }
            } catch (Exception exc) {
                ExceptionManager.Publish(exc, getClass().getSimpleName(), "onPostExecute");
            } finally {
                // Runs even when handling the result throws, so the dialog is closed on every path
                // out of this method.
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        }

    }
}
