/*
 * Shows the sensors of one chosen unit in a list and lets the user snooze several of them at once.
 * The unit comes either from the unitPreference key in the Registry, matched against its cached
 * Units list, or from the FilterUnits screen. In both cases AsyncTask_LoadInfo fetches the sensors
 * through OperationLogic and hands them to the adapter. Pressing the snooze button switches into a
 * selection mode in which row taps toggle entries of intSelectArray, a 0/1 array kept parallel to
 * the adapter positions, and an action bar item is added. Choosing that item opens a popup of
 * durations, and AsyncTask_Snooze sends the selected sensor ids with the minutes, leaving
 * selection mode on success; both tasks share the single progressDialog field and report failures
 * as toasts.
 */
package tracking.solutions.tsofleetbase;

import adapters.GenericAdapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import exceptions.ExceptionManager;

import general.DateManagement;
import general.FragmentBase;
import general.Registry;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.Sensors;
import tracking.solutions.tsofleetbase.entities.Units;
import tracking.solutions.tsofleetbase.entities.Users;

import utilities.AppConstants;
import utilities.Utilities;

public class SensorList extends FragmentBase {

    public static String TAG="SensorList";

    View view;

    /**
     * Unit whose sensors are shown; null until one is chosen, and onActivityResult reloads sensors
     * only while it is set.
     */
    Units unit;

    GenericAdapter adapter;

    ProgressDialog progressDialog;

    TextView btnHeartBeat, btnSnooze, btnUnitInfo;
    ListView listView;
    ScrollView scrollView1;
    LinearLayout lyBarBottom;
    TextView txtLastCheckin;
    PopupMenu popup;

    /**
     * Request codes passed to startActivityForResult so onActivityResult can tell which screen
     * returned; only the unit filter's returned data is read, the others just lead to a reload.
     */
    int RESULT_UNITFILTER = 1001;
    int RESULT_SENSORDETAIL = 1002;
    int RESULT_SENSORHEARTBEAT = 1003;

    /**
     * One slot per adapter position, 1 when that sensor is selected for snoozing and 0 otherwise.
     * It is replaced by a fresh all-zero array whenever the list loads, selection mode is
     * cancelled or a snooze succeeds, so its length follows the current item count.
     */
    int[] intSelectArray;

    /**
     * True while the list is in selection mode: rows show check images and taps toggle selection
     * instead of opening the detail screen.
     */
    boolean isEdit = false;

    public SensorList()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu runs and the menu reference used by the snooze toggle gets
        // captured.
        setHasOptionsMenu(true);
    }

    Menu _menu;

    @Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {

        // Starts from an empty menu; the snooze action item is added later by the snooze button
        // rather than inflated here.
        menu.clear();

        // Kept so the snooze button handler can add and remove the action item outside this
        // callback.
        _menu = menu;

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Any menu item leads here, and the only item this class adds is the snooze action shown in
     * selection mode. The duration popup opens only when at least one entry of intSelectArray is
     * 1; otherwise a warning toast asks the user to select a sensor. The event is reported as
     * handled in every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
            boolean valid = false;
            for(int i=0; i<intSelectArray.length;i++)
            {
                if(intSelectArray[i]==1) valid=true;
            }

            if(valid)
            {
                popup.show();
            }
            else
            {
                ShowToast(getString(R.string.selecting_lest_sensor), ToastType.Warning);
            }


        }catch(Exception exc){

            ExceptionManager.Publish(exc, getClass().getSimpleName(), "onOptionsItemSelected");
        }

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState )
    {
        try
        {
            getActivity().setTitle(getString(R.string.sensors));

            view= inflater.inflate(R.layout.fragment_sensor_list, container, false);

            // Keeps the soft keyboard hidden when this screen opens.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            Registry r = Registry.GetInstance();

            lyBarBottom = (LinearLayout)view.findViewById(R.id.lyBarBottom);

            btnHeartBeat = (TextView)view.findViewById(R.id.btnHeartBeat);
            btnSnooze = (TextView)view.findViewById(R.id.btnSnooze);
            btnSnooze.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {

                    // Each tap flips between selection mode and normal mode; entering adds the
                    // snooze action item, leaving removes it and clears every selection by
                    // allocating a new zero array sized to the adapter's items.
                    isEdit = !isEdit;

                    if(isEdit)
                    {
                        btnSnooze.setText(R.string.cancel);
                        _menu.add(0, 0, 0, getString(R.string.snooze)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    }
                    else
                    {
                        btnSnooze.setText(R.string.snooze);
                        _menu.clear();

                        intSelectArray = new int[adapter.getAllItems().size()];
                    }
                    // Rows are redrawn so the check images appear or vanish, and the list height
                    // helper is run again as after every load.
                    adapter.notifyDataSetChanged();
                    AppConstants.setListViewHeightBasedOnChildren(listView);

                }
            });

            btnHeartBeat.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {

                    // Opens the heartbeat list for the current unit, passing it as the unitInfo
                    // extra.
                    Intent intent = new Intent(getActivity(),SensorListResults.class);
                    intent.putExtra("unitInfo", unit);
                    intent.putExtra("type", SensorListResults.enumSensorResultType.HeartBeatList.Value);
                    startActivityForResult(intent, RESULT_SENSORHEARTBEAT);
                }
            });

            // Duration popup anchored to the snooze button; it is shown from
            // onOptionsItemSelected, not from a click on the button.
            popup = new PopupMenu(getActivity(), btnSnooze, Gravity.CENTER_HORIZONTAL);

            popup.getMenu().add(getString(R.string.ten_min));
            popup.getMenu().add(getString(R.string.thirty_min));
            popup.getMenu().add(getString(R.string.one_hour));
            popup.getMenu().add(getString(R.string.three_hour));
            popup.getMenu().add(getString(R.string.eight_hour));
            popup.getMenu().add(getString(R.string.one_day));
            popup.getMenu().add(getString(R.string.two_day));
            popup.getMenu().add(getString(R.string.three_day));

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    // Maps the chosen title back to minutes by comparing it with the same string
                    // resources used to build the popup; for example one_hour gives 60 and two_day
                    // gives 2 × 1440 = 2880. A title matching none keeps 0. The value goes to
                    // AsyncTask_Snooze as a string.
                    String minutes = "0";

                    if(item.getTitle().equals(getString(R.string.ten_min))) minutes = "10";
                    else if(item.getTitle().equals(getString(R.string.thirty_min))) minutes = "30";
                    else if(item.getTitle().equals(getString(R.string.one_hour))) minutes = "60";
                    else if(item.getTitle().equals(getString(R.string.three_hour))) minutes = "180";
                    else if(item.getTitle().equals(getString(R.string.eight_hour))) minutes = "480";
                    else if(item.getTitle().equals(getString(R.string.one_day))) minutes = "1440";
                    else if(item.getTitle().equals(getString(R.string.two_day))) minutes = "2880";
                    else if(item.getTitle().equals(getString(R.string.three_day))) minutes = "4320";

                    AsyncTask_Snooze asyncLoad = new AsyncTask_Snooze();
                    asyncLoad.execute(minutes);
                    return true;
                }
            });

            btnUnitInfo = (TextView)view.findViewById(R.id.btnUnitInfo);
            scrollView1 = (ScrollView)view.findViewById(R.id.scrollView1);
            txtLastCheckin = (TextView)view.findViewById(R.id.txtLastCheckin);

            btnUnitInfo.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Single-selection unit picker; its choice comes back in onActivityResult
                    // under the result key.
                    Intent intent  = new Intent(getActivity(), FilterUnits.class);
                    intent.putExtra("Type", FilterUnits.enumFilterUnitsType.SINGLE.Value);
                    startActivityForResult(intent, RESULT_UNITFILTER);
                }
            });

            // The adapter starts empty and is filled by AsyncTask_LoadInfo through SetData.
            adapter = new GenericAdapter(getActivity(), R.layout.item_sensor_list, new ArrayList<Object>(), 0)
            {
                @Override
                protected boolean ContainsString(Object obj, CharSequence query) {
                    // Every item reports a match for any query.
                    return true;
                }

                // Fills one row from a Sensors item: check image in selection mode, name and
                // label, alert recipients, status colour and icon.
                @Override
                protected void LoadItemView(View v, Object obj, int position) {

                    try {
                        final Sensors item = (Sensors) obj;

                        ImageView imgSel = (ImageView)v.findViewById(R.id.imgSel);

                        if(isEdit)
                        {
                            imgSel.setVisibility(View.VISIBLE);

                            // Position indexes intSelectArray directly, so the array must have one
                            // slot per adapter item.
                            int selNumber = intSelectArray[position];

                            if(selNumber==0) imgSel.setImageDrawable(Utilities.GetDrawable(getActivity(), R.drawable.check_unselect));
                            else imgSel.setImageDrawable(Utilities.GetDrawable(getActivity(), R.drawable.check_select));
                        }
                        else
                        {
                            imgSel.setVisibility(View.GONE);
                        }

                        TextView txtItemList = (TextView)v.findViewById(R.id.txtItemList);
                        txtItemList.setText(item.Name);

                        TextView txtSubItemList = (TextView)v.findViewById(R.id.txtSubItemList);

                        final ImageView imgIcon = (ImageView)v.findViewById(R.id.imgIcon);

                        TextView txtEmails = (TextView)v.findViewById(R.id.txtEmails);

                        // Builds the recipients text from the third comma-separated field of each
                        // NotifyTo entry, joined by semicolons inside parentheses; for example
                        // entries "1,2,A" and "3,4,B" give "(A; B)". Entries with fewer than three
                        // fields add no value, and when nothing is added the not_alerts text is
                        // shown in parentheses instead.
                        String emails = "(";

                        for(String entry: item.NotifyTo)
                        {
                            if(!emails.equals("(")) emails += "; ";

                            String[] info = entry.split(",");

                            if(info.length>2) { emails += info[2]; }

                        }
                        emails += ")";

                        if(emails.equals("()")) emails = "(" + getString(R.string.not_alerts) + ")";

                        txtEmails.setText(emails);

                        String imgUrl = "";

                        txtSubItemList.setText(item.Label);

                        // Non-bit sensors also show their min–max range in the title and the value
                        // format after the label; bit sensors keep the plain name and label set
                        // above.
                        if(!item.IsBit)
                        {
                            txtItemList.setText(item.Name + " (" + item.MinValue + " - " + item.MaxValue +")");
                            txtSubItemList.setText(item.Label + " - " + item.ValueFormat);
                        }

                        // Status 1 colours the label green, any other value red.
                        if(item.Status==1) txtSubItemList.setTextColor(Utilities.GetColor(getActivity(), R.color.green));
                        else txtSubItemList.setTextColor(Utilities.GetColor(getActivity(), R.color.red));

                        // An Icon containing http is fetched on a separate thread, decoded into a
                        // bitmap and posted back to the UI thread, because network work cannot run
                        // on the UI thread and views can only be changed from it. Any failure
                        // leaves the icon unchanged, and the connection is closed in finally.
                        if(item.Icon.contains("http"))
                        {
                            new Thread(new Runnable(){

                                @Override
                                public void run() {

                                    HttpURLConnection connection = null;
                                    try
                                    {
                                        URL url = new URL(item.Icon);
                                        connection = (HttpURLConnection) url.openConnection();
                                        connection.connect();

                                        InputStream input = connection.getInputStream();
                                        final Bitmap bitmap = BitmapFactory.decodeStream(input);
                                        input.close();

                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                imgIcon.setImageBitmap(bitmap);
                                            }
                                        });

                                    }
                                    catch(Exception exc){}
                                    finally
                                    {
                                        if(connection != null) connection.disconnect();
                                    }
                                }
                            }).start();

                        }
                        else
                        {
                            // Local icon: derive the drawable name from the file name, red variant when status is not OK
                            if(item.Status!=1) imgUrl="Red.png";

                            // The Red.png replacement puts the suffix before the extension; then
                            // .png, 120 and _0 are stripped and the result is lowercased to form a
                            // drawable name. For example door120_0.png becomes door with status 1,
                            // while otherwise it becomes door120_0Red.png and ends as doorred.
                            imgUrl = item.Icon.replace(".png", imgUrl).replace(".png", "").replace("120","").replace("_0","").toLowerCase();

                            // getIdentifier looks up the drawable by that name at runtime and
                            // returns 0 when none exists.
                            int id = getActivity().getResources().getIdentifier(imgUrl, "drawable", getActivity().getPackageName());
                            imgIcon.setImageResource(id);
                        }

                    } catch (Exception exc) {

                        ExceptionManager.Publish(exc, getClass().getSimpleName(), "loadSensorList");
                    }
                }
            };

            listView = (ListView) view.findViewById(R.id.listview);

            // The ListView shows the emptyElement view while the adapter has no items.
            listView.setEmptyView(view.findViewById(R.id.emptyElement));
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

                    try {

                        // Outside selection mode a tap opens the sensor detail; inside it, the tap
                        // flips this position's slot between 0 and 1 and redraws the rows.
                        if(!isEdit)
                        {
                            Sensors item = (Sensors) adapter.getItem(position);

                            Intent intent  = new Intent(getActivity(), SensorDetail.class);
                            intent.putExtra("sensorInfo", item);
                            startActivityForResult(intent, RESULT_SENSORDETAIL);
                        }
                        else
                        {
                            intSelectArray[position]= intSelectArray[position] == 0 ? 1 : 0;
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception exc) {

                        ExceptionManager.Publish(exc, getClass().getSimpleName(), "onItemClick");
                    }
                }
            });

            // Preselects the unit saved under unitPreference by scanning the cached Units list for
            // a matching ID; the first match is shown, the bottom bar is revealed and its sensors
            // are loaded. With no preference or no match the list stays empty until a unit is
            // picked.
            if(r.GetAttributeAsString("unitPreference").length()>0)
            {
                String unitID = r.GetAttributeAsString("unitPreference");

                ArrayList<Units> templistUnits = (ArrayList<Units>)r.GetAttribute("Units");

                for(int i=0;i<templistUnits.size();i++)
                {
                    Units candidate = templistUnits.get(i);

                    if(candidate.ID.equals(unitID))
                    {
                        unit = candidate;

                        btnUnitInfo.setText(unit.ShortName);

                        lyBarBottom.setVisibility(View.VISIBLE);

                        AsyncTask_LoadInfo asyncLoad = new AsyncTask_LoadInfo(unit.ID);
                        asyncLoad.execute(getActivity());

                        break;
                    }
                }
            }

        }
        catch (Exception exc) {

            ExceptionManager.Publish(exc, getClass().getSimpleName(), "onCreateView");
        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        // Only the unit filter returns data; a missing bundle or result key keeps the current
        // unit.
        if(resultCode== Activity.RESULT_OK && requestCode==RESULT_UNITFILTER)
        {
            Bundle bundle = data.getExtras();

            if(bundle!=null)
            {
                if(bundle.containsKey("result"))
                {
                    unit =(Units)bundle.get("result");

                    btnUnitInfo.setText(unit.ShortName);

                    lyBarBottom.setVisibility(View.VISIBLE);
                }
            }
        }

        // Runs after any returning screen, including detail and heartbeat, and whatever the result
        // code, so the sensors are fetched again whenever a unit is set.
        if(unit != null)
        {
            AsyncTask_LoadInfo asyncLoad = new AsyncTask_LoadInfo(unit.ID);
            asyncLoad.execute(getActivity());
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fetches the sensors of one unit in the background and puts them in the list, resetting
     * selections.
     */
    private class AsyncTask_LoadInfo extends AsyncTask<android.content.Context, String, Integer>
    {
        ArrayList<Sensors> resultList;
        private String serverMessage = "";
        String unitID = "";

        public AsyncTask_LoadInfo(String unitID)
        {
            this.unitID = unitID;
        }

        @Override
        protected void onPreExecute()
        {
            // Shows an indeterminate progress dialog in the shared field, which onPostExecute
            // dismisses.
            progressDialog = ProgressDialog.show(getActivity(),"", getString(R.string.getting_information), true);
        }

        @Override
        protected Integer doInBackground(android.content.Context... context)
        {

            try {
                Registry r = Registry.GetInstance();

                OperationLogic unitsBL = new OperationLogic();

                Users user = (Users)r.GetAttribute("User");

                // Passes the session token stored in the Registry and the logged-in user's
                // TemperatureUnit.
                resultList = unitsBL.getSensors(
                        r.GetAttributeAsString("Token"),
                        unitID,
                        user.TemperatureUnit);

                // The call's outcome is read from unitsBL.result; its integer code becomes the
                // argument of onPostExecute.
                serverMessage = unitsBL.result.Result;
                return unitsBL.result.ErrorCode.getValue();

            } catch (Exception exc) {

                ExceptionManager.Publish(exc, getClass().getSimpleName(), "doInBackground");
                // Any exception yields code 10, which onPostExecute turns back into an enum value
                // with fromInteger; the published values only reach the base onProgressUpdate.
                this.publishProgress("MSG", "10");
                return 10;
            }
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            try
            {
                super.onProgressUpdate(values);
            }
            catch(Exception exc)
            {
                exc.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Integer result) {

            try
            {
                super.onPostExecute(result);

                // Converts the integer back to the enum so each outcome gets its own branch.
                beRestCallResult.enumErrorCode errorCode = beRestCallResult.enumErrorCode.fromInteger(result);

                switch (errorCode) {

                    case OK:
                        adapter.SetData(resultList);

                        // An empty result hides the bottom bar and the scroll view and leaves no
                        // selection slots. Otherwise a fresh zero array sized to the list drops
                        // earlier selections, and the last check-in text comes from the first
                        // sensor only, formatted with the pattern d MMM yyyy HH:mm.
                        if(resultList.size()<=0)
                        {
                            lyBarBottom.setVisibility(View.GONE);
                            scrollView1.setVisibility(View.GONE);
                            intSelectArray = new int[0];
                        }
                        else
                        {
                            intSelectArray= new int[resultList.size()];
                            scrollView1.setVisibility(View.VISIBLE);

                            Sensors sensor = (Sensors)adapter.getItem(0);

                            if(sensor.LastCheckin!=null)
                            {
                                txtLastCheckin.setText(DateManagement.ConvertToString(sensor.LastCheckin.getTime(), "d MMM yyyy HH:mm"));
                            }
                        }

                        break;

                    case CONNECTION_ERROR:
                    case CONNECTION_DISABLED:
                    case REQUEST_EXCEPTION:
                    case RESPONSE_INVALID:
                        // Failures clear the list so the sensors of a previously loaded unit do
                        // not stay on screen.
                        adapter.SetData(new ArrayList<Object>());
                        ShowToast(getString(R.string.error_connection), ToastType.Warning);
                        break;

                    case SERVERMESSAGE:
                        adapter.SetData(new ArrayList<Object>());
                        // The server's own message, kept in serverMessage, is shown as returned.
                        ShowToast(serverMessage, ToastType.Warning);
                        break;
                }

            } catch (Exception exc)
            {
                adapter.SetData(new ArrayList<Object>());
                ExceptionManager.Publish(exc, getClass().getSimpleName(), "onPostExecute");
            } finally
            {
                // Runs on every path, so the list height is set and the dialog closed even after
                // an exception.
                AppConstants.setListViewHeightBasedOnChildren(listView);

                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                }
                while (progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * Sends the selected sensor ids and a snooze duration in minutes in one call, then leaves
     * selection mode on success.
     */
    private class AsyncTask_Snooze extends AsyncTask<String, String, Integer>
    {
        Boolean resultBoolean;
        private String serverMessage = "";

        @Override
        protected void onPreExecute()
        {
            progressDialog = ProgressDialog.show(getActivity(),"", getString(R.string.getting_information), true);
        }

        @Override
        protected Integer doInBackground(String... minutes)
        {

            try {
                Registry r = Registry.GetInstance();

                OperationLogic unitsBL = new OperationLogic();

                // Collects the Id of every selected position into a comma list with a trailing
                // comma; for example selections at positions 0 and 2 with Ids 5 and 9 give "5,9,".
                // The popup that starts this task opens only when at least one slot is 1.
                String sensorsID = "";

                for(int i=0; i<adapter.getCount();i++)
                {
                    int valid = intSelectArray[i];

                    if(valid!=0)
                    {
                        Sensors item = (Sensors) adapter.getItem(i);
                        sensorsID+= item.Id;
                        sensorsID+=",";
                    }
                }

                // Only the first argument is used: the minutes string chosen in the popup.
                String minutesSnooze = minutes[0];

                // resultBoolean holds whether the snooze was accepted; it is checked only when the
                // call returns OK.
                resultBoolean = unitsBL.sensorSnooze(
                        r.GetAttributeAsString("Token"),
                        sensorsID, minutesSnooze);

                serverMessage = unitsBL.result.Result;
                return unitsBL.result.ErrorCode.getValue();

            } catch (Exception exc) {

                ExceptionManager.Publish(exc, getClass().getSimpleName(), "doInBackground");
                this.publishProgress("MSG", "10");
                return 10;
            }
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            try
            {
                super.onProgressUpdate(values);
            }
            catch (Exception exc)
            {
                ExceptionManager.Publish(exc, getClass().getSimpleName(), "onProgressUpdate", false);
            }
        }

        @Override
        protected void onPostExecute(Integer result) {

            try
            {
                super.onPostExecute(result);

                beRestCallResult.enumErrorCode errorCode = beRestCallResult.enumErrorCode.fromInteger(result);

                switch (errorCode) {

                    case OK:

                        // On success the screen leaves selection mode in the same way as the
                        // snooze button's cancel: label restored, action item removed, all
                        // selections cleared and rows redrawn. A false result keeps selection mode
                        // and the current selections.
                        if(resultBoolean)
                        {
                            isEdit=false;
                            btnSnooze.setText(R.string.snooze);
                            _menu.clear();

                            intSelectArray = new int[adapter.getAllItems().size()];
                            adapter.notifyDataSetChanged();
                            AppConstants.setListViewHeightBasedOnChildren(listView);
                            ShowToast(getString(R.string.sensor_snooze), ToastType.Succeed);
                        }
                        else
                        {
                            ShowToast(getString(R.string.sensor_not_snooze), ToastType.Warning);
                        }

                        break;

                    case CONNECTION_ERROR:
                    case CONNECTION_DISABLED:
                    case REQUEST_EXCEPTION:
                    case RESPONSE_INVALID:
                        // Connection-type failures share one generic toast, and the selections
                        // stay as they were.
                        ShowToast(getString(R.string.error_connection), ToastType.Warning);
                        break;

                    case SERVERMESSAGE:
                        ShowToast(serverMessage, ToastType.Warning);
                        break;
                }

            } catch (Exception exc)
            {
                ExceptionManager.Publish(exc, getClass().getSimpleName(), "onPostExecute");
            } finally
            {
                // Dismisses the shared dialog on every path, as AsyncTask_LoadInfo does.
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                }
                while (progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
            }
        }
    }

}
