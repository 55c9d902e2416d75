/*
 * Signs a user in from a login and password, then preloads account data and opens the main screen.
 * The login toolbar item checks that both fields are filled and starts AsyncTask_Login, which
 * calls the server through OperationLogic on a background thread, stores the user, units, work
 * order statuses and landmark groups in the Registry, and returns an integer error code.
 * onPostExecute maps that code back to an enum: on success it saves or forgets the credentials,
 * registers the login and replaces this screen with MainActivity; on failure it shows a toast.
 */
package tracking.solutions.tsofleetbase;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Switch;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.Registry;

import java.util.ArrayList;

import synchronization.MobileSync;
import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.LandmarkGroup;
import tracking.solutions.tsofleetbase.entities.Units;
import tracking.solutions.tsofleetbase.entities.Users;
import tracking.solutions.tsofleetbase.entities.WorkOrderStatus;

/**
 * A login screen that offers login via email/password.
 */
public class Login extends ActivityBase {

    /**
     * Login instance.
     */
    Login view;

    /**
     * Read both when the login item is pressed and again by the background task.
     */
    EditText editLogin;

    EditText editPassword;

    /**
     * When checked after a successful sign-in, the typed login and password are kept in the
     * default shared preferences; otherwise they are removed.
     */
    Switch swcRemember;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Setting the status bar colour needs API 21, so older devices keep their default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Colour the status bar
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.blue));
        }

        // view holds this activity so the task can finish it after a successful sign-in.
        view = this;
        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue)));
        }

        Registry r = Registry.GetInstance();
        // The app is initialised only on a fresh start; a recreation with saved state skips it.
        if (savedInstanceState == null) {
            r.InitializeApp(this);
        }

        //Initialize UI controls.
        LoadControls();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the login item is handled here; every other item goes to the base class.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.loginButton) {
            try {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                String login = editLogin.getText().toString().trim();
                String pwd = editPassword.getText().toString().trim();

                // Both trimmed fields must be non-empty; otherwise a warning toast appears and no
                // request is made.
                if(!login.equals("") && !pwd.equals("")) {

                    AsyncTask_Login asyncLogin = new AsyncTask_Login();
                    asyncLogin.execute(this);
                } else {
                    ShowToast(getResources().getString(R.string.user_validate_info), ToastType.Warning);
                }
            } catch (Exception exc) {
                ExceptionManager.Publish(exc, getClass().getSimpleName(), "SignIn_OnClick");
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Method for load UI-controls
     */
    private void LoadControls() {
        try{
            editLogin = (EditText) findViewById(R.id.editLogin);
            editPassword = (EditText) findViewById(R.id.editPassword);
            swcRemember = (Switch) findViewById(R.id.swcRemember);
        } catch(Exception exc) {
            ExceptionManager.Publish(exc, getClass().getSimpleName(), "LoadControls");
        } finally {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    private void SaveCredentials() {
        try{
            // The Registry instance serves as the Context for the default preferences file.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance()).edit();

            if(swcRemember.isChecked()) {
                // The untrimmed text is stored under "Login" and "Pwd", unlike the trimmed values
                // sent to the server; apply writes in the background.
                editor.putString("Login", editLogin.getText().toString());
                editor.putString("Pwd", editPassword.getText().toString());
                editor.apply();
            } else {
                editor.remove("Login");
                editor.remove("Pwd");
                editor.apply();
            }

        } catch(Exception exc) {
            ExceptionManager.Publish(exc, getClass().getSimpleName(), "SaveCredentials");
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

    /**
     * Async task class for validate user credentials
     */
    private class AsyncTask_Login extends AsyncTask<Context, String, Integer> {

        /**
         * Server respond message
         */
        private String serverMessage = "";

        @Override
        protected void onPreExecute() {
            // Indeterminate and not cancelable by the user; it stays up until onPostExecute
            // dismisses it or onDestroy closes it.
            progressDialog = ProgressDialog.show(Login.this, "", getString(R.string.error_validating_info), true);
        }

        @Override
        protected Integer doInBackground(Context... context) {
            // Stays -1 when ValidateUser leaves logic.result null.
            int result = -1;
            try {
                String login = editLogin.getText().toString().trim();
                String pwd = editPassword.getText().toString().trim();
                Users user = new Users();
                OperationLogic logic = new OperationLogic();
                user = logic.ValidateUser(login,pwd);
                if (logic.result != null) {
                    beRestCallResult rs = logic.result;
                    result = rs.ErrorCode.getValue();
                    if (rs.ErrorCode == beRestCallResult.enumErrorCode.OK) {
                        Registry r = Registry.GetInstance();
                        // These attributes are read back in onPostExecute to register the login,
                        // so they must be set before this method returns.
                        r.SetAttribute("CompanyID",user.CompanyId);
                        r.SetAttribute("UserID", user.UserId);
                        r.SetAttribute("Token", user.Token);
                        r.SetAttribute("User", user);

                        //get units
                        OperationLogic unitsBL = new OperationLogic();
                        // All three lookups reuse the new token; an exception from any of them
                        // jumps to the catch, which replaces the OK code with 10 even though the
                        // user was validated.
                        ArrayList<Units> listUnits = unitsBL.getUnitsInfo(user.Token, "");
                        r.SetAttribute("Units", listUnits);
                        //get work order status
                        ArrayList<WorkOrderStatus> listStatus = unitsBL.getWorkOrderStatus(user.Token);
                        r.SetAttribute("WorkOrderStatus", listStatus);
                        //get landmarks
                        ArrayList<LandmarkGroup> listLandmarkGroup = unitsBL.getLandmarkGroups(user.Token);
                        r.SetAttribute("LandmarkGroups", listLandmarkGroup);
                        //a device signs in to the data sync once, to get its DeviceID
                        if (r.GetDeviceID().equals(""))
                            new MobileSync().AuthenticateRemotely(login, pwd, true);

                    } else {
                        // Kept for onPostExecute, which shows it as the toast text for
                        // SERVERMESSAGE.
                        serverMessage = rs.Result;
                    }
                }
            } catch (Exception exc) {
                ExceptionManager.Publish(exc, getClass().getSimpleName(), "doInBackground");
                // onProgressUpdate only forwards to the base class, so this update shows nothing;
                // the 10 is decoded through fromInteger like any other code.
                publishProgress("MSG", "10");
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
                // Codes without a case here produce no message; the finally block still closes the
                // dialog.
                beRestCallResult.enumErrorCode errorCode = beRestCallResult.enumErrorCode.fromInteger(result);
                switch (errorCode) {
                    case OK:

                        // Credentials are saved or removed only after a successful sign-in.
                        SaveCredentials();
                        //Create global dependencies.
                        Registry r = Registry.GetInstance();
                        // Reads back the IDs and token stored by doInBackground and passes this
                        // activity as the last argument.
                        r.LoggedIn(r.GetAttributeAsInt("UserID"), r.GetAttributeAsInt("CompanyID"), -1, r.GetAttributeAsString("Token"), Login.this);

                        //Redirect user to MainActivity.
                        Intent myIntent = new Intent(Login.this, MainActivity.class);
                        startActivityForResult(myIntent, 10);
                        //close activity
                        view.finish();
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
                ExceptionManager.Publish(exc, getClass().getSimpleName(), "onPostExecute");
            } finally {
                // Runs on every path, so the dialog closes whether the code was handled, unhandled
                // or threw.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

        }
    }
}
