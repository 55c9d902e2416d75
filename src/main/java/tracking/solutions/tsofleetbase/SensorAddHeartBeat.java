/*
 * Screen for adding a heartbeat notification to a unit, or for viewing and deleting one that
 * already exists. onCreate reads the unit and an optional existing heartbeat from the intent
 * extras, then LoadControls wires the email, frequency and start-date controls; a non-null
 * heartbeat fills and locks them and shows the delete row. The save menu item validates the email
 * and runs AsyncTask_SendHeartBeat, while a confirmed delete runs AsyncTask_Delete_Heartbeat. Both
 * tasks call OperationLogic with the registry token, turn its result into an error code, and
 * finish with RESULT_OK on success. The chosen frequency and the date stored in btnDateFrom's tag
 * are the state the listeners write and the send task reads.
 */
package tracking.solutions.tsofleetbase;

import adapters.GenericAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.DateManagement;
import general.Registry;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.HearBeat;
import tracking.solutions.tsofleetbase.entities.Items;
import tracking.solutions.tsofleetbase.entities.Units;

public class SensorAddHeartBeat extends ActivityBase {

    GenericAdapter adapter;
    /**
     * btnDateFrom's tag, not its text, carries the start date: it is parsed back with
     * DateManagement.GetDate when the picker opens and when the heartbeat is sent.
     */
    TextView btnDelete,btnFrequency,btnDateFrom,txtEmail;
    LinearLayout lyDelete;
    /**
     * unit comes from the required "unitInfo" extra and supplies the ID sent on save; hearBeat
     * stays null for a new entry.
     */
    Units unit;
    HearBeat hearBeat;
    /**
     * Shared by both tasks: each onPreExecute replaces it and the matching onPostExecute dismisses
     * it.
     */
    ProgressDialog progressDialog;
    /**
     * Request code for the frequency list; onActivityResult matches on it.
     */
    int RESULT_SELECTFREQUENCY = 1001;
    /**
     * Holds the selected frequency, whose ID ("1" to "4") is what gets sent; it starts as daily.
     */
    Items frequency;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_add_heart_beat);
        // Keeps the soft keyboard hidden when the screen opens, even though the email field can
        // take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ToolbarColor(R.color.blue_tso);
        // The home button shows a cancel icon; onOptionsItemSelected treats it as cancel.
        ChangeActionBar(R.drawable.icon_cancel_48_white, R.color.blue_tso, R.color.white_tso, getString(R.string.add_heartbeat), false, true);

        // getExtras() is used without a null check, so the caller must always pass extras
        // including "unitInfo".
        Bundle bundle = getIntent().getExtras();
        unit= (Units) bundle.get("unitInfo");
        // The presence of this key alone decides between add mode and view/delete mode.
        if(bundle.containsKey("sensorHeartbeat")){
            hearBeat=(HearBeat)bundle.get("sensorHeartbeat");
        }

        // Must run after hearBeat is read, because LoadControls fills and locks the fields from
        // it.
        LoadControls();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        // The single item is later recognised by its title, not by its item id.
        menu.add(0,0,0,getString(R.string.save)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Cancel returns RESULT_CANCELED; the title check below does not match home, so control
        // then falls through to super.
        if(item.getItemId() == android.R.id.home){
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
        }
        if(getString(R.string.save).equals(item.getTitle())) {

            Pattern pattern = Patterns.EMAIL_ADDRESS;
            if(!pattern.matcher(txtEmail.getText()).matches()) {
                ShowToast(getString(R.string.email_invalid), ToastType.Warning);
            }else {
                // The email is captured as a string here, so the task does not read the field
                // again.
                AsyncTask_SendHeartBeat async = new AsyncTask_SendHeartBeat(txtEmail.getText().toString());
                async.execute(this);
            }
        }
        // The result of super is ignored and the event is always reported as handled.
        super.onOptionsItemSelected(item);
        return true;
    }

    private void LoadControls() {
        try {

            txtEmail = (TextView)findViewById(R.id.txtEmail);
            btnFrequency = (TextView)findViewById(R.id.btnFrequency);
            btnDateFrom = (TextView)findViewById(R.id.btnDateFrom);
            lyDelete = (LinearLayout) findViewById(R.id.lyDelete);
            btnDelete = (TextView)findViewById(R.id.btnDelete);

            btnFrequency.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The IDs 1 to 4 map to daily, weekly, monthly and yearly; the edit branch
                    // below uses the same mapping.
                    ArrayList<Items> listFrequency = new ArrayList<Items>();
                    listFrequency.add(new Items("" + 1, getString(R.string.daily)));
                    listFrequency.add(new Items("" + 2, getString(R.string.weekly)));
                    listFrequency.add(new Items("" + 3, getString(R.string.monthly)));
                    listFrequency.add(new Items("" + 4, getString(R.string.yearly)));
                    // The List activity in SIMPLE_SELECT mode returns the picked Items under
                    // "result", which onActivityResult reads.
                    Intent i = new Intent(SensorAddHeartBeat.this, tracking.solutions.tsofleetbase.List.class);
                    i.putExtra("Type", tracking.solutions.tsofleetbase.List.enumListType.SIMPLE_SELECT.Value);
                    i.putExtra("data", listFrequency);
                    i.putExtra("title",getString(R.string.notify_sensor_to));
                    startActivityForResult(i, RESULT_SELECTFREQUENCY);
                }
            });

            frequency = new Items("" + 1, getString(R.string.daily));
            btnFrequency.setText(frequency.Name);

            // Default start: today at midnight
            Calendar cal = Calendar.getInstance();
            // Formats today as "yyyy-MM-dd" and parses it again with " 00:00" appended, so the
            // default display always ends in 00:00.
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            String today = (String) DateFormat.format("yyyy-MM-dd",new Date());
            cal.setTime(sdf2.parse(today+" 00:00"));
            btnDateFrom.setText(sdf2.format(cal.getTime()));
            // The initial tag is the GetUtcDate form of the calendar, while the text shows the
            // local formatted value.
            btnDateFrom.setTag(DateManagement.GetUtcDate(cal));

            btnDateFrom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        LayoutInflater layoutInflaterAndroid = getLayoutInflater();
                        LinearLayout layoutDatetimePickerDialog = (LinearLayout) layoutInflaterAndroid.inflate(R.layout.datetime_pickerdialog, null);
                        final DatePicker dpDateDialog = (DatePicker) layoutDatetimePickerDialog.findViewById(R.id.dpDateDialog);
                        final TimePicker tpTimeDialog = (TimePicker) layoutDatetimePickerDialog.findViewById(R.id.tpTimeDialog);

                        // Seeds the picker from the current tag, so reopening the dialog shows the
                        // last chosen date and time.
                        Calendar cal = DateManagement.GetDate(btnDateFrom.getTag().toString());

                        dpDateDialog.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                        // setHour/setMinute exist only from API 23; older devices use the
                        // deprecated setters.
                        if (Build.VERSION.SDK_INT >= 23) {
                            tpTimeDialog.setHour(cal.get(Calendar.HOUR_OF_DAY));
                            tpTimeDialog.setMinute(cal.get(Calendar.MINUTE));
                        } else {
                            tpTimeDialog.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
                            tpTimeDialog.setCurrentMinute(cal.get(Calendar.MINUTE));
                        }


                        AlertDialog.Builder builder = new AlertDialog.Builder(SensorAddHeartBeat.this);

                        builder.setView(layoutDatetimePickerDialog)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            Calendar cal = Calendar.getInstance();
                                            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                                            // DatePicker months are zero-based
                                            String formatedDate = String.valueOf(
                                                    dpDateDialog.getYear()) + "-" +
                                                    (dpDateDialog.getMonth() + 1) + "-" +
                                                    dpDateDialog.getDayOfMonth() + " " +
                                                    tpTimeDialog.getCurrentHour() + ":" +
                                                    tpTimeDialog.getCurrentMinute();

                                            // The pieces are not zero-padded, for example hour 9
                                            // and minute 5 give "9:5", but SimpleDateFormat's
                                            // lenient numeric parsing still reads this as 09:05.
                                            cal.setTime(sdf2.parse(formatedDate));

                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                                            btnDateFrom.setText(sdf.format(cal.getTime()));
                                            // Updating the tag matters: both the next dialog and
                                            // the send task read the date from it, not from the
                                            // text.
                                            btnDateFrom.setTag(DateManagement.GetDate(cal));
                                        } catch (ParseException e) {
                                            // If parsing fails, the previous text and tag stay in
                                            // place.
                                            e.printStackTrace();
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });
                        builder.setTitle(getString(R.string.from_title));
                        AlertDialog alert = builder.create();
                        alert.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog dialogDelete = new AlertDialog.Builder(SensorAddHeartBeat.this)
                            .setTitle(getString(R.string.delete_message_title))
                            .setMessage(getString(R.string.delete_message_tn))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Runs only after confirmation and deletes by hearBeat.Id;
                                    // lyDelete is made visible only in the edit branch, where
                                    // hearBeat is set.
                                    AsyncTask_Delete_Heartbeat asyncLoad = new AsyncTask_Delete_Heartbeat();
                                    asyncLoad.execute();
                                }
                            }).setNegativeButton(getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    }).create();
                    dialogDelete.show();
                }
            });

            // View mode for an existing heartbeat: the fields show the stored values and are
            // locked.
            if(hearBeat!=null){
                txtEmail.setText(hearBeat.Recipient);
                // Maps the stored type to the same Items the picker offers; any other value keeps
                // the daily default set above.
                if(hearBeat.HeartBeatType.equals("1")){
                    frequency = new Items("" + 1, getString(R.string.daily));
                }else if(hearBeat.HeartBeatType.equals("2")){
                    frequency = new Items("" + 2, getString(R.string.weekly));
                }else if(hearBeat.HeartBeatType.equals("3")){
                    frequency = new Items("" + 3, getString(R.string.monthly));
                }else if(hearBeat.HeartBeatType.equals("4")){
                    frequency = new Items("" + 4, getString(R.string.yearly));
                }

                btnFrequency.setText(frequency.Name);

                // In view mode the start field shows the heartbeat's LastRunTime instead of today.
                cal = DateManagement.GetDate(hearBeat.LastRunTime);
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                btnDateFrom.setText(sdf1.format(cal.getTime()));
                btnDateFrom.setTag(DateManagement.GetDate(cal));

                // Editing is disabled, so an existing heartbeat can only be viewed or deleted.
                btnFrequency.setEnabled(false);
                btnDateFrom.setEnabled(false);
                txtEmail.setEnabled(false);
                lyDelete.setVisibility(View.VISIBLE);
            }


        } catch (Exception ex) {
            // An exception here is only printed, which can leave the controls partly set up.
            ex.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled selection leaves the previous frequency in place.
        if (resultCode == RESULT_OK) {
            if(requestCode == RESULT_SELECTFREQUENCY) {
                frequency= (Items) data.getExtras().get("result");
                btnFrequency.setText(frequency.Name);
            }
        }
    }
    /**
     * Sends the new heartbeat off the UI thread: it posts the email, start date and frequency ID
     * for the unit and reports the outcome.
     */
    private class AsyncTask_SendHeartBeat extends AsyncTask<Context, String, Integer> {
        /**
         * Filled only when the call returns a non-OK code, and shown for SERVERMESSAGE.
         */
        private String serverMessage = "";
        /**
         * The boolean from addHeartBeat; it is checked only when the error code is OK.
         */
        boolean resultBolean;
        String email="";
        public  AsyncTask_SendHeartBeat(String _email){
            email = _email;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(SensorAddHeartBeat.this, "", getString(R.string.sending_message), true);
        }

        @Override
        protected Integer doInBackground(Context... params) {
            // Stays -1 when OperationLogic leaves no result; it is then passed to fromInteger like
            // any other code.
            int result = -1;
            try {
                Registry r = Registry.GetInstance();
                // Converts the tag back to the "yyyy-MM-dd HH:mm" string that is sent as the start
                // date.
                String dateFrom = (String) DateFormat.format("yyyy-MM-dd HH:mm",DateManagement.GetDate(btnDateFrom.getTag().toString()).getTime() );

                OperationLogic unitsBL = new OperationLogic();
                // The session token comes from the Registry attribute "Token".
                resultBolean =  unitsBL.addHeartBeat( r.GetAttributeAsString("Token"),
                                                        unit.ID,
                                                        email,
                                                        dateFrom,
                                                        frequency.ID
                                                       );

                // OperationLogic keeps the REST outcome in its result field after the call; the
                // code and message are taken from there.
                beRestCallResult rs = unitsBL.result;
                if (rs != null) {
                    result = rs.ErrorCode.getValue();
                    if (rs.ErrorCode != beRestCallResult.enumErrorCode.OK) {
                        serverMessage = rs.Result;
                    }
                }

            } catch (Exception exc) {
                // Any exception is published and mapped to code 10, which onPostExecute decodes
                // through fromInteger like a server code.
                ExceptionManager.Publish(exc,this.getClass().getSimpleName(), "doInBackground");
                publishProgress("MSG",String.valueOf(10));
                result = 10;
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            try {
                // Only delegates; the "MSG" progress values have no visible effect here.
                super.onProgressUpdate(values);
            } catch (Exception exc) {
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            try {
                super.onPostExecute(result);

                // Turns the integer back into an enumErrorCode so the switch can pick the message.
                beRestCallResult.enumErrorCode errorCode = beRestCallResult.enumErrorCode.fromInteger(result);
                switch (errorCode) {
                    case OK: {
                        // An OK code with a false result shows an error and keeps the screen open
                        // so the user can retry.
                        if(resultBolean) {
                            ShowToast(getString(R.string.heartbeat_save), ToastType.Succeed);
                            setResult(Activity.RESULT_OK);
                            finish();
                        }else {
                            ShowToast(getString(R.string.heartbeat_not_save), ToastType.Error);
                        }
                    }
                    break;
                    // All transport-level failures share one generic connection warning.
                    case CONNECTION_ERROR:
                    case CONNECTION_DISABLED:
                    case REQUEST_EXCEPTION:
                    case RESPONSE_INVALID:
                        ShowToast(getString(R.string.error_connection), ToastType.Warning);
                        break;
                    case SERVERMESSAGE:
                        ShowToast(serverMessage, ToastType.Warning);
                        break;
                    // Other codes show nothing; the dialog is still dismissed in finally.
                    default:
                        break;
                }


            } catch (Exception exc) {
                ExceptionManager.Publish(exc,this.getClass().getSimpleName(), "onPostExecute");
            } finally {
                // Runs on every path, so the progress dialog is closed even when showing the toast
                // throws.
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        }
    }

    /**
     * Deletes the existing heartbeat by its Id and reports the outcome with the same error-code
     * handling as the send task.
     */
    private class AsyncTask_Delete_Heartbeat extends AsyncTask<String, String, Integer> {
        private String serverMessage = "";
        /**
         * The boolean from deleteHeartBeat; it is consulted only when the code is OK.
         */
        boolean resultBolean;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(SensorAddHeartBeat.this, "", getString(R.string.sending_message), true);
        }

        @Override
        protected Integer doInBackground(String... id) {
            // Stays -1 if no REST result is available.
            int result = -1;
            try {
                Registry r = Registry.GetInstance();

                OperationLogic unitsBL = new OperationLogic();
                // Uses the session token and the Id of the heartbeat passed in at launch; the
                // task's parameters are not read.
                resultBolean = unitsBL.deleteHeartBeat(r.GetAttributeAsString("Token"), hearBeat.Id);

                beRestCallResult rs = unitsBL.result;
                if (rs != null) {
                    result = rs.ErrorCode.getValue();
                    if (rs.ErrorCode != beRestCallResult.enumErrorCode.OK) {
                        serverMessage = rs.Result;
                    }
                }

            } catch (Exception exc) {
                // Failures become code 10, the same as in the send task.
                ExceptionManager.Publish(exc,this.getClass().getSimpleName(), "doInBackground");
                publishProgress("MSG",String.valueOf(10));
                result = 10;
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            try {
                super.onProgressUpdate(values);
            } catch (Exception exc) {
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            try {
                super.onPostExecute(result);
                progressDialog.dismiss();
                beRestCallResult.enumErrorCode errorCode = beRestCallResult.enumErrorCode.fromInteger(result);
                switch (errorCode) {
                    case OK: {
                        // Success sets RESULT_OK and closes the screen; a false result keeps it
                        // open with an error.
                        if(resultBolean == true) {
                            ShowToast(getString(R.string.heartbeat_delete), ToastType.Succeed);
                            setResult(Activity.RESULT_OK);
                            finish();
                        }else {
                            ShowToast(getString(R.string.heartbeat_not_delete), ToastType.Error);
                        }
                    }
                    break;
                    case CONNECTION_ERROR:
                    case CONNECTION_DISABLED:
                    case REQUEST_EXCEPTION:
                    case RESPONSE_INVALID:
                        // Connection-type failures share the generic warning.
                        ShowToast(getString(R.string.error_connection), ToastType.Warning);
                        break;
                    case SERVERMESSAGE:
                        ShowToast(serverMessage, ToastType.Warning);
                        break;
                    default:
                        break;
                }


            } catch (Exception exc) {
                ExceptionManager.Publish(exc,this.getClass().getSimpleName(), "onPostExecute");
            } finally {
                // Closes the progress dialog on every path, including after an exception.
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        }
    }
}
