/*
 * Lists the tracking numbers fetched with the token stored in Registry, and lets the user add one,
 * delete one, or open its unit on a map. Each server call runs in its own AsyncTask. Its
 * onPreExecute shows a blocking ProgressDialog kept in the shared progressDialog field, and
 * doInBackground calls OperationLogic and turns its result object into an integer error code. Its
 * onPostExecute then updates the screen and closes the dialog. The options menu opens
 * AddTrackingNumber, and a successful return from it reloads the list. The row context menu either
 * looks up the row's unit and opens GenericMap, or asks for confirmation, deletes the row on the
 * server and reloads.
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
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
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

import java.util.ArrayList;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.TrackingNumber;
import tracking.solutions.tsofleetbase.entities.Units;

public class SharePosition extends FragmentBase {

    public static final String TAG = "SharePosition";
    View view;
    ListView listView;
    ProgressDialog progressDialog;
    GenericAdapter adapter;
    /**
     * Row chosen in the last context menu. It is kept on the fragment because the delete dialog's
     * OK listener reads its position later, after onContextItemSelected has already returned.
     */
    AdapterView.AdapterContextMenuInfo info;
    Fragment fragmentBack;
    /**
     * Request codes for startActivityForResult; only RESULT_ADDTRACKING is acted on in
     * onActivityResult.
     */
    int RESULT_ADDTRACKING = 1001;
    int RESULT_VIEWMAP = 1002;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called for this fragment and the Add action
        // appears.
        setHasOptionsMenu(true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        view = inflater.inflate(R.layout.fragment_list, container, false);

        //Create Adapter
        adapter = new GenericAdapter(getActivity(), R.layout.item_simple_list, new ArrayList(), 0) {

            @Override
            protected void LoadItemView(View v, Object obj, int position) {
                try {
                    TrackingNumber item = (TrackingNumber) obj;

                    TextView txtItemList = (TextView) v.findViewById(R.id.txtItemList);
                    // Example: Number 123 and ShortName Truck give the first line "123 - Truck";
                    // the second line joins ValidUntil and SendTo the same way.
                    txtItemList.setText(item.Number + " - " + item.ShortName);

                    TextView txtSubItemList = (TextView) v.findViewById(R.id.txtSubItemList);
                    txtSubItemList.setText(item.ValidUntil + " - " + item.SendTo);

                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }

            @Override
            protected boolean ContainsString(Object obj, CharSequence constraint) {
                // Every item passes the filter, so any filter constraint leaves the list
                // unchanged.
                return true;
            }
        };

        listView = (ListView)view.findViewById(R.id.listview);
        // The empty element is shown in place of the list while the adapter holds no rows,
        // including before the first load finishes.
        listView.setEmptyView(view.findViewById(R.id.emptyElement));
        // Long-pressing a row opens the Show/Delete menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        listView.setAdapter(adapter);

        //Load Data.
        AsyncTask_LoadInfo asyncLoad = new AsyncTask_LoadInfo();
        // Loading starts on each view creation, so coming back to this fragment fetches the list
        // again.
        asyncLoad.execute(getActivity());

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clearing removes any items already in the menu, so only Add is shown and it is not added
        // twice when the menu is rebuilt.
        menu.clear();
        MenuItem item;

        item = menu.add(0, Menu.NONE, Menu.NONE, getString(R.string.add));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Items are matched by title because they were added with Menu.NONE as their id; the same
        // string resource is used on both sides.
        if (item.getTitle().equals(getString(R.string.add))){

            Intent intent = new Intent(this.getActivity(), AddTrackingNumber.class);
            startActivityForResult(intent, RESULT_ADDTRACKING);

        }
        super.onOptionsItemSelected(item);
        // True is returned for every item, so a selection is always reported as handled.
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        menu.clear();
        MenuItem item;

        // Show and delete are put in the menu, and they are matched by their titles in onContextItemSelected.
        item = menu.add(0, Menu.NONE, Menu.NONE, getString(R.string.show));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item = menu.add(0, Menu.NONE, Menu.NONE, getString(R.string.delete));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

       // Show: looks up the unit behind the long-pressed row; the map opens only after the lookup
       // task answers.
       if(getString(R.string.show).equals(item.getTitle())) {

           info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

           try {
               TrackingNumber trackingNumber = (TrackingNumber) adapter.getItem(info.position);
               AsyncTask_FindUnit asynctask = new AsyncTask_FindUnit(trackingNumber.UnitId);
               asynctask.execute();
           } catch (Exception exc) {
               ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onItemClick");
           }

       }else if(getString(R.string.delete).equals(item.getTitle())){

           // Stored before the dialog is shown; the OK listener reads info.position only when the
           // button is pressed.
           info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
           AlertDialog dialogDelete = new AlertDialog.Builder(getActivity())
                   .setTitle(getString(R.string.delete_message_title))
                   .setMessage(getString(R.string.delete_message_tn))
                   .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int whichButton) {
                           // The position is resolved when OK is pressed, against the adapter's
                           // data at that moment.
                           TrackingNumber trackingNumber = (TrackingNumber)adapter.getItem(info.position);
                           AsyncTask_Delete_TN asyncLoad = new AsyncTask_Delete_TN();
                           // The tracking number's Id is the task's single parameter, read as
                           // id[0] in doInBackground.
                           asyncLoad.execute(trackingNumber.Id);
                       }

                   })
                   .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                       // Cancel does nothing besides closing the dialog.
                       public void onClick(DialogInterface dialog, int which) {

                       }
                   })
                   .create();
           dialogDelete.show();

       }

        return super.onContextItemSelected(item);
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

        // Only a RESULT_OK from the add screen triggers a reload; a cancelled add or the map's
        // result leaves the list as it is.
        if (resultCode == Activity.RESULT_OK ){

            if(requestCode == RESULT_ADDTRACKING){
                AsyncTask_LoadInfo asyncLoad = new AsyncTask_LoadInfo();
                asyncLoad.execute(getActivity());
            }
        }
    }

    /**
     * Fetches the tracking numbers and shows them in the adapter.
     */
    private class AsyncTask_LoadInfo extends AsyncTask<Context, String, Integer> {

        /**
         * Holds the list returned by getTrackingNumbers. It is set on the background thread and
         * read in onPostExecute, which AsyncTask runs after doInBackground returns.
         */
        Object resultList;
        private String serverMessage = "";

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.getting_information), true);
        }

        @Override
        protected Integer doInBackground(Context... context) {

            // -1 stays the result when OperationLogic left no result object; otherwise it becomes
            // the value of rs.ErrorCode.
            Integer result = -1;

            try {

                Registry r = Registry.GetInstance();
                OperationLogic unitsBL  = new OperationLogic();
                // getTrackingNumbers also fills unitsBL.result, which is read next to get the
                // call's status.
                resultList = unitsBL.getTrackingNumbers(r.GetAttributeAsString("Token"));

                beRestCallResult rs = unitsBL.result;
                if (rs != null) {
                    result = rs.ErrorCode.getValue();
                    // The server text is kept only for non-OK codes, for the SERVERMESSAGE toast.
                    if(rs.ErrorCode != beRestCallResult.enumErrorCode.OK)
                        serverMessage = rs.Result;
                }

            } catch (Exception exc) {
                ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "doInBackground");
                // These values reach onProgressUpdate, which only calls the base method, so
                // nothing on screen changes. The result 10 is then converted by fromInteger in
                // onPostExecute.
                publishProgress("MSG", "10");
                result = 10;
            }


            return result;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            try {
                super.onProgressUpdate(values);

            } catch (Exception ignored) {

            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            try {
                super.onPostExecute(result);
                // The integer from doInBackground is turned back into the error enum. The four
                // connection-related codes share one toast, and any other code shows nothing.
                beRestCallResult.enumErrorCode errorCode = beRestCallResult.enumErrorCode.fromInteger(result);
                switch (errorCode) {
                    case OK:
                        // SetData replaces the adapter's rows and notifyDataSetChanged redraws the
                        // list.
                        adapter.SetData((ArrayList)resultList);
                        adapter.notifyDataSetChanged();

                        break;
                    case CONNECTION_ERROR: //No Connection
                    case CONNECTION_DISABLED://Connection disabled
                    case REQUEST_EXCEPTION:
                    case RESPONSE_INVALID://Server error. The server sent an invalid response.
                        ShowToast(getString(R.string.error_connection),
                                ToastType.Warning);
                        break;
                    case SERVERMESSAGE:
                        ShowToast(serverMessage, ToastType.Warning);
                        break;
                    default:
                        break;
                }
            } catch (Exception exc){
                ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onPostExecute");
            } finally {
                // Runs on every outcome, including an exception inside the switch, so the dialog
                // held in the field is closed either way.
                if(progressDialog!=null) progressDialog.dismiss();
            }
        }
    }
    /**
     * Deletes one tracking number by Id and reloads the list when the server confirms it.
     */
    private class AsyncTask_Delete_TN extends AsyncTask<String, String, Integer> {

        /**
         * True only when the server confirmed the deletion; an OK status with false shows the
         * not-deleted warning instead.
         */
        boolean resultBolean;
        private String serverMessage = "";

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.sending_message), true);
        }

        @Override
        protected Integer doInBackground(String... id) {

            Integer result = -1;

            try {

                Registry r = Registry.GetInstance();
                OperationLogic unitsBL  = new OperationLogic();
                // deleteTrackingNumber sets unitsBL.result as well as returning whether the row
                // was removed.
                resultBolean = unitsBL.deleteTrackingNumber(r.GetAttributeAsString("Token"), id[0]);

                beRestCallResult rs = unitsBL.result;
                if (rs != null) {
                    result = rs.ErrorCode.getValue();
                    if(rs.ErrorCode != beRestCallResult.enumErrorCode.OK)
                        serverMessage = rs.Result;
                }

            } catch (Exception exc) {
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

            } catch (Exception ignored) {

            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // This task's own dialog: the reload started below replaces the shared field.
            ProgressDialog dialog = progressDialog;
            try {
                super.onPostExecute(result);
                beRestCallResult.enumErrorCode errorCode = beRestCallResult.enumErrorCode.fromInteger(result);
                switch (errorCode) {
                    case OK:

                        // Example: status OK with resultBolean true shows the success toast,
                        // closes this dialog and starts a fresh AsyncTask_LoadInfo. OK with false
                        // only warns and leaves the list as it was.
                        if(resultBolean){
                            ShowToast(getString(R.string.delete_message_tn_yes), ToastType.Succeed);
                            // Closed here before execute runs the reload's onPreExecute, which
                            // puts a new dialog into progressDialog.
                            progressDialog.dismiss();
                            AsyncTask_LoadInfo asyncLoad = new AsyncTask_LoadInfo();
                            asyncLoad.execute(getActivity());
                        }else{
                            ShowToast(getString(R.string.delete_message_tn_no), ToastType.Warning);
                        }

                        break;
                    case CONNECTION_ERROR: //No Connection
                    case CONNECTION_DISABLED://Connection disabled
                    case REQUEST_EXCEPTION:
                    case RESPONSE_INVALID://Server error. The server sent an invalid response.
                        ShowToast(getString(R.string.error_connection),
                                ToastType.Warning);
                        break;
                    case SERVERMESSAGE:
                        ShowToast(serverMessage, ToastType.Warning);
                        break;
                    default:
                        break;
                }
            } catch (Exception exc){
                ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onPostExecute");
            } finally {
                // Dismisses the saved dialog rather than the field, so the reload's dialog stays
                // up until that task ends.
                if(dialog!=null) dialog.dismiss();
            }
        }
    }
    /**
     * Looks up the unit of one tracking number and opens it on the map.
     */
    private class AsyncTask_FindUnit extends AsyncTask<Context, String, Integer> {

        ArrayList<Units> resultList;
        /**
         * Unit id passed to getUnitsInfo, taken from the row's TrackingNumber.UnitId.
         */
        String unidID = "";
        private String serverMessage = "";

        public AsyncTask_FindUnit(String _unitID) {
            unidID = _unitID;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.getting_information), true);
        }

        @Override
        protected Integer doInBackground(Context... context) {

            Integer result = -1;

            try {

                Registry r = Registry.GetInstance();
                OperationLogic unitsBL = new OperationLogic();
                resultList = unitsBL.getUnitsInfo(r.GetAttributeAsString("Token"), unidID);

                beRestCallResult rs = unitsBL.result;
                if (rs != null) {
                    result = rs.ErrorCode.getValue();
                    if (rs.ErrorCode != beRestCallResult.enumErrorCode.OK)
                        serverMessage = rs.Result;
                }

            } catch (Exception exc) {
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

            } catch (Exception ignored) {

            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            try {
                super.onPostExecute(result);
                beRestCallResult.enumErrorCode errorCode = beRestCallResult.enumErrorCode.fromInteger(result);
                switch (errorCode) {
                    case OK:
                        // An empty list opens nothing and shows no message.
                        if(resultList.size() > 0) {
                            Intent intent = new Intent(getActivity(), GenericMap.class);
                            // The map is opened in ViewPoint mode with the units under the data
                            // key; UnitStatus opens it the same way with a one-unit list.
                            intent.putExtra("type", GenericMap.enumGenericMapType.ViewPoint.Value);
                            intent.putExtra("data", resultList);
                            startActivityForResult(intent, RESULT_VIEWMAP);
                        }
                        break;
                    case CONNECTION_ERROR: //No Connection
                    case CONNECTION_DISABLED://Connection disabled
                    case REQUEST_EXCEPTION:
                    case RESPONSE_INVALID://Server error. The server sent an invalid response.
                        ShowToast(getString(R.string.error_connection),
                                ToastType.Warning);
                        break;
                    case SERVERMESSAGE:
                        ShowToast(serverMessage, ToastType.Warning);
                        break;
                    default:
                        break;
                }
            } catch (Exception exc){
                ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onPostExecute");
            } finally {
                if(progressDialog!=null) progressDialog.dismiss();
            }
        }
    }
}
