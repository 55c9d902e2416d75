/*
 * Shows the units placed under a geofence lock as a list and reloads it from the server.
 * onCreateView builds the list adapter, wires item taps to open UnitsLockMap for the tapped entry,
 * and starts AsyncTask_LoadInfo. That task fetches the list in the background with the stored
 * Token and hands it to the adapter on success. The Add menu item opens AddUnitsLock with the
 * current list, and a result coming back from either screen clears the list and runs a fresh load.
 * The progressDialog field is shared by the load task and onDetach, so either one can close it.
 */
package tracking.solutions.tsofleetbase;

import adapters.GenericAdapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import exceptions.ExceptionManager;

import general.DateManagement;
import general.FragmentBase;
import general.Registry;

import java.util.ArrayList;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.UnitLockStatus;

import utilities.Utilities;

public class UnitsLock extends FragmentBase {
    public static final String TAG = "UnitsLock";
    GenericAdapter adapter;
    ListView listView;
    View view;
    /**
     * Last list returned by OperationLogic.GetUnitsLocked. It is written in doInBackground and
     * read on the main thread in onPostExecute and when opening AddUnitsLock; it stays null until
     * a load assigns it.
     */
    ArrayList<UnitLockStatus> resultList;
    AdapterView.AdapterContextMenuInfo info;
    /**
     * Dialog of the running load task, kept as a field so onDetach can close it as well as the
     * task.
     */
    ProgressDialog progressDialog;

    /**
     * Request codes for the two screens started from here; onActivityResult does not check them
     * and reloads for either.
     */
    int RESULT_ADDUNITSLOCK = 1001;
    int RESULT_VIEWMAP = 1002;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is not called and the Add item never
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            view = inflater.inflate(R.layout.fragment_list, container, false);

            // Starts with an empty list; AsyncTask_LoadInfo replaces the data once the server
            // answers.
            adapter = new GenericAdapter(getActivity(), R.layout.item_unitlock_list, new ArrayList<Object>(), 0) {
                @Override
                protected void LoadItemView(View v, Object obj, int position) {
                    try {
                        UnitLockStatus item = (UnitLockStatus) obj;

                        TextView txtItemList = (TextView) v.findViewById(R.id.txtItemList);
                        txtItemList.setText(item.ShortName);

                        TextView txtMidSubItemList = (TextView) v.findViewById(R.id.txtMidSubItemList);
                        txtMidSubItemList.setText(DateManagement.ConvertToString(item.GeofenceCreatedOn.getTime(), "d MMM yyyy HH:mm"));

                        TextView txtMidSubItemList2 = (TextView) v.findViewById(R.id.txtMidSubItemList2);
                        // Joins the addresses inside parentheses, comma separated: for Emails a
                        // and b it shows (a, b), and for an empty list just ().
                        String emails = "(";
                        for (String object : item.Emails) {
                            if (!emails.equals("("))
                                emails += ", ";
                            emails += object;
                        }
                        emails += ")";
                        txtMidSubItemList2.setText(emails);

                        ImageView imgleft = (ImageView) v.findViewById(R.id.imgleft);
                        TextView txtSubItemList = (TextView) v.findViewById(R.id.txtSubItemList);
                        // Only the exact value OUT counts as outside and gets the out icon and red
                        // text; any other event type is shown as inside.
                        if (item.GeofenceLastEventType.equals("OUT")) {
                            imgleft.setImageDrawable(Utilities.GetDrawable(getActivity(), R.drawable.icon_geofence_out));
                            txtSubItemList.setTextColor(Utilities.GetColor(getActivity(), R.color.red));
                            txtSubItemList.setText(getText(R.string.geofence_outside) + " - " + DateManagement.ConvertToString(item.GeofenceLastEventDate.getTime(), "d MMM yyyy HH:mm"));
                        } else {
                            imgleft.setImageDrawable(Utilities.GetDrawable(getActivity(), R.drawable.icon_geofence_in));
                            txtSubItemList.setText(getText(R.string.geofence_inside) + " - " + DateManagement.ConvertToString(item.GeofenceLastEventDate.getTime(), "d MMM yyyy HH:mm"));
                        }
                    } catch (Exception exc) {
                        // A bad item only leaves its row partly filled; the error is printed, not
                        // published.
                        exc.printStackTrace();
                    }
                }

                @Override
                protected boolean ContainsString(Object obj, CharSequence constraint) {
                    return true;
                }
            };

            listView = (ListView) view.findViewById(R.id.listview);
            listView.setEmptyView(view.findViewById(R.id.emptyElement));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    try {
                        // position indexes the adapter's current data, which is the list from the
                        // last successful load.
                        UnitLockStatus item = (UnitLockStatus) adapter.getItem(position);
                        Intent intent = new Intent(getActivity(), UnitsLockMap.class);
                        intent.putExtra("unitLockInfo", item);
                        startActivityForResult(intent, RESULT_VIEWMAP);
                    } catch (Exception exc) {
                        ExceptionManager.Publish(exc, getClass().getSimpleName(), "onItemClick");
                    }
                }
            });
            listView.setAdapter(adapter);


            //region Load info
            AsyncTask_LoadInfo asyncLoad = new AsyncTask_LoadInfo();
            // First load; the list stays empty, showing emptyElement, until onPostExecute hands
            // the result to the adapter.
            asyncLoad.execute();
            //endregion

        } catch (Exception exc) {
            ExceptionManager.Publish(exc, getClass().getSimpleName(), "LoadControls");
        }
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps the menu to this single Add item, whatever the host activity added.
        menu.clear();
        menu.add(0, 0, 0, getString(R.string.add)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item is recognised by its title, not its id, so this depends on the same string
        // resource used in onCreateOptionsMenu.
        if (item.getTitle().equals(getString(R.string.add))) {
            Intent intent = new Intent(getActivity(), AddUnitsLock.class);
            // Hands over the list from the last load, or null if none has assigned it yet.
            intent.putExtra("data", resultList);
            startActivityForResult(intent, RESULT_ADDUNITSLOCK);
        }
        super.onOptionsItemSelected(item);
        return true;
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.clear();
        menu.add(0, 0, 0, getString(R.string.delete)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        super.onCreateContextMenu(menu, v, menuInfo);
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
        // Empties the list at once so old entries are not shown while the reload runs; the reload
        // happens for any request and result code, a cancelled screen included.
        adapter.SetData(new ArrayList<Object>());
        adapter.notifyDataSetChanged();
        //region Load info
        AsyncTask_LoadInfo asyncLoad = new AsyncTask_LoadInfo();
        asyncLoad.execute();
        //endregion
    }

    /**
     * Each load creates a new instance, since an AsyncTask can execute only once.
     */
    private class AsyncTask_LoadInfo extends AsyncTask<Context, String, Integer> {
        String serverMessage = "";

        @Override
        protected void onPreExecute() {
            // Indeterminate dialog, stored in the shared field so onDetach can close it if the
            // fragment goes away first.
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.getting_information), true);
        }

        @Override
        protected Integer doInBackground(Context... context) {
            // -1 is kept when OperationLogic leaves no result object.
            int result = -1;
            try {
                Registry r = Registry.GetInstance();
                OperationLogic unitsBL = new OperationLogic();
                resultList = unitsBL.GetUnitsLocked(r.GetAttributeAsString("Token"));
                // The outcome is read from the result object left on the OperationLogic instance
                // after the call, not from the returned list.
                beRestCallResult rs = unitsBL.result;
                if (rs != null) {
                    result = rs.ErrorCode.getValue();
                    // Only a non-OK outcome keeps the server's text, which the SERVERMESSAGE case
                    // shows.
                    if (rs.ErrorCode != beRestCallResult.enumErrorCode.OK)
                        serverMessage = rs.Result;
                }
            } catch (Exception exc) {
                ExceptionManager.Publish(exc, getClass().getSimpleName(), "doInBackground");
                // The progress update has no visible effect, since onProgressUpdate only calls the
                // base method; code 10 is what reaches onPostExecute.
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
                // The integer from doInBackground is mapped back to the enum; codes not listed in
                // the switch show nothing, and finally still closes the dialog.
                beRestCallResult.enumErrorCode errorCode = beRestCallResult.enumErrorCode.fromInteger(result);
                switch (errorCode) {
                    case OK:
                        // Only success replaces the data; on any error the list stays empty, as
                        // onCreateView or onActivityResult left it.
                        adapter.SetData(resultList);
                        adapter.notifyDataSetChanged();
                        break;

                    case SERVERMESSAGE:
                        ShowToast(serverMessage, FragmentBase.ToastType.Warning);
                        break;

                    case CONNECTION_ERROR:
                    case CONNECTION_DISABLED:
                    case REQUEST_EXCEPTION:
                    case RESPONSE_INVALID:
                        ShowToast(getString(R.string.error_connection), FragmentBase.ToastType.Warning);
                        break;
                }
            } catch (Exception exc) {
                ExceptionManager.Publish(exc, getClass().getSimpleName(), "onPostExecute");
            } finally {
                // Runs even when handling the result throws, so the dialog is closed on every path
                // out of this method.
                if (progressDialog != null)
                    progressDialog.dismiss();
            }

        }
    }
}
