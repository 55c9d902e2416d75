/*
 * Decides at app start whether a saved login exists. If the preferences hold "LoggedIn" and
 * "Login", AsyncTask_Login validates the stored credentials in the background. On success it fills
 * the Registry with the user's IDs, token, saved unit preferences and the unit, work-order status
 * and landmark group lists other screens read, then opens MainActivity. Connection failures offer
 * the Login screen or a retry, a server message returns to Login, and with no saved login Login
 * opens at once. The activity finishes itself whenever it moves on, except after a connection
 * failure, where it stays behind the dialog.
 */
package tracking.solutions.tsofleetbase;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.Registry;

import java.util.ArrayList;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.LandmarkGroup;
import tracking.solutions.tsofleetbase.entities.Units;
import tracking.solutions.tsofleetbase.entities.Users;
import tracking.solutions.tsofleetbase.entities.WorkOrderStatus;

import utilities.Utilities;

public class LaunchActivity extends ActivityBase {
	/**
	 * Self-reference used for finish() from the login paths and the async task.
	 */
	LaunchActivity view;
	/**
	 * Filled by loadCredentials before the task starts; doInBackground reads them on the worker
	 * thread.
	 */
	String login = "";
	String pwd = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {			
			setContentView(R.layout.activity_launch);
			view = this;
			
			// Hide the ActionBar
			ActionBar actionBar = getActionBar();
			if(actionBar != null){				
				actionBar.setBackgroundDrawable(new ColorDrawable(Utilities.GetColor(this, R.color.blue_launcher)));
				actionBar.hide();
			}
			
			// Colour the status bar
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Window window = getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.setStatusBarColor(Utilities.GetColor(this, R.color.blue));
			}
			
			loadCredentials();
		}catch(Exception exc){ ExceptionManager.Publish(exc, getClass().getSimpleName(), "onCreate");}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true without adding items leaves the menu empty.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
		
	private void loadCredentials() {
		 try {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance());
			 // Only these two keys are checked; "Pwd" is read separately and falls back to "" when
			 // missing.
			 if (pref.contains("LoggedIn") && pref.contains("Login")) {
				 login = pref.getString("Login", "");
				 pwd = pref.getString("Pwd", "");
				 AsyncTask_Login asyncLogin = new AsyncTask_Login();
				 // The activity is passed as the task parameter, but doInBackground does not use
				 // it.
				 asyncLogin.execute(this);
			 } else {
				 // go to login page
				Intent myIntent = new Intent(this, Login.class);
				// NO_HISTORY keeps Login off the back stack once the user leaves it, and finish()
				// removes this screen, so back from Login does not return here.
				myIntent.setFlags(myIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivityForResult(myIntent, 10);
				view.finish();
			 }
		 }catch(Exception exc){ ExceptionManager.Publish(exc, getClass().getSimpleName(), "loadCredentials"); }
	}
	
	@Override
	protected void onDestroy() {
		// A task still running closes its dialog here, while its window still exists; its own
		// dismiss after the screen is gone then does nothing.
		if (progressDialog != null)
			progressDialog.dismiss();
		super.onDestroy();
	}

    private class AsyncTask_Login extends AsyncTask<Context, String, Integer>{
    	private String serverMessage = "";

        @Override
        protected void onPreExecute() {            
            progressDialog = ProgressDialog.show(LaunchActivity.this, "", getString(R.string.error_validating_info), true);
        }
		
		@Override
        protected Integer doInBackground(Context... context) {
            int result = -1;
            try{
				OperationLogic logic = new OperationLogic();
				Users user = logic.ValidateUser(login, pwd);
				// OperationLogic records the call outcome in its result field; a null there leaves
				// result at -1.
				beRestCallResult rs = logic.result;
				if (rs != null){
					result = rs.ErrorCode.getValue();
					
					if (rs.ErrorCode == beRestCallResult.enumErrorCode.OK){
						Registry r = Registry.GetInstance();
						// Later screens read these Registry entries, such as the "Token" and
						// "Units" used by the history filter.
						r.SetAttribute("CompanyID", user.CompanyId);
						r.SetAttribute("UserID", user.UserId);
						r.SetAttribute("Token", user.Token);
						r.SetAttribute("User", user);
						
						// The fresh token is also saved to the default preferences; apply writes
						// it asynchronously.
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance()).edit();	
						editor.putString("Token", user.Token);					
						editor.apply();	
						
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance());
						// Unit preferences are copied only when present, so a missing key leaves
						// any earlier Registry value as it was.
						if (pref.contains("unitPreference")) {
							r.SetAttribute("unitPreference", pref.getString("unitPreference", ""));
						}
						if (pref.contains("unitsPreference")) {
							r.SetAttribute("unitsPreference", pref.getString("unitsPreference", ""));
						}
						
						OperationLogic unitsBL = new OperationLogic();
						// These three lookups reuse one OperationLogic. Whatever each returns is
						// stored, and their outcomes do not change the result code already taken
						// from ValidateUser.
						ArrayList<Units> listUnits = unitsBL.getUnitsInfo(user.Token, "");
						r.SetAttribute("Units", listUnits);
						
						ArrayList<WorkOrderStatus> listStatus = unitsBL.getWorkOrderStatus(user.Token);
						r.SetAttribute("WorkOrderStatus", listStatus);
						
						ArrayList<LandmarkGroup> listLandmarkGroup = unitsBL.getLandmarkGroups(user.Token);
						r.SetAttribute("LandmarkGroups", listLandmarkGroup);
					} else {
						serverMessage = rs.Result;
					}
				}
            }catch(Exception exc){ 
            	ExceptionManager.Publish(exc, getClass().getSimpleName(), "doInBackground");
            	// onProgressUpdate here only calls super, so this progress value has no visible
            	// effect.
            	publishProgress("MSG", "10");
            	// A fixed code replaces the exception, and serverMessage is cleared so no text
            	// from an earlier reply is shown.
            	result = -901; 
            	serverMessage = "";
            }
            return result;
        }
		
		@Override		
		protected void onProgressUpdate(String... values) {
			try { 
				super.onProgressUpdate(values);
			} catch(Exception exc) {
			}
		}		
		
		@Override
        protected void onPostExecute(Integer result) {
            // The finally dismisses the dialog on every path; a later retry gets a fresh one from
            // the new task's onPreExecute.
            try {
                super.onPostExecute(result);
                beRestCallResult.enumErrorCode errorCode = beRestCallResult.enumErrorCode.fromInteger(result);
				switch (errorCode) {
                case OK:
                	int companyID, userID;
		            Registry r = Registry.GetInstance();
		  		  	companyID = r.GetAttributeAsInt("CompanyID");
		  		  	userID = r.GetAttributeAsInt("UserID");
					// LoggedIn receives the IDs the background step stored, with -1 as its third
					// argument.
					r.LoggedIn(userID, companyID, -1, r.GetAttributeAsString("Token"), LaunchActivity.this);
		
					//Start the Main Screen					
					Intent myIntent = new Intent(LaunchActivity.this, MainActivity.class);
					startActivityForResult(myIntent, 10); 
					view.finish();
                	break;                
				case CONNECTION_ERROR:
				case CONNECTION_DISABLED:
				case REQUEST_EXCEPTION:
				case RESPONSE_INVALID:
					AlertDialog.Builder builder = new AlertDialog.Builder(LaunchActivity.this);
		            // Not cancelable, so the user has to choose Login or retry.
		            builder.setCancelable(false);
		            builder.setMessage(getString(R.string.error_connection))
		                   .setPositiveButton(getString(R.string.title_activity_login), new DialogInterface.OnClickListener() {
		                       @Override
							public void onClick(DialogInterface dialog, int which) {		                    	   
		                    	   Intent myIntentLogin = new Intent(LaunchActivity.this, Login.class);
		                    	   myIntentLogin.setFlags(myIntentLogin.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
		                    	   startActivityForResult(myIntentLogin, 10);
		                       }
		                   })
		                   .setNegativeButton(getString(R.string.retry), new DialogInterface.OnClickListener() {		                    
		                       public void onClick(DialogInterface dialog, int which) {
		                    	   // A new task is built because an AsyncTask instance can be
		                    	   // executed only once.
		                    	   AsyncTask_Login asyncLogin = new AsyncTask_Login();
								   asyncLogin.execute(LaunchActivity.this);
		                       }
		                   });		            
		            builder.create().show();
					break;
				case SERVERMESSAGE:
					// Shows the server's reason, then sends the user back to sign in and closes
					// this screen.
					ShowToast(serverMessage, ToastType.Warning);
					Intent myIntentLogin = new Intent(LaunchActivity.this, Login.class);
               	   	myIntentLogin.setFlags(myIntentLogin.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
               	   	startActivityForResult(myIntentLogin, 10);
               	   	view.finish();
					break;
				default:
					break;
				}              
            }catch(Exception exc){ ExceptionManager.Publish(exc, getClass().getSimpleName(), "AsyncTask_Login - onPostExecute");
            } finally{ if(progressDialog != null) progressDialog.dismiss();}
        }
	}	
}
