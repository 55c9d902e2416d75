/*
 * Shows one of four server-backed lists, chosen by the integer "type" extra: sensor readings,
 * alert events, configured alerts or unit heartbeats. onCreate reads the sensor, the unit and the
 * type from the launching intent. LoadControls then builds a GenericAdapter whose row binding
 * matches that type and starts the matching AsyncTask. Each task shows the shared progressDialog
 * and fetches its list through OperationLogic on a background thread, using the session token held
 * in Registry. It then hands the rows to the shared adapter on the main thread. The options menu
 * opens a filter screen or an add screen, and onActivityResult reruns the fitting task when that
 * screen returns RESULT_OK.
 */
package tracking.solutions.tsofleetbase;

import adapters.GenericAdapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.DateManagement;
import general.Registry;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.HearBeat;
import tracking.solutions.tsofleetbase.entities.SensorAlert;
import tracking.solutions.tsofleetbase.entities.SensorAlertHistory;
import tracking.solutions.tsofleetbase.entities.SensorHistory;
import tracking.solutions.tsofleetbase.entities.Sensors;
import tracking.solutions.tsofleetbase.entities.Units;
import tracking.solutions.tsofleetbase.entities.Users;

import utilities.Utilities;

/**
 * State is set in onCreate and then read by the row binders, the click listeners and the async
 * tasks. Only LoadControls assigns adapter, and every task writes its result into whichever
 * adapter is current when it finishes.
 */
public class SensorListResults extends ActivityBase
{
    /**
     * Shared by all four task kinds. Each onPreExecute stores a new dialog here, and each
     * onPostExecute dismisses the dialog stored here in its finally block.
     */
    ProgressDialog progressDialog;
    /**
     * Read by the click listeners to resolve a tapped position and by every task to install
     * fetched rows, so it must be assigned before any task is started.
     */
    GenericAdapter adapter;
    ListView listView;
    TextView lblSensor;
    LinearLayout lySensor;
    Bundle bundle;
    /**
     * Selects the list kind. It drives the switch in LoadControls, the items added in
     * onCreateOptionsMenu and which task onActivityResult reruns after a filter.
     */
    enumSensorResultType type;
    /**
     * Comes from the "sensorInfo" extra. Its Id keys the history, alert-event and alert requests,
     * and its Name, IsBit, MinValue, MaxValue and Icon shape the header and the rows.
     */
    Sensors sensor;
    /**
     * Comes from the "unitInfo" extra. Only the heartbeat request and the heartbeat add or edit
     * screen use it.
     */
    Units unit;
    /**
     * Request codes passed to startActivityForResult. onActivityResult compares against them to
     * know which screen returned, so the three values must stay distinct.
     */
    int RESULT_FILTER = 1001;
    int RESULT_ADDALERT = 1002;
    int RESULT_ADDHEARTBEAT = 1003;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The layout is set before the try block because LoadControls looks up every view in it.
        // An exception later on, such as missing extras, is published and leaves the screen with
        // its layout but no list.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sensor_list_results);

        try
        {
            // Keeps the soft keyboard hidden when the screen opens, since nothing here takes text
            // input.
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            //Change actionbar color
            ToolbarColor(R.color.blue_tso);

            //Get bundle information
            Bundle bundle = this.getIntent().getExtras();
            // The extras are cast without checks, so a missing key yields null here. Bundle.getInt
            // returns 0 for a missing "type", which fromInteger maps to None.
            this.sensor = (Sensors) bundle.get("sensorInfo");
            this.unit = (Units) bundle.get("unitInfo");
            this.type = enumSensorResultType.fromInteger(bundle.getInt("type"));

            //Change ActionBar title
            ChangeActionBar(R.drawable.icon_back_white, R.color.blue_tso, R.color.white_tso, getString(R.string.sensors), false, true);

            ToolbarColor(R.color.blue_tso);

            // Must run after the extras are read, because its switch and the row binders depend on
            // type and sensor.
            LoadControls();
        }
        catch (Exception exc)
        {
            ExceptionManager.Publish(exc, getClass().getSimpleName(), "onCreate");
        }
    }

    /**
     * Binds the header and the list, then installs an adapter for the current type and starts the
     * first fetch. The None type matches no case, so it leaves the list without an adapter and
     * starts no request.
     */
    private void LoadControls()
    {
        try
        {
            lySensor = (LinearLayout) findViewById(R.id.lySensor);
            lblSensor = (TextView) findViewById(R.id.lblSensor);
            // The header shows the sensor name only when a sensor was passed in. The HeartBeatList
            // case hides the header entirely.
            if (this.sensor != null)
                this.lblSensor.setText(this.sensor.Name);

            //Load listview
            this.listView = (ListView) findViewById(R.id.listview);
            // ListView shows this empty view whenever the adapter has no rows: before the first
            // fetch ends, and after a result that clears the list.
            this.listView.setEmptyView(findViewById(R.id.emptyElement));

            switch (this.type)
            {
                case SensorHistory:
                    // Each adapter starts with an empty list. The async task supplies the rows
                    // later through SetData.
                    this.adapter = new GenericAdapter(this, R.layout.item_simple_list, new ArrayList<>(), 0)
                    {
                        @Override
                        protected void LoadItemView(View v, Object item, int position)
                        {
                            try
                            {
                                //Change values
                                final SensorHistory data = ((SensorHistory) item);

                                TextView txtItemList = (TextView) v.findViewById(R.id.txtItemList);
                                final TextView txtSubItemList = (TextView) v.findViewById(R.id.txtSubItemList);
                                // The first line puts the formatted value in brackets, then the
                                // reading time in the pattern "d MMM yyyy HH:mm".
                                txtItemList.setText("(" + data.ValueFormatted + ") - " + DateManagement.ConvertToString(data.Date.getTime(), "d MMM yyyy HH:mm"));
                                // Bit sensors carry no numeric range, so the range subline is
                                // shown only for other sensors, as the range label followed by
                                // "MinValue - MaxValue".
                                if (!sensor.IsBit) {
                                    txtSubItemList.setVisibility(View.VISIBLE);
                                    txtSubItemList.setText(getString(R.string.range) + ": " + sensor.MinValue + " - " + sensor.MaxValue);
                                }

                                //Load logo
                                final ImageView imgleft = (ImageView) v.findViewById(R.id.imgleft);
                                imgleft.setVisibility(View.VISIBLE);

                                //Get drawable resource by name
                                String imgUrl = "";

                                // An Icon value that contains "http" is treated as a web address
                                // and downloaded. Any other value is turned into a drawable
                                // resource name below.
                                if (sensor.Icon.contains("http")) {
                                    //region Ruta URL
                                    final Thread thread = new Thread(new Runnable() {
                                        public void run() {
                                            HttpURLConnection connection = null;
                                            try {
                                                URL url = new URL(sensor.Icon);
                                                connection = (HttpURLConnection) url.openConnection();
                                                connection.connect();
                                                InputStream input = connection.getInputStream();
                                                final Bitmap bitmap = BitmapFactory.decodeStream(input);
                                                input.close();

                                                // Views may only be changed on the main thread, so
                                                // the decoded bitmap is posted back with
                                                // runOnUiThread.
                                                SensorListResults.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        imgleft.setImageBitmap(bitmap);
                                                    }
                                                });
                                            } catch (Exception exc) {
                                                // A failed download only prints the stack trace, and
                                                // the image view keeps whatever it showed before.
                                                exc.printStackTrace();
                                            } finally {
                                                // The disconnect sits in finally so the connection
                                                // is released after both success and failure.
                                                if (connection != null) connection.disconnect();
                                            }
                                        }
                                    });
                                    thread.start();
                                    //endregion
                                }
                                else {

                                    // A reading whose Status is not 1 gets "Red" inserted before
                                    // the extension, which selects the red form of the icon name.
                                    if (data.Status != 1) {
                                        imgUrl = "Red.png";
                                    }

                                    // Trace for Icon "Temp120.png" with Status 1: "Temp120", then
                                    // "Temp" once "120" is removed, then "temp". With any other
                                    // Status the steps give "Temp120Red.png", "Temp120Red",
                                    // "TempRed", "tempred". A "_0" fragment anywhere is removed as
                                    // well.
                                    imgUrl = sensor.Icon.replace(".png", imgUrl);
                                    imgUrl = imgUrl.replace(".png", "");
                                    //Check if is a new sensor icon
                                    imgUrl = imgUrl.replace("120", "");
                                    //Check if is a new sensor icon
                                    imgUrl = imgUrl.replace("_0", "");
                                    //Lower Case
                                    imgUrl = imgUrl.toLowerCase();

                                    // getIdentifier looks the lowercase name up among the app's
                                    // drawables and returns 0 when no drawable has that name.
                                    int id = getResources().getIdentifier(imgUrl, "drawable", getPackageName());
                                    imgleft.setImageResource(id);
                                }

                                ImageView imgListview = (ImageView) v.findViewById(R.id.imgListview);
                                // History rows do not use the right-hand image of the shared row
                                // layout.
                                imgListview.setVisibility(View.GONE);
                            }
                            catch (Exception exc)
                            {
                                ExceptionManager.Publish(exc, getClass().getSimpleName(), "LoadItemView");
                            }
                        }

                        // Returns true whatever the item and the text are, so every row counts as
                        // a match.
                        @Override
                        protected boolean ContainsString(Object item, CharSequence orgString)
                        {
                            return true;
                        }
                    };

                    this.listView.setAdapter(adapter);

                    // The first load passes "25" as the mode and no range. The filter screen
                    // supplies both on later loads.
                    AsyncTask_SensorHistory async = new AsyncTask_SensorHistory("25", null);
                    async.execute();
                    break;
                case AlertsHistory:
                    this.adapter = new GenericAdapter(this, R.layout.item_simple_list, new ArrayList<>(), 0)
                    {
                        @Override
                        protected void LoadItemView(View v, Object item, int position)
                        {
                            try
                            {
                                //Change values
                                final SensorAlertHistory data = ((SensorAlertHistory) item);

                                TextView txtItemList = (TextView) v.findViewById(R.id.txtItemList);
                                // NotifyTo holds entries split on "|", each made of
                                // comma-separated fields. Only entries with at least three fields
                                // contribute, and they use the third field. For "a,b,c|d,e" the
                                // result is the single line "Notify to: c".
                                String[] notifyArray = data.NotifyTo.split("\\|");
                                StringBuilder sb = new StringBuilder();
                                for (String s : notifyArray)
                                {
                                    String[] valuesArray = s.split("\\,");
                                    if (valuesArray.length > 2) {
                                        // A line separator is added only between recipient lines,
                                        // never before the first one.
                                        if (sb.length() > 0)
                                            sb.append(System.getProperty("line.separator"));
                                        sb.append("Notify to: " + valuesArray[2]);
                                    }
                                }
                                StringBuilder sbT = new StringBuilder();
                                // Bit alerts show only their label, and other alerts show
                                // "ValueFormatted - Label". The recipient block always follows
                                // after a separator, so an alert with no qualifying recipients
                                // ends with an empty line.
                                if (data.IsBit)
                                    sbT.append(data.Label);
                                else {
                                    sbT.append(data.ValueFormatted);
                                    sbT.append(" - ");
                                    sbT.append(data.Label);
                                }
                                sbT.append(System.getProperty("line.separator"));
                                sbT.append(sb.toString());
                                txtItemList.setText(sbT.toString());

                                TextView txtSubItemList = (TextView) v.findViewById(R.id.txtSubItemList);
                                txtSubItemList.setVisibility(View.VISIBLE);
                                // The subline shows when the event was created, in the same date
                                // pattern as sensor history rows.
                                txtSubItemList.setText(getString(R.string.created) + ": " + DateManagement.ConvertToString(data.EventDate.getTime(), "d MMM yyyy HH:mm"));

                                ImageView imgListview = (ImageView) v.findViewById(R.id.imgListview);
                                imgListview.setVisibility(View.GONE);
                            }
                            catch (Exception exc)
                            {
                                ExceptionManager.Publish(exc, getClass().getSimpleName(), "LoadItemView");
                            }
                        }

                        @Override
                        protected boolean ContainsString(Object item, CharSequence orgString)
                        {
                            return true;
                        }
                    };

                    this.listView.setAdapter(adapter);

                    // Same first load as sensor history: mode "25" with no range, until a filter
                    // result reruns the task.
                    AsyncTask_AlertsHistory asyncAlerts = new AsyncTask_AlertsHistory("25", null);
                    asyncAlerts.execute();
                    break;
                case AlertList:
                    // Replaces the title set in onCreate with the alert settings title.
                    ChangeActionBar(R.drawable.icon_back_white, R.color.blue_tso, R.color.white_tso, getString(R.string.alert_setting), false, true);

                    this.adapter = new GenericAdapter(this, R.layout.item_simple_list, new ArrayList<>(), 0)
                    {
                        @Override
                        protected void LoadItemView(View v, Object item, int position)
                        {
                            try
                            {
                                //Change values
                                final SensorAlert data = ((SensorAlert) item);

                                TextView txtItemList = (TextView) v.findViewById(R.id.txtItemList);
                                final TextView txtSubItemList = (TextView) v.findViewById(R.id.txtSubItemList);
                                txtItemList.setText(data.Title);

                                final ImageView imgleft = (ImageView) v.findViewById(R.id.imgleft);
                            } catch (Exception exc) {
                                ExceptionManager.Publish(exc, getClass().getSimpleName(), "LoadItemView");
                            }
                        }

                        @Override
                        protected boolean ContainsString(Object item, CharSequence orgString) {
                            return true;
                        }
                    };
                    // Tapping a configured alert opens its editor with both the sensor and that
                    // alert. A RESULT_OK return reloads the alert list in onActivityResult.
                    this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // position indexes the adapter's current data, which the most recent
                            // AsyncTask_AlertsList wrote.
                            SensorAlert item = (SensorAlert) adapter.getItem(position);

                            //Activity to show detail
                            Intent intent = new Intent(SensorListResults.this, SensorNotification.class);
                            intent.putExtra("sensorInfo", sensor);
                            intent.putExtra("sensorAlert", item);
                            startActivityForResult(intent, RESULT_ADDALERT);
                        }
                    });
                    this.listView.setAdapter(adapter);

                    // Configured alerts take no filter, so this task has no mode or range.
                    AsyncTask_AlertsList asyncAlertList = new AsyncTask_AlertsList();
                    asyncAlertList.execute();
                    break;
                case HeartBeatList:
                    // Heartbeats belong to the unit rather than to one sensor, so the sensor
                    // header is hidden.
                    lySensor.setVisibility(View.GONE);
                    ChangeActionBar(R.drawable.icon_back_white, R.color.blue_tso, R.color.white_tso, getString(R.string.heart_beat), false, true);

                    this.adapter = new GenericAdapter(this, R.layout.item_simple_list, new ArrayList<>(), 0)
                    {
                        @Override
                        protected void LoadItemView(View v, Object item, int position)
                        {
                            try
                            {
                                //Change values
                                final HearBeat data = ((HearBeat) item);

                                TextView txtItemList = (TextView) v.findViewById(R.id.txtItemList);
                                txtItemList.setText(data.Recipient);

                                TextView txtSubItemList = (TextView) v.findViewById(R.id.txtSubItemList);
                                // The label string and NextRunTime are joined with nothing between
                                // them.
                                txtSubItemList.setText(getString(R.string.next_runtime) + data.NextRunTime);

                                //Load logo
                                final ImageView imgListview = (ImageView) v.findViewById(R.id.imgListview);
                                // Every heartbeat row uses the same message icon, loaded through
                                // Utilities.GetDrawable.
                                imgListview.setImageDrawable(Utilities.GetDrawable(SensorListResults.this, R.drawable.message));
                            } catch (Exception exc) {
                                ExceptionManager.Publish(exc, getClass().getSimpleName(), "LoadItemView");
                            }
                        }

                        @Override
                        protected boolean ContainsString(Object item, CharSequence orgString) {
                            return true;
                        }
                    };
                    // Tapping a heartbeat opens the heartbeat editor with the unit and that entry.
                    // A RESULT_OK return reloads the heartbeats.
                    this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            HearBeat item = (HearBeat) adapter.getItem(position);

                            //Activity to show detail
                            Intent intent = new Intent(SensorListResults.this, SensorAddHeartBeat.class);
                            intent.putExtra("unitInfo", unit);
                            intent.putExtra("sensorHeartbeat", item);
                            startActivityForResult(intent, RESULT_ADDHEARTBEAT);
                        }
                    });
                    this.listView.setAdapter(adapter);

                    // Heartbeats are fetched by unit, so this call needs the "unitInfo" extra
                    // rather than a sensor.
                    AsyncTask_HeartbeatList asyncHeartbeatList = new AsyncTask_HeartbeatList();
                    asyncHeartbeatList.execute();
                    break;
            }
        }
        catch (Exception exc)
        {
            ExceptionManager.Publish(exc, getClass().getSimpleName(), "LoadControls");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu is rebuilt from scratch on each call, so items are never added twice.
        menu.clear();
        switch (type)
        {
            case SensorHistory:
            case AlertsHistory:
                // The filter and add items both use id 0, so onOptionsItemSelected tells them
                // apart by title. The None type adds no item.
                menu.add(0,0,0, getString(R.string.filters_m)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                break;
            case HeartBeatList:
            case AlertList:
                menu.add(0,0,0, getString(R.string.add)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                break;
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        //Get ID
        if (item.getItemId() == android.R.id.home)
        {
            // The back arrow returns RESULT_CANCELED with an empty intent and finishes. The title
            // checks below are separate ifs and still run afterwards.
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
        }

        //Filters
        if (item.getTitle().equals(getString(R.string.filters_m)))
        {
            // The filter screen's answer arrives in onActivityResult under RESULT_FILTER.
            Intent intent = new Intent(SensorListResults.this, Filter.class);
            startActivityForResult(intent, RESULT_FILTER);
        }

        //Add Alert or heartbeat
        if (item.getTitle().equals(getString(R.string.add)))
        {
            // An alert add passes only the sensor and no existing alert. A heartbeat add passes
            // only the unit. Other types never show the add item.
            if (this.type == enumSensorResultType.AlertList)
            {
                Intent intent = new Intent(SensorListResults.this, SensorNotification.class);
                intent.putExtra("sensorInfo", this.sensor);
                startActivityForResult(intent, RESULT_ADDALERT);
            }
            else if (this.type == enumSensorResultType.HeartBeatList)
            {
                Intent intent = new Intent(SensorListResults.this, SensorAddHeartBeat.class);
                intent.putExtra("unitInfo", unit);
                startActivityForResult(intent, RESULT_ADDHEARTBEAT);
            }
        }

        super.onOptionsItemSelected(item);

        // Always reports the item as handled, whatever the base class returned.
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Starts from an empty context menu before the base class adds its own entries.
        menu.clear();
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result code, such as a back press on the child screen, leaves the current list
        // unchanged.
        if(resultCode == RESULT_OK)
        {
            try
            {
                //Filter
                if (requestCode == RESULT_FILTER)
                {
                    Bundle bundle = data.getExtras();
                    if (bundle != null)
                    {
                        // The filter's "result" string carries a mode and an optional range joined
                        // by the "ç" character. "X" alone gives mode "X" with a null range, and
                        // "XçY" gives mode "X" with range "Y". A missing "result" key makes the
                        // split throw, and the catch below publishes that.
                        String[] itemsRange = bundle.getString("result").split("\\ç");
                        // Only the two history types accept filters. Any other type ignores the
                        // filter result.
                        if (this.type == enumSensorResultType.SensorHistory) {
                            AsyncTask_SensorHistory async = new AsyncTask_SensorHistory(itemsRange[0], itemsRange.length > 1 ? itemsRange[1] : null);
                            async.execute();
                        }
                        else if (this.type == enumSensorResultType.AlertsHistory) {
                            AsyncTask_AlertsHistory async = new AsyncTask_AlertsHistory(itemsRange[0], itemsRange.length > 1 ? itemsRange[1] : null);
                            async.execute();
                        }
                    }
                }
                else if (requestCode == RESULT_ADDALERT)
                {
                    //Load information
                    AsyncTask_AlertsList asyncAlertList = new AsyncTask_AlertsList();
                    // Reloads configured alerts so an added or edited alert appears in the list.
                    asyncAlertList.execute();
                }
                else if (requestCode == RESULT_ADDHEARTBEAT)
                {
                    //Load information
                    AsyncTask_HeartbeatList asyncHeartbeatList = new AsyncTask_HeartbeatList();
                    // Reloads heartbeats so an added or edited entry appears in the list.
                    asyncHeartbeatList.execute();
                }
            }
            catch (Exception exc)
            {
                ExceptionManager.Publish(exc, getClass().getSimpleName(), "onActivityResult");
            }
        }
    }

    //region Async Task
    private class AsyncTask_SensorHistory extends AsyncTask<Context, String, Integer>
    {
        /**
         * Holds the server text from the call result. It is shown as a toast when the error code
         * is SERVERMESSAGE.
         */
        private String serverMessage = "";
        ArrayList<SensorHistory> list;
        String range = "";
        String modeRange = "";

        /**
         * Arguments come in the order (mode, range). The range may be null when no filter range
         * applies.
         */
        public AsyncTask_SensorHistory(String _modeRange, String _range)
        {
            this.range = _range;
            this.modeRange = _modeRange;
        }

        @Override
        protected void onPreExecute()
        {
            // Shows an indeterminate dialog with an empty title. Storing it in the shared field
            // lets onPostExecute dismiss it.
            progressDialog = ProgressDialog.show(SensorListResults.this, "", getString(R.string.getting_information), true);
        }

        @Override
        protected Integer doInBackground(Context... params)
        {
            try
            {
                //Get sensor history
                Registry r = Registry.GetInstance();
                OperationLogic unitsBL = new OperationLogic();
                Users user = (Users) r.GetAttribute("User");
                // A null or empty range is sent as null. The temperature unit comes from the
                // "User" object held in Registry.
                list = unitsBL.getSensorHistory(r.GetAttributeAsString("Token"), sensor.Id, user.TemperatureUnit, modeRange, range != null && !range.equals("") ? range : null);

                // The message and the error code both come from the result object that
                // OperationLogic fills during the call.
                serverMessage = unitsBL.result.Result;
                return unitsBL.result.ErrorCode.getValue();
            }
            catch (Exception exc)
            {
                ExceptionManager.Publish(exc, getClass().getSimpleName(), "doInBackground");
                // On any exception the task reports progress and returns 10. onPostExecute
                // converts that number through enumErrorCode.fromInteger like any code from the
                // server.
                publishProgress("MSG", "10");
                return 10;
            }
        }

        @Override
        protected void onProgressUpdate(String... state)
        {
            try
            {
                // Only the base call runs here, and any exception it raises is swallowed.
                super.onProgressUpdate(state);
            }
            catch (IllegalArgumentException exc)
            {
            }
            catch (Exception exc)
            {
            }
        }

        @Override
        protected void onPostExecute(final Integer result)
        {
            try
            {
                // AsyncTask calls onPostExecute on the main thread after doInBackground returns.
                super.onPostExecute(result);

                beRestCallResult.enumErrorCode errorCode = beRestCallResult.enumErrorCode.fromInteger(result);
                switch (errorCode)
                {
                    case OK:
                        if (list != null)
                        {
                            adapter.SetData(list);

                            // This code already runs on the main thread, so the post only delays
                            // the refresh until the current callback returns.
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                        else
                        {
                            //Erase list
                            adapter.SetData(new ArrayList<>());
                            // A null list under OK clears the rows and refreshes at once, which
                            // brings up the empty view.
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    // Connection and response failures show a generic connection toast and keep
                    // the previous rows.
                    case CONNECTION_ERROR:
                    case CONNECTION_DISABLED:
                    case REQUEST_EXCEPTION:
                    case RESPONSE_INVALID:
                        ShowToast(getString(R.string.error_connection), ActivityBase.ToastType.Warning);
                        break;
                    case SERVERMESSAGE:
                        // SERVERMESSAGE swaps in an empty list and shows the server's own text.
                        // Codes not listed here change nothing.
                        adapter.SetData(new ArrayList<>());
                        ShowToast(this.serverMessage, ActivityBase.ToastType.Warning);
                        break;
                }
            }
            catch (Exception exc)
            {
                ExceptionManager.Publish(exc, getClass().getSimpleName(), "onPostExecute");
            }
            finally
            {
                // The dismissal sits in finally so the dialog closes on every path, even when the
                // handling above threw.
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        }
    }

    /**
     * Same flow as AsyncTask_SensorHistory, but it fetches alert events as SensorAlertHistory rows
     * for the AlertsHistory adapter.
     */
    private class AsyncTask_AlertsHistory extends AsyncTask<Context, String, Integer>
    {
        private String serverMessage = "";
        ArrayList<SensorAlertHistory> list;
        String range = "";
        String modeRange = "";

        /**
         * Takes (mode, range) like the sensor history task. The first load and each filter result
         * supply these values.
         */
        public AsyncTask_AlertsHistory(String _modeRange, String _range)
        {
            this.range = _range;
            this.modeRange = _modeRange;
        }

        @Override
        protected void onPreExecute()
        {
            progressDialog = ProgressDialog.show(SensorListResults.this, "", getString(R.string.getting_information), true);
        }

        @Override
        protected Integer doInBackground(Context... params)
        {
            try
            {
                //Get alerts history
                Registry r = Registry.GetInstance();
                OperationLogic unitsBL = new OperationLogic();
                Users user = (Users) r.GetAttribute("User");
                // An empty range is again sent as null. The request uses the sensor Id and the
                // user's temperature unit.
                list = unitsBL.getSensorAlertsHistory(r.GetAttributeAsString("Token"), sensor.Id, user.TemperatureUnit, modeRange, range != null && !range.equals("") ? range : null);

                serverMessage = unitsBL.result.Result;
                return unitsBL.result.ErrorCode.getValue();
            }
            catch (Exception exc)
            {
                ExceptionManager.Publish(exc, getClass().getSimpleName(), "doInBackground");
                publishProgress("MSG", "10");
                return 10;
            }
        }

        @Override
        protected void onProgressUpdate(String... state)
        {
            try
            {
                super.onProgressUpdate(state);
            }
            catch (IllegalArgumentException exc)
            {
            }
            catch (Exception exc)
            {
            }
        }

        @Override
        protected void onPostExecute(final Integer result)
        {
            try
            {
                super.onPostExecute(result);

                // Errors map to the same toasts and list changes as in the sensor history task.
                beRestCallResult.enumErrorCode errorCode = beRestCallResult.enumErrorCode.fromInteger(result);
                switch (errorCode)
                {
                    case OK:
                        if (list != null)
                        {
                            adapter.SetData(list);

                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                        else
                        {
                            //Erase list
                            adapter.SetData(new ArrayList<>());
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case CONNECTION_ERROR:
                    case CONNECTION_DISABLED:
                    case REQUEST_EXCEPTION:
                    case RESPONSE_INVALID:
                        ShowToast(getString(R.string.error_connection), ActivityBase.ToastType.Warning);
                        break;
                    case SERVERMESSAGE:
                        adapter.SetData(new ArrayList<>());
                        ShowToast(this.serverMessage, ActivityBase.ToastType.Warning);
                        break;
                }
            }
            catch (Exception exc)
            {
                ExceptionManager.Publish(exc, getClass().getSimpleName(), "onPostExecute");
            }
            finally
            {
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        }
    }

    /**
     * Fetches the sensor's configured alerts by sensor Id only, and is rerun after the alert
     * editor returns RESULT_OK.
     */
    private class AsyncTask_AlertsList extends AsyncTask<Context, String, Integer>
    {
        private String serverMessage = "";
        ArrayList<SensorAlert> list;

        @Override
        protected void onPreExecute()
        {
            progressDialog = ProgressDialog.show(SensorListResults.this, "", getString(R.string.getting_information), true);
        }

        @Override
        protected Integer doInBackground(Context... params)
        {
            try
            {
                //Get sensor alerts
                Registry r = Registry.GetInstance();
                OperationLogic unitsBL = new OperationLogic();
                // The token and the sensor Id are the only inputs. There is no mode or range.
                list = unitsBL.getSensorAlerts(r.GetAttributeAsString("Token"), sensor.Id);

                serverMessage = unitsBL.result.Result;
                return unitsBL.result.ErrorCode.getValue();
            }
            catch (Exception exc)
            {
                ExceptionManager.Publish(exc, getClass().getSimpleName(), "doInBackground");
                publishProgress("MSG", "10");
                // A failure returns 10, the same number as the other tasks, so the outcome depends
                // on how fromInteger maps it.
                return 10;
            }
        }

        @Override
        protected void onProgressUpdate(String... state)
        {
            try
            {
                super.onProgressUpdate(state);
            }
            catch (IllegalArgumentException exc)
            {
            }
            catch (Exception exc)
            {
            }
        }

        @Override
        protected void onPostExecute(final Integer result)
        {
            try
            {
                super.onPostExecute(result);

                beRestCallResult.enumErrorCode errorCode = beRestCallResult.enumErrorCode.fromInteger(result);
                switch (errorCode)
                {
                    case OK:
                        if (list != null)
                        {
                            // The fresh alert list replaces the rows that the click listener
                            // resolves positions against.
                            adapter.SetData(list);

                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                        else
                        {
                            //Erase list
                            adapter.SetData(new ArrayList<>());
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case CONNECTION_ERROR:
                    case CONNECTION_DISABLED:
                    case REQUEST_EXCEPTION:
                    case RESPONSE_INVALID:
                        ShowToast(getString(R.string.error_connection), ActivityBase.ToastType.Warning);
                        break;
                    case SERVERMESSAGE:
                        adapter.SetData(new ArrayList<>());
                        ShowToast(this.serverMessage, ActivityBase.ToastType.Warning);
                        break;
                }
            }
            catch (Exception exc)
            {
                ExceptionManager.Publish(exc, getClass().getSimpleName(), "onPostExecute");
            }
            finally
            {
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        }
    }

    /**
     * Fetches heartbeats by unit.ID rather than by a sensor id, so it relies on the "unitInfo"
     * extra.
     */
    private class AsyncTask_HeartbeatList extends AsyncTask<Context, String, Integer>
    {
        private String serverMessage = "";
        ArrayList<HearBeat> list;

        @Override
        protected void onPreExecute()
        {
            progressDialog = ProgressDialog.show(SensorListResults.this, "", getString(R.string.getting_information), true);
        }

        @Override
        protected Integer doInBackground(Context... params)
        {
            try
            {
                //Get unit heartbeats
                Registry r = Registry.GetInstance();
                OperationLogic unitsBL = new OperationLogic();
                // A null unit makes this line throw, and the catch then returns 10.
                list = unitsBL.getSensorHeartBeat(r.GetAttributeAsString("Token"), unit.ID);

                serverMessage = unitsBL.result.Result;
                return unitsBL.result.ErrorCode.getValue();
            }
            catch (Exception exc)
            {
                ExceptionManager.Publish(exc, getClass().getSimpleName(), "doInBackground");
                publishProgress("MSG", "10");
                return 10;
            }
        }

        @Override
        protected void onProgressUpdate(String... state)
        {
            try
            {
                super.onProgressUpdate(state);
            }
            catch (IllegalArgumentException exc)
            {
            }
            catch (Exception exc)
            {
            }
        }

        @Override
        protected void onPostExecute(final Integer result)
        {
            try
            {
                super.onPostExecute(result);

                beRestCallResult.enumErrorCode errorCode = beRestCallResult.enumErrorCode.fromInteger(result);
                switch (errorCode)
                {
                    case OK:
                        if (list != null)
                        {
                            // The fresh heartbeat list replaces the rows that the heartbeat click
                            // listener reads.
                            adapter.SetData(list);

                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                        else
                        {
                            //Erase list
                            adapter.SetData(new ArrayList<>());
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case CONNECTION_ERROR:
                    case CONNECTION_DISABLED:
                    case REQUEST_EXCEPTION:
                    case RESPONSE_INVALID:
                        ShowToast(getString(R.string.error_connection), ActivityBase.ToastType.Warning);
                        break;
                    case SERVERMESSAGE:
                        adapter.SetData(new ArrayList<>());
                        ShowToast(this.serverMessage, ActivityBase.ToastType.Warning);
                        break;
                }
            }
            catch (Exception exc)
            {
                ExceptionManager.Publish(exc, getClass().getSimpleName(), "onPostExecute");
            }
            finally
            {
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        }
    }
    //endregion

    //region Enums
    public enum enumSensorResultType
    {
        /**
         * Value is the integer carried in the "type" extra. None, with 0, is also the fallback for
         * unknown numbers.
         */
        None (0),
        SensorHistory (1),
        AlertsHistory (2),
        AlertList (3),
        HeartBeatList (4);
        /**
         * Set once by the constructor for each constant and compared by fromInteger.
         */
        public int Value = 0;
    	enumSensorResultType(int val) { this.Value = val; }
    	/**
    	 * Scans values() in declaration order and returns the first constant whose Value matches.
    	 * 3 yields AlertList, while 0 or 7 yields None.
    	 */
    	public static enumSensorResultType fromInteger(int val)
    	{
    	    enumSensorResultType[] values = enumSensorResultType.values();
    		for (int i = 0; i < values.length; i++)
    		{
    			if (values[i].Value == val) {return values[i];}
    		}
    		return enumSensorResultType.None;
    	}
    }
    //endregion

}
