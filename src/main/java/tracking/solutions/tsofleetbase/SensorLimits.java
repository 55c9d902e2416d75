/*
 * Lets the user edit and save the minimum and maximum limits of the sensor passed under
 * "sensorInfo". onCreate fills the two fields from the sensor. The Save toolbar item checks that
 * both are numbers with minimum below maximum, then starts AsyncTask_Save, which sends them
 * through OperationLogic. A confirmed save closes the screen with RESULT_OK, which SensorDetail
 * uses to reload the sensor; the home arrow closes it with RESULT_CANCELED.
 */
package tracking.solutions.tsofleetbase;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.Registry;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.Sensors;

public class SensorLimits extends ActivityBase {

    EditText txtMaximun,txtMinimun;
    TextView lblSensor;
    Sensors sensor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_sensor_limits);

        try {

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            ToolbarColor(R.color.blue_tso);
            ChangeActionBar(R.drawable.icon_back_white, R.color.blue_tso, R.color.white_tso, getString(R.string.limits), false, true);
            sensor = (Sensors)getIntent().getExtras().get("sensorInfo");

            LoadControls();

        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onCreate");
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        // The item gets id 0, but onOptionsItemSelected finds Save by its title.
        menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.save)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        try{
            // Home finishes with RESULT_CANCELED, yet execution still goes on to the title check
            // and the base call below.
            if(item.getItemId() == android.R.id.home) {
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
            }


            if (getString(R.string.save).equals(item.getTitle())){
                double minValue = 0;
                try {
                    // An empty or non-numeric field shows an error and returns false, which skips
                    // the base call.
                    minValue = Double.parseDouble(txtMinimun.getText().toString());
                }catch (Exception exc){
                    ShowToast(getString(R.string.minimun_valid), ToastType.Error);
                    return false;
                }

                double maxValue = 0;
                try {
                    maxValue = Double.parseDouble(txtMaximun.getText().toString());
                }catch (Exception exc){
                    ShowToast(getString(R.string.maximun_valid), ToastType.Error);
                    return false;
                }

                // Minimum must be strictly below maximum: 5 and 10 pass, while 10 and 10 or 10 and
                // 5 are rejected and nothing is sent.
                if(minValue >= maxValue) {
                    ShowToast(getString(R.string.maximun_greater_minimun), ToastType.Error);
                } else {
                    AsyncTask_Save asyncSave = new AsyncTask_Save();
                    asyncSave.execute();
                }
            }
        }
        catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onCreate");
        }
        super.onOptionsItemSelected(item);
        return true;
    }

    private void LoadControls(){

        lblSensor = (TextView) this.findViewById(R.id.lblSensor);
        lblSensor.setText(sensor.Name);
        txtMinimun = (EditText) this.findViewById(R.id.txtMinimun);
        txtMaximun = (EditText) this.findViewById(R.id.txtMaximun);

        // Double.toString shows whole values with a decimal part, so a limit of 5 appears as
        // "5.0".
        txtMinimun.setText(Double.toString(sensor.MinValue));
        txtMaximun.setText(Double.toString(sensor.MaxValue));
    }

    /**
     * Saves the limits in the background and reports the outcome; resultBoolean holds what
     * saveSensorLimits returned.
     */
    private class AsyncTask_Save extends AsyncTask<Context, String, Integer> {
        private String serverMessage = "";
        boolean resultBoolean;

        @Override
        protected void onPreExecute() {
            // before execute the operation show progress dialog
            progressDialog = ProgressDialog.show(SensorLimits.this, "", getString(R.string.getting_information), true);

        }

        @Override
        protected Integer doInBackground(Context... arg0) {

            //Stays -1 when there is no call result
            int codeError = -1;
            try {

                OperationLogic unitsBL = new OperationLogic();
                Registry registry = Registry.GetInstance();
                // Sends the fields' text as typed, not the parsed doubles, so "5" goes out as "5"
                // rather than "5.0".
                resultBoolean = unitsBL.saveSensorLimits(registry.GetAttributeAsString("Token"),sensor.Id, txtMinimun.getText().toString(),txtMaximun.getText().toString());

                //Get the call result
                beRestCallResult rs = unitsBL.result;
                if (rs != null) {
                    // serverMessage is kept only for non-OK codes, where the SERVERMESSAGE case
                    // shows it.
                    codeError = rs.ErrorCode.getValue();
                    if (rs.ErrorCode != beRestCallResult.enumErrorCode.OK) {
                        serverMessage = rs.Result;
                    }

                }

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

            } catch (Exception exc) {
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
                        // An OK call can still return false. Only true closes the screen with
                        // RESULT_OK, which lets SensorDetail reload the sensor.
                        if(resultBoolean) {
                            ShowToast(getString(R.string.limits_save), ToastType.Succeed);
                            setResult(RESULT_OK);
                            finish();
                        }
                        else
                            ShowToast(getString(R.string.limits_not_save), ToastType.Error);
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
                // Closes the dialog on every outcome, including after finish() following a
                // successful save.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }

    } // END ASYNC CLASS
}
