/*
 * Locks one chosen unit and then shows it on a map screen, with an email address sent along with
 * the lock request. onCreate takes the current locked-unit list from the "data" extra, and picking
 * a unit already in that list opens UnitsLockMap for it right away. The Lock menu item checks the
 * unit and the email, then runs AsyncTask_lockUnit. That task calls OperationLogic, reloads the
 * list and, on success, opens the map for the unit's fresh entry. Coming back from the map without
 * RESULT_OK clears the form for the next unit.
 */
package tracking.solutions.tsofleetbase;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.Registry;

import java.util.ArrayList;
import java.util.regex.Pattern;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.UnitLockStatus;
import tracking.solutions.tsofleetbase.entities.Units;

public class AddUnitsLock extends ActivityBase{

    public static final String TAG = "LockUnits";
    /*  Variables  */
    EditText txtEmail;
    TextView btnUnitInfo;
    ProgressDialog progressDialog;
    /**
     * The chosen unit; null until picked, and reset after a return from the map.
     */
    Units unit;
    /**
     * Two distinct request codes, so onActivityResult can tell a unit pick apart from a return
     * from the map.
     */
    int RESULT_VIEWMAP = 1001, RESULT_UNITFILTER = 1002;

    /**
     * Shared by the pick handler and the task, and replaced by the reload after each lock attempt.
     */
    ArrayList<UnitLockStatus> unitLockList;

    Bundle bundle;


    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_lock_units);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        ToolbarColor(R.color.blue_tso);
        ChangeActionBar(R.drawable.icon_back_white,R.color.blue_tso,R.color.white_tso,getString(R.string.unit_lock),false,true);


        bundle = this.getIntent().getExtras();
        // The starting intent must carry extras; a missing "data" entry gives a null list, which
        // only turns off the already-locked shortcut in onActivityResult.
        unitLockList = (ArrayList<UnitLockStatus>) bundle.get("data");

        LoadControls();

    }

    /// <summary>
    /// Set Default Control Values and Load Resources
    /// </summary>
    public void LoadControls() {

        txtEmail = (EditText)findViewById(R.id.txtEmail);
        btnUnitInfo = (TextView)findViewById(R.id.btnUnitInfo);
        btnUnitInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddUnitsLock.this, FilterUnits.class);
                intent.putExtra("Type", FilterUnits.enumFilterUnitsType.SINGLE.Value);

                startActivityForResult(intent, RESULT_UNITFILTER);
            }
        });
        btnUnitInfo.setText(getString(R.string.select_a_unit));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        menu.add(0,0, 0, getString(R.string.lock))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home){
            Intent intent = new Intent();
            setResult(RESULT_CANCELED,intent);
            finish();
        }

        if (getString(R.string.lock).equals(item.getTitle())) {

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // A unit must be picked and the email must match the platform email pattern before any
            // request starts.
            if (unit != null) {
                    Pattern pattern = Patterns.EMAIL_ADDRESS;
                    if (pattern.matcher(txtEmail.getText()).matches()){
                        // Passing the email through the constructor fixes it at tap time, so edits
                        // made while the request runs do not change it.
                        AsyncTask_lockUnit asyncLoad = new AsyncTask_lockUnit(txtEmail.getText().toString());
                        asyncLoad.execute();
                    }
                    else{
                        ShowToast(getString(R.string.email_invalid), ToastType.Warning);
                    }
            } else {
                ShowToast(getString(R.string.select_a_unit), ToastType.Warning);
            }
        }

        //Go to Parent Activity
        super.onOptionsItemSelected(item);

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == RESULT_UNITFILTER) {
                // The picked unit replaces any earlier one.
                unit = (Units) data.getExtras().get("result");
                btnUnitInfo.setText(unit.ShortName);

                // Each entry whose ID equals the picked unit's ID opens the map, so a unit that is
                // already locked skips the Lock step.
                if (unitLockList != null){
                    for (UnitLockStatus item : unitLockList) {
                        if (item.ID.equals(unit.ID)) {
                            Intent intent = new Intent(this, UnitsLockMap.class);
                            intent.putExtra("unitLockInfo", item);
                            startActivityForResult(intent, RESULT_VIEWMAP);
                        }
                    }
                }
            }
        }
        else if (requestCode == RESULT_VIEWMAP){
            // Runs when the map returns without RESULT_OK, for example by back. The form resets so
            // the next lock starts with no unit and an empty email.
            txtEmail.setText("");
            unit = null;
            btnUnitInfo.setText(getString(R.string.select_a_unit));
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

    //region ACCESS DATA

    private class AsyncTask_lockUnit  extends AsyncTask<Context, String, Integer> {
        String serverMessage = "",email;

        public AsyncTask_lockUnit( String _email){
            email = _email;
        }
        boolean resultBolean;
        UnitLockStatus resultUnit;



        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(AddUnitsLock.this, "", getString(R.string.sending_message), true);
        }
        @Override
        protected Integer doInBackground(Context... context) {
            // Stays -1 unless the lock call leaves a result object.
            int result = -1;
            try {
                Registry r = Registry.GetInstance();

                OperationLogic unitsBL = new OperationLogic();

                // Returns whether the lock took effect; the separate error code below says whether
                // the request itself got through.
                resultBolean = unitsBL.setUnitlock(r.GetAttributeAsString("Token"), unit.ID, email);


                beRestCallResult rs = unitsBL.result;

                if (rs != null) {
                    result = rs.ErrorCode.getValue();
                    if (rs.ErrorCode != beRestCallResult.enumErrorCode.OK) {
                        serverMessage = rs.Result;
                    }
                }

                // Reloads the locked list after locking, so the new lock can be found below and in
                // later picks. The error code above is the lock call's own.
                unitLockList = unitsBL.GetUnitsLocked( r.GetAttributeAsString("Token"));


            } catch (Exception exc) {
                // An exception in either call, including the reload after a lock that went
                // through, replaces the code with 10.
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
                exc.printStackTrace();
            }
        }


        @Override
        protected void onPostExecute(Integer result) {
            try {
                super.onPostExecute(result);

                beRestCallResult.enumErrorCode errorCode = beRestCallResult.enumErrorCode.fromInteger(result);

                switch (errorCode){
                    case OK:
                        if (resultBolean){


                            // Takes the last entry in the reloaded list whose ID matches the unit.
                            // If none matches, resultUnit stays null and the map is started with
                            // that null value.
                            for (UnitLockStatus item : unitLockList) {
                                if (item.ID.equals(unit.ID)) {
                                    resultUnit=item;
                                }
                            }

                            Intent intent = new Intent(AddUnitsLock.this, UnitsLockMap.class);
                            intent.putExtra("unitLockInfo", resultUnit);
                            // If the map returns without RESULT_OK, onActivityResult clears the
                            // form.
                            startActivityForResult(intent, RESULT_VIEWMAP);
                        }
                        else{
                            // An OK code without a lock shows a warning and keeps the form as it
                            // is.
                            ShowToast(getString(R.string.unit_not_lock), ToastType.Warning);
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
                // Closes the dialog on every path, also when the lookup or the map start throws.
                if (progressDialog != null)
                    progressDialog.dismiss();
            }

        }
    }

    //endregion



}
