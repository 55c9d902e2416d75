/*
 * Screen for recording a maintenance entry. The user picks a unit and a start date and time, then
 * builds a list of tasks, each tied to one of that unit's maintenance schedules, and saves them
 * all in one server call. The field listTaskAdd holds the queued tasks, and the list adapter is
 * refilled from it after each add, delete or unit change. Unit and schedule choices come back from
 * the List screen through onActivityResult, told apart by request code. Saving runs
 * AsyncTask_AddMaintenance, which serializes the tasks, calls OperationLogic.addMaintenance and,
 * on success, finishes with RESULT_OK.
 */
package tracking.solutions.tsofleetbase;

import adapters.GenericAdapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.DateManagement;
import general.Registry;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.MaintenanceSchedule;
import tracking.solutions.tsofleetbase.entities.MaintenanceSchudleTask;
import tracking.solutions.tsofleetbase.entities.MaintenanceUnits;
import tracking.solutions.tsofleetbase.entities.Users;

import utilities.AppConstants;

public class AddMaintenance extends ActivityBase {
    /**
     * btnDateFrom shows the chosen local date and time as text, while its tag holds the UTC string
     * that both the picker dialog and the upload read back.
     */
    TextView btnUnitInfo, btnDateFrom,  btnAdd,btnType;
    EditText txtValueOdometer,txtComments,txtValueCost,txtValueCant;
    Bundle bundle;    boolean initRefresh=false;
    /**
     * Request codes passed to the List screen so onActivityResult can tell a unit selection (1001)
     * from a schedule selection (1002).
     */
    int RESULT_UNITSELECTOR = 1001,RESULT_TYPE=1002;
    /**
     * Currently chosen unit; it stays null until one is picked or passed in, and saving is refused
     * while it is null.
     */
    MaintenanceUnits unit;
    /**
     * Schedule for the next task to add; it is cleared after each task is added and whenever the
     * unit changes, because schedules are taken from unit.Maintenance.
     */
    MaintenanceSchedule type;
    GenericAdapter adapter;
    ListView listView;
    /**
     * Tasks queued for saving; the adapter is refilled from this list after each change, so a row
     * position indexes it directly.
     */
    ArrayList<MaintenanceSchudleTask> listTaskAdd;

    /**
     * Shared with the save task, which shows it before the call and dismisses it when done.
     */
    ProgressDialog progressDialog;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.fragment_add_maintenance);
            // Keeps the soft keyboard hidden when the screen opens, even though the form has text
            // fields.
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            ToolbarColor(R.color.blue_tso);
            ChangeActionBar(R.drawable.icon_cancel_48_white, R.color.blue_tso, R.color.white_tso,getString(R.string.add_maintenance), false, true);
            // Extras supply the unit list under "maintenances" and may preselect a unit and a
            // schedule; a null bundle makes LoadControls throw, and its catch publishes the
            // exception.
            bundle = getIntent().getExtras();
            LoadControls();
        } catch (Exception exc) {
            ExceptionManager.Publish(exc,getClass().getSimpleName(),"onCreate");
        }
    }
    /**
     * Binds the views, attaches the click handlers and the task adapter, then applies any unit and
     * schedule passed in the extras; the preselection runs last because it writes into views found
     * earlier.
     */
    private void LoadControls(){
        try {
            initRefresh = true;
            btnUnitInfo = (TextView) findViewById(R.id.btnUnitInfo);
            btnUnitInfo.setText(getString(R.string.select_a_unit));
            btnUnitInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The unit list is read from the launching intent on each click, so the picker
                    // offers the same units whatever is currently chosen.
                    ArrayList<MaintenanceUnits> listUnits= (ArrayList<MaintenanceUnits>) bundle.get("maintenances");
                    Intent intentList = new Intent(AddMaintenance.this, List.class);
                    intentList.putExtra("Type",List.enumListType.SIMPLE_SELECT.Value);
                    intentList.putExtra("data", listUnits);
                    intentList.putExtra("title", getString(R.string.select_a_unit));
                    startActivityForResult(intentList, RESULT_UNITSELECTOR);
                }
            });
            btnType = (TextView) findViewById(R.id.btnType);
            btnType.setText(getString(R.string.select));
            btnType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Schedules belong to a unit, so the type picker does nothing until a unit is
                    // selected.
                    if (unit!=null){
                        ArrayList<MaintenanceSchedule> list= unit.Maintenance;
                        Intent intentList = new Intent(AddMaintenance.this, List.class);
                        intentList.putExtra("Type", List.enumListType.SIMPLE_SELECT.Value);
                        intentList.putExtra("data", list);
                        intentList.putExtra("title", getString(R.string.type));
                        startActivityForResult(intentList, RESULT_TYPE);
                    }

                }
            });

            Calendar cal = Calendar.getInstance();
            btnDateFrom = (TextView) findViewById(R.id.btnDateFrom);
            // The label starts at today's date with 00:00, while the tag is built from the current
            // instant converted to UTC by DateManagement.
            btnDateFrom.setText(DateFormat.format("yyyy-MM-dd", new Date())+" 00:00");
            btnDateFrom.setTag(DateManagement.GetUtcDate(cal));

            btnDateFrom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        LayoutInflater inflater = getLayoutInflater();
                        LinearLayout layoutDatetimePickerDialog = (LinearLayout) inflater.inflate(R.layout.datetime_pickerdialog, null);
                        final DatePicker dpDateDialog = (DatePicker) layoutDatetimePickerDialog.findViewById(R.id.dpDateDialog);
                        final TimePicker tpTimeDialog = (TimePicker) layoutDatetimePickerDialog.findViewById(R.id.tpTimeDialog);
                        // The dialog opens at the current selection by converting the stored UTC
                        // tag back to local time.
                        Calendar cal = DateManagement.GetLocalDate(btnDateFrom.getTag().toString());
                        dpDateDialog.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH));
                        // TimePicker setHour and setMinute exist only from API 23; older devices
                        // use the setCurrentHour and setCurrentMinute forms.
                        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.M){
                            tpTimeDialog.setHour(cal.get(Calendar.HOUR_OF_DAY));
                            tpTimeDialog.setMinute(cal.get(Calendar.MINUTE));
                        } else {
                            tpTimeDialog.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
                            tpTimeDialog.setCurrentMinute(cal.get(Calendar.MINUTE));
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(AddMaintenance.this);
                        builder.setView(layoutDatetimePickerDialog)
                                // Add action buttons
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            Calendar cal = Calendar.getInstance();
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                                            // DatePicker months are zero-based
                                            String formatedDate=String.valueOf(dpDateDialog.getYear())+"-"+String.valueOf(dpDateDialog.getMonth() + 1)+"-"+String.valueOf(dpDateDialog.getDayOfMonth())+" "+tpTimeDialog.getCurrentHour()+":"+tpTimeDialog.getCurrentMinute();
                                            cal.setTime(sdf.parse(formatedDate));
                                            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                                            btnDateFrom.setText(sdf.format(cal.getTime()));
                                            // Only the tag is read when saving, so it has to be
                                            // updated together with the label.
                                            btnDateFrom.setTag(DateManagement.GetUtcDate(cal));
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });
                        builder.setTitle(getString(R.string.from_title));
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            txtValueOdometer = (EditText) findViewById(R.id.txtValueOdometer);
            txtComments = (EditText) findViewById(R.id.txtComments);
            txtValueCost=(EditText) findViewById(R.id.txtValueCost);
            txtValueCant=(EditText) findViewById(R.id.txtValueCant);
            // Cost and quantity start at numeric defaults so that an untouched form passes
            // validation.
            txtValueCost.setText("0.00");
            txtValueCant.setText("0");
            btnAdd = (TextView) findViewById(R.id.btnAdd);
            btnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (type!=null){
                        try {
                            // The value is parsed only to check that it is numeric; the task
                            // stores the text as typed, and an empty field fails the check.
                            Double.parseDouble(txtValueCost.getText().toString());
                        }catch (Exception exc){
                            ShowToast(getString(R.string.cost_valid),ToastType.Warning);
                            return;
                        }
                        try {
                            Double.parseDouble(txtValueCant.getText().toString());
                        }catch (Exception exc){
                            ShowToast(getString(R.string.cant_valid),ToastType.Warning);
                            return;
                        }
                        // The task takes the schedule's ScheduleID as its ID and its TaskName for
                        // display, plus the three form values.
                        MaintenanceSchudleTask task=new MaintenanceSchudleTask();
                        task.ID=type.ScheduleID;
                        task.Comments= txtComments.getText().toString();
                        task.Cost= txtValueCost.getText().toString();
                        task.Units=txtValueCant.getText().toString();
                        task.TaskName=type.TaskName;
                        listTaskAdd.add(task);
                        // The adapter is emptied and refilled from listTaskAdd so its rows match
                        // the list index for index.
                        adapter.clear();
                        adapter.addAll(listTaskAdd);
                        adapter.notifyDataSetChanged();
                        txtComments.setText("");
                        txtValueCost.setText("0.00");
                        txtValueCant.setText("0");
                        // Clearing the schedule forces a fresh pick for the next task; the
                        // ListView height is then recomputed from its children because the row
                        // count changed.
                        type=null;
                        btnType.setText(getString(R.string.select));
                        AppConstants.setListViewHeightBasedOnChildren(listView);
                    }else{
                        ShowToast(getString(R.string.select_task),ToastType.Warning);
                    }
                }
            });

            // Row view for a queued task: the name on the first line, cost and quantity on the
            // second, comments on the third, with the fourth line and the icon hidden.
            adapter=new GenericAdapter(this,R.layout.item_maintenance,new ArrayList<>(),0) {
                @Override
                protected void LoadItemView(View v, Object obj, int position) {
                    try {
                        MaintenanceSchudleTask item= (MaintenanceSchudleTask) obj;
                        TextView txtItemList = (TextView) v.findViewById(R.id.txtTextList);
                        txtItemList.setText(item.TaskName);
                        TextView txtSubItemList1 = (TextView) v.findViewById(R.id.txtDetailList1);
                        txtSubItemList1.setText(getString(R.string.cost_title)+item.Cost+" - "+getString(R.string.cant_title)+item.Units);
                        TextView txtSubItemList2 = (TextView) v.findViewById(R.id.txtDetailList2);
                        txtSubItemList2.setText(item.Comments);
                        TextView txtSubItemList3 = (TextView) v.findViewById(R.id.txtDetailList3);
                        txtSubItemList3.setVisibility(View.GONE);
                        ImageView img=(ImageView) v.findViewById(R.id.imgListview);
                        img.setVisibility(View.GONE);
                        AddMaintenance.this.adapter.notifyDataSetChanged();
                    }catch (Exception exc){exc.printStackTrace();}
                }
                @Override
                protected boolean ContainsString(Object obj, CharSequence charSequence) {
                    // Every item counts as a match for any text.
                    return true;
                }
            };
            listView=(ListView) findViewById(R.id.listview);
            listView.setAdapter(adapter);
            // Long-pressing a row opens the Delete context menu.
            registerForContextMenu(listView);
            this.listTaskAdd=new ArrayList<MaintenanceSchudleTask>();
            adapter.addAll(this.listTaskAdd);
            // A unit passed by the caller is preselected, and a schedule is applied only when a
            // unit was given too.
            if (bundle.containsKey("maintenanceUnit")){
                unit=(MaintenanceUnits) bundle.get("maintenanceUnit");
                btnUnitInfo.setText(unit.ShortName);
                // Odometer text is reduced to digits and dots, so "12,345.6 km" becomes "12345.6"
                // and passes the numeric check at save.
                txtValueOdometer.setText(unit.Odometer.replaceAll("[^\\d.]", ""));
                if (bundle.containsKey("maintenanceSchedule")){
                    type=(MaintenanceSchedule) bundle.get("maintenanceSchedule");
                    btnType.setText(type.TaskName);
                }
            }
        }catch (Exception exc){ExceptionManager.Publish(exc,getClass().getSimpleName(),"LoadControls");}
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves the current selection untouched.
        if (resultCode == RESULT_OK) {
            // Choosing a unit discards the chosen schedule and all queued tasks, since those were
            // tied to the previous unit's schedules.
            if (requestCode == RESULT_UNITSELECTOR) {
                unit= (MaintenanceUnits) data.getExtras().get("result");
                btnUnitInfo.setText(unit.ShortName);
                type=null;
                btnType.setText(getString(R.string.select));
                // A new list replaces the old one, so listTaskAdd and the adapter start empty
                // together.
                listTaskAdd=new ArrayList<MaintenanceSchudleTask>();
                adapter.clear();
                adapter.SetData(listTaskAdd);
                adapter.notifyDataSetChanged();
                AppConstants.setListViewHeightBasedOnChildren(listView);
            }else if (requestCode == RESULT_TYPE) {
                type= (MaintenanceSchedule) data.getExtras().get("result");
                btnType.setText(type.TaskName);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.save)).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent returnIntent = new Intent();
            setResult(RESULT_CANCELED, returnIntent);
            finish();
        }
        // The Save item is recognized by its title, because it is added with item id 0.
        if (getString(R.string.save).equals(item.getTitle())) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // Saving needs a unit, at least one task and a numeric odometer, checked in that
            // order; the first failure shows a warning and stops.
            if (unit!=null){
                if (listTaskAdd.size()>0) {
                    try {
                        Double.parseDouble(txtValueOdometer.getText().toString());
                    }catch (Exception exc){
                        ShowToast(getString(R.string.odometer_valid),ToastType.Warning);
                        return true;
                    }
                    AsyncTask_AddMaintenance asyncLoad = new AsyncTask_AddMaintenance();
                    asyncLoad.execute();
                }else{
                    ShowToast(getString(R.string.add_lest_maintenance), ToastType.Warning);
                }
            }else{
                ShowToast(getString(R.string.select_a_unit), ToastType.Warning);
            }
        }
        // Returns true so the event counts as handled after the base class has seen it.
        super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.clear();
        menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.delete)).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (getString(R.string.delete).equals(item.getTitle())) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // The row position maps directly to listTaskAdd because the adapter mirrors that list.
            listTaskAdd.remove(info.position);
            adapter.SetData(listTaskAdd);
            AppConstants.setListViewHeightBasedOnChildren(listView);
        }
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

    /**
     * Sends all queued tasks in one request and reports the outcome as an integer error code,
     * which onPostExecute turns back into beRestCallResult.enumErrorCode.
     */
    private class AsyncTask_AddMaintenance extends AsyncTask<Context, String, Integer> {
        /**
         * Server text, kept only for non-OK results and shown when the code is SERVERMESSAGE.
         */
        private String serverMessage="";
        /**
         * Return value of addMaintenance; an OK code still counts as a failure when this is false.
         */
        boolean resultBolean;
        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(AddMaintenance.this, "",
                    getString(R.string.sending_message), true);
        }

        @Override
        protected Integer doInBackground(Context... contexts) {
            // -1 is returned when OperationLogic leaves no result object.
            int result = -1;
            try {
                Registry r=Registry.GetInstance();
                OperationLogic unitsBL=new OperationLogic();
                // The UTC tag is converted back through DateManagement.GetDate and sent as
                // yyyy-MM-dd HH:mm text.
                String dateFrom=(String)DateFormat.format("yyyy-MM-dd HH:mm",DateManagement.GetDate(btnDateFrom.getTag().toString()).getTime());
                JSONArray jsArray = new JSONArray();
                for(int i=0;i<listTaskAdd.size();i++){jsArray.put(listTaskAdd.get(i).getJSONObject());}
                // Tasks go out as a JSON array built from each task's getJSONObject, URL-encoded
                // as UTF-8 before being passed on.
                String tasks=URLEncoder.encode(jsArray.toString(),"UTF-8");
                Users user=(Users)r.GetAttribute("User");
                // The session token and the user's Mileskms setting come from the shared Registry,
                // which must already hold "Token" and "User".
                resultBolean=unitsBL.addMaintenance(r.GetAttributeAsString("Token"),dateFrom,unit.ID,txtValueOdometer.getText().toString(),user.Mileskms,tasks);
                beRestCallResult rs = unitsBL.result;
                if (rs != null) {
                    result = rs.ErrorCode.getValue();
                    if (rs.ErrorCode != beRestCallResult.enumErrorCode.OK) {
                        serverMessage = rs.Result;
                    }
                }
            } catch (Exception exc) {
                ExceptionManager.Publish(exc, getClass().getSimpleName(), "doInBackground");
                // Any exception is published and mapped to code 10, so onPostExecute handles it
                // like any other code.
                publishProgress("MSG", "10");
                result = 10;
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            try {
                super.onProgressUpdate(values);
            }catch(Exception exc){exc.printStackTrace();}
        }
        @Override
        protected void onPostExecute(Integer result) {
            try {
                super.onPostExecute(result);
                beRestCallResult.enumErrorCode errorCode = beRestCallResult.enumErrorCode.fromInteger(result);
                // Codes not listed in the switch produce no message.
                switch (errorCode) {
                    case OK:
                        if (resultBolean) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            ShowToast(getString(R.string.maintenance_not_add), ToastType.Error);
                        }
                        break;
                    case CONNECTION_ERROR:
                    case CONNECTION_DISABLED:
                    case REQUEST_EXCEPTION:
                    case RESPONSE_INVALID:
                        ShowToast(getString(R.string.error_connection), ToastType.Error);
                        break;
                    case SERVERMESSAGE:
                        ShowToast(serverMessage, ToastType.Error);
                        break;
                }
            } catch (Exception exc) {
                ExceptionManager.Publish(exc, getClass().getSimpleName(), "onPostExecute");
            } finally {
                // The progress dialog is dismissed whatever the outcome, including when handling
                // the result throws.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }
    }
}
