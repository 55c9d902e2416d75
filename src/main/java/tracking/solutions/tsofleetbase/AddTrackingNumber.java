/*
 * Lets the user send a tracking number for one chosen unit to an email address, together with a
 * start day and an optional message. onCreate builds the screen, and LoadControls wires the unit
 * picker, a random number and a start date that is held both as shown text and as a tag string.
 * The unit comes from the stored preference or from the FilterUnits screen through
 * onActivityResult. The Send menu item checks the unit and the email, then runs AsyncTask_Send,
 * which calls OperationLogic off the main thread and finishes with RESULT_OK on success. The
 * progress dialog field is shared between that task and onDestroy.
 */
package tracking.solutions.tsofleetbase;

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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.DateManagement;
import general.Registry;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import java.util.regex.Pattern;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.Units;

public class AddTrackingNumber extends ActivityBase {

    String type = "";

    /**
     * The unit to send for; null until picked or preselected, and the Send action refuses to run
     * while it or its ID is null.
     */
    Units unit;
    TextView btnUnitInfo, btnDateFrom;
    EditText txtEmail;
    TextView txtMessage;
    TextView textTrackingNumber;

    /**
     * Held on the activity rather than on the task so onDestroy can reach a dialog opened by a
     * running send.
     */
    ProgressDialog progressDialog;


    /**
     * Request code for the unit picker; onActivityResult only takes a unit when the returned code
     * matches it.
     */
    int RESULT_UNITFILTER = 1001;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_add_tracking_number);

        // Keeps the keyboard closed on entry even though the screen has text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        ToolbarColor(R.color.blue_tso);
        ChangeActionBar(R.drawable.icon_back_white,R.color.blue_tso,R.color.white_tso,getString(R.string.add_tracking_number),false,true);

        LoadControls();



    }

    /**
     * Finds and primes each view, then tries to preselect the stored preferred unit. Any exception
     * is only printed, so views after the failing step keep their layout defaults and get no
     * listeners.
     */
    private void LoadControls(){

        try {

            Registry r = Registry.GetInstance();

            btnUnitInfo = (TextView)findViewById(R.id.btnUnitInfo);
            btnUnitInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Opens the unit list in single-selection mode; the pick comes back in
                    // onActivityResult under RESULT_UNITFILTER.
                    Intent intent = new Intent(AddTrackingNumber.this, FilterUnits.class);
                    intent.putExtra("Type", FilterUnits.enumFilterUnitsType.SINGLE.Value);

                    startActivityForResult(intent, RESULT_UNITFILTER);

                }
            });
            btnUnitInfo.setText(getString(R.string.select_a_unit));


            txtEmail = (EditText)findViewById(R.id.txtEmail);

            textTrackingNumber = (TextView)findViewById(R.id.textTrackingNumber);
            // Each opening of the screen shows a fresh number from getRandomSerial, and this same
            // text is what gets sent.
            textTrackingNumber.setText(getRandomSerial());

            txtMessage = (TextView)findViewById(R.id.txtMessage);

            btnDateFrom = (TextView)findViewById(R.id.btnDateFrom);
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

            // Formats today as a day string and reparses it with 00:00, so the default start is
            // local midnight of the current day.
            cal.setTime(sdf.parse(DateFormat.format("yyyy-MM-dd", new Date()) + " 00:00"));
            btnDateFrom.setText(sdf.format(cal.getTime()));
            // The tag, not the shown text, carries the date to the picker and to the send task. It
            // is stored through DateManagement.GetDate here but through GetUtcDate after a pick.
            btnDateFrom.setTag(DateManagement.GetDate(cal));

            btnDateFrom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        LinearLayout layoutDatetimePickerDialog = (LinearLayout)getLayoutInflater().inflate(R.layout.datetime_pickerdialog, null);

                        final DatePicker dpDateDialog = (DatePicker)layoutDatetimePickerDialog.findViewById(R.id.dpDateDialog);
                        final TimePicker tpTimeDialog= (TimePicker)layoutDatetimePickerDialog.findViewById(R.id.tpTimeDialog);

                        // Starts the dialog on the date held in the tag, read back through
                        // DateManagement.GetLocalDate.
                        Calendar cal = DateManagement.GetLocalDate(btnDateFrom.getTag().toString());
                        dpDateDialog.updateDate(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH));
                        // setHour and setMinute exist only from API 23; older devices use the
                        // deprecated setters for the same values.
                        if (Build.VERSION.SDK_INT >= 23 ) {
                            tpTimeDialog.setHour(cal.get(Calendar.HOUR_OF_DAY));
                            tpTimeDialog.setMinute(cal.get(Calendar.MINUTE));
                        }
                        else{
                            tpTimeDialog.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
                            tpTimeDialog.setCurrentMinute(cal.get(Calendar.MINUTE));
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(AddTrackingNumber.this);
                        builder.setView(layoutDatetimePickerDialog)

                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {

                                                try {

                                                    Calendar cal = Calendar.getInstance();
                                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

                                                    // DatePicker months are zero-based
                                                    String formatedDate = String.valueOf(dpDateDialog.getYear()) + "-" + String.valueOf(dpDateDialog.getMonth() + 1) + "-" + String.valueOf(dpDateDialog.getDayOfMonth()) + " " + tpTimeDialog.getCurrentHour() + ":" + tpTimeDialog.getCurrentMinute();
                                                    // SimpleDateFormat parsing accepts the unpadded
                                                    // parts built above, so a month of 3 or a minute of
                                                    // 7 without leading zeros still parses against the
                                                    // two-digit pattern.
                                                    cal.setTime(sdf.parse(formatedDate));
                                                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                                                    // The shown text is formatted again with padding, so
                                                    // minute 7 displays as 07.
                                                    btnDateFrom.setText(sdf1.format(cal.getTime()));
                                                    btnDateFrom.setTag(DateManagement.GetUtcDate(cal));

                                                } catch (ParseException e) {
                                                    // A failed parse leaves both the shown text and the
                                                    // tag at their previous values.
                                                    e.printStackTrace();
                                                }


                                            }
                                        })
                                .setNegativeButton(R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            // Cancel leaves the text and the tag unchanged.
                                            @Override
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

            //Default Unit Preference
            if (r.GetAttributeAsString("unitPreference").length()>0){
                // Preselects the first unit in the cached unit list whose ID equals the stored
                // preference. If none matches, unit stays null and the button keeps its prompt.
                String unitID = r.GetAttributeAsString("unitPreference");
                ArrayList<Units> templistUnits = (ArrayList<Units>)r.GetAttribute("Units");
                for (int i = 0; i < templistUnits.size(); i++) {
                    Units item = templistUnits.get(i);
                    if (item.ID.equals(unitID)) {
                        unit = item;
                        btnUnitInfo.setText(unit.ShortName);
                        // The return only ends the search loop early, because this lookup is the
                        // last step of LoadControls.
                        return;
                    }
                }
            }

        }catch(Exception exc){
            exc.printStackTrace();
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Clears first so that repeated menu creation does not add a second Send item.
        menu.clear();
        // Every item gets ID 0, so onOptionsItemSelected tells Send apart by its title text.
        menu.add(0,0, 0, getString(R.string.send))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The back arrow cancels with RESULT_CANCELED; the title check and the base handler below
        // still run afterwards.
        if (item.getItemId() == android.R.id.home){
            Intent intent = new Intent();
            setResult(RESULT_CANCELED,intent);
            finish();
        }

        if (getString(R.string.send).equals(item.getTitle())) {

            // The checks run in order, unit first and then the email pattern. A send starts only
            // when both pass; otherwise a warning toast names the first missing input.
            if (unit != null && unit.ID != null) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                Pattern pattern = Patterns.EMAIL_ADDRESS;
                if (pattern.matcher(txtEmail.getText()).matches()) {
                    AsyncTask_Send asyncLoad = new AsyncTask_Send();
                    asyncLoad.execute();
                } else {
                    ShowToast(getString(R.string.email_invalid), ToastType.Warning);
                }
            } else {
                ShowToast(getString(R.string.select_a_unit), ToastType.Warning);
            }
        }

        //Go to Parent Activity
        super.onOptionsItemSelected(item);

        // Returns true for every item, marking it as handled.
        return true;
    }


    //Get Serial Random
    private String getRandomSerial(){
        // Builds three segments, each from nextInt(9000) + 1000, so each one lies in 1000..9999
        // and always has four digits. Joined with hyphens this gives text such as 1000-5234-9999,
        // out of 9000 cubed, about 729 billion, possible values.
        SecureRandom rand = new SecureRandom();
        long intSegment1 = rand.nextInt(9000) + 1000;
        long intSegment2 = rand.nextInt(9000) + 1000;
        long intSegment3 = rand.nextInt(9000) + 1000;

        if (intSegment1 < 0){
            intSegment1 = intSegment1 * -1;
        }

        if (intSegment2 < 0){
            intSegment2 = intSegment2 * -1;
        }

        if (intSegment3 < 0){
            intSegment3 = intSegment3 * -1;
        }

        String trackingNumber = intSegment1 + "-" + intSegment2 + "-" + intSegment3;

        return trackingNumber;

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from the picker replaces the unit; a cancelled pick keeps the
        // earlier one.
        if (resultCode == RESULT_OK) {
            if (requestCode == RESULT_UNITFILTER) {
                unit = (Units) data.getExtras().get("result");

                btnUnitInfo.setText(unit.ShortName);


            }
        }

    }




    @Override
    protected void onDestroy() {
        // A task still running closes its dialog here, while its window still exists; its own
        // dismiss after the screen is gone then does nothing.
        if (progressDialog != null)
            progressDialog.dismiss();
        super.onDestroy();
    }

    //region Async Tasks

    private class AsyncTask_Send extends AsyncTask<Context, String, Integer> {

        /**
         * Filled only when the server code is not OK, and shown only for SERVERMESSAGE.
         */
        private String serverMessage = "";
        /**
         * Outcome flag of sendTrackingNumber. With an OK code, false still keeps the screen open
         * and shows a warning.
         */
        boolean resultBolean;

        @Override
        protected void onPreExecute() {
            // Modal, indeterminate dialog stored in the activity field so that both onPostExecute
            // and onDestroy can close it.
            progressDialog = ProgressDialog.show(AddTrackingNumber.this, "", getString(R.string.sending_message), true);
        }

        @Override
        protected Integer doInBackground(Context... context) {
            // Stays -1 when OperationLogic leaves no result object; that value goes to fromInteger
            // like any other code.
            int result = -1;
            try {

                Registry r = Registry.GetInstance();

                Calendar dateRequest = Calendar.getInstance();
                Calendar cal = DateManagement.GetDate(btnDateFrom.getTag().toString());
                Date dateFrom=cal.getTime();
                OperationLogic unitsBL = new OperationLogic();
                // Only the day of the stored date is sent, with the time fixed at 23:59. A start
                // picked at 14:30 is therefore sent as that same day at 23:59.
                resultBolean = unitsBL.sendTrackingNumber(r.GetAttributeAsString("Token"),unit.ID,textTrackingNumber.getText().toString(),txtEmail.getText().toString(),DateFormat.format("yyyy-MM-dd", cal.getTime()).toString()+" 23:59",txtMessage.getText().toString());

                // The error code comes from the result object the logic instance keeps after the
                // call, not from the returned boolean.
                beRestCallResult rs = unitsBL.result;

                if (rs != null) {
                    result = rs.ErrorCode.getValue();
                    if (rs.ErrorCode != beRestCallResult.enumErrorCode.OK) {
                        serverMessage = rs.Result;
                    }
                }



            } catch (Exception exc) {
                // Any exception is logged and the task returns 10 instead of a server code. The
                // published progress only reaches the base handler in onProgressUpdate.
                ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "doInBackground");
                publishProgress("MSG", "10");
                result = 10;
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            try {
                super.onProgressUpdate(values);
            }
            catch (Exception exc){
            }
        }

        @Override
        protected void onPostExecute(Integer result) {

            try {
                super.onPostExecute(result);

                // fromInteger maps the task's integer back to the enum the switch branches on.
                // Codes without a case here show nothing but still close the dialog.
                beRestCallResult.enumErrorCode errorCode = beRestCallResult.enumErrorCode.fromInteger(result);

                switch (errorCode){
                    case OK:
                        if (resultBolean){
                            ShowToast(getString(R.string.tracking_number_successfully), ToastType.Succeed);
                            // RESULT_OK tells the calling screen that a number was sent before
                            // this screen closes.
                            setResult(RESULT_OK);
                            finish();
                        }
                        else {
                            ShowToast(getString(R.string.tracking_no_number_successfully), ToastType.Warning);
                        }
                        break;
                    case CONNECTION_ERROR:
                    case CONNECTION_DISABLED:
                    case REQUEST_EXCEPTION:
                    case RESPONSE_INVALID:
                        ShowToast(getString(R.string.error_connection), ToastType.Warning);
                        break;
                    case SERVERMESSAGE:
                        ShowToast(serverMessage, ToastType.Warning);
                        break;

                }

            } catch (Exception exc) {
                ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onPostExecute");
            } finally {
                // Placed in finally so the dialog closes on every path, including when a toast
                // throws.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }

    }

    //endregion
}
