/*
 * Displays the details of one unit as label/value rows and offers a menu action that opens a
 * street view for that unit. onCreate reads the launching extras, sets the title and calls
 * LoadControls, which turns the Units object under "unitInfo" into two-element string arrays and
 * binds them to the list through a GenericAdapter subclass. The same extra is read again when the
 * street view item is chosen, so the Units object must stay in bundle for the life of the screen.
 */
package tracking.solutions.tsofleetbase;

import adapters.GenericAdapter;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import exceptions.ExceptionManager;

import general.ActivityBase;

import java.util.ArrayList;

import tracking.solutions.tsofleetbase.entities.Units;

public class ListResults extends ActivityBase {

    /**
     * Enum for Results types
     */
    public enum enumResultType {
        /**
         * The integer Value is what callers pass under the lowercase "type" extra.
         */
        UnitsDetails(0),
        MULTIPLE(1);

        public int Value = 0;

        enumResultType(int val) {
            Value = val;
        }

        /**
         * An unmatched number falls back to UnitsDetails, so a caller sending 5 still gets the
         * unit details screen.
         */
        public static enumResultType fromInteger(int val) {
            enumResultType[] values = enumResultType.values();
            for (int i = 0; i < values.length; i++) {
                if (values[i].Value == val)
                    return values[i];
            }
            return enumResultType.UnitsDetails;
        }
    }
    /**
     * list adapter
     */
    GenericAdapter adapter;
    /**
     * list view
     */
    ListView listView;
    /**
     * progress dialog
     */
    ProgressDialog progressDialog;

    /** Bundle obj for getting extra data from explicit intent. */
    Bundle bundle;

    /** variable to hold the type of result. */
    enumResultType type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every step runs inside one try, so a missing extra or layout problem is published
        // instead of ending the activity, leaving the screen partly set up.
        try {
            setContentView(R.layout.activity_list_results);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            ToolbarColor(R.color.blue_tso);

            bundle = getIntent().getExtras();
            type = enumResultType.fromInteger(bundle.getInt("type"));

            // The unit-details string is only the default; a "title" extra replaces it whenever
            // the key is present, even if its value is null.
            String title = getString(R.string.unit_details);

            if (bundle.containsKey("title")) {
                title = bundle.getString("title");
            }

            ChangeActionBar(R.drawable.icon_back_white, R.color.blue_tso, R.color.white_tso, title, false, true);
            LoadControls();
        }
        catch (Exception exc) {
            ExceptionManager.Publish(exc, getClass().getSimpleName(), "onCreate", false);
        }
    }

    /**
     * Method for load UI-controls
     */
    private void LoadControls() {

        try {
            listView = (ListView) findViewById(R.id.listview);

            switch (type)
            {
                // MULTIPLE has no case here, so for it the list stays without an adapter.
                case UnitsDetails:
                    // If "unitInfo" is absent, unit is null, the first field access below throws
                    // and the outer catch publishes it, leaving an empty list.
                    final Units unit = (Units) bundle.get("unitInfo");
                    ArrayList<Object> listDetail = new ArrayList<Object>();

                    // Each row is a two-element array: index 0 holds the localised label and index
                    // 1 the unit's value, in this fixed order from unit name down to event name.
                    listDetail.add(new String[] { getString(R.string.unit), unit.ShortName });
                    listDetail.add(new String[] { getString(R.string.driver), unit.DriverName });
                    listDetail.add(new String[] { getString(R.string.lp), unit.LicensePlate });
                    listDetail.add(new String[] { getString(R.string.address), unit.Address });
                    listDetail.add(new String[] { getString(R.string.land_mark), unit.Landmark });
                    listDetail.add(new String[] { getString(R.string.speed), unit.Speed });
                    listDetail.add(new String[] { getString(R.string.direction), unit.Direction });
                    listDetail.add(new String[] { getString(R.string.event_date), unit.EventDate });
                    // Concatenating with an empty string turns the coordinate into text so it fits
                    // the String array.
                    listDetail.add(new String[] { getString(R.string.latitude), "" + unit.Latitude });
                    listDetail.add(new String[] { getString(R.string.longitude), "" + unit.Longitude });
                    listDetail.add(new String[] { getString(R.string.event_name), unit.EventName });

                    adapter = new GenericAdapter(ListResults.this, R.layout.item_detail_list, new ArrayList<Object>(), 0) {
                        @Override
                        protected void LoadItemView(View v, Object obj, int position) {
                            try {
                                // Rows must be String arrays of at least two entries, as built
                                // above; anything else throws and is only printed.
                                String[] item = (String[]) obj;
                                TextView txtItemTitle = (TextView) v.findViewById(R.id.txtItemTitle);
                                txtItemTitle.setText(item[0]);
                                TextView txtItemDetail = (TextView) v.findViewById(R.id.txtItemDetail);
                                txtItemDetail.setText(item[1]);
                            } catch (Exception exc) {
                                exc.printStackTrace();
                            }
                        }

                        @Override
                        protected boolean ContainsString(Object obj, CharSequence constraint) {
                            return true;
                        }
                    };

                    listView.setAdapter(adapter);
                    adapter.SetData(listDetail);
                    break;
            }
        }
        catch (Exception exc) {
            ExceptionManager.Publish(exc, getClass().getSimpleName(), "LoadControls", false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        // Only UnitsDetails gets the street view item, always shown in the action bar; its id is
        // 0, so selection below matches it by title instead.
        switch (type) {
            case UnitsDetails:
                menu.add(0, 0, 0, getString(R.string.street_view)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                break;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Home finishes with RESULT_CANCELED, but the title check below still runs for the
            // same item.
            if (item.getItemId() == android.R.id.home) {
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
            }
            // Matches the localised street view text, then forwards the same Units extra to
            // StreetViewMap with request code 101.
            if (item.getTitle().equals(getString(R.string.street_view))) {
                Intent intent = new Intent(ListResults.this, StreetViewMap.class);
                Units unit = (Units) bundle.get("unitInfo");
                intent.putExtra("unitInfo", unit);
                startActivityForResult(intent, 101);
            }
        }
        catch (Exception exc) {
            ExceptionManager.Publish(exc, getClass().getSimpleName(), "onOptionsItemSelected", false);
        }
        // The base handler is called for every item, and true is returned whatever happened above.
        super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The context menu is cleared before the base class builds it, so none of its earlier
        // items remain.
        menu.clear();
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

}
