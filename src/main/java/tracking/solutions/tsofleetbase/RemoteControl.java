/*
 * A screen for remote control of a unit: the user picks one unit, its remote outputs are loaded
 * from the server into a list, the user marks one output, and after confirming, a command for that
 * output is sent to the unit. The unit is set either from the registry's "unitPreference"
 * attribute when the view is built or from the FilterUnits screen's result. Either way `unit` is
 * assigned and AsyncTask_GetRemoteControlInfo fills the shared adapter. The Send menu item reads
 * the selected output from the adapter and starts AsyncTask_SendMessageOutput. Both tasks share
 * the progressDialog field, and both turn the call's error code into a toast.
 */
package tracking.solutions.tsofleetbase;

import adapters.GenericAdapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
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
import android.widget.Spinner;
import android.widget.TextView;

import exceptions.ExceptionManager;

import general.FragmentBase;
import general.Registry;

import java.util.ArrayList;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.RemoteOutput;
import tracking.solutions.tsofleetbase.entities.Units;

/**
 * Holds at most one chosen unit and one selected output at a time; the Selected flags are kept on
 * the RemoteOutput items themselves, not in the list view.
 */
public class RemoteControl extends FragmentBase {

    Spinner spnUnits;
    TextView btnUnitInfo;
    View view;
    /**
     * Stays null until a remembered unit matches or a unit is picked; Send refuses to run while it
     * is null.
     */
    Units unit;
    /**
     * Shared by both tasks: each stores its dialog here on start and dismisses it on finish, so
     * only the most recently shown dialog is reachable.
     */
    ProgressDialog progressDialog;
    ListView listView;
    GenericAdapter adapter;
    /**
     * Request code given to startActivityForResult and checked again in onActivityResult to
     * recognise the unit picker's answer.
     */
    int RESULT_UNITFILTER = 1001;
    public static final String TAG = "RemoteControl";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment gets no onCreateOptionsMenu call and the Send item never
        // appears.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        view = inflater.inflate(R.layout.fragment_remote_control, container, false);

        btnUnitInfo = (TextView) view.findViewById(R.id.btnUnitInfo);
        btnUnitInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the unit picker in single mode; the chosen unit comes back in
                // onActivityResult under the "result" extra.
                Intent intent = new Intent(RemoteControl.this.getActivity(), FilterUnits.class);
                intent.putExtra("Type", FilterUnits.enumFilterUnitsType.SINGLE.Value);
                RemoteControl.this.startActivityForResult(intent, RESULT_UNITFILTER);
            }
        });


        Registry r = Registry.GetInstance();

        // Starts empty; it holds RemoteOutput objects only after a load succeeds.
        adapter = new GenericAdapter(getActivity(), R.layout.item_simple_list, new ArrayList<Object>(), 0) {
            @Override
            @SuppressLint("ResourceAsColor")
            protected void LoadItemView(View v, Object obj, int position) {
                try {
                    RemoteOutput item = (RemoteOutput) obj;

                    TextView txtItemList = (TextView) v.findViewById(R.id.txtItemList);
                    txtItemList.setText(item.Name);
                    ImageView imgListview = (ImageView) v.findViewById(R.id.imgListview);
                    // The check mark mirrors the item's Selected flag; assigning true again leaves
                    // the flag as it was.
                    if (item.Selected) {
                        imgListview.setVisibility(View.VISIBLE);
                        item.Selected = true;
                    } else
                        imgListview.setVisibility(View.INVISIBLE);
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }

            @Override
            protected boolean ContainsString(Object obj, CharSequence constraint) {
                // Accepting every object means any text filter keeps the whole list.
                return true;
            }
        };

        listView = (ListView) view.findViewById(R.id.listview);
        // The empty view is shown before any load, after a unit change, and when a unit has no
        // outputs.
        listView.setEmptyView(view.findViewById(R.id.emptyElement));
        listView.setAdapter(adapter);

        // Single selection: tapping a selected output clears it, otherwise it becomes the only selected one
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> parent, final View view,
                                    final int position, final long id) {

                try {
                    // Example: with A selected and B not, tapping B clears A and selects B;
                    // tapping B again clears it, leaving nothing selected.
                    RemoteOutput item = (RemoteOutput) adapter.getItem(position);
                    if (item.Selected)
                        item.Selected = false;
                    else {
                        for (int i = 0; i < adapter.getCount(); i++) {
                            RemoteOutput itemList = (RemoteOutput) adapter.getItem(i);
                            itemList.Selected = false;
                        }
                        item.Selected = true;
                    }
                    adapter.notifyDataSetChanged();

                } catch (Exception exc) {
                    ExceptionManager.Publish(exc, getClass().getSimpleName(), "onItemClick");
                }

            }
        });


        // Restores the remembered unit by matching its ID against the registry's "Units" list;
        // only the first match is used, and if none matches, unit stays null and nothing is
        // loaded.
        if (r.GetAttributeAsString("unitPreference").length() > 0) {
            String unitID = r.GetAttributeAsString("unitPreference");

            ArrayList<Units> templistUnits = (ArrayList<Units>)r.GetAttribute("Units");
            for (int i = 0; i < templistUnits.size(); i++) {
                Units item = templistUnits.get(i);
                if (item.ID.equals(unitID)) {
                    unit = item;
                    btnUnitInfo.setText(unit.ShortName);
                    AsyncTask_GetRemoteControlInfo asyncLoad= new AsyncTask_GetRemoteControlInfo();
                    // Started without a Context; doInBackground does not use its argument.
                    asyncLoad.execute();
                    break;
                }
            }

        }
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves Send as the only item this fragment shows.
        menu.clear();
        // The item keeps id 0, but onOptionsItemSelected recognises it by its title.
        menu.add(0, 0, 0, getString(R.string.send)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (TextUtils.equals(item.getTitle(), getString(R.string.send))) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            RemoteOutput output=null;

            // Keeps the last selected item found; the single-selection click handler allows at
            // most one.
            for (int i = 0; i < adapter.getCount(); i++) {
                RemoteOutput itemList = (RemoteOutput) adapter.getItem(i);
                if (itemList.Selected)
                    output=itemList;
            }

            // The unit is checked before the output, so with no unit the user is asked for a unit
            // even when an output is marked.
            if (unit != null){

                if (output!=null) {
                    AlertDialog dialogConfirm = new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.remote_control))
                            .setMessage(getString(R.string.are_sure_command_send))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // The selection is read again at the moment OK is pressed, and
                                    // the command uses that output's MessageId.
                                    RemoteOutput output=null;

                                    for (int i = 0; i < adapter.getCount(); i++) {
                                        RemoteOutput itemList = (RemoteOutput) adapter.getItem(i);
                                        if (itemList.Selected)
                                            output=itemList;
                                    }
                                    AsyncTask_SendMessageOutput asyncSend = new AsyncTask_SendMessageOutput(unit.ID, output.MessageId);
                                    asyncSend.execute();

                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    dialogConfirm.show();

                }else
                    ShowToast(getString(R.string.select_output) , ToastType.Warning);
            }else
                ShowToast(getString(R.string.select_a_unit) , ToastType.Warning);

        }
        // Returns true for every item, so the event is always reported as handled here.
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
        // A cancelled pick leaves the current unit and list unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RESULT_UNITFILTER) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    // The previous unit's outputs are cleared at once, so a failed load leaves
                    // none of them to be sent to the new unit.
                    unit= (Units) bundle.get("result");
                    adapter.SetData(new ArrayList<Object>());
                    // The label update goes through runOnUiThread, and a failure there is
                    // published rather than thrown.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                btnUnitInfo.setText(unit.ShortName);
                            } catch (Exception exc) {
                                ExceptionManager.Publish(exc, getClass().getSimpleName(), "onActivityResult - Thread", false);
                            }
                        }
                    });
                    AsyncTask_GetRemoteControlInfo asyncLoad= new AsyncTask_GetRemoteControlInfo();
                    // Passing the activity has no effect on the load, which reads only `unit` and
                    // the registry.
                    asyncLoad.execute(getActivity());

                } else {
                    // Without extras the list is cleared but the previous unit is kept, so Send
                    // can still target it.
                    adapter.SetData(new ArrayList<Object>());
                }
            }
        }
    }




    /**
     * Loads the outputs of the current unit; onPostExecute hands them to the adapter only for an
     * OK code.
     */
    private class AsyncTask_GetRemoteControlInfo extends AsyncTask<Context, String, Integer> {
        /**
         * Filled only when the server reports a non-OK code; shown to the user only for
         * SERVERMESSAGE.
         */
        private String serverMessage = "";
        ArrayList<RemoteOutput> resultList;

        @Override
        protected void onPreExecute() {
            // Indeterminate dialog shown on the UI thread before the network call starts.
            progressDialog = ProgressDialog.show(RemoteControl.this.getActivity(), "", getString(R.string.getting_information), true);
        }

        @Override
        protected Integer doInBackground(Context... context) {
            // Stays -1 when the call records no result object.
            int result = -1;
            try {

                Registry r = Registry.GetInstance();

                OperationLogic unitsBL = new OperationLogic();

                // Reads the `unit` field as it is while the task runs, using the registry's
                // "Token".
                resultList = unitsBL.getInfoRemoteControl(r.GetAttributeAsString("Token"), unit.ID);
                // The status comes from the logic object's result field after the call, not from
                // the returned list.
                beRestCallResult rs = unitsBL.result;
                if (rs!=null) {

                    result = rs.ErrorCode.getValue();
                    if (rs.ErrorCode != beRestCallResult.enumErrorCode.OK) {
                        this.serverMessage = rs.Result;
                    }
                }


            } catch (Exception exc) {
                ExceptionManager.Publish(exc, getClass().getSimpleName(), "doInBackground");
                // Any exception becomes the fixed code 10, which onPostExecute maps through
                // fromInteger like a server code; the published progress is only passed on to the
                // base class.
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

                beRestCallResult.enumErrorCode errorCode=beRestCallResult.enumErrorCode.fromInteger(result);
                switch (errorCode){
                    case OK:
                        // Replaces the whole list with the loaded outputs; an empty list still
                        // replaces it and adds a warning.
                        adapter.SetData(resultList);
                        if (resultList.size()<=0)
                            ShowToast(getString(R.string.unit_not_outputs), FragmentBase.ToastType.Warning);
                        break;
                    case REQUEST_EXCEPTION:
                    case CONNECTION_DISABLED:
                    case CONNECTION_ERROR:
                    case RESPONSE_INVALID:
                        // All four transport and response failures share one connection-error
                        // message.
                        ShowToast(getString(R.string.error_connection), FragmentBase.ToastType.Warning);
                        break;
                    case SERVERMESSAGE:
                        ShowToast(this.serverMessage, FragmentBase.ToastType.Warning);
                        break;
                    default:
                        break;
                }



            } catch (Exception exc) {
                ExceptionManager.Publish(exc, getClass().getSimpleName(), "onPostExecute");
            } finally {
                // The dialog is closed in finally so it goes away even if the toast or adapter
                // update throws.
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        }


    }



    /**
     * Sends one command, identified by the output's MessageId, to one unit; both IDs are fixed
     * when the task is built.
     */
    private class AsyncTask_SendMessageOutput extends AsyncTask<Context, String, Integer> {
        private String serverMessage = "";
        /**
         * True when the server reports that the command was accepted; read only for an OK code.
         */
        boolean resultBoolean;

        public String unitID;
        public String outputID;



        public AsyncTask_SendMessageOutput(String _unitID ,String _outputID) {
            this.unitID=_unitID;
            this.outputID=_outputID;
        }

        @Override
        protected void onPreExecute() {
            // Same shared dialog field as the load task, so a send overlapping a load replaces the
            // stored reference.
            progressDialog = ProgressDialog.show(RemoteControl.this.getActivity(), "", getString(R.string.getting_information), true);
        }

        @Override
        protected Integer doInBackground(Context... context) {
            int result = -1;
            try {

                Registry r = Registry.GetInstance();

                OperationLogic unitsBL = new OperationLogic();

                // Uses the registry's current "Token" together with the unit and output IDs
                // captured at confirmation.
                resultBoolean = unitsBL.sendUnitOutputs(r.GetAttributeAsString("Token"), this.unitID ,this.outputID);

                beRestCallResult rs= unitsBL.result;
                if (rs!=null) {
                    result = rs.ErrorCode.getValue();
                    if (rs.ErrorCode != beRestCallResult.enumErrorCode.OK) {
                        this.serverMessage = rs.Result;
                    }
                }


            } catch (Exception exc) {
                ExceptionManager.Publish(exc, getClass().getSimpleName(), "doInBackground");
                publishProgress("MSG", "10");
                // Same fallback as the load task: an exception yields code 10 for onPostExecute.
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

                beRestCallResult.enumErrorCode errorCode=beRestCallResult.enumErrorCode.fromInteger(result);
                switch (errorCode){
                    case OK:
                        // An OK code alone is not success; the returned flag decides which toast
                        // is shown.
                        if (resultBoolean) {
                            ShowToast(getString(R.string.command_was_send) , ToastType.Succeed);
                            // After a successful send every selection is cleared, so sending again
                            // needs a new pick.
                            for (int i = 0; i < adapter.getCount(); i++) {
                                RemoteOutput itemList = (RemoteOutput) adapter.getItem(i);
                                itemList.Selected = false;
                            }
                            adapter.notifyDataSetChanged();
                        }else {
                            ShowToast(getString(R.string.command_was_not_send) , ToastType.Warning);
                        }
                        break;
                    case REQUEST_EXCEPTION:
                    case CONNECTION_DISABLED:
                    case CONNECTION_ERROR:
                    case RESPONSE_INVALID:
                        ShowToast(getString(R.string.error_connection), FragmentBase.ToastType.Warning);
                        break;
                    case SERVERMESSAGE:
                        ShowToast(this.serverMessage, FragmentBase.ToastType.Warning);
                        break;
                    default:
                        break;
                }



            } catch (Exception exc) {
                ExceptionManager.Publish(exc, getClass().getSimpleName(), "onPostExecute");
            } finally {
                // Dismissed in finally for the same reason as in the load task.
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        }


    }



}
