/*
 * Shows one sensor, passed in the launching Intent under "sensorInfo", and offers a menu of
 * follow-up screens for it. LoadControls fills the header labels and builds the menu as
 * "label|code" strings. The adapter draws each entry with an icon picked from its code. A click
 * matches the label against string resources and starts either SensorListResults with a type extra
 * or SensorLimits. When SensorLimits returns RESULT_OK, onActivityResult starts
 * AsyncTask_LoadInfo, which reloads the unit's sensors and replaces the shared sensor field with
 * the fresh copy that has the same Id, so later menu clicks pass the updated sensor on.
 */
package tracking.solutions.tsofleetbase;

import adapters.GenericAdapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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

import java.util.ArrayList;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.DetailSensor;
import tracking.solutions.tsofleetbase.entities.Sensors;
import tracking.solutions.tsofleetbase.entities.Users;

import utilities.AppConstants;
import utilities.Utilities;

/**
 * Silences warnings for the deprecated platform APIs used here, such as ProgressDialog and
 * AsyncTask.
 */
@SuppressWarnings("deprecation")
public class SensorDetail extends ActivityBase {

    ListView listView;
    GenericAdapter adapter;

    /**
     * The sensor shown on screen and passed to every screen opened from the menu;
     * AsyncTask_LoadInfo replaces it after a successful limits edit.
     */
    Sensors sensor;
    TextView lblSensor,lblLastCheckin,lblValue;
    DetailSensor resultList;
    LinearLayout lyValue;
    /**
     * Set by AsyncTask_LoadInfo before it runs and dismissed when it finishes.
     */
    public ProgressDialog progressDialog;

    /**
     * Request codes for startActivityForResult; onActivityResult acts on RESULT_SENSORLIMITS
     * alone.
     */
    int RESULT_SENSORHISTORY = 1001;
    int RESULT_SENSORALERTSHISTORY = 1002;
    int RESULT_SENSORALERTS = 1003;
    int RESULT_SENSORLIMITS = 1004;
    int RESULT_SENSORHEARTBEAT = 1005;
    int RESULT_SENSORCHART = 1006;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_sensor_detail);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // If the launcher added no extras, or "sensorInfo" is not a Sensors, the exception is
            // published and LoadControls never runs, so the screen stays unfilled.
            sensor = (Sensors)getIntent().getExtras().get("sensorInfo");

            ChangeActionBar(R.drawable.icon_back_white,R.color.blue_tso,R.color.white_tso,getString(R.string.sensor_detail),false, true);

            ToolbarColor(R.color.blue_tso);
            LoadControls();

        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onCreate");
        }
    }

    /**
     * Load the controls in the layout
     */
    private void LoadControls(){
        try{

            lblSensor = (TextView)findViewById(R.id.lblSensor);
            lblLastCheckin = (TextView)findViewById(R.id.lblLastCheckin);
            lyValue = (LinearLayout)findViewById(R.id.lyValue);
            lblValue = (TextView)findViewById(R.id.lblValue);

            // Each entry is "label|code": the label is shown and matched on click, and the code
            // picks the icon.
            ArrayList<String> listMenu = new ArrayList<>();

            listMenu.add(getString(R.string.history) + "|1");
            // Only non-bit sensors get the Limits entry and a visible value row; for bit sensors
            // lyValue keeps the visibility set in the layout.
            if(!sensor.IsBit) {

                listMenu.add(getString(R.string.limits) + "|2");
                lblValue.setText(sensor.ValueFormat);
                lyValue.setVisibility(View.VISIBLE);
            }
            listMenu.add(getString(R.string.alert_history) + "|3");
            listMenu.add(getString(R.string.alert_setting) + "|4");

            lblSensor.setText(sensor.Name);
            // LastCheckin must be non-null; its epoch milliseconds are formatted as day, short
            // month name, year and 24-hour time.
            lblLastCheckin.setText(DateManagement.ConvertToString(sensor.LastCheckin.getTime(), "d MMM yyyy HH:mm"));

            adapter = new GenericAdapter(this , R.layout.item_simple_list, new ArrayList<Object>(),0) {
                @Override
                protected void LoadItemView(View v, Object obj, int position) {
                    try{
                        String item =(String)obj;
                        // split takes a regex, so the pipe is escaped; an entry built from the
                        // limits text plus "|2" splits into that text and "2". A label that itself
                        // contains a pipe would shift the code out of index 1.
                        String[] itemSplit = item.split("\\|");

                        TextView txtItemList = (TextView)v.findViewById(R.id.txtItemList);
                        txtItemList.setText( itemSplit[0]);

                        ImageView imgListview = (ImageView)v.findViewById(R.id.imgListview);
                        imgListview.setImageDrawable(Utilities.GetDrawable(SensorDetail.this, R.drawable.flat_detail));

                        ImageView imgleft = (ImageView)v.findViewById(R.id.imgleft);
                        imgleft.setVisibility(View.VISIBLE);

                        // Turns the code into an icon index: code "2" gives 1, which selects
                        // limitsicon below. An unknown code leaves -1, no drawable is set, and the
                        // image keeps whatever it already showed.
                        int illustratorLeft = -1;
                        switch (itemSplit[1]){
                            case "1":
                                illustratorLeft = 0;
                                break;
                            case "2":
                                illustratorLeft = 1;
                                break;
                            case "3":
                                illustratorLeft = 2;
                                break;
                            case "4":
                                illustratorLeft = 3;
                                break;
                            case "5":
                                illustratorLeft = 4;
                                break;
                        }

                        switch (illustratorLeft ) {
                            case 0:
                                imgleft.setImageDrawable(Utilities.GetDrawable(SensorDetail.this, R.drawable.historyicon));
                                break;
                            case 1:
                                imgleft.setImageDrawable( Utilities.GetDrawable(SensorDetail.this, R.drawable.limitsicon));
                                break;
                            case 2:
                                imgleft.setImageDrawable( Utilities.GetDrawable(SensorDetail.this, R.drawable.alertsicon));
                                break;
                            case 3:
                                imgleft.setImageDrawable( Utilities.GetDrawable(SensorDetail.this, R.drawable.settingsicongray));
                                break;
                            case 4:
                                imgleft.setImageDrawable( Utilities.GetDrawable(SensorDetail.this, R.drawable.heartbeaticon));
                                break;
                        }


                    }catch (Exception exc){
                        ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "loadSensordetailMenu");
                    }
                }

                @Override
                protected boolean ContainsString(Object object, CharSequence constraint) {
                    // Answers true for every object and constraint, so no entry is ever reported
                    // as a non-match.
                    return true;
                }
            };

            listView = (ListView)findViewById(R.id.listview);
            // emptyElement shows whenever the adapter holds no entries, as after
            // AsyncTask_LoadInfo clears it on an error.
            listView.setEmptyView(findViewById(R.id.emptyElement));
            listView.setAdapter(adapter);
            adapter.SetData(listMenu);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override

                public void onItemClick(AdapterView<?> parent, View view,  int position, long id) {

                    try {

                        // Dispatch compares the label, not the code, with the current string
                        // resources, so a click does nothing unless the label still equals
                        // getString of one of the resources checked below.
                        String item =(String)adapter.getItem(position);
                        String[] itemSplit = item.split("\\|");

                        // Built up front with the sensor for the SensorListResults branches; the
                        // Limits branch builds its own Intent instead.
                        Intent intent = new Intent(SensorDetail.this, SensorListResults.class);
                        intent.putExtra("sensorInfo", sensor);

                        if(getString(R.string.history).equals(itemSplit[0])){
                            intent.putExtra("type", SensorListResults.enumSensorResultType.SensorHistory.Value);
                            startActivityForResult(intent,RESULT_SENSORHISTORY);
                        }
                        else if(getString(R.string.alert_history).equals(itemSplit[0])){
                            intent.putExtra("type", SensorListResults.enumSensorResultType.AlertsHistory.Value);
                            startActivityForResult(intent,RESULT_SENSORALERTSHISTORY);
                        }
                        else if(getString(R.string.alert_setting).equals(itemSplit[0])){
                            intent.putExtra("type", SensorListResults.enumSensorResultType.AlertList.Value);
                            startActivityForResult(intent,RESULT_SENSORALERTS);
                        }
                        else if(getString(R.string.heart_beat).equals(itemSplit[0])){
                            intent.putExtra("type", SensorListResults.enumSensorResultType.HeartBeatList.Value);
                            startActivityForResult(intent,RESULT_SENSORHEARTBEAT);
                        }
                        else if(getString(R.string.chart).equals(itemSplit[0])) {

                        }
                        else if(getString(R.string.limits).equals(itemSplit[0])) {
                            Intent intenSensorLimits = new Intent(SensorDetail.this, SensorLimits.class);
                            intenSensorLimits.putExtra("sensorInfo", sensor);
                            // The RESULT_OK this screen returns after a save triggers the reload
                            // in onActivityResult.
                            startActivityForResult(intenSensorLimits,RESULT_SENSORLIMITS);
                        }

                    }catch (Exception exc){
                        ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onItemClick");

                    }
                }
            });


        }
        catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "LoadControls");
        }
    }


    /**
     * Create the option menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clears any items before the base class runs, so this screen adds no option items of its
        // own.
        menu.clear();
        return super.onCreateOptionsMenu(menu);

    }

    /**
     * when click in Option Menu Item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow closes the screen with RESULT_CANCELED. Every item is still
        // passed to the base class and reported as handled.
        if(item.getItemId() == android.R.id.home) {
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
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
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from SensorLimits reloads. Cancelled returns and other request
        // codes leave the current sensor unchanged.
        if (resultCode == RESULT_OK) {

            if (requestCode == RESULT_SENSORLIMITS) {
                AsyncTask_LoadInfo asyncLoadInfo = new AsyncTask_LoadInfo(sensor.UnitId, sensor.Id);
                asyncLoadInfo.execute();
            }
        }
    }

    /**
     * Reloads the sensors of one unit off the main thread and picks out the one with the given Id.
     * unitID and sensorID are copied when the task is built, so a later change to the sensor field
     * does not affect the lookup.
     */
    private class AsyncTask_LoadInfo extends AsyncTask<Context, String, Integer>{
        private String serverMessage = "";
        ArrayList<Sensors> resultList;
        String unitID = "";
        int sensorID = -1;
        public AsyncTask_LoadInfo(String unitID, int sensorId){
            this.unitID = unitID;
            this.sensorID = sensorId;
        }

        @Override
        protected void onPreExecute() {
            // before execute the operation show progress dialog
            progressDialog = ProgressDialog.show(SensorDetail.this, "", getString(R.string.getting_information), true);
        }

        @Override
        protected Integer doInBackground(Context... arg0) {

            //Default code error is 10( server error)
            int codeError = 10;
            try{
                Registry registry = Registry.GetInstance();
                OperationLogic unitsBL = new OperationLogic();
                // Registry must already hold a Users object under "User" and a token under
                // "Token"; a missing user throws, and the catch below turns that into code 10.
                Users user = (Users)registry.GetAttribute("User");
                resultList = unitsBL.getSensors(registry.GetAttributeAsString("Token"),unitID ,user.TemperatureUnit );
                //Get the call result
                codeError = unitsBL.result.ErrorCode.getValue();
                serverMessage = unitsBL.result.Result;
            }
            catch (Exception exc) {
                //if exception put the trace and set to server error
                codeError = 10;
                ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "doInBackground");
                // Sends "MSG" and "10" to onProgressUpdate, which only hands them to the base
                // class.
                publishProgress("MSG", String.valueOf(codeError)); //MSG: Response from bussiness
            }
            return codeError;
        }

        @Override
        protected void onProgressUpdate(String... values) {

            try {
                super.onProgressUpdate(values);

            }catch (Exception exc){
                exc.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(final Integer result) {
            try {
                super.onPostExecute(result);
                beRestCallResult.enumErrorCode codeError = beRestCallResult.enumErrorCode.fromInteger(result);
                switch (codeError) {
                    case OK:
                        // Scans the whole list, so if two entries share sensorID the last one
                        // wins; with no match the sensor stays as it was.
                        for(Sensors item : resultList ){
                            if(item.Id == sensorID){
                                sensor = item;
                            }
                        }
                        break;
                    case CONNECTION_ERROR:
                    case CONNECTION_DISABLED:
                    case REQUEST_EXCEPTION:
                    case RESPONSE_INVALID:
                        // Connection failures empty the menu, leaving only the empty view, and
                        // show a generic warning.
                        adapter.SetData(new ArrayList<>());
                        ShowToast(getString(R.string.error_connection), ToastType.Warning);
                        break;
                    case SERVERMESSAGE:
                        // Shows the server's own text, captured in doInBackground.
                        adapter.SetData(new ArrayList<>());
                        ShowToast(serverMessage, ToastType.Warning);
                        break;
                }

            } catch (Exception exc) {
                // Any failure while handling the result also empties the menu.
                adapter.SetData(new ArrayList<>());
                ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onPostExecute");
            }finally {
                // Resizes the list to its current entries, whether they were kept or cleared, then
                // closes the dialog opened in onPreExecute.
                AppConstants.setListViewHeightBasedOnChildren(listView);
                if(progressDialog != null){
                    progressDialog.dismiss();
                }
                while(progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

            }
        }

    } // END ASYNC CLASS
}
