/*
 * Shows work orders in a list and fetches them through a background task that calls the REST
 * layer. When the view is created it loads every unit and status for the five days before today
 * through the end of today. The filter menu opens the filter screen, and its accepted result
 * starts a new fetch with the returned unit, status and dates. Tapping a row opens the detail
 * screen for that work order. The fragment and each running task share the progress dialog field,
 * which the task opens and which is dismissed at the end of the task or on detach.
 */
package tracking.solutions.tsofleetbase;

import adapters.GenericAdapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import exceptions.ExceptionManager;

import general.FragmentBase;
import general.Registry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.WorkOrders;

public class WorkOrdersList extends FragmentBase {
	static final String TAG = "WorkOrdersList";
	ListView 		listView;
	GenericAdapter	adapter;
	ProgressDialog 	progressDialog;
	
	/**
	 * Request codes; only RESULT_FILTER results cause a reload.
	 */
	int RESULT_DETAIL 		= 1002,
		RESULT_FILTER 		= 1001;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		View rootView = inflater.inflate(R.layout.fragment_list, container, false);
		try{
			
			listView = (ListView)rootView.findViewById(R.id.listview);
			// The empty view shows while the adapter holds no rows, including before the first
			// fetch finishes.
			listView.setEmptyView(rootView.findViewById(R.id.emptyElement));
			
			adapter	= new GenericAdapter(getActivity(), R.layout.item_work_order_list, new ArrayList<WorkOrders>(),0) {
				@Override
				protected void LoadItemView(View v, Object obj, int position) {
					try {
						WorkOrders  item = (WorkOrders) obj;
						
						TextView txtItemWorkOrderTitle = (TextView)v.findViewById(R.id.txtItemWorkOrderTitle);
						txtItemWorkOrderTitle.setText(item.JobNumber);
						
						TextView txtUnitID = (TextView)v.findViewById(R.id.txtUnitID);
						txtUnitID.setText(item.UnitName);

						
						TextView txtDescription = (TextView)v.findViewById(R.id.txtDescription);
						txtDescription.setText(item.CustumerName);
						
						TextView txtDate = (TextView)v.findViewById(R.id.txtDate);
						txtDate.setText(item.ActiveDate);
						
					}catch(Exception exc){
						exc.printStackTrace();
					}
				}
				@Override
				protected boolean ContainsString(Object obj, CharSequence constrait) {
                    // Reports a match for any item and any constraint.
                    return true;
				}
			};
			listView.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,final int position, long arg3) {
					try{
						WorkOrders workOrder = (WorkOrders) adapter.getItem(position);
						Intent intent  = new Intent(getActivity(), WorkorderDetail.class);
						intent.putExtra("data", workOrder);
						
						startActivityForResult(intent, RESULT_DETAIL);
						
					}catch(Exception exc){
						ExceptionManager.Publish(exc,getClass().getSimpleName(),"onItemClick");
					}
				}
			});

			listView.setAdapter(adapter);
			// Starts with an empty list so the screen is valid before the fetch returns.
			adapter.SetData(new ArrayList<WorkOrders>());
			adapter.notifyDataSetChanged();

		  
        	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
			Calendar cal = Calendar.getInstance();
			cal.setTime(sdf.parse(DateFormat.format("yyyy-MM-dd", new Date()) + " 00:00"));
			// From is midnight five days back and to is today 23:59, a span of 8639 minutes (about
			// 143.98 hours).
			cal.add(Calendar.DAY_OF_YEAR, -5);
			
			String dateFrom 	= (String) DateFormat.format("yyyy-MM-dd HH:mm", cal.getTime());
			cal = Calendar.getInstance();
			cal.setTime(sdf.parse(DateFormat.format("yyyy-MM-dd", new Date()) + " 23:59"));
			String dateTo 		= (String) DateFormat.format("yyyy-MM-dd HH:mm", cal.getTime());
				
			// "-1" for unit and status is the same "All" ID the filter screen uses by default.
			AsyncTask_SearchWorkOrders asyncLoad 	= new AsyncTask_SearchWorkOrders("-1", "-1", dateFrom, dateTo);
			asyncLoad.execute();
         	}catch(Exception exc){
         		exc.printStackTrace();
         	}
		return rootView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
		  // Without this the fragment's onCreateOptionsMenu is not called.
		  setHasOptionsMenu(true);
		  
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Removes items added by the host activity, leaving only the filter entry.
		menu.clear();
		menu.add(0, 0, 0, getString(R.string.filters_m)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
			
		// Matched by title because the item was added with ID 0.
		if (getString(R.string.filters_m).equals(item.getTitle())) {
			Intent intent = new Intent(getActivity(), WorkOrdersFilter.class);
			startActivityForResult(intent, RESULT_FILTER);
		}
		
		return super.onOptionsItemSelected(item);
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
		
		
		Activity activity 		= this.getActivity();
		
		if (resultCode == Activity.RESULT_OK) {
			if(requestCode==RESULT_FILTER){
				// The filter screen sets all four extras whenever it returns RESULT_OK.
				Bundle bundle 	= data.getExtras();
				AsyncTask_SearchWorkOrders asyncLoad 	= new AsyncTask_SearchWorkOrders(
						bundle.getString("UnitID"), 
						bundle.getString("StatusID"), 
						bundle.getString("DateFrom"), 
						bundle.getString("DateTo"));
				asyncLoad.execute();
			}
		}
	}
	
	//------------------------------------------
	//Tasks variables
	//------------------------------------------
				
		private class AsyncTask_SearchWorkOrders extends AsyncTask<Context, String, Integer> {
			ArrayList<WorkOrders>  	resultList;
			String 					serverMessage = "",
									dateFrom,
									dateTo,
									statusId,
									unitId;
	    	
			public AsyncTask_SearchWorkOrders(String _unitId, String _statusId , String _dateFrom, String _dateTo){
				dateFrom 	= _dateFrom;
				dateTo		= _dateTo;
				statusId	= _statusId;
				unitId		= _unitId;
			}
			
			/* (non-Javadoc)
			 * @see android.os.AsyncTask#onPreExecute()
			 */
			@Override
			protected void onPreExecute() {
				// Stored in the fragment field so onDetach can close it if the task is still
				// running.
				progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.getting_information),  true);
			}
			
			@Override
			protected Integer doInBackground(Context... context) {
				// Stays -1 when the logic layer leaves no result object; onPostExecute then maps
				// -1 through fromInteger.
				int result = -1;
				beRestCallResult			rs;
				
				try {
					Registry r 			= Registry.GetInstance();
					OperationLogic 	unitsBL 	= new OperationLogic();
					// Runs off the main thread; resultList is read in onPostExecute, which runs
					// after this method on the main thread.
					resultList			= unitsBL.getWorkOrders(
							r.GetAttributeAsString("Token"),unitId, statusId, dateFrom, dateTo);
					
					rs = unitsBL.result;
				  	if (rs != null) {
					  result = rs.ErrorCode.getValue();
					  if (rs.ErrorCode != beRestCallResult.enumErrorCode.OK) {
						  // Kept for the SERVERMESSAGE case, where it is shown as the toast text.
						  serverMessage = rs.Result;
						  
					  }
				  	}
				} catch (Exception exc) {
					ExceptionManager.Publish(exc,getClass().getSimpleName(),"doInBackground");
					// onProgressUpdate only calls super, so this progress value shows nothing on
					// screen.
					publishProgress("MSG","10");
					result				    = 10;
				}
				
				return result;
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
			protected void onPostExecute(Integer result) {
				try {
					super.onPostExecute(result);
					beRestCallResult.enumErrorCode error = beRestCallResult.enumErrorCode.fromInteger(result);

					switch (error) {
					case OK:
						// Replaces the whole list with the new result instead of appending to it.
						adapter.SetData(resultList);
						adapter.notifyDataSetChanged();
						break;
					case REQUEST_EXCEPTION:
					case CONNECTION_ERROR:
					case CONNECTION_DISABLED:
					case RESPONSE_INVALID:
						ShowToast(getString(R.string.error_connection), ToastType.Warning);
						break;
					case SERVERMESSAGE:
						ShowToast(serverMessage, ToastType.Warning);
						break;
					default:
						break;
					}
				} catch (Exception exc) {
					ExceptionManager.Publish(exc,getClass().getSimpleName(),"onPostExecute");
				} finally {
					// Dismissed in finally so the dialog closes even when building the toast or
					// updating the list throws.
					if (progressDialog != null) progressDialog.dismiss();
				}
			}
		}
}
