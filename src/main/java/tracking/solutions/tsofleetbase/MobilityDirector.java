/*
 * Fragment screen that composes a text message for one chosen unit and sends it through
 * OperationLogic, or fetches that unit's messages for the current day. The unit comes from a saved
 * preference when the view is created or from the FilterUnits activity. The message type comes
 * from a List activity, and both return through onActivityResult into the unit and type fields.
 * The send menu item and the history button each need a unit before they start an AsyncTask. Each
 * task reads fields in its background step, and its onPostExecute maps the REST error code to a
 * toast or a follow-up screen. Both tasks share the single progressDialog field, which onDetach
 * also closes.
 */
package tracking.solutions.tsofleetbase;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import exceptions.ExceptionManager;

import general.FragmentBase;
import general.Registry;

import java.util.ArrayList;
import java.util.Date;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.GarminMessage;
import tracking.solutions.tsofleetbase.entities.Items;
import tracking.solutions.tsofleetbase.entities.Units;

public class MobilityDirector extends FragmentBase
{
    public static final String TAG = "MobilityDirector";
    View view;
    EditText txtMessage;
    TextView btnUnitInfo, btnHistory, btnTypes;
    /**
     * Selected unit; null until a preference match or a FilterUnits result sets it, and both
     * actions check it before starting a task.
     */
    Units unit;
    /**
     * Message type whose ID is sent with the text; onCreateView and a successful send both reset
     * it to the first of the four choices offered by btnTypes.
     */
    Items type;
    /**
     * One dialog shared by both tasks and onDetach; each onPreExecute replaces it with a new
     * dialog, and each task's finally block dismisses whatever it refers to at that moment.
     */
    ProgressDialog progressDialog;

    /**
     * Request codes passed to startActivityForResult so onActivityResult can tell which screen
     * returned.
     */
    int RESULT_UNITFILTER = 1001;
    int RESULT_HISTORY = 1002;
    int RESULT_SELECTTYPE = 1003;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is not called and the Send item never
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Clearing first drops items added earlier, leaving only the Send item, which gets id 0.
        menu.clear();
        menu.add(0, 0, 0, getString(R.string.send))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The item is matched by its title text, so this depends on the title still equalling the
        // localized send string set in onCreateOptionsMenu.
        if(TextUtils.equals(item.getTitle(), getString(R.string.send)))
        {
            if(unit != null) {
                // Hides the keyboard before the progress dialog appears.
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                AsyncTask_SendGarminMessage asyncLoad = new AsyncTask_SendGarminMessage();
                // The activity is passed as a parameter, but doInBackground reads the unit, type
                // and text from this fragment's fields.
                asyncLoad.execute(getActivity());
            }
            else
            {
                ShowToast(getString(R.string.select_a_unit), ToastType.Warning);
            }
        }

        super.onOptionsItemSelected(item);

        // Returns true for every item, so the event counts as handled even when the title did not
        // match.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        view = inflater.inflate(R.layout.fragment_mobility_director, container, false);
        Registry r = Registry.GetInstance();
        txtMessage = (EditText)view.findViewById(R.id.txtMessage);
        btnUnitInfo = (TextView)view.findViewById(R.id.btnUnitInfo);
        // Every new view starts with the default type, discarding any type chosen before the view
        // was recreated.
        type = new Items("2100", getString(R.string.message_simple));
        btnTypes = (TextView)view.findViewById(R.id.btnTypes);
        btnTypes.setText(type.Name);
        btnHistory = (TextView)view.findViewById(R.id.btnHistory);

        btnHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (unit != null) {
                    AsyncTask_HistoryGarminMessage asyncTask = new AsyncTask_HistoryGarminMessage();
                    asyncTask.execute();
                } else {
                    ShowToast(getString(R.string.select_a_unit), ToastType.Warning);
                }
            }
        });

        btnUnitInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FilterUnits.class);
                intent.putExtra("Type", FilterUnits.enumFilterUnitsType.SINGLE.Value);
                // SINGLE asks FilterUnits for one unit, which comes back in onActivityResult under
                // the "result" extra.
                startActivityForResult(intent, RESULT_UNITFILTER);
            }
        });

        btnTypes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is rebuilt on each click; its first entry matches the default set in
                // onCreateView, and the chosen entry's ID is sent unchanged as the message type.
                ArrayList<Items> typesList = new ArrayList<Items>();
                typesList.add(new Items("2100", getString(R.string.message_simple)));
                typesList.add(new Items("2300", getString(R.string.message_yes_no)));
                typesList.add(new Items("2200", getString(R.string.message_ok)));
                typesList.add(new Items("2A00", getString(R.string.message_high_priority)));

                Intent intent = new Intent(getActivity(), List.class);
                intent.putExtra("Type", List.enumListType.SIMPLE_SELECT.Value);
                intent.putExtra("data", typesList);
                intent.putExtra("title", getString(R.string.type));
                startActivityForResult(intent, RESULT_SELECTTYPE);
            }
        });

        //Unit preference
        if(r.GetAttributeAsString("unitPreference").length() > 0)
        {
            // When a unit preference is saved, its ID is looked up in the cached Units list; the
            // first unit with that ID becomes the selection and its short name is shown, while no
            // match leaves unit as it was.
            String unitID = r.GetAttributeAsString("unitPreference");
            ArrayList<Units> templistUnits = (ArrayList<Units>) r.GetAttribute("Units");
            for(int i=0; i<templistUnits.size(); i++)
            {
                Units item = templistUnits.get(i);
                if(item.ID.equals(unitID))
                {
                    unit = item;
                    btnUnitInfo.setText(unit.ShortName);
                    break;
                }
            }
        }
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results are ignored, so the previous unit and type stay selected.
        if(resultCode == Activity.RESULT_OK)
        {
            if(requestCode == RESULT_UNITFILTER)
            {
                Bundle bundle =  data.getExtras();
                if(bundle != null) {
                    // If the bundle lacks "result", unit becomes null and the setText below throws
                    // inside the try, where the exception is published instead of crashing the
                    // screen.
                    unit = (Units)bundle.get("result");

                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            try
                            {
                                btnUnitInfo.setText(unit.ShortName);
                            }
                            catch(Exception exc)
                            {
                                ExceptionManager.Publish(exc, getClass().getSimpleName(), "onActivityResult - Thread", false);
                            }
                        }
                    });
                }
            }
            else if(requestCode == RESULT_SELECTTYPE)
            {
                Bundle bundle =  data.getExtras();
                if(bundle != null) {
                    // Same handling as the unit branch: a missing "result" makes type null and the
                    // label update fails inside the try.
                    type = (Items)bundle.get("result");

                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            try
                            {
                                btnTypes.setText(type.Name);
                            }
                            catch(Exception exc)
                            {
                                ExceptionManager.Publish(exc, getClass().getSimpleName(), "onActivityResult - Thread", false);
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onDetach()
    {
        // A task still running closes its dialog here, while its window still exists; its own
        // dismiss after the screen is gone then does nothing.
        if (progressDialog != null)
            progressDialog.dismiss();
        super.onDetach();
    }

    /**
     * Fetches the selected unit's messages for the current day and opens them in a List screen.
     */
    private class AsyncTask_HistoryGarminMessage extends AsyncTask<Context, String, Integer>
    {
        ArrayList<GarminMessage> resultList;
        private String serverMessage = "";

        @Override
        protected void onPreExecute()
        {
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.sending_message), true);
        }

        @Override
        protected Integer doInBackground(Context... context)
        {
            int result = -1;
            try
            {
                Registry r = Registry.GetInstance();
                OperationLogic unitsBL = new OperationLogic();

                // The range covers the current day on the device clock: the date is formatted as
                // MM/dd/yyyy and suffixed with 00:00:00 for the start and 23:59:59 for the end.
                resultList = unitsBL.historyGarminMessage(r.GetAttributeAsString("Token"), unit.ID,
                        DateFormat.format("MM/dd/yyyy", new Date()) + " 00:00:00",
                        DateFormat.format("MM/dd/yyyy", new Date()) + " 23:59:59");
                // OperationLogic leaves the REST outcome in its result field, so it must be read
                // after the call returns; when it is null the task returns -1.
                beRestCallResult rs = unitsBL.result;
                if (rs != null) {
                    result = rs.ErrorCode.getValue();
                    if (rs.ErrorCode != beRestCallResult.enumErrorCode.OK)
                        serverMessage = rs.Result;
                }
            }
            catch(Exception exc)
            {
                // Any exception in the call is published and turned into code 10, which
                // onPostExecute maps like any other code.
                ExceptionManager.Publish(exc, getClass().getSimpleName(), "doInBackground");
                publishProgress("MSG", "10");
                result = 10;
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            try
            {
                super.onProgressUpdate(values);
            }
            catch (Exception ex)
            {
            }
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            try {
                super.onPostExecute(result);
                // The integer from doInBackground is mapped back to the enum, so the four
                // connection-related codes share one toast, a server message shows its own text,
                // and other codes show nothing.
                beRestCallResult.enumErrorCode errorCode = beRestCallResult.enumErrorCode.fromInteger(result);
                switch (errorCode) {
                    case OK:
                        Intent intent = new Intent(getActivity(), List.class);
                        intent.putExtra("Type", List.enumListType.MOBILITY_DIRECTOR_HISTORY.Value);
                        // The list screen receives the fetched history under the "Data" extra,
                        // with the MOBILITY_DIRECTOR_HISTORY type selecting how it is shown.
                        intent.putExtra("Data", resultList);
                        startActivityForResult(intent, RESULT_HISTORY);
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
                    default:
                        break;
                }
            }
            catch(Exception exc)
            {
                ExceptionManager.Publish(exc, getClass().getSimpleName(), "onPostExecute");
            }
            finally
            {
                // Kept in finally so the dialog closes even when starting the list screen or
                // showing a toast throws.
                if(progressDialog != null)
                    progressDialog.dismiss();
            }
        }
    }

    /**
     * Sends the typed text with the selected type to the selected unit and, on success, resets the
     * form.
     */
    private class AsyncTask_SendGarminMessage extends AsyncTask<Context, String, Integer>
    {
        boolean resultBolean;
        private String serverMessage = "";

        @Override
        protected void onPreExecute()
        {
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.sending_message), true);
        }

        @Override
        protected Integer doInBackground(Context... context)
        {
            int result = -1;
            try
            {
                Registry r = Registry.GetInstance();
                OperationLogic unitsBL = new OperationLogic();

                // The unit, type and text field are read here on the background thread, so the
                // message reflects the form as it stands when the task runs.
                resultBolean = unitsBL.sendGarminMessage(r.GetAttributeAsString("Token"), unit.ID, type.ID, txtMessage.getText().toString());
                beRestCallResult rs = unitsBL.result;
                if (rs != null)
                {
                    // Same contract as the history task: the result field is read after the call,
                    // and the task returns -1 when it is null.
                    result = rs.ErrorCode.getValue();
                    if(rs.ErrorCode != beRestCallResult.enumErrorCode.OK)
                        serverMessage = rs.Result;
                }
            }
            catch(Exception exc)
            {
                ExceptionManager.Publish(exc, getClass().getSimpleName(), "doInBackground");
                publishProgress("MSG", "10");
                result = 10;
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            try
            {
                super.onProgressUpdate(values);
            }
            catch (Exception ex)
            {
            }
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            try {
                super.onPostExecute(result);
                beRestCallResult.enumErrorCode errorCode = beRestCallResult.enumErrorCode.fromInteger(result);
                switch (errorCode) {
                    case OK:
                        ShowToast(getString(R.string.message_successfully), ToastType.Succeed);
                        // On success the text is cleared and the type goes back to the default,
                        // while the unit stays selected for the next message.
                        txtMessage.setText("");
                        type = new Items("2100", getString(R.string.message_simple));
                        btnTypes.setText(type.Name);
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
                    default:
                        break;
                }
            }
            catch(Exception exc)
            {
                ExceptionManager.Publish(exc, getClass().getSimpleName(), "onPostExecute");
            }
            finally
            {
                // Kept in finally so the dialog closes on every outcome, including an exception
                // while showing the toast.
                if(progressDialog != null)
                    progressDialog.dismiss();
            }
        }
    }
}
