/*
 * Lists units fetched with the Registry token, each row showing event date, short name, address
 * and an event icon, and opens a tapped unit on the map. onCreateView builds the adapter and list,
 * then starts AsyncTask_LoadInfo. That task shows a ProgressDialog kept in progressDialog and
 * calls OperationLogic.getUnitsInfo in the background. On an OK status it puts the units into the
 * adapter. Other statuses show a connection or server-message toast, and the dialog is closed on
 * every outcome.
 */
package tracking.solutions.tsofleetbase;

import adapters.GenericAdapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import exceptions.ExceptionManager;

import general.FragmentBase;
import general.Registry;

import java.util.ArrayList;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.Units;

public class UnitStatus extends FragmentBase {

    public static String TAG = "UnitStatus";
    View view;
    ListView listView;
    ProgressDialog progressDialog;
    GenericAdapter adapter;
    String type;
    Object value;
    /**
     * Request code for the map screen; it only needs to be unique within this fragment.
     */
    int RESULT_VIEWMAP = 1001;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        view = inflater.inflate(R.layout.fragment_list, container, false);

        //Create Adapter
        adapter = new GenericAdapter(getActivity(), R.layout.item_status_list, new ArrayList(), 0) {

            @Override
            protected void LoadItemView(View v, Object obj, int position) {
                try {
                    Units item = (Units) obj;

                    TextView txtDateList = (TextView) v.findViewById(R.id.txtDateList);
                    TextView txtTextList = (TextView) v.findViewById(R.id.txtTextList);
                    TextView txtDetailList = (TextView) v.findViewById(R.id.txtDetailList);
                    ImageView imgListview = (ImageView) v.findViewById(R.id.imgListview);

                    txtDateList.setText(item.EventDate);
                    txtTextList.setText(item.ShortName);
                    txtDetailList.setText(item.Address);
                    // The icon is chosen by UnitsLocator from the unit's event code and direction.
                    imgListview.setImageDrawable(UnitsLocator.getIconEventDrawable(UnitStatus.this.getActivity(),
                            item.EventCode, item.Direction));

                } catch (Exception e) { }
            }

            @Override
            protected boolean ContainsString(Object obj, CharSequence constraint) {
                // Every item passes the filter, so filtering never hides a unit.
                return true;
            }
        };

        listView = (ListView)view.findViewById(R.id.listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {
                try {
                    Units item = (Units)adapter.getItem(position);
                    // Units marked Sleep or Suspended do nothing on tap; only the others open the
                    // map.
                    if(!item.Sleep && !item.Suspended) {
                        Intent intent = new Intent(getActivity(), GenericMap.class);
                        intent.putExtra("type", GenericMap.enumGenericMapType.ViewPoint.Value);
                        // GenericMap takes a list under the data key, so the single unit is
                        // wrapped in a one-item list.
                        ArrayList<Units> list = new ArrayList<Units>();
                        list.add(item);
                        intent.putExtra("data", list);
                        startActivityForResult(intent, RESULT_VIEWMAP);
                    }
                }catch(Exception exc){
                    ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onItemClick");
                }
            }
        });

        //Load Data.
        AsyncTask_LoadInfo asyncLoad = new AsyncTask_LoadInfo();
        // The list is fetched again on each view creation.
        asyncLoad.execute(getActivity());

        return view;
    }
    @Override
    public void onDetach() {
        // A task still running closes its dialog here, while its window still exists; its own
        // dismiss after the screen is gone then does nothing.
        if (progressDialog != null)
            progressDialog.dismiss();
        super.onDetach();
    }

    private class AsyncTask_LoadInfo extends AsyncTask<Context, String, Integer> {

        Object resultList;
        private String serverMessage = "";

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.getting_information), true);
        }

        @Override
        protected Integer doInBackground(Context... context) {

            // -1 remains when OperationLogic left no result object; otherwise it becomes the
            // status code.
            Integer result = -1;

            try {

                Registry r = Registry.GetInstance();
                OperationLogic unitsBL  = new OperationLogic();
                // getUnitsInfo also sets unitsBL.result, read next for the status. Here it is
                // called with an empty unit id, unlike the single-unit lookup in SharePosition.
                resultList = unitsBL.getUnitsInfo(r.GetAttributeAsString("Token"), "");

                beRestCallResult rs = unitsBL.result;
                if (rs != null) {
                    result = rs.ErrorCode.getValue();
                    // The server text is kept only for non-OK codes, to be shown by the
                    // SERVERMESSAGE case.
                    if(rs.ErrorCode != beRestCallResult.enumErrorCode.OK)
                        serverMessage = rs.Result;
                }

            } catch (Exception exc) {
                ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "doInBackground");
                // These values go to onProgressUpdate, which only calls the base method; the 10 is
                // what onPostExecute converts with fromInteger.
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

                        // SetData replaces the rows and notifyDataSetChanged redraws them.
                        adapter.SetData((ArrayList)resultList);

                        Registry r = Registry.GetInstance();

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
                // Closes whatever dialog the field holds, whether the call succeeded, returned an
                // error code or threw an exception.
                if(progressDialog!=null) progressDialog.dismiss();
            }
        }
    }
}
