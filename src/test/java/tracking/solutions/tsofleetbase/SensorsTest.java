/*
 * Drives the sensor screens under Robolectric against the stub server, each test starting from a
 * fresh sign-in. Static helpers tap list rows by their visible text, pick options items and home
 * items, and open List pickers. back() passes a finished child's result to its parent, as Android
 * would. Almost every step ends in quiet(), which waits for the screen's progress dialog to close,
 * so assertions see finished server calls. Results are checked in the list rows, toasts and the
 * JSON rows of server.data; tests that change server.data do so under its lock and restore it in
 * finally.
 */
package tracking.solutions.tsofleetbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.FleetServer;
import support.Host;

/** Part D, sensors (jobs 12 to 16), against the replacement server; each job starts at sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SensorsTest {

    /**
     * Its data is read by row() and edited, under its own lock, by the tests that simulate
     * office-side changes.
     */
    FleetServer server;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = Host.prepare();
        // The cast is needed for ShowSection and getSupportFragmentManager, which the section
        // helpers call.
        main = (MainActivity) Host.signIn("dispatch", "fleet2024");
    }

    /** Runs the main looper until the screen's background call is over (its progress dialog is gone). */
    static void quiet() throws Exception {
        // The condition holds once the latest dialog is not a ProgressDialog or is no longer
        // showing; the wait's result is not asserted, so quiet never fails a test by itself.
        Host.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return !(d instanceof ProgressDialog) || !d.isShowing();
        });
    }

    /** Opens the sensor section and picks the unit in the unit picker. */
    SensorList sensors(String unitName) throws Exception {
        main.ShowSection(7);
        // The fragment is looked up only after the section's load has finished.
        quiet();
        SensorList list = (SensorList) main.getSupportFragmentManager().findFragmentByTag(SensorList.TAG);
        // The unit button opens a picker activity; its result, handed back through back(), makes
        // the list load that unit's sensors.
        list.btnUnitInfo.performClick();
        Activity picker = Host.next(main);
        tap(picker, unitName);
        back(main, picker);
        return list;
    }

    /** Opens the sensor's menu (SensorDetail) from the sensors of Truck 12. */
    Activity detail(String sensorName) throws Exception {
        // Opening a sensor from Truck 12's list starts SensorDetail, which Host.next returns.
        tap(sensors("Truck 12").listView, sensorName);
        return Host.next(main);
    }

    /** Taps the row whose texts contain the text in the screen's list. */
    static void tap(Activity a, String text) throws Exception {
        tap((ListView) a.findViewById(R.id.listview), text);
    }

    static void tap(ListView lv, String text) throws Exception {
        // Each row is built fresh from the adapter, its texts are joined with newlines, and the
        // first row containing the text is clicked with position and id both set to its index.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            if (String.join("\n", Host.texts(row)).contains(text)) {
                lv.performItemClick(row, i, i);
                quiet();
                return;
            }
        }
        // The failure message lists every row's texts to show what was on screen.
        throw new AssertionError("no row with " + text + " in " + rows(lv));
    }

    /** The texts of each row of the screen's list. */
    static List<String> rows(Activity a) {
        return rows((ListView) a.findViewById(R.id.listview));
    }

    static List<String> rows(ListView lv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            out.add(String.join(" | ", Host.texts(lv.getAdapter().getView(i, null, lv))));
        return out;
    }

    /** Hands the finished child's result back to the screen that started it, as Android does. */
    static void back(Activity parent, Activity child) throws Exception {
        // A child still open has not set its final result, so handing it back would be premature.
        assertTrue(child.getClass().getSimpleName() + " is still open", child.isFinishing());
        // Delivers the child's original intent, result code and result data to the parent, then
        // waits for any reload that triggers.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        quiet();
    }

    /** Leaves the child screen with its home (back) item and hands its result back. */
    static void leave(Activity parent, Activity child) throws Exception {
        // A home item titled like the child is selected as an options item, the way the action
        // bar's up button reaches the activity.
        RoboMenuItem home = new RoboMenuItem(android.R.id.home);
        home.setTitle(child.getTitle());
        child.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, home);
        back(parent, child);
    }

    /** Picks the options item with the title. */
    static void menu(Activity a, int title) throws Exception {
        Menu m = shadowOf(a).getOptionsMenu();
        for (int i = 0; i < m.size(); i++) {
            MenuItem item = m.getItem(i);
            // Titles are compared with contentEquals because menu titles are CharSequences.
            if (a.getString(title).contentEquals(item.getTitle())) {
                a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                quiet();
                return;
            }
        }
        throw new AssertionError("no menu item " + a.getString(title));
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        quiet();
    }

    /** Answers the open dialog with its OK button. */
    static void confirm() throws Exception {
        // Always answers the most recently created alert dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        quiet();
    }

    /** Picks the row in the List picker the screen opened and hands the pick back. */
    static void pick(Activity a, int button, String row) throws Exception {
        // The button opens the List picker as a child activity; the picked row is handed back like
        // any other result.
        click(a, button);
        Activity picker = Host.next(a);
        tap(picker, row);
        back(a, picker);
    }

    static void save(Activity a, String name) throws Exception {
        // Screenshots land in target/screen-<name>.png.
        Host.save(a.getWindow().getDecorView(), new File("target/screen-" + name + ".png"));
    }

    JSONObject row(String table, String key, Object value) throws Exception {
        // Both sides go through String.valueOf, so a number matches a string holding it:
        // row("sensorModules", "UnitID", "1001") matches a UnitID of 1001 stored either way; null
        // when no row matches.
        JSONArray rows = server.data.getJSONArray(table);
        for (int i = 0; i < rows.length(); i++)
            if (String.valueOf(rows.getJSONObject(i).get(key)).equals(String.valueOf(value))) return rows.getJSONObject(i);
        return null;
    }

    /**
     * Depth-first, children in order, returning the first match, which can be v itself.
     */
    static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) return found;
            }
        return null;
    }

    /** The sockets this process holds open. */
    static int sockets() {
        int n = 0;
        // Counts the entries of /proc/self/fd whose link target starts with "socket:"; a
        // descriptor that closes between listing and reading throws IOException and is skipped.
        for (File fd : new File("/proc/self/fd").listFiles())
            try {
                if (Files.readSymbolicLink(fd.toPath()).toString().startsWith("socket:")) n++;
            } catch (IOException closed) {
            }
        return n;
    }

    @Test
    public void job12_unitSensorsAndSnooze() throws Exception {
        SensorList list = sensors("Truck 12");
        String all = String.join("\n", rows(list.listView));
        assertTrue(all, all.contains("Reserve tank (10.0 - 40.0) | Low - 6.5 gal | (fuel.desk@fleet.example)"));
        assertTrue(all, all.contains("Cargo temperature (35.6 - 46.4) | Normal - 40.1 ºF | (cold.chain@fleet.example; 5550142)"));
        assertTrue(all, all.contains("Ignition | On | (no alerts)"));

        // The snooze button switches the list into selection mode, in which taps check rows
        // instead of opening them.
        list.btnSnooze.performClick();
        tap(list.listView, "Reserve tank");
        tap(list.listView, "Rear door");
        save(main, "sensor-list");
        menu(main, R.string.snooze);
        // The snooze menu item opens a popup of periods, read back as the most recent popup
        // window.
        PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        Host.save(popup.getContentView(), new File("target/screen-sensor-snooze.png"));
        tap(find(popup.getContentView(), ListView.class), main.getString(R.string.one_hour));
        // The wait's result is not checked, so the toast is asserted explicitly right after.
        Host.waitFor(() -> main.getString(R.string.sensor_snooze).equals(Host.lastToast()));

        assertEquals(main.getString(R.string.sensor_snooze), Host.lastToast());
        // After snoozing, the list leaves selection mode and the button reads snooze again.
        assertFalse(list.isEdit);
        assertEquals(main.getString(R.string.snooze), list.btnSnooze.getText().toString());
        // Only the two checked sensors get a SnoozeUntil on the server; 501 was not checked.
        assertTrue(row("sensors", "ID", 502).has("SnoozeUntil"));
        assertTrue(row("sensors", "ID", 506).has("SnoozeUntil"));
        assertFalse(row("sensors", "ID", 501).has("SnoozeUntil"));
    }

    @Test
    public void job13_sensorMenuHistoryAndAlerts() throws Exception {
        Activity detail = detail("Cargo temperature");
        assertEquals(SensorDetail.class, detail.getClass());
        assertEquals("[History, Limits, Alert history, Alert settings]", rows(detail).toString());
        assertTrue(Host.texts(detail.getWindow().getDecorView()).contains("40.1 ºF"));
        save(detail, "sensor-detail");

        tap(detail, "History");
        Activity history = Host.next(detail);
        quiet();
        // Before filtering, the history holds six readings, newest first.
        assertEquals(6, rows(history).size());
        assertTrue(rows(history).get(0), rows(history).get(0).startsWith("(40.1 ºF) - "));
        // the period picker: a range of today, from 00:00 to 23:59
        menu(history, R.string.filters_m);
        Activity filter = Host.next(history);
        save(filter, "sensor-filter");
        // Choosing "Range dates" and applying keeps the default range of today, so the older
        // reading drops out below.
        tap(filter, "Range dates");
        save(filter, "sensor-filter-range");
        click(filter, R.id.btnApply);
        back(history, filter);
        save(history, "sensor-history");
        String today = String.join("\n", rows(history));
        assertTrue(today, today.contains("(40.1 ºF)"));
        assertFalse(today, today.contains("(38.8 ºF)"));
        // Going home from the history hands control back to the detail menu for the next entries.
        leave(detail, history);

        tap(detail, "Alert history");
        Activity alerts = Host.next(detail);
        quiet();
        save(alerts, "sensor-alert-history");
        // Alert history rows show value and level, one line per recipient, then the creation time.
        assertTrue(rows(alerts).toString(), rows(alerts).get(0).startsWith("48.6 ºF - High\nNotify to: cold.chain@fleet.example\nNotify to: 5550142 | Created: "));

        tap(detail, "Alert settings");
        Activity rules = Host.next(detail);
        quiet();
        assertEquals("[Cargo too warm]", rows(rules).toString());
        save(rules, "sensor-alert-settings");
    }

    @Test
    public void job14_limits() throws Exception {
        Activity detail = detail("Main power");
        tap(detail, "Limits");
        Activity limits = Host.next(detail);
        // Limits open prefilled with the sensor's current minimum and maximum.
        assertEquals("11.5", ((TextView) limits.findViewById(R.id.txtMinimun)).getText().toString());
        assertEquals("14.8", ((TextView) limits.findViewById(R.id.txtMaximun)).getText().toString());
        type(limits, R.id.txtMinimun, "11.0");
        type(limits, R.id.txtMaximun, "15.2");
        save(limits, "sensor-limits");
        menu(limits, R.string.save);
        // Saving finishes the screen only after the server call returns, hence the wait before
        // reading the toast.
        Host.waitFor(limits::isFinishing);

        assertEquals(limits.getString(R.string.limits_save), Host.lastToast());
        assertEquals(11.0, row("sensors", "ID", 503).getDouble("MinValue"), 0);
        assertEquals(15.2, row("sensors", "ID", 503).getDouble("MaxValue"), 0);
        back(detail, limits);
        // The detail keeps the sensor it was given, so the new maximum must arrive through the
        // returned result.
        assertEquals(15.2, ((SensorDetail) detail).sensor.MaxValue, 0);
    }

    @Test
    public void job15_alertRuleCreateEditDelete() throws Exception {
        Activity detail = detail("Fuel level");
        tap(detail, "Alert settings");
        Activity rules = Host.next(detail);
        quiet();
        assertTrue(rows(rules).isEmpty());

        menu(rules, R.string.add);
        Activity rule = Host.next(rules);
        type(rule, R.id.txtTitulo, "Fuel running low");
        type(rule, R.id.txtValue, "20");
        // The picker shows "Less than", while the server stores the operator as "Less Than".
        pick(rule, R.id.btnSensorTo, "Less than");
        type(rule, R.id.txtSendTo, "fuel.desk@fleet.example");
        // Each Add moves the typed address into the recipient list; the first uses the default
        // type, the second Phone call.
        click(rule, R.id.btnAdd);
        pick(rule, R.id.btnNotificationType, "Phone call");
        type(rule, R.id.txtSendTo, "5550100");
        click(rule, R.id.btnAdd);
        assertEquals("[Email fuel.desk@fleet.example, Call 5550100]", rows(rule).toString());
        save(rule, "sensor-rule");
        menu(rule, R.string.save);
        Host.waitFor(rule::isFinishing);
        assertEquals(rule.getString(R.string.notification_save), Host.lastToast());
        back(rules, rule);
        assertEquals("[Fuel running low]", rows(rules).toString());
        JSONObject saved = row("sensorAlertRules", "title", "Fuel running low");
        // Recipients are stored in the order added, joined by "|", each as type, a fixed -1 and
        // the address.
        assertEquals("1,-1,fuel.desk@fleet.example|2,-1,5550100", saved.getString("notifyto"));
        assertEquals("Less Than", saved.getString("operator"));

        tap(rules, "Fuel running low");
        Activity edit = Host.next(rules);
        // Editing reloads the stored value formatted with two decimals.
        assertEquals("20.00", ((TextView) edit.findViewById(R.id.txtValue)).getText().toString());
        assertEquals("Less than", ((TextView) edit.findViewById(R.id.btnSensorTo)).getText().toString());
        assertEquals(2, rows(edit).size());
        save(edit, "sensor-rule-edit");
        type(edit, R.id.txtTitulo, "Fuel below 20 gal");
        menu(edit, R.string.save);
        Host.waitFor(edit::isFinishing);
        back(rules, edit);
        assertEquals("[Fuel below 20 gal]", rows(rules).toString());

        tap(rules, "Fuel below 20 gal");
        Activity delete = Host.next(rules);
        // Opening an existing rule shows the delete area.
        assertEquals(View.VISIBLE, delete.findViewById(R.id.lyDelete).getVisibility());
        click(delete, R.id.btnDelete);
        confirm();
        Host.waitFor(delete::isFinishing);
        assertEquals(delete.getString(R.string.alertsetting_delete), Host.lastToast());
        back(rules, delete);
        assertTrue(rows(rules).isEmpty());
        // row() returns null once the server no longer has the rule id.
        assertEquals(null, row("sensorAlertRules", "id", saved.getString("id")));
    }

    @Test
    public void job16_heartbeatsListAddDelete() throws Exception {
        SensorList list = sensors("Truck 12");
        list.btnHeartBeat.performClick();
        Activity beats = Host.next(main);
        quiet();
        assertEquals(2, rows(beats).size());
        assertTrue(rows(beats).toString(), rows(beats).get(0).startsWith("dispatch@fleet.example | Next run: "));

        menu(beats, R.string.add);
        Activity add = Host.next(beats);
        type(add, R.id.txtEmail, "night.shift@fleet.example");
        pick(add, R.id.btnFrequency, "Weekly");
        save(add, "sensor-heartbeat-add");
        menu(add, R.string.save);
        Host.waitFor(add::isFinishing);
        assertEquals(add.getString(R.string.heartbeat_save), Host.lastToast());
        back(beats, add);
        save(beats, "sensor-heartbeats");
        assertEquals(3, rows(beats).size());
        JSONObject saved = row("sensorHeartbeats", "recipient", "night.shift@fleet.example");
        // The server's field names are used as they stand; Weekly is stored as "2", for unit 1001.
        assertEquals("2", saved.getString("hearbeattype"));
        assertEquals("1001", saved.getString("unitid"));

        tap(beats, "night.shift@fleet.example");
        Activity view = Host.next(beats);
        assertEquals("Weekly", ((TextView) view.findViewById(R.id.btnFrequency)).getText().toString());
        // Viewing a saved heartbeat disables its recipient field; it can only be deleted.
        assertFalse(view.findViewById(R.id.txtEmail).isEnabled());
        save(view, "sensor-heartbeat-view");
        click(view, R.id.btnDelete);
        confirm();
        Host.waitFor(view::isFinishing);
        back(beats, view);
        assertEquals(2, rows(beats).size());
    }

    /** SensorList: a row whose remote icon the server does not have leaves no connection open. */
    @Test
    public void remoteIconLeavesNoConnectionOpen() throws Exception {
        JSONObject door = row("sensors", "ID", 506);
        String icon = door.getString("IconFileName");
        synchronized (server.data) {
            // The lock keeps the server from reading the row mid-change; the original name is put
            // back in finally for the other tests.
            door.put("IconFileName", "http://fleet-binaries.s3.fleet-api.example/icons/door.png");
        }
        try {
            SensorList list = sensors("Truck 12");
            Host.settle();
            // The count is taken after settling, then rows() builds every row view, loading the
            // icon, and the count must not have grown.
            int open = sockets();
            rows(list.listView);
            Host.settle();
            assertEquals(open, sockets());
        } finally {
            synchronized (server.data) {
                door.put("IconFileName", icon);
            }
        }
    }

    /** SensorLimits: a bad number and a minimum not below the maximum are refused before any call. */
    @Test
    public void limitsNeedNumbersWithMinimumBelowMaximum() throws Exception {
        Activity detail = detail("Fuel level");
        tap(detail, "Limits");
        Activity limits = Host.next(detail);
        // "1O" uses a letter O, so the minimum is not a number.
        type(limits, R.id.txtMinimun, "1O");
        menu(limits, R.string.save);
        assertEquals(limits.getString(R.string.minimun_valid), Host.lastToast());
        type(limits, R.id.txtMinimun, "30");
        // An empty maximum fails the number check.
        type(limits, R.id.txtMaximun, "");
        menu(limits, R.string.save);
        assertEquals(limits.getString(R.string.maximun_valid), Host.lastToast());
        // Minimum and maximum both 30 fail the strict minimum-below-maximum rule.
        type(limits, R.id.txtMaximun, "30");
        menu(limits, R.string.save);
        assertEquals(limits.getString(R.string.maximun_greater_minimun), Host.lastToast());
        assertFalse(limits.isFinishing());
        // The server's stored minimum is unchanged because every attempt was refused before any
        // call.
        assertEquals(15.0, row("sensors", "ID", 501).getDouble("MinValue"), 0);
    }

    /** SensorNotification: recipients must be a valid email or phone, and a rule needs one. */
    @Test
    public void ruleNeedsAValidRecipient() throws Exception {
        Activity detail = detail("Ignition");
        tap(detail, "Alert settings");
        Activity rules = Host.next(detail);
        menu(rules, R.string.add);
        Activity rule = Host.next(rules);
        type(rule, R.id.txtTitulo, "Ignition on");
        // An address with nothing after @ is refused as an email.
        type(rule, R.id.txtSendTo, "night.shift@");
        click(rule, R.id.btnAdd);
        assertEquals(rule.getString(R.string.email_invalid), Host.lastToast());
        pick(rule, R.id.btnNotificationType, "Phone call");
        // Text that is not a number is refused as a phone.
        type(rule, R.id.txtSendTo, "call me");
        click(rule, R.id.btnAdd);
        assertEquals(rule.getString(R.string.valid_phone_number), Host.lastToast());
        assertTrue(rows(rule).isEmpty());

        // With no recipient added, saving is refused and the screen stays open.
        menu(rule, R.string.save);
        assertEquals(rule.getString(R.string.enter_shipping_information), Host.lastToast());
        assertFalse(rule.isFinishing());
        assertEquals(null, row("sensorAlertRules", "title", "Ignition on"));
    }

    /** SensorList: the snooze action with no sensor checked asks for one and opens no popup. */
    @Test
    public void snoozeNeedsASelectedSensor() throws Exception {
        SensorList list = sensors("Truck 12");
        // Selection mode is on but no row is checked.
        list.btnSnooze.performClick();
        menu(main, R.string.snooze);
        assertEquals(main.getString(R.string.selecting_lest_sensor), Host.lastToast());
        PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
        assertTrue(popup == null || !popup.isShowing());
    }

    /** A refusal from the server shows the server's text in SensorList, SensorDetail and SensorListResults. */
    @Test
    public void serverRefusalsShowTheServersText() throws Exception {
        Activity detail = detail("Main power");
        tap(detail, "History");
        Activity history = Host.next(detail);
        menu(history, R.string.filters_m);
        Activity filter = Host.next(history);
        tap(filter, "Range dates");
        click(filter, R.id.btnDateFrom);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // The date picker lives in the latest alert dialog; moving the start to tomorrow puts it
        // after today's end.
        find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), DatePicker.class)
                .updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        confirm();
        click(filter, R.id.btnApply);
        back(history, filter);
        assertEquals("The start of the period must be before its end.", Host.lastToast());
        leave(detail, history);

        // the office takes the sensor module out of Truck 12 while the limits are being saved
        tap(detail, "Limits");
        Activity limits = Host.next(detail);
        // Saving unchanged limits still finishes the screen; the module is removed before the
        // result goes back, so the reload the result triggers meets the refusal.
        menu(limits, R.string.save);
        Host.waitFor(limits::isFinishing);
        JSONObject module = row("sensorModules", "UnitID", "1001");
        JSONArray modules = server.data.getJSONArray("sensorModules");
        try {
            synchronized (server.data) {
                // The module is matched by identity, the same object row() returned, and put back
                // in finally.
                for (int i = 0; i < modules.length(); i++) if (modules.getJSONObject(i) == module) modules.remove(i);
            }
            back(detail, limits);
            assertEquals("Truck 12 has no sensor module installed.", Host.lastToast());
            // Leaving the detail makes the list reload and show the server's text again.
            leave(main, detail);
            assertEquals("Truck 12 has no sensor module installed.", Host.lastToast());
        } finally {
            synchronized (server.data) {
                modules.put(module);
            }
        }

        // Pickup 7 has no module at all, so picking it in the unit picker shows the refusal.
        sensors("Pickup 7");
        assertEquals("Pickup 7 has no sensor module installed.", Host.lastToast());
    }
}
