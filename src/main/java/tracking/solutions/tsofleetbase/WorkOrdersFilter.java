/*
 * Lets the user choose a work-order search window, a unit and a status, and hands them back to the
 * calling screen as a result. The two date fields start at today 00:00 and today 23:59, and each
 * stores its value in its view tag; every later read goes through that tag. Unit and status start
 * as "All" entries with ID "-1". They are replaced by picks returned from the unit-filter and list
 * screens through onActivityResult. The Search menu item validates the date span and, if accepted,
 * returns UnitID, StatusID, DateFrom and DateTo with RESULT_OK.
 */
package tracking.solutions.tsofleetbase;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import general.ActivityBase;
import general.DateManagement;
import general.Registry;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import tracking.solutions.tsofleetbase.entities.Units;
import tracking.solutions.tsofleetbase.entities.WorkOrderStatus;

public class WorkOrdersFilter extends ActivityBase {
	 TextView 	 	btnDateFrom;
	 TextView 	 	btnDateTo;
	 TextView		btnUnitInfo;
	 TextView		btnStatus;
	 
	 /**
	  * Request codes for the sub-screens; onActivityResult uses them to tell a returning unit pick
	  * from a status pick.
	  */
	 int RESULT_SEARCH 		= 1002,
		 RESULT_UNITFILTER  = 1001,
		 RESULT_STATUS  	= 1003;
	 
	 /**
	  * Current selections, read by the Search handler; both are set in LoadControls before any
	  * click can reach them.
	  */
	 WorkOrderStatus status;
	 Units			 unit;

	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
		  setContentView(R.layout.fragment_work_orders_filter);
		  // Keeps the soft keyboard closed on entry, since the screen has no text input.
		  getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		  ChangeActionBar(R.drawable.icon_cancel_48_white, R.color.blue_tso, R.color.white_tso, getString(R.string.work_orders), false,true);
		  ToolbarColor(R.color.blue_tso);
		  LoadControls();
	 }


	 /**
	  * Builds the default state and wires every click handler; everything is inside one try, so an
	  * exception part-way leaves the later controls without handlers or defaults.
	  */
	 public void LoadControls() {
		  try {
			   btnDateFrom 		= (TextView) findViewById(R.id.btnDateFrom);
			   btnDateTo 		= (TextView) findViewById(R.id.btnDateTo);
			   btnUnitInfo		= (TextView) findViewById(R.id.btnUnitInfo);
			   btnStatus	 	= (TextView) findViewById(R.id.btnStatus);
			   
			   // This calendar and formatter are reused below for the "to" default, so their order
			   // of use matters.
			   Calendar cal = Calendar.getInstance();
			   SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
			   
			   btnDateFrom 		= (TextView) findViewById(R.id.btnDateFrom);
			   // Formats today as a date only and appends " 00:00", so parsing gives midnight at
			   // the start of today in local time.
			   cal.setTime(sdf.parse(DateFormat.format("yyyy-MM-dd", new Date()) + " 00:00"));
			   btnDateFrom.setText(sdf.format(cal.getTime()));
			   // The tag is the value of record: the picker dialog and the Search handler both
			   // rebuild the date from its string form, not from the displayed text.
			   btnDateFrom.setTag(DateManagement.GetDate(cal));

			   btnDateFrom.setOnClickListener(new View.OnClickListener() {			      
			    @Override
			    public void onClick(View v) {
			    	try{
			    		LinearLayout layoutDatetimePickerDialog = (LinearLayout)getLayoutInflater().inflate(R.layout.datetime_pickerdialog, null);
			    		  final DatePicker dpDateDialog=(DatePicker) layoutDatetimePickerDialog.findViewById(R.id.dpDateDialog);
			    		  final TimePicker tpTimeDialog=(TimePicker) layoutDatetimePickerDialog.findViewById(R.id.tpTimeDialog);
			    		  
			    		  // Opens the picker at the currently stored value rather than at the
			    		  // current time.
			    		  Calendar cal = DateManagement.GetDate(btnDateFrom.getTag().toString());
			    		  dpDateDialog.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

			    		  // setHour/setMinute exist only from API 23; older devices need the
			    		  // setCurrent* calls.
			    		  if(Build.VERSION.SDK_INT>=23){
			    			  tpTimeDialog.setHour(cal.get(Calendar.HOUR_OF_DAY));
			    			  tpTimeDialog.setMinute(cal.get(Calendar.MINUTE));
			    		  }else{
			    			  tpTimeDialog.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
			    			  tpTimeDialog.setCurrentMinute(cal.get(Calendar.MINUTE));
			    		  }
			    		  
				    	  AlertDialog.Builder builder = new AlertDialog.Builder(WorkOrdersFilter.this);
				    	  builder.setView(layoutDatetimePickerDialog)
				    	         .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				    	             public void onClick(DialogInterface dialog, int id) {
				    	               
				    	            	 Calendar cal;
							   			  SimpleDateFormat sdf;
							   			  String formatedDate;
							   			  
							   			try{
								   			 cal = Calendar.getInstance();
								   			  sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
								   			  // DatePicker months are zero-based, hence the +1;
								   			  // fields are not zero-padded, e.g. day 5 at 9:07
								   			  // gives "...-5 9:7", which SimpleDateFormat still
								   			  // parses.
								   			  formatedDate = String.valueOf(dpDateDialog.getYear()) + "-" + String.valueOf((dpDateDialog.getMonth() + 1)) + "-" + 
								   			           String.valueOf(dpDateDialog.getDayOfMonth()) + " " + tpTimeDialog.getCurrentHour() + ":" + tpTimeDialog.getCurrentMinute();
									   		 cal.setTime(sdf.parse(formatedDate));
									   			  
									   		 SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
									   		 btnDateFrom.setText(sdf1.format(cal.getTime()));
									   		 btnDateFrom.setTag(DateManagement.GetDate(cal));
							   			}catch(ParseException e){
							   				e.printStackTrace();	
							   			}
				    	             }
				    	         })
				    	         .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				    	             // Cancel changes nothing, so the stored value stays as it
				    	             // was.
				    	             public void onClick(DialogInterface dialog, int id) {
				    	             }
				    	         });

				    	  builder.setTitle(getString(R.string.from_title));
				    	  AlertDialog dialog = builder.create();
				    	  dialog.show();
			    	}catch(Exception e){
			    		e.printStackTrace();
			    	}
			    	
			    }
			   });

			   btnDateTo 		= (TextView) findViewById(R.id.btnDateTo);
			   // Same day with " 23:59" gives the end of today; with the from default this is a
			   // span of 1439 minutes.
			   cal.setTime(sdf.parse(DateFormat.format("yyyy-MM-dd", new Date()) + " 23:59"));
			   btnDateTo.setText(sdf.format(cal.getTime()));
			   btnDateTo.setTag(DateManagement.GetDate(cal));
			   
			   btnDateTo.setOnClickListener(new View.OnClickListener() {			      
				    @Override
				    public void onClick(View v) {
				    	try{
				    		LinearLayout layoutDatetimePickerDialog = (LinearLayout)getLayoutInflater().inflate(R.layout.datetime_pickerdialog, null);
				    		  final DatePicker dpDateDialog=(DatePicker) layoutDatetimePickerDialog.findViewById(R.id.dpDateDialog);
				    		  final TimePicker tpTimeDialog=(TimePicker) layoutDatetimePickerDialog.findViewById(R.id.tpTimeDialog);
				    		  
				    		  Calendar cal = DateManagement.GetDate(btnDateTo.getTag().toString());
				    		  dpDateDialog.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

				    		  if(Build.VERSION.SDK_INT>=23){
				    			  tpTimeDialog.setHour(cal.get(Calendar.HOUR_OF_DAY));
				    			  tpTimeDialog.setMinute(cal.get(Calendar.MINUTE));
				    		  }else{
				    			  tpTimeDialog.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
				    			  tpTimeDialog.setCurrentMinute(cal.get(Calendar.MINUTE));
				    		  }
				    		  
					    	  AlertDialog.Builder builder = new AlertDialog.Builder(WorkOrdersFilter.this);
					    	  builder.setView(layoutDatetimePickerDialog)
					    	         .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					    	             public void onClick(DialogInterface dialog, int id) {
					    	               
					    	            	 Calendar cal;
								   			  SimpleDateFormat sdf;
								   			  String formatedDate;
								   			  
								   			try{
									   			 cal = Calendar.getInstance();
									   			  sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
									   			  formatedDate = String.valueOf(dpDateDialog.getYear()) + "-" + String.valueOf((dpDateDialog.getMonth() + 1)) + "-" + 
									   			           String.valueOf(dpDateDialog.getDayOfMonth()) + " " + tpTimeDialog.getCurrentHour() + ":" + tpTimeDialog.getCurrentMinute();
										   		 cal.setTime(sdf.parse(formatedDate));
										   			  
										   		 SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
										   		 btnDateTo.setText(sdf1.format(cal.getTime()));
										   		 btnDateTo.setTag(DateManagement.GetDate(cal));
								   			}catch(ParseException e){
								   				e.printStackTrace();	
								   			}
					    	             }
					    	         })
					    	         .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					    	             public void onClick(DialogInterface dialog, int id) {
					    	             }
					    	         });

					    	  builder.setTitle(getString(R.string.to_title));
					    	  AlertDialog dialog = builder.create();
					    	  dialog.show();
				    	}catch(Exception e){
				    		e.printStackTrace();
				    	}
				    	
				    }
				   });
			   
			   Registry r 		= Registry.GetInstance();
			   // Opens the unit picker; its answer arrives in onActivityResult under
			   // RESULT_UNITFILTER.
			   btnUnitInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					 Intent intent = new Intent(WorkOrdersFilter.this, FilterUnits.class);
					 intent.putExtra("Type", FilterUnits.enumFilterUnitsType.SINGLE_ALL.Value);
					 startActivityForResult(intent, RESULT_UNITFILTER);
				}
			});	
			   
			   //Default Value
			   unit		= new Units("-1", getString(R.string.all));
			   btnUnitInfo.setText(unit.ShortName);
			   
			   status 		= new WorkOrderStatus("-1", getString(R.string.all));
			   btnStatus.setText(status.StatusName);
			   btnStatus.setOnClickListener(new View.OnClickListener() {
				@SuppressWarnings("unchecked")
				@Override
				public void onClick(View v) {
					// Cloning gives a shallow copy, so inserting the "All" entry below does not
					// change the list held in the registry.
					ArrayList<WorkOrderStatus> listStatusTemp	= (ArrayList<WorkOrderStatus>)Registry.GetInstance().GetAttribute("WorkOrderStatus");
            	    ArrayList<WorkOrderStatus> listStatus		= (ArrayList<WorkOrderStatus>)listStatusTemp.clone(); 
					
            	    // The "All" entry takes ID "-1", the same ID as the default status.
            	    listStatus.add(0, new WorkOrderStatus("-1", getString(R.string.all)));
            	    
            	    Intent intent  = new Intent(WorkOrdersFilter.this, List.class);
            	    intent.putExtra("Type", List.enumListType.SIMPLE_SELECT.Value);
					intent.putExtra("data", listStatus);
					intent.putExtra("title", getString(R.string.send_to));
					startActivityForResult(intent, RESULT_STATUS);
				}
			});
			   
			   // A stored unit preference replaces the "All" default only when its ID matches an
			   // entry in the registry's unit list; with no match the default stays.
			   if(r.GetAttributeAsString("unitPreference").length()>0){
					String unitID 	= r.GetAttributeAsString("unitPreference");
					//busca la unidad. 
					@SuppressWarnings("unchecked")
					ArrayList<Units> templistUnits 	= (ArrayList<Units>)r.GetAttribute("Units");
					for(int i = 0; i<templistUnits.size();i++){
						Units item = templistUnits.get(i);
						if(item.ID.equals(unitID)){
							unit	 	= item;
							btnUnitInfo.setText(unit.ShortName);
							break;
						}
					}
				}
		  }catch(Exception exc){
			   exc.printStackTrace();
		  }
	 }
	 
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	  menu.clear();
	  menu.add(0, 0, 0, getString(R.string.search)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	  
	  return super.onCreateOptionsMenu(menu);
	 }
	 
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		 // Back/home ends the screen with RESULT_CANCELED, so the caller skips its search.
		 if (item.getItemId() == android.R.id.home) { 
			  Intent intent = new Intent();
		      setResult(RESULT_CANCELED,intent);
		      finish();
		 }
		 
		if (item.getTitle().equals(getString(R.string.search))) { 
			Calendar cal	= Calendar.getInstance();
			// Both bounds are rebuilt from the tags, which hold the picker results.
			Date dateIni	= DateManagement.GetDate(btnDateFrom.getTag().toString()).getTime();
			String dateFrom = (String) DateFormat.format("yyyy-MM-dd HH:mm", dateIni.getTime());
			
			Date dateFin	= DateManagement.GetDate(btnDateTo.getTag().toString()).getTime();
			String dateTo 	= (String) DateFormat.format("yyyy-MM-dd HH:mm", dateFin.getTime());
			
			// The millisecond difference is cut to whole minutes before dividing by 60; 00:00 to
			// 23:59 gives 1439 minutes, about 23.98 hours.
			float diffHours = (float)((dateFin.getTime() - dateIni.getTime()) / (1000 * 60))/60;
			//time máximo una semana.
			if(diffHours>0 && diffHours<=168){
				Intent intent = new Intent();
				intent.putExtra("UnitID", 		unit.ID);
				intent.putExtra("StatusID", 	status.Id);
				intent.putExtra("DateFrom", 	dateFrom);
				intent.putExtra("DateTo", 		dateTo);
				
				setResult(RESULT_OK, intent);
			    finish();
			}else{
				ShowToast(getString(R.string.date_186_invalid), ActivityBase.ToastType.Warning);
			}
		}
		 
		super.onOptionsItemSelected(item);
		// Always reports the item as handled, whatever super returns.
		return true;
	}
	 
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled sub-screens leave the current selection untouched; on success both pickers
		// return their choice under the "result" extra.
		if (resultCode == RESULT_OK) {
			Bundle bundle 	= data.getExtras();
			if(requestCode==RESULT_UNITFILTER){
				 unit = (Units)bundle.get("result");
				 btnUnitInfo.setText(unit.ShortName);
			}else if(requestCode == RESULT_STATUS){
				status = (WorkOrderStatus)bundle.get("result");
				btnStatus.setText(status.StatusName);
			}
		}
	}
	 
}
