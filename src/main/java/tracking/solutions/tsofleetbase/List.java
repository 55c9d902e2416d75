/*
 * Shows one read-only list whose row layout, title and data all depend on an integer list type
 * passed in the launching intent. onCreate reads the extras into bundle and the type, then
 * LoadControls builds a GenericAdapter subclass for that type, binds it to the ListView and hands
 * it the list stored in the extras. Only the simple-select type returns anything: tapping a row
 * sends the item back as the activity result. The home button ends every type with
 * RESULT_CANCELED.
 */
package tracking.solutions.tsofleetbase;

import adapters.GenericAdapter;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import exceptions.ExceptionManager;

import general.ActivityBase;

import java.io.Serializable;
import java.util.ArrayList;

import tracking.solutions.tsofleetbase.entities.GarminMessage;
import tracking.solutions.tsofleetbase.entities.WorkOrders;

public class List extends ActivityBase {

    /**
     * Enum for list types
     */
    public enum enumListType {
        /**
         * Value is the integer that callers put under the "Type" extra; fromInteger turns it back
         * into a constant.
         */
        NONE(0),
        MOBILITY_DIRECTOR_HISTORY(1),
        WORK_ORDERS_SEARCH(2),
        SIMPLE_SELECT(3);

        public int Value = 0;

        enumListType(int val) {
            Value = val;
        }

        /**
         * Scans the constants linearly and falls back to NONE for any unmatched number, so 7
         * yields NONE and LoadControls then builds no adapter.
         */
        public static enumListType fromInteger(int val) {
            enumListType[] values = enumListType.values();
            for (int i = 0; i < values.length; i++) {
                if (values[i].Value == val)
                    return values[i];
            }
            return enumListType.NONE;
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
    public ProgressDialog progressDialog;

    /**
     * data
     */
    Object value;

    /** Bundle obj for getting extra data from explicit intent. */
    Bundle bundle;

    /** Context Menu info object. */
    AdapterView.AdapterContextMenuInfo info;

    /** variable to hold the type of list. */
    enumListType type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first because LoadControls looks up R.id.listview and
        // R.id.emptyElement in it.
        setContentView(R.layout.fragment_list);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ToolbarColor(R.color.blue_tso);

        // The extras must be read before LoadControls runs, since it takes both the type and the
        // data from bundle; an absent "Type" key reads as 0, which maps to NONE and leaves only
        // the empty view.
        bundle = getIntent().getExtras();
        type = enumListType.fromInteger(bundle.getInt("Type"));
        LoadControls();
    }

    /**
     * Method for load UI-controls
     */
    private void LoadControls() {
        listView = (ListView)findViewById(R.id.listview);
        // With no adapter or an empty data list, the list view shows the emptyElement view instead
        // of rows.
        listView.setEmptyView(findViewById(R.id.emptyElement));

        // NONE has no case, so for it no adapter, title or click handler is set.
        switch (type) {
            case MOBILITY_DIRECTOR_HISTORY:
                ChangeActionBar(R.drawable.icon_back_white, R.color.blue_tso, R.color.white_tso, getString(R.string.notification),false, true);
                adapter = new GenericAdapter(List.this, R.layout.item_message_list, new ArrayList<Object>(), 0) {
                    @Override
                    protected void LoadItemView(View v, Object obj, int position) {
                        try{
                            // Each item must be a GarminMessage; any other object throws here, the
                            // exception is only printed and the row is left unfilled.
                            GarminMessage item = (GarminMessage) obj;
                            TextView txtItemMessageDate = (TextView)v.findViewById(R.id.txtItemMessageDate);
                            txtItemMessageDate.setText(item.date);
                            TextView txtItemMessage = (TextView)v.findViewById(R.id.txtItemMessage);
                            txtItemMessage.setText(item.message);
                            TextView txtItemMessageFrom = (TextView)v.findViewById(R.id.txtItemMessageFrom);
                            txtItemMessageFrom.setText(item.userName);
                        }
                        catch(Exception exc)
                        {
                            exc.printStackTrace();
                        }
                    }
                    @Override
                    protected boolean ContainsString(Object obj, CharSequence constraint) {
                        // Answers true for every item and every constraint, so this check never
                        // excludes a row.
                        return true;
                    }
                };
                listView.setAdapter(adapter);

                // This type expects its list under the capitalised "Data" key, while SIMPLE_SELECT
                // reads lowercase "data"; the cast is unchecked, so a wrong element type only
                // shows up later in LoadItemView.
                ArrayList<GarminMessage> listMesagesHistory = (ArrayList<GarminMessage>)bundle.get("Data");
                adapter.SetData(listMesagesHistory);
                // Tells the list view to redraw its rows from the data just handed to the adapter.
                adapter.notifyDataSetChanged();
                break;

            case WORK_ORDERS_SEARCH:
                ChangeActionBar(R.drawable.icon_back_white, R.color.blue_tso, R.color.white_tso, getString(R.string.work_orders),false, true);

                adapter = new GenericAdapter(List.this, R.layout.item_work_order_list, new ArrayList<Object>(), 0) {
                    @Override
                    protected void LoadItemView(View v, Object obj, int position) {
                        try{
                            // A non-WorkOrders item throws here and is only printed, leaving that
                            // row unfilled; CustumerName fills the description field.
                            WorkOrders item = (WorkOrders) obj;

                            TextView txtItemWorkOrderTitle = (TextView)v.findViewById(R.id.txtItemWorkOrderTitle);
                            txtItemWorkOrderTitle.setText(item.JobNumber);

                            TextView txtUnitID = (TextView)v.findViewById(R.id.txtUnitID);
                            txtUnitID.setText(item.UnitName);

                            TextView txtDescription = (TextView)v.findViewById(R.id.txtDescription);
                            txtDescription.setText(item.CustumerName);

                            TextView txtDate = (TextView)v.findViewById(R.id.txtDate);
                            txtDate.setText(item.ActiveDate);
                        }
                        catch(Exception exc)
                        {
                            exc.printStackTrace();
                        }
                    }
                    @Override
                    protected boolean ContainsString(Object obj, CharSequence constraint) {
                        return true;
                    }
                };

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1,
                                            int position, long arg3) {
                    }
                });
                listView.setAdapter(adapter);

                ArrayList<WorkOrders> listWorkorders = (ArrayList<WorkOrders>)bundle.get("Data");
                adapter.SetData(listWorkorders);
                adapter.notifyDataSetChanged();
                break;

            case SIMPLE_SELECT:
                // The title comes from the caller's "title" extra instead of a string resource.
                ChangeActionBar(R.drawable.icon_back_white, R.color.blue_tso, R.color.white_tso, bundle.getString("title"),false, true);

                adapter = new GenericAdapter(List.this, R.layout.item_simple_list, new ArrayList<Object>(), 0) {
                    @Override
                    protected void LoadItemView(View v, Object obj, int position) {
                        try{
                            TextView txtItemList = (TextView)v.findViewById(R.id.txtItemList);
                            // Any object works here because the row simply shows its toString
                            // text.
                            txtItemList.setText(obj.toString());
                        }
                        catch(Exception exc)
                        {
                            exc.printStackTrace();
                        }
                    }
                    @Override
                    protected boolean ContainsString(Object obj, CharSequence constraint) {
                        return true;
                    }
                };

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1,
                                            int position, long arg3) {
                        try{
                            // The tapped item goes back to the caller under "result"; it must be
                            // Serializable, otherwise the cast fails, the exception is published
                            // and the activity stays open.
                            Object item = adapter.getItem(position);
                            Intent intent = new Intent();
                            intent.putExtra("result", (Serializable) item);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                        catch(Exception exc)
                        {
                            ExceptionManager.Publish(exc, getClass().getSimpleName(), "onItemClick");
                        }
                    }
                });
                listView.setAdapter(adapter);
                // This type reads its list from the lowercase "data" key.
                adapter.SetData((ArrayList<Object>) bundle.get("data"));
                adapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first leaves the menu without items of its own before the base class handles
        // it.
        menu.clear();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home ends the screen with RESULT_CANCELED and an empty intent, so a caller waiting for a
        // selection gets none; the method reports every item as handled by returning true.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
        }
        super.onOptionsItemSelected(item);
        return true;
    }

}
