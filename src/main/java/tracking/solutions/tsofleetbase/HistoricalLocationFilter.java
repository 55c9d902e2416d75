/*
 * Lets the user pick one unit and a From/To time window, then fetches that unit's location history
 * in the background and shows it on a map. LoadControls wires three tappable TextViews. The unit
 * view launches FilterUnits, and onActivityResult stores the returned Units. Each date view keeps
 * its local text for display and, in its tag, the string DateManagement.GetUtcDate produced. The
 * single "show" menu item reads those tags back, checks that a unit is set and the window is
 * positive and at most 48 hours, and starts AsyncTask_SearchInfo. That task shares the
 * progressDialog field with onDetach, and its result code decides between opening GenericMap and
 * showing a toast.
 */
package tracking.solutions.tsofleetbase;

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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import exceptions.ExceptionManager;

import general.DateManagement;
import general.FragmentBase;
import general.Registry;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.Units;

public class HistoricalLocationFilter extends FragmentBase{

	public static final String TAG = "HistoricalLocationFilter";
	
	/**
	 * The two date views double as storage: the text is only for display, and the tag carries the
	 * value every later read uses, so both are updated together.
	 */
	TextView btnUnitInfo, btnDateFrom, btnDateTo;
	/**
	 * Stays null until a preference match in LoadControls or a FilterUnits result sets it; the
	 * search refuses to run while it is null.
	 */
	Units unit;
	/**
	 * onActivityResult acts only on this request code, so the result of the 1010 map request is
	 * ignored.
	 */
	int RESULT_UNITFILTER = 1001;
	/**
	 * Set by the search task's onPreExecute and dismissed in onPostExecute or onDetach, whichever
	 * comes first.
	 */
	ProgressDialog progressDialog; 
		
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called, so the search could not be started.
        setHasOptionsMenu(true);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
	        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	        View view = inflater.inflate(R.layout.fragment_historical_location_filter, container, false);
	        LoadControls(view);
	        return view;
    }
    
    /**
     * Everything runs inside one try, so an exception stops the remaining setup and is only
     * published. The unit preference lookup comes last, so a failure there leaves both date views
     * already wired.
     */
    private void LoadControls(View view){		
		try {
			btnUnitInfo = (TextView)view.findViewById(R.id.btnUnitInfo);
			btnUnitInfo.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), FilterUnits.class);
					// Asks FilterUnits for a single selection; the chosen unit comes back under
					// the "result" extra in onActivityResult.
					intent.putExtra("Type", FilterUnits.enumFilterUnitsType.SINGLE.Value);
		        	intent.setFlags(0);
					startActivityForResult(intent, RESULT_UNITFILTER);					
				}
			});
			
	        Calendar cal = Calendar.getInstance();
	        // Locale.US keeps digits and pattern independent of the device language, so parse and
	        // format round-trip.
	        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
	        
	        btnDateFrom = (TextView)view.findViewById(R.id.btnDateFrom);
	        // Today's date with a fixed 00:00 time; parsing it gives a Calendar at the start of
	        // the local day, which becomes the default From.
	        String dateBase = DateFormat.format("yyyy-MM-dd", new Date()) + " 00:00";
	        cal.setTime(sdf.parse(dateBase));
	        btnDateFrom.setText(sdf.format(cal.getTime()));
	        // onOptionsItemSelected and the picker read this tag later, not the text.
	        btnDateFrom.setTag(DateManagement.GetUtcDate(cal));
	        btnDateFrom.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					try {
			            LayoutInflater inflater = getActivity().getLayoutInflater();
			            final LinearLayout layoutDatetimePickerDialog = (LinearLayout) inflater.inflate(R.layout.datetime_pickerdialog, null);
			            final DatePicker dpDateDialog = (DatePicker) layoutDatetimePickerDialog.findViewById(R.id.dpDateDialog);
			            final TimePicker tpTimeDialog = (TimePicker) layoutDatetimePickerDialog.findViewById(R.id.tpTimeDialog);
			            
			            // Seeds the pickers from the tag, so reopening the dialog shows the last
			            // confirmed value rather than the current time.
			            Calendar cal = DateManagement.GetLocalDate(btnDateFrom.getTag().toString());				            
			            dpDateDialog.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));		            	
			        	// setHour and setMinute exist only from API 23; older versions need
			        	// setCurrentHour and setCurrentMinute.
			        	if(android.os.Build.VERSION.SDK_INT >= 23){
			        		tpTimeDialog.setHour(cal.get(Calendar.HOUR_OF_DAY));
			        		tpTimeDialog.setMinute(cal.get(Calendar.MINUTE));
			        	}else{
			        		tpTimeDialog.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
			        		tpTimeDialog.setCurrentMinute(cal.get(Calendar.MINUTE));
			        	}
			        	
			            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			            builder.setView(layoutDatetimePickerDialog)
			            
			            .setPositiveButton(android.R.string.ok,
			                    new DialogInterface.OnClickListener() {
			                        public void onClick(DialogInterface dialog, int id) {
			                        	try {				                        		
					                        Calendar cal = Calendar.getInstance();                        	
					                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
					                        // DatePicker months are zero-based, hence the +1, and
					                        // no field is zero-padded. Month index 2, day 5 at
					                        // 9:07 gives "...-3-5 9:7", which the parse still
					                        // accepts because numeric fields in a parse pattern
					                        // take any digit count.
					                        String formatedDate = 
					                        		String.valueOf(dpDateDialog.getYear()) + "-" +
					                        		String.valueOf(dpDateDialog.getMonth() + 1) + "-" +			                        		
					                        		String.valueOf(dpDateDialog.getDayOfMonth()) + " " + 				                        		
					                        		tpTimeDialog.getCurrentHour() + ":" + tpTimeDialog.getCurrentMinute();
					                        // A ParseException leaves both the text and the tag
					                        // unchanged.
					                        cal.setTime(sdf.parse(formatedDate));					                        
					                        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
					                        btnDateFrom.setText(sdf1.format(cal.getTime()));
					                        btnDateFrom.setTag(DateManagement.GetUtcDate(cal));
					                    } catch (ParseException e) { e.printStackTrace(); }
			                        }
			                    })
			            .setNegativeButton(R.string.cancel, 
			                    new DialogInterface.OnClickListener() {
			                        // Cancel keeps the previous value; the picker edits are
			                        // discarded.
			                        public void onClick(DialogInterface dialog, int id) {}
			                    });
			            
			            builder.setTitle(getString(R.string.from_title)); 
			            AlertDialog dialog = builder.create();
			            dialog.show();
				                
					}catch(Exception e){ e.printStackTrace(); }
				}
			});
	        
	        btnDateTo = (TextView)view.findViewById(R.id.btnDateTo);
	        // Same steps as From, but at 23:59, so the default window covers the current day:
	        // 00:00 to 23:59 is 1439 minutes, about 23.98 hours, which passes the 48-hour check.
	        dateBase = DateFormat.format("yyyy-MM-dd", new Date()) + " 23:59";
	        cal.setTime(sdf.parse(dateBase));
	        btnDateTo.setText(sdf.format(cal.getTime()));
	        btnDateTo.setTag(DateManagement.GetUtcDate(cal));
	        btnDateTo.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {					
					try {				        
				        LayoutInflater inflater = getActivity().getLayoutInflater();
				        final LinearLayout layoutDatetimePickerDialog = (LinearLayout) inflater.inflate(R.layout.datetime_pickerdialog, null);
				        final DatePicker dpDateDialog = (DatePicker) layoutDatetimePickerDialog.findViewById(R.id.dpDateDialog);
				        final TimePicker tpTimeDialog = (TimePicker) layoutDatetimePickerDialog.findViewById(R.id.tpTimeDialog);
				        // Same as the From dialog, bound to btnDateTo and its tag.
				        Calendar cal = DateManagement.GetLocalDate(btnDateTo.getTag().toString());			            
						dpDateDialog.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
						if(android.os.Build.VERSION.SDK_INT >= 23){
			        		tpTimeDialog.setHour(cal.get(Calendar.HOUR_OF_DAY));
			        		tpTimeDialog.setMinute(cal.get(Calendar.MINUTE));
			        	}else{
			        		tpTimeDialog.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
			        		tpTimeDialog.setCurrentMinute(cal.get(Calendar.MINUTE));
			        	}
						
				        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				        builder.setView(layoutDatetimePickerDialog)
				        
				        .setPositiveButton(android.R.string.ok,
				                new DialogInterface.OnClickListener() {
				                    public void onClick(DialogInterface dialog, int id) {
				                    	try {				                        		
						                    Calendar cal = Calendar.getInstance();                        	
						                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
						                    String formatedDate = 
						                    		String.valueOf(dpDateDialog.getYear()) + "-" +
						                    		String.valueOf(dpDateDialog.getMonth() + 1) + "-" +			                        		
						                    		String.valueOf(dpDateDialog.getDayOfMonth()) + " " + 				                        		
						                    		tpTimeDialog.getCurrentHour() + ":" + tpTimeDialog.getCurrentMinute();
						                    cal.setTime(sdf.parse(formatedDate));					                        
						                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
						                    btnDateTo.setText(sdf1.format(cal.getTime()));
						                    btnDateTo.setTag(DateManagement.GetUtcDate(cal));
						                } catch (ParseException e) { e.printStackTrace(); }
				                    }
						   })
				        .setNegativeButton(R.string.cancel, 
				                new DialogInterface.OnClickListener() {
				                    public void onClick(DialogInterface dialog, int id) {}
				                });
				        
				        builder.setTitle(getString(R.string.to_title)); 
				        AlertDialog dialog = builder.create();
				        dialog.show();
				                
					}catch(Exception e){ e.printStackTrace(); }
				}
			});	        
	        
			//Preferences
	        Registry r = Registry.GetInstance();	        
	        // A unit is preselected only when a non-empty "unitPreference" exists; its ID is
	        // matched against the "Units" list LaunchActivity stores at login, and the first match
	        // wins.
	        if (r.GetAttributeAsString("unitPreference").length() > 0) {
				String unitID = r.GetAttributeAsString("unitPreference");
				ArrayList<Units> listUnits = (ArrayList<Units>) r.GetAttribute("Units");			
				for(int i=0; i< listUnits.size(); i++){
					Units item = listUnits.get(i);				
					if (item.ID.equals(unitID)){						
						unit = item;
						btnUnitInfo.setText(unit.ShortName);
						break;
					}
				}
			}

		} catch (Exception exc) { ExceptionManager.Publish(exc, getClass().getSimpleName(), "LoadControls"); }        			
	}
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first limits the menu to this one item, id 0, whatever the host activity added.
        menu.clear();
        menu.add(0, 0, 0, getString(R.string.show)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {    	
        try {        	        	
            Calendar cal = Calendar.getInstance();
            // Reads the tags, not the displayed text; dateFrom and dateTo become the request
            // strings in "yyyy-MM-dd HH:mm" form.
            Date dateIni = DateManagement.GetDate(btnDateFrom.getTag().toString()).getTime();
            String dateFrom = DateFormat.format("yyyy-MM-dd HH:mm", dateIni.getTime()).toString();
            
            Date dateFin = DateManagement.GetDate(btnDateTo.getTag().toString()).getTime();
            String dateTo = DateFormat.format("yyyy-MM-dd HH:mm", dateFin.getTime()).toString();
            
            long millis = (dateFin.getTime()- dateIni.getTime());
            // Integer division drops leftover seconds before the hour conversion.
            long minutes = (millis/1000)/60;
			float diffHours = minutes / 60.0f;
            
            //validate
            if (unit != null){            
	            // The window must be positive and at most 48 hours. Exactly 48 hours passes.
	            // 48h01m gives 2881 minutes, about 48.02 hours, and is rejected. A To equal to or
	            // before From gives zero or less and is rejected too.
	            if (diffHours > 0 && diffHours <= 48){									
					//execute						
		        	AsyncTask_SearchInfo asyncLoad = new AsyncTask_SearchInfo(dateFrom, dateTo);
		        	asyncLoad.execute();	            										
	            } else {
	            	ShowToast(getString(R.string.date_48_invalid), ToastType.Warning);
	            }
            }else{
            	ShowToast(getString(R.string.select_a_unit), ToastType.Warning);
            }
        } catch (Exception exc) { ExceptionManager.Publish(exc, getClass().getSimpleName(), "onOptionsItemSelected"); }
        
        super.onOptionsItemSelected(item);
        return true;
    }

	@Override
    public void onDetach() {
        // A task still running closes its dialog here, while its window still exists; its own
        // dismiss after the screen is gone then does nothing.
        if (progressDialog != null)
            progressDialog.dismiss();
        super.onDetach();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity context = getActivity();
        if(resultCode == Activity.RESULT_OK) {
        	if (requestCode == RESULT_UNITFILTER) {
        		Bundle bundle = data.getExtras();	
        		if (bundle != null) {
	                if (bundle.containsKey("result")){
	                	// The extra is a Units object passed through the Bundle; it replaces any
	                	// unit set from the preference.
	                	unit = (Units)bundle.get("result");
	                	getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try{
									btnUnitInfo.setText(unit.ShortName);
								} catch(Exception exc){ ExceptionManager.Publish(exc, getClass().getSimpleName(), "onActivityResult - Thread", false);}
							}
						});	                	
	                	
	                }
        		}              
        	}
        }
    }   
    
    /**
     * Runs the history request off the main thread; its Integer result is an error code value that
     * onPostExecute maps back with enumErrorCode.fromInteger.
     */
    private class AsyncTask_SearchInfo extends AsyncTask<Context, String, Integer>{
        private String serverMessage = "";
        String dateFrom = "", dateTo = "";
        /**
         * Filled in doInBackground and read in onPostExecute, which AsyncTask runs only after the
         * background work returns.
         */
        ArrayList<Units> resultList;
        
		public AsyncTask_SearchInfo(String _dateFrom, String _dateTo) {
			dateFrom = _dateFrom;
			dateTo = _dateTo;
		}	
		
        @Override
        protected void onPreExecute() {            
            // Indeterminate dialog that stays up until the task finishes or the fragment detaches.
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.getting_information), true);
        }
		
		@Override
        protected Integer doInBackground(Context... context) {
            // Kept at -1 when OperationLogic leaves its result null, and passed to fromInteger
            // like any other value.
            int result = -1;
            try{
            	OperationLogic unitsBL = new OperationLogic();
            	// The token comes from the Registry entry LaunchActivity stores at login.
            	resultList = unitsBL.getUnitsHistory(Registry.GetInstance().GetAttributeAsString("Token"), unit, dateFrom, dateTo);
				if (unitsBL.result != null) {
					result = unitsBL.result.ErrorCode.getValue();
					
					if (unitsBL.result.ErrorCode != beRestCallResult.enumErrorCode.OK) {
						// Only the text of a non-OK reply is kept; onPostExecute shows it for
						// SERVERMESSAGE.
						serverMessage = unitsBL.result.Result;
					}
				}
            } catch (Exception exc) {
            	ExceptionManager.Publish(exc, getClass().getSimpleName(), "doInBackground");
            	// The exception is published and replaced by a fixed code, which goes through the
            	// same fromInteger mapping.
            	result = 10;
            }
            return result;
        }
		
		@Override		
		protected void onProgressUpdate(String... values) {
			try { 
				super.onProgressUpdate(values);
				
			} catch(Exception exc) { ExceptionManager.Publish(exc, getClass().getSimpleName(), "onProgressUpdate"); }
		}		
		
		@Override
        protected void onPostExecute(Integer result) {
            // The finally below dismisses the progress dialog on every path, including when
            // building the map intent throws.
            try {
                super.onPostExecute(result);
                beRestCallResult.enumErrorCode errorCode = beRestCallResult.enumErrorCode.fromInteger(result);
				switch (errorCode) {
				case OK:
					// An OK reply with no points shows a warning instead of an empty map.
					if (resultList.size() >0){
						Intent intent = new Intent(getActivity(), GenericMap.class);
						intent.putExtra("title", getString(R.string.historical_location));
						intent.putExtra("title_detail", getString(R.string.historical_details));
						intent.putExtra("type", GenericMap.enumGenericMapType.ViewPointsTrace.Value);
						// This resolves to the Serializable overload of putExtra, so every Units
						// item must serialize along with the list.
						intent.putExtra("data", resultList); //complex object list						
						startActivityForResult(intent, 1010);
					}else{
						ShowToast(getString(R.string.record_not_avaible), ToastType.Warning);
					}					
					break;                
				// Four transport-level failures share one generic connection message.
				case CONNECTION_ERROR:
				case CONNECTION_DISABLED:
				case REQUEST_EXCEPTION:
				case RESPONSE_INVALID:
					ShowToast(getString(R.string.error_connection), ToastType.Warning);
					break;
				case SERVERMESSAGE:
					ShowToast(serverMessage, ToastType.Warning);
					break;
				default:
					break;
				}              
            }catch(Exception exc){ ExceptionManager.Publish(exc, getClass().getSimpleName(), "onPostExecute");
            } finally{ if(progressDialog != null) progressDialog.dismiss();}
        }
	}	
}
