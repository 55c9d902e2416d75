/*
 * Edits the alert rule for a single sensor. The launching intent carries a Sensors object, and may
 * also carry an existing SensorAlert, which puts the screen into edit mode. The user picks a
 * trigger condition and a notification channel through a List activity started for result.
 * Recipients are collected into listSendTo as "addressçtype" strings. Save serializes the form and
 * sends it through OperationLogic.sendNotification on an AsyncTask. In edit mode a delete button
 * runs OperationLogic.deleteHeartAlert instead. The fields sensorTo, notificationType, listSendTo
 * and progressDialog are shared between the click handlers, onActivityResult and both tasks. Each
 * task finishes the activity with RESULT_OK on success.
 */
package tracking.solutions.tsofleetbase;

import adapters.GenericAdapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.Registry;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import synchronization.beRestCallResult;

import tracking.solutions.tsofleetbase.bussines.OperationLogic;
import tracking.solutions.tsofleetbase.entities.Items;
import tracking.solutions.tsofleetbase.entities.SensorAlert;
import tracking.solutions.tsofleetbase.entities.Sensors;

import utilities.AppConstants;

public class SensorNotification extends ActivityBase {

    /**
     * Request codes that let onActivityResult tell which picker returned. This one is for the
     * condition picker, and the next one is for the channel picker.
     */
    int  RESULT_SELECNOTIFYTHEN = 1001;
    int  RESULT_SELECNOTIFYTYPE = 1002;

    GenericAdapter adapter;
    ArrayList<String> listSendTo;
    ListView listView;
    EditText txtSendTo, txtTitulo, txtValue;
    /**
     * sensorTo is the chosen condition. Its ID is a state "0" or "1" for on/off-style sensor
     * types, or an operator name such as "Equals" for types 1, 4 and 10. notificationType is the
     * current channel, with ID "1" for email and "2" for phone.
     */
    Items sensorTo, notificationType;
    TextView btnSensorTo, btnNotificationType, btnAdd, btnDelete;
    Sensors sensor;
    SensorAlert alert;
    TextView lblSensor, lblLetterVal;
    /**
     * Shared by both async tasks: each one creates it in onPreExecute and dismisses it in
     * onPostExecute.
     */
    ProgressDialog progressDialog;

    /**
     * lyValue is hidden for bit sensors, and lyDelete is made visible only when an existing alert
     * was passed in.
     */
    LinearLayout lyValue, lyDelete;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_sensor_notification);
        try
        {
            // Keeps the soft keyboard closed when the form first opens, even though it contains
            // text fields.
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            ToolbarColor(R.color.blue_tso);
            ChangeActionBar(R.drawable.icon_cancel_48_white, R.color.blue_tso,
                    R.color.white_tso, getString(R.string.notification), false,
                    true);
            // The "sensorInfo" extra is required because LoadControls reads sensor.Name, IsBit and
            // Type. The "sensorAlert" extra is optional, and its presence switches the form to
            // edit mode.
            Bundle bundle = getIntent().getExtras();
            sensor = (Sensors) bundle.get("sensorInfo");
            if(bundle.containsKey("sensorAlert")){
                alert = (SensorAlert) bundle.get("sensorAlert");
            }
            // Runs only after sensor and alert are assigned, because it reads both to build and
            // prefill the form.
            LoadControls();
        }
        catch (Exception exc)
        {
            // Any failure here, such as missing extras, is only published, so the screen can stay
            // partly initialised.
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onCreate");
        }
    }

    /**
     * Binds the views and installs every click handler. It then applies defaults (email channel
     * and the first condition for the sensor type) and, in edit mode, overwrites them from alert.
     * Finally it hands listSendTo to the adapter.
     */
    private void LoadControls()
    {
        try
        {
            listSendTo = new ArrayList<String>();
            lblSensor = (TextView) findViewById(R.id.lblSensor);
            txtTitulo = (EditText) findViewById(R.id.txtTitulo);
            btnSensorTo = (TextView) findViewById(R.id.btnSensorTo);
            btnNotificationType = (TextView) findViewById(R.id.btnNotificationType);
            txtSendTo = (EditText) findViewById(R.id.txtSendTo);
            btnAdd = (TextView) findViewById(R.id.btnAdd);

            lyValue = (LinearLayout) findViewById(R.id.lyValue);
            txtValue = (EditText) findViewById(R.id.txtValue);
            lblLetterVal = (TextView) findViewById(R.id.lblLetterVal);
            lyDelete = (LinearLayout) findViewById(R.id.lyDelete);
            btnDelete = (TextView) findViewById(R.id.btnDelete);

            lblSensor.setText(sensor.Name);

            // Bit sensors take no numeric threshold, so the value row is hidden. The Save check
            // also skips the value requirement when IsBit is true.
            if(sensor.IsBit){
                lyValue.setVisibility(View.GONE);
            }

            btnAdd.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    Pattern pattern = Patterns.PHONE;
                    String valueType = "2";
                    int validationMessage = R.string.valid_phone_number;
                    if(notificationType.ID.equals("1"))
                    {
                        pattern = Patterns.EMAIL_ADDRESS;
                        valueType = "1";
                        validationMessage = R.string.email_invalid;
                    }
                    if(pattern.matcher(txtSendTo.getText()).matches())
                    {
                        // The "ç" separator is what LoadItemView and AsyncTask_SendNotification
                        // split on to recover the address (index 0) and type (index 1).
                        listSendTo.add(txtSendTo.getText() + "ç" + valueType);
                        txtSendTo.setText("");
                        // After each successful add, the channel resets to email whatever was
                        // selected before, so the next recipient defaults to an email address.
                        notificationType = new Items("1", getString(R.string.email));
                        btnNotificationType.setText(notificationType.Name);
                        txtSendTo.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        txtSendTo.setHint(getString(R.string.email_to));
                        runOnUiThread(new Runnable() {
                            public void run() {
                                getWindow().setSoftInputMode(
                                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                            }
                        });
                    }
                    else{
                        ShowToast(getString(validationMessage), ToastType.Warning);
                    }
                    // The list is refreshed on both branches, so an invalid entry leaves the data
                    // unchanged but still rebinds it. The height helper then resizes the ListView
                    // to fit its rows.
                    adapter.SetData(listSendTo);
                    adapter.notifyDataSetChanged();
                    AppConstants.setListViewHeightBasedOnChildren(listView);
                }
            });

            // Picks the default condition for the sensor type. Types 1, 4 and 10 get a unit letter
            // next to the value field and the "Equals" operator. The state-style types get a fixed
            // state ID with its label. Each default equals the first option that the picker below
            // offers for the same type.
            if (sensor.Type.equals("1"))
            {
                lblLetterVal.setText("V");
                sensorTo = new Items("Equals", getString(R.string.nws_equals));
            }
            else if (sensor.Type.equals("4"))
            {
                lblLetterVal.setText("º");
                sensorTo = new Items("Equals", getString(R.string.nws_equals));
            }
            else if (sensor.Type.equals("10"))
            {
                lblLetterVal.setText("G");
                sensorTo = new Items("Equals", getString(R.string.nws_equals));
            }
            else if (sensor.Type.equals("0") || sensor.Type.equals("8"))
            {
                sensorTo = new Items("1", getString(R.string.nws_on));
            }
            else if (sensor.Type.equals("2") || sensor.Type.equals("9"))
            {
                sensorTo = new Items("0", getString(R.string.nws_disconnect));
            }
            else if (sensor.Type.equals("3"))
            {
                sensorTo = new Items("0", getString(R.string.nws_normal));
            }
            else if (sensor.Type.equals("5"))
            {
                sensorTo = new Items("0", getString(R.string.nws_detected));
            }
            else if (sensor.Type.equals("6"))
            {
                sensorTo = new Items("1", getString(R.string.nws_opened));
            }
            else if (sensor.Type.equals("7"))
            {
                sensorTo = new Items("0", getString(R.string.nws_normal));
            }
            btnSensorTo.setText(sensorTo.Name);
            btnSensorTo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The option list is rebuilt on every click from sensor.Type. Type 4 offers no
                    // "Not Equal" option, while types 1 and 10 offer all six operators. The chosen
                    // Items comes back as the "result" extra under RESULT_SELECNOTIFYTHEN.
                    ArrayList<Items> listSensorTo = new ArrayList<Items>();
                    if (sensor.Type.equals("1"))
                    {
                        lblLetterVal.setText("V");
                        listSensorTo.add(new Items("Equals", getString(R.string.nws_equals)));
                        listSensorTo.add(new Items("Not Equal", getString(R.string.nws_not_equal)));
                        listSensorTo.add(new Items("Greater Than", getString(R.string.nws_greater_than)));
                        listSensorTo.add(new Items("Less Than", getString(R.string.nws_less_than)));
                        listSensorTo.add(new Items("Greater Than or Equal", getString(R.string.nws_greater_than_equal)));
                        listSensorTo.add(new Items("Less Than or Equal", getString(R.string.nws_less_than_equal)));
                    }
                    else if (sensor.Type.equals("4"))
                    {
                        lblLetterVal.setText("º");
                        listSensorTo.add(new Items("Equals", getString(R.string.nws_equals)));
                        listSensorTo.add(new Items("Greater Than", getString(R.string.nws_greater_than)));
                        listSensorTo.add(new Items("Less Than", getString(R.string.nws_less_than)));
                        listSensorTo.add(new Items("Greater Than or Equal", getString(R.string.nws_greater_than_equal)));
                        listSensorTo.add(new Items("Less Than or Equal", getString(R.string.nws_less_than_equal)));
                    }
                    else if (sensor.Type.equals("10"))
                    {
                        lblLetterVal.setText("G");
                        listSensorTo.add(new Items("Equals", getString(R.string.nws_equals)));
                        listSensorTo.add(new Items("Not Equal", getString(R.string.nws_not_equal)));
                        listSensorTo.add(new Items("Greater Than", getString(R.string.nws_greater_than)));
                        listSensorTo.add(new Items("Less Than", getString(R.string.nws_less_than)));
                        listSensorTo.add(new Items("Greater Than or Equal", getString(R.string.nws_greater_than_equal)));
                        listSensorTo.add(new Items("Less Than or Equal", getString(R.string.nws_less_than_equal)));
                    }
                    else if (sensor.Type.equals("0") || sensor.Type.equals("8"))
                    {
                        listSensorTo.add(new Items("1", getString(R.string.nws_on)));
                        listSensorTo.add(new Items("0", getString(R.string.nws_off)));
                    }
                    else if (sensor.Type.equals("2") || sensor.Type.equals("9"))
                    {
                        listSensorTo.add(new Items("0", getString(R.string.nws_disconnect)));
                        listSensorTo.add(new Items("1", getString(R.string.nws_connect)));
                    }
                    else if (sensor.Type.equals("3"))
                    {
                        listSensorTo.add(new Items("0", getString(R.string.nws_normal)));
                        listSensorTo.add(new Items("1", getString(R.string.nws_detected)));
                    }
                    else if (sensor.Type.equals("5"))
                    {
                        listSensorTo.add(new Items("0", getString(R.string.nws_detected)));
                        listSensorTo.add(new Items("1", getString(R.string.nws_no_detected)));
                    }
                    else if (sensor.Type.equals("6"))
                    {
                        listSensorTo.add(new Items("1", getString(R.string.nws_opened)));
                        listSensorTo.add(new Items("0", getString(R.string.nws_closed)));
                    }
                    else if (sensor.Type.equals("7"))
                    {
                        listSensorTo.add(new Items("0", getString(R.string.nws_normal)));
                        listSensorTo.add(new Items("1", getString(R.string.nws_detected)));
                    }

                    // List here is an activity class in this package. It receives the option list
                    // as "data", a title, and the SIMPLE_SELECT mode.
                    Intent intent = new Intent(SensorNotification.this,
                            List.class);
                    intent.putExtra("Type",
                            List.enumListType.SIMPLE_SELECT.Value);
                    intent.putExtra("data", listSensorTo);
                    intent.putExtra("title", getString(R.string.notification));
                    startActivityForResult(intent, RESULT_SELECNOTIFYTHEN);
                }
            });

            btnNotificationType.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // There are only two channels. Their IDs "1" and "2" are what btnAdd and
                    // onActivityResult test, and they become the type part of each listSendTo
                    // entry.
                    ArrayList<Items> listTypeTo = new ArrayList<Items>();
                    listTypeTo.add(new Items("1", getString(R.string.email)));
                    listTypeTo.add(new Items("2", getString(R.string.phone_call)));

                    Intent intent = new Intent(SensorNotification.this,
                            List.class);
                    intent.putExtra("Type",
                            List.enumListType.SIMPLE_SELECT.Value);
                    intent.putExtra("data", listTypeTo);
                    intent.putExtra("title", getString(R.string.send_to));
                    startActivityForResult(intent, RESULT_SELECNOTIFYTYPE);
                }
            });

            btnDelete.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Deletion runs only after the user confirms with OK, and Cancel does nothing.
                    // The button lives in lyDelete, which is shown only in edit mode, and that
                    // matters because AsyncTask_Delete_Alert reads alert.ID.
                    AlertDialog dialogDelete = new AlertDialog.Builder(
                            SensorNotification.this).setTitle((getString(R.string.delete_message_title)))
                            .setMessage(getString(R.string.delete_message_tn))
                            .setPositiveButton(getString(R.string.ok),
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int whichButton)
                                        {
                                            AsyncTask_Delete_Alert async = new AsyncTask_Delete_Alert();
                                            async.execute();
                                        }
                                    })
                            .setNegativeButton(getString(R.string.cancel),
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        { }
                                    })
                            .create();

                    dialogDelete.show();
                }
            });

            // Sets the initial channel to email, matching the state that btnAdd restores after
            // each successful add.
            notificationType = new Items("1", getString(R.string.email));
            btnNotificationType.setText(notificationType.Name);
            txtSendTo.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            txtSendTo.setHint(getString(R.string.email_to));

            // The adapter starts with an empty list and receives listSendTo at the end of
            // LoadControls.
            adapter = new GenericAdapter(SensorNotification.this, R.layout.item_simple_list, new ArrayList<>(), 0) {
                @Override
                protected void LoadItemView(View convertView, Object p, int position) {
                    try
                    {
                        TextView txtItemList = ((TextView) convertView.findViewById(R.id.txtItemList));
                        // Splits an entry into address and type, so "555ç2" is shown as the
                        // call_to text followed by "555". A type of "1" selects the email_to
                        // prefix instead.
                        String[] item = p.toString().split("ç");
                        txtItemList.setText(item[1] + " " + p.toString());

                        if(item[1].equals("1")){
                            txtItemList.setText(getString(R.string.email_to) + " " + item[0]);
                        }
                        else{
                            txtItemList.setText(getString(R.string.call_to) + " " + item[0]);
                        }

                        ((ImageView) convertView.findViewById(R.id.imgListview)).setVisibility(View.INVISIBLE);
                    }
                    catch (Exception exc) {
                        ExceptionManager.Publish(exc,getClass().getSimpleName(),"loadSensorList");
                    }
                }

                @Override
                protected boolean ContainsString(Object p, CharSequence cs) {
                    // Returning true means any filter string keeps every recipient row.
                    return true;
                }
            };

            listView = (ListView) findViewById(R.id.listview);
            listView.setAdapter(adapter);
            // Long-pressing a recipient row opens the context menu built in onCreateContextMenu,
            // which offers to delete that recipient.
            registerForContextMenu(listView);

            // In edit mode the title and value come straight from the stored alert, the delete row
            // is shown, and the condition is rebuilt from the alert.
            if(alert != null){
                txtTitulo.setText(alert.Title);
                txtValue.setText(alert.Value);

                lyDelete.setVisibility(View.VISIBLE);

                // For state-style sensors the stored value is compared as the exact string "1.00".
                // Only that string maps to ID "1", so "0.00" on type 6 gives Closed and "1.00"
                // gives Opened. Any other text, including "1", falls to ID "0".
                if (sensor.Type.equals("0") || sensor.Type.equals("8")) {
                    if(alert.Value.equals("1.00")) {
                        sensorTo = new Items("1", getString(R.string.nws_on));
                    }
                    else{
                        sensorTo = new Items("0", getString(R.string.nws_off));
                    }
                }
                else if (sensor.Type.equals("2") || sensor.Type.equals("9"))
                {
                    if(alert.Value.equals("1.00")) {
                        sensorTo = new Items("1", getString(R.string.nws_connect));
                    }
                    else{
                        sensorTo = new Items("0", getString(R.string.nws_disconnect));
                    }
                }
                else if (sensor.Type.equals("3"))
                {
                    if(alert.Value.equals("1.00")) {
                        sensorTo = new Items("1", getString(R.string.nws_detected));
                    }
                    else{
                        sensorTo = new Items("0", getString(R.string.nws_normal));
                    }
                }
                else if (sensor.Type.equals("5"))
                {
                    if(alert.Value.equals("1.00")) {
                        sensorTo = new Items("1", getString(R.string.nws_no_detected));
                    }
                    else{
                        sensorTo = new Items("0", getString(R.string.nws_detected));
                    }
                }
                else if (sensor.Type.equals("6"))
                {
                    if(alert.Value.equals("1.00")) {
                        sensorTo = new Items("1", getString(R.string.nws_opened));
                    }
                    else{
                        sensorTo = new Items("0", getString(R.string.nws_closed));
                    }
                }
                else if (sensor.Type.equals("7"))
                {
                    if(alert.Value.equals("1.00")) {
                        sensorTo = new Items("1", getString(R.string.nws_detected));
                    }
                    else{
                        sensorTo = new Items("0", getString(R.string.nws_normal));
                    }
                }
                else if (sensor.Type.equals("1") || sensor.Type.equals("4") || sensor.Type.equals("10"))
                {
                    // For numeric sensors the stored operator is matched case-insensitively by
                    // lowercasing it. An operator that matches none of the six leaves the "Equals"
                    // default chosen earlier.
                    if(alert.Operator.toLowerCase().equals("equals"))
                    {
                        sensorTo = new Items("Equals", getString(R.string.equals));
                    }
                    else if(alert.Operator.toLowerCase().equals("not equal"))
                    {
                        sensorTo = new Items("Not Equal", getString(R.string.not_equal));
                    }
                    else if(alert.Operator.toLowerCase().equals("greater than"))
                    {
                        sensorTo = new Items("Greater Than", getString(R.string.greater_than));
                    }
                    else if(alert.Operator.toLowerCase().equals("less than"))
                    {
                        sensorTo = new Items("Less Than", getString(R.string.less_than));
                    }
                    else if(alert.Operator.toLowerCase().equals("greater than or equal"))
                    {
                        sensorTo = new Items("Greater Than or Equal", getString(R.string.greater_than_equal));
                    }
                    else if(alert.Operator.toLowerCase().equals("less than or equal"))
                    {
                        sensorTo = new Items("Less Than or Equal", getString(R.string.less_than_equal));
                    }
                }
                btnSensorTo.setText(sensorTo.Name);

                // Entries are "type,id,address" separated by '|'
                StringTokenizer st = new StringTokenizer(alert.NotifyTo, "|");
                while (st.hasMoreElements())
                {
                    String[] entryFields = ((String) st.nextElement()).split(",");
                    listSendTo.add(entryFields[2] + "ç" + entryFields[0]);
                }
            }

            // The adapter gets this same list instance, so later adds and removes only need
            // SetData to be called again. In create mode the list is still empty here.
            adapter.SetData(listSendTo);
            AppConstants.setListViewHeightBasedOnChildren(listView);
        }
        catch (Exception exc)
        {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "LoadControls");
        }
    }

    /**
     * Only RESULT_OK is handled, so backing out of a picker keeps the previous selection and
     * label.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK)
        {
            if(requestCode == RESULT_SELECNOTIFYTHEN) {
                sensorTo = (Items)data.getExtras().get("result");
                btnSensorTo.setText(sensorTo.Name);
            }
            else if(requestCode == RESULT_SELECNOTIFYTYPE)
            {
                notificationType = (Items)data.getExtras().get("result");
                btnNotificationType.setText(notificationType.Name);
                // Switches the keyboard type and hint to match the channel. btnAdd reads the same
                // notificationType.ID to choose its validation pattern.
                if(notificationType.ID.equals("1"))
                {
                    txtSendTo.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    txtSendTo.setHint(getString(R.string.email_to));
                }
                else{
                    txtSendTo.setInputType(InputType.TYPE_CLASS_PHONE);
                    txtSendTo.setHint(getString(R.string.call_to));
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.clear();
        // Save is the only options item. onOptionsItemSelected recognises it by comparing its
        // title text, not its item id of 0.
        MenuItem m = menu.add(0, 0, 0, getString(R.string.save));
        m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The home button (the cancel icon set in onCreate) returns RESULT_CANCELED and finishes
        // the activity. Execution then continues to the Save title check, which does not match
        // this item.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
        }

        if (getString(R.string.save).equals(item.getTitle()))
        {
            // Checks run in order: title, then value (non-bit sensors only), then at least one
            // recipient. The first failure shows a warning toast and stops the save.
            if(txtTitulo.getText().length() <= 0){
                ShowToast(getString(R.string.enter_a_title), ToastType.Warning);
                return true;
            }
            else if(!sensor.IsBit && txtValue.getText().length() <= 0)
            {
                ShowToast(getString(R.string.enter_value), ToastType.Warning);
                return true;
            }
            else if(listSendTo.size() <= 0){
                ShowToast(getString(R.string.enter_shipping_information), ToastType.Warning);
                return true;
            }

            // The current text is captured here on the UI thread. For state-style sensors the task
            // later replaces value with sensorTo.ID.
            AsyncTask_SendNotification async = new AsyncTask_SendNotification(
                    txtTitulo.getText().toString(),
                    txtValue.getText().toString());
            async.execute();
        }
        super.onOptionsItemSelected(item);

        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        menu.clear();
        // Delete is the single context item, and onContextItemSelected matches it by its title.
        MenuItem m = menu.add(0, 0, 0, getString(R.string.delete));
        m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (getString(R.string.delete).equals(item.getTitle()))
        {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // info.position is the index of the long-pressed row, which is used directly as an
            // index into listSendTo, the list the adapter displays.
            listSendTo.remove(info.position);
            adapter.SetData(listSendTo);
        }
        return super.onContextItemSelected(item);
    }

    //region private class

    private class AsyncTask_SendNotification extends AsyncTask<Context, String, Integer>
    {
        /**
         * resultBolean holds what sendNotification returned, which matters only when the error
         * code is OK. serverMessage keeps the server text for the SERVERMESSAGE case.
         */
        boolean resultBolean;
        String title, value;
        String serverMessage = "";

        public AsyncTask_SendNotification(String _title, String _value){
            title = _title;
            value = _value;
        }

        @Override
        protected void onPreExecute()
        {
            // Shows an indeterminate dialog stored in the shared field so that onPostExecute can
            // dismiss it.
            progressDialog = ProgressDialog.show(SensorNotification.this, "",
                    getString(R.string.sending_message), true);
        }

        @Override
        protected Integer doInBackground(Context... context)
        {
            // Stays -1 if OperationLogic left no result object, and is otherwise replaced by the
            // returned error code or by 10 on an exception.
            int result = -1;
            try
            {
                Registry r = Registry.GetInstance();

                String notifyTo = "";
                for (String itemSend : listSendTo)
                {
                    if(notifyTo.length() > 0){
                        notifyTo += "|";
                    }
                    String[] itemSendArray = itemSend.split("ç");
                    notifyTo += itemSendArray[1] + ",-1," + itemSendArray[0];
                }

                // State-style sensors always send the "Equals" operator, with the chosen state ID
                // ("0" or "1") as the value instead of the typed text. Types 1, 4 and 10 send the
                // chosen operator name and keep the typed value. Any other type sends an empty
                // operator.
                String operator = "";
                if (sensor.Type.equals("0") || sensor.Type.equals("8") ||
                        sensor.Type.equals("2") || sensor.Type.equals("9") ||
                        sensor.Type.equals("3") || sensor.Type.equals("5") ||
                        sensor.Type.equals("6") || sensor.Type.equals("7")
                        ) {
                    operator = "Equals";
                    value = sensorTo.ID;
                }
                else if (sensor.Type.equals("1") || sensor.Type.equals("4") || sensor.Type.equals("10")) {
                    operator = sensorTo.ID;
                }

                // Sends "-1" for a new alert, or the existing alert's ID when editing.
                String id;
                if(alert != null){
                    id = alert.ID;
                }
                else{
                    id = "-1";
                }

                OperationLogic unitsBL = new OperationLogic();
                // The session token is read from the Registry attribute "Token", and the remaining
                // arguments come from the form values assembled above.
                resultBolean = unitsBL.sendNotification(r.GetAttributeAsString("Token"),id, sensor.Id,title, notifyTo, operator, value);
                beRestCallResult rs = unitsBL.result;
                // The numeric error code becomes the task result, and only a non-OK code keeps the
                // server text.
                if (rs != null)
                {
                    result = rs.ErrorCode.getValue();
                    if (rs.ErrorCode != beRestCallResult.enumErrorCode.OK)
                        serverMessage = rs.Result;
                }
            }
            catch (Exception exc)
            {
                // An exception is published and the task returns 10, which onPostExecute converts
                // with enumErrorCode.fromInteger. The progress update only reaches
                // onProgressUpdate, which does nothing beyond calling super.
                ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "doInBackground");
                this.publishProgress("MSG", "10");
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
            catch(Exception exc)
            {

            }
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            try
            {
                super.onPostExecute(result);

                // OK with a true result shows success, returns RESULT_OK and finishes the
                // activity. OK with false shows an error and keeps the form open. The four
                // connection-related codes share one warning, and SERVERMESSAGE shows the server's
                // own text. Codes not listed show nothing, and the finally block dismisses the
                // dialog in every case.
                beRestCallResult.enumErrorCode errorCode = beRestCallResult.enumErrorCode.fromInteger(result);
                switch (errorCode)
                {
                    case OK:
                        if(resultBolean)
                        {
                            ShowToast(getString(R.string.notification_save), ToastType.Succeed);
                            setResult(RESULT_OK);
                            SensorNotification.this.finish();
                        }
                        else
                        {
                            ShowToast(getString(R.string.notification_not_save), ToastType.Error);
                        }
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
            }
            catch(Exception exc)
            {
                ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onPostExecute");
            }
            finally
            {
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        }
    }

    private class AsyncTask_Delete_Alert extends AsyncTask<String, String, Integer>
    {
        /**
         * Holds the boolean returned by deleteHeartAlert, which is checked only when the error
         * code is OK.
         */
        boolean resultBolean;
        private String serverMessage = "";

        @Override
        protected void onPreExecute()
        {
            // Replaces the shared progressDialog with a new indeterminate one for the delete
            // request.
            progressDialog = ProgressDialog.show(SensorNotification.this, "",
                    getString(R.string.sending_message), true);
        }

        @Override
        protected Integer doInBackground(String... id)
        {
            int result = -1;
            try
            {
                Registry r = Registry.GetInstance();

                OperationLogic unitsBL = new OperationLogic();
                // Deletes the alert identified by alert.ID with the session token, so this task
                // must run only in edit mode.
                resultBolean = unitsBL.deleteHeartAlert(r.GetAttributeAsString("Token"), alert.ID);
                beRestCallResult rs = unitsBL.result;
                if (rs != null)
                {
                    // Same handling as in the save task: the error code becomes the task result,
                    // and non-OK codes keep the server text.
                    result = rs.ErrorCode.getValue();
                    if (rs.ErrorCode != beRestCallResult.enumErrorCode.OK)
                        serverMessage = rs.Result;
                }
            }
            catch (Exception exc)
            {
                // On an exception the task publishes it and returns 10, which onPostExecute maps
                // through fromInteger.
                ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "doInBackground");
                this.publishProgress("MSG", "10");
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
            catch(Exception exc)
            {
                exc.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            try
            {
                super.onPostExecute(result);
                progressDialog.dismiss();

                // On success with a true result the activity finishes with RESULT_OK so the caller
                // can refresh. Otherwise the form stays open with an error, connection or
                // server-message toast, depending on the code.
                beRestCallResult.enumErrorCode errorCode = beRestCallResult.enumErrorCode.fromInteger(result);
                switch (errorCode)
                {
                    case OK:
                        if(resultBolean)
                        {
                            ShowToast(getString(R.string.alertsetting_delete), ToastType.Succeed);
                            setResult(RESULT_OK);
                            SensorNotification.this.finish();
                        }
                        else
                        {
                            ShowToast(getString(R.string.alertsetting_not_delete), ToastType.Error);
                        }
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
            }
            catch(Exception exc)
            {
                ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onPostExecute");
            }
            finally
            {
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        }
    }

    //endregion
}
