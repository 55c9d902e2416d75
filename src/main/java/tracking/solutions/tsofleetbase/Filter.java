/*
 * Presents a list of time-window options and returns the chosen one to the calling activity in a
 * "result" extra with RESULT_OK. Each option string is "key|label": the label is shown, and
 * tapping a row returns its key at once. The exception is the range key, which toggles a panel
 * holding from and to date-time buttons and an apply button. Each date button keeps its current
 * instant as a string tag; its dialog seeds the pickers from that tag and writes the picked value
 * back to both text and tag. Apply reads both tags, formats them and returns them as one prefixed
 * "from,to" string.
 */
package tracking.solutions.tsofleetbase;

import adapters.GenericAdapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.DateManagement;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import utilities.AppConstants;

/**
 * Views are looked up in LoadContros, so it must run after setContentView. btnDateFrom and
 * btnDateTo get their tags there before any apply or dialog handler reads them.
 */
public class Filter extends ActivityBase {
    ListView listView;
    GenericAdapter adapter;
    LinearLayout lyRange;
    LinearLayout lybtnApply;
    TextView btnApply;
    TextView btnDateTo;
    TextView btnDateFrom;
    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_filter);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ToolbarColor(R.color.blue_tso);
        ChangeActionBar(R.drawable.icon_cancel_48_white, R.color.blue_tso, R.color.white_tso, getString(R.string.filters_m), false, true);
        // Must follow setContentView, since every findViewById inside it searches the layout set
        // just above.
        LoadContros();
    }

    /**
     * Builds the option list, the row click handling, the apply button and both date buttons. The
     * two date buttons get their starting text and tags here, at local 00:00 and 23:59 of today,
     * and the apply handler and dialogs depend on those tags. Any exception stops setup at that
     * point and is only printed.
     */
    public void LoadContros() {
        try {
            lyRange = (LinearLayout)findViewById(R.id.lyRange);
            lybtnApply = (LinearLayout)findViewById(R.id.lybtnApply);
            btnApply = (TextView) findViewById(R.id.btnApply);
            adapter = new GenericAdapter(this, R.layout.item_simple_list, new ArrayList<>(), 0) {
                @Override
                protected void LoadItemView(View v, Object obj, int position) {
                    try {
                        // split takes a regular expression, so the pipe is escaped; for
                        // "RANGE|Range dates", index 0 is "RANGE" and index 1 is the label shown
                        // in the row.
                        String[] itemsSelect = ((String) obj).split("\\|");
                        TextView txtItemList = (TextView) v.findViewById(R.id.txtItemList);
                        txtItemList.setText(itemsSelect[1]);
                        ImageView imgListview = (ImageView) v.findViewById(R.id.imgListview);
                        // Rows here carry no selection, so the icon in the shared row layout is
                        // hidden; INVISIBLE still keeps its space in the layout.
                        imgListview.setVisibility(View.INVISIBLE);
                        adapter.notifyDataSetChanged();
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }

                @Override
                protected boolean ContainsString(Object obj, CharSequence constraint) {
                    // Accepting every item means any filter text leaves all seven options in the
                    // list.
                    return true;
                }
            };
            listView = (ListView)findViewById(R.id.listview);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    try {
                        // The key in index 0 decides the action: the range key only changes the
                        // panel, and any other key is returned as it is.
                        String[] itemsSelect = ((String) adapter.getItem(position)).split("\\|");
                        // Both range controls are hidden before branching, so picking any other
                        // option never leaves the range panel open. RANGE toggles the panel from
                        // how it was before that.
                        boolean rangeOpen = lyRange.getVisibility() == View.VISIBLE;
                        lyRange.setVisibility(View.GONE);
                        lybtnApply.setVisibility(View.GONE);
                        if (itemsSelect[0].equals("RANGE")) {
                            if (!rangeOpen) {
                                lyRange.setVisibility(View.VISIBLE);
                                lybtnApply.setVisibility(View.VISIBLE);
                            } else {
                                lyRange.setVisibility(View.GONE);
                                lybtnApply.setVisibility(View.GONE);
                            }
                        } else {
                            // The returned value is exactly the text before the pipe, such as "25"
                            // or one of the prefixed day and week keys.
                            Intent result = new Intent();
                            result.putExtra("result", itemsSelect[0]);
                            setResult(ActivityBase.RESULT_OK, result);
                            finish();
                        }
                    }
                    catch (Exception exc) {
                        ExceptionManager.Publish(exc, getClass().getSimpleName(), "onItemClick");
                    }
                }
            });

            btnApply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar calendar = Calendar.getInstance();
                    // GetDate parses the tag string into a Calendar, and getTime().getTime() turns
                    // it into epoch milliseconds. DateFormat.format then renders those
                    // milliseconds as "yyyy-MM-dd HH:mm" in the device's default time zone.
                    String fromDate = DateFormat.format("yyyy-MM-dd HH:mm", general.DateManagement.GetDate(btnDateFrom.getTag().toString()).getTime().getTime()).toString();
                    String toDate = DateFormat.format("yyyy-MM-dd HH:mm", general.DateManagement.GetDate(btnDateTo.getTag().toString()).getTime().getTime()).toString();
                    // From and to are joined with a comma; the format pattern never produces one,
                    // so the receiver can split on it.
                    String result = fromDate +"," +toDate;
                    Intent resultIntent = new Intent();
                    // The range result carries the same "-99ç" prefix as the fixed day and week
                    // keys, followed by "from,to".
                    resultIntent.putExtra("result", "-99ç"+result);
                    setResult(ActivityBase.RESULT_OK, resultIntent);
                    finish();
                }
            });

            ArrayList<String> listOptions = new ArrayList<>();
            // Each entry is "key|label". The first two keys are plain record counts, the next four
            // share the "-99ç" prefix, and "RANGE" is handled on this screen instead of being
            // returned.
            listOptions.add("25|Last " + 25 + " records");
            listOptions.add("50|Last " + 50 + " records");
            listOptions.add("-99çTODAY|" + "Today");
            listOptions.add("-99çYESTERDAY|" + "Yesterday");
            listOptions.add("-99çCURRENTWEEK|" + "Current week");
            listOptions.add("-99çLASTWEEK|" + "Last week");
            listOptions.add("RANGE|" + "Range dates");

            adapter.addAll(listOptions);
            // Runs after addAll, so the list already holds all seven rows when the helper is
            // called.
            AppConstants.setListViewHeightBasedOnChildren(listView);


            Calendar cal = Calendar.getInstance();
            // Locale.US keeps digits and pattern handling fixed whatever the device language.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            btnDateFrom = (TextView)findViewById(R.id.btnDateFrom);
            // Formatting today as "yyyy-MM-dd", appending " 00:00" and parsing the result gives
            // the start of today in local time, which becomes the default from value.
            cal.setTime(sdf.parse(DateFormat.format("yyyy-MM-dd", new Date()) + " 00:00"));
            btnDateFrom.setText(sdf.format(cal.getTime()));
            // The tag, not the visible text, is what the apply handler and the picker dialog read
            // back.
            btnDateFrom.setTag(DateManagement.GetUtcDate(cal));
            btnDateFrom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A fresh picker layout is inflated on every click, so each dialog starts
                        // from the current tag and not from an earlier dialog's state.
                        final LinearLayout layoutDatetimePickerDialog = (LinearLayout) getLayoutInflater().inflate(R.layout.datetime_pickerdialog, null);
                        final DatePicker dpDateDialog = (DatePicker)layoutDatetimePickerDialog.findViewById(R.id.dpDateDialog);
                        final TimePicker tpTimeDialog = (TimePicker)layoutDatetimePickerDialog.findViewById(R.id.tpTimeDialog);

                        // GetLocalDate turns the stored tag back into a Calendar whose fields seed
                        // both pickers. Calendar.MONTH is zero-based like DatePicker's month, so
                        // it passes through unchanged.
                        Calendar cal = DateManagement.GetLocalDate(btnDateFrom.getTag().toString());
                        dpDateDialog.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                        // setHour and setMinute exist from API 23; older devices need the
                        // deprecated setCurrentHour and setCurrentMinute.
                        if (Build.VERSION.SDK_INT >= 23) {
                            tpTimeDialog.setHour(cal.get(Calendar.HOUR_OF_DAY));
                            tpTimeDialog.setMinute(cal.get(Calendar.MINUTE));
                        }else{
                            tpTimeDialog.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
                            tpTimeDialog.setCurrentMinute(cal.get(Calendar.MINUTE));
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(Filter.this);
                        builder.setView(layoutDatetimePickerDialog)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            Calendar cal = Calendar.getInstance();
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                                            // DatePicker months are zero-based
                                            String formatedDate = String.valueOf(dpDateDialog.getYear()) +"-"
                                                    +String.valueOf(dpDateDialog.getMonth() + 1) +"-"
                                                    +String.valueOf(dpDateDialog.getDayOfMonth())+" "
                                                    +tpTimeDialog.getCurrentHour()+":"
                                                    +tpTimeDialog.getCurrentMinute();
                                            // The fields are joined without zero padding. For
                                            // example, month index 2, day 4, hour 9 and minute 5
                                            // give "-3-4 9:5" after the year, and SimpleDateFormat
                                            // parsing still reads this as the fourth of March at
                                            // 09:05.
                                            cal.setTime(sdf.parse(formatedDate));
                                            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                                            // Text and tag are updated together, so the shown
                                            // value matches the one apply reads; a parse failure
                                            // leaves both unchanged.
                                            btnDateFrom.setText(sdf1.format(cal.getTime()));
                                            btnDateFrom.setTag(DateManagement.GetUtcDate(cal));
                                        }catch (ParseException e){
                                            e.printStackTrace();
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    // Cancel keeps the previous text and tag.
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });
                        builder.setTitle(getString(R.string.from_title));
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


            btnDateTo = (TextView)findViewById(R.id.btnDateTo);
            // The same Calendar and format are reused. The default end is 23:59 of today, so a
            // range applied without edits covers today from 00:00 to 23:59.
            cal.setTime(sdf.parse(DateFormat.format("yyyy-MM-dd", new Date()) + " 23:59"));
            btnDateTo.setText(sdf.format(cal.getTime()));
            btnDateTo.setTag(DateManagement.GetUtcDate(cal));
            btnDateTo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        final LinearLayout layoutDatetimePickerDialog = (LinearLayout) getLayoutInflater().inflate(R.layout.datetime_pickerdialog, null);
                        final DatePicker dpDateDialog = (DatePicker) layoutDatetimePickerDialog.findViewById(R.id.dpDateDialog);
                        final TimePicker tpTimeDialog = (TimePicker) layoutDatetimePickerDialog.findViewById(R.id.tpTimeDialog);

                        // Same flow as the from dialog, but reading and writing btnDateTo, so each
                        // bound is picked on its own.
                        Calendar cal = DateManagement.GetLocalDate(btnDateTo.getTag().toString());
                        dpDateDialog.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                        if (Build.VERSION.SDK_INT >= 23) {
                            tpTimeDialog.setHour(cal.get(Calendar.HOUR_OF_DAY));
                            tpTimeDialog.setMinute(cal.get(Calendar.MINUTE));
                        }else{
                            tpTimeDialog.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
                            tpTimeDialog.setCurrentMinute(cal.get(Calendar.MINUTE));
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(Filter.this);
                        builder.setView(layoutDatetimePickerDialog)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            Calendar cal = Calendar.getInstance();
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                                            // DatePicker months are zero-based
                                            String formatedDate = String.valueOf(dpDateDialog.getYear()) +"-"
                                                    +String.valueOf(dpDateDialog.getMonth() + 1) +"-"
                                                    +String.valueOf(dpDateDialog.getDayOfMonth())+" "
                                                    +tpTimeDialog.getCurrentHour()+":"
                                                    +tpTimeDialog.getCurrentMinute();
                                            cal.setTime(sdf.parse(formatedDate));
                                            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                                            btnDateTo.setText(sdf1.format(cal.getTime()));
                                            btnDateTo.setTag(DateManagement.GetUtcDate(cal));
                                        }catch (ParseException e){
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
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch (Exception exc){
            // A failure during setup is only printed: controls wired before it keep working, and
            // those after it are never wired.
            exc.printStackTrace();
        }
    }
}
