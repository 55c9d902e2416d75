/*
 * Robolectric tests for the work order, maintenance, unit lock and remote control screens, run
 * against a stub fleet server whose JSON tables the app reads and writes. Each test signs in,
 * opens a section of the main screen and moves through child screens. `open` catches the Intent a
 * screen asked to start and starts it, and `back` hands the child's result to its parent, in the
 * order Android would. The `requests` map links the two helpers. Tests read `server.data` under
 * its lock to check what was saved, and remove any rows they add in a `finally` block.
 */
package tracking.solutions.tsofleetbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.FleetServer;
import support.Host;
import tracking.solutions.tsofleetbase.entities.Units;

/** Part E: work orders (job 17), maintenance (18), unit locks (19) and remote control (20). */
@RunWith(RobolectricTestRunner.class)
public class OperationsTest {

    /**
     * Positions in the main screen's section list. `section` passes them to `ShowSection`, and
     * `openMaintenance` checks that `MAINTENANCE` indexes the "add maintenance" row of the drawer
     * list.
     */
    static final int REMOTE_CONTROL = 6, UNITS_LOCK = 8, WORK_ORDERS = 9, MAINTENANCE = 10;

    /**
     * The stub server. Its `data` object is shared with the app's request threads, so every read
     * or edit here synchronizes on it.
     */
    FleetServer server;
    Activity main;
    /**
     * Maps each child screen to the Intent that started it. `open` fills it and `back` reads it,
     * so a result reaches its parent with the original request. JUnit creates a new instance for
     * each test, so entries do not carry over between tests.
     */
    final Map<Activity, Intent> requests = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        server = Host.prepare();
        main = Host.signIn("dispatch", "fleet2024");
        // Lets the sign-in's pending work finish before a test touches the main screen.
        Host.settle();
    }

    // ---- job 17 ----

    @Test
    public void workOrdersListFilterAndDetail() throws Exception {
        Fragment list = section(WORK_ORDERS, WorkOrdersList.TAG);
        // the default window: 00:00 five days back to 23:59 today
        assertEquals("[WO-5001, WO-5002, WO-5003]", rows(list).toString());

        // Opens the filter screen through the options item titled `filters_m`.
        Activity filter = open(main, R.string.filters_m);
        // Moves "from" to 00:00 two days back, which narrows the default five-day window.
        setDate(filter, R.id.btnDateFrom, -2);
        filter.findViewById(R.id.btnStatus).performClick();
        Activity status = open(filter);
        // Row 2 of the status picker is the one shown as "In progress".
        shadowOf((ListView) status.findViewById(R.id.listview)).performItemClick(2);
        back(filter, status);
        assertEquals("In progress", text(filter, R.id.btnStatus));
        option(filter, R.string.search);
        assertTrue(filter.isFinishing());
        back(main, filter);
        // The list reloads asynchronously after the filter screen closes, so the test waits until
        // WO-5002 is the only row left.
        assertTrue(Host.waitFor(() -> rows(list).toString().equals("[WO-5002]")));

        shadowOf((ListView) list.getView().findViewById(R.id.listview)).performItemClick(0);
        Activity detail = open(main);
        assertEquals(WorkorderDetail.class, detail.getClass());
        Host.settle();
        List<String> texts = Host.texts(detail.getWindow().getDecorView());
        // the fields, then the map's marker and its open WorkOrder info window (job, customer, unit, date)
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("WO-5002", "Pick up returned cylinders",
                "Gases del Norte", "81 5550 3377", "Van 3")));
        // WO-5002 appears in the detail fields and again in the info window. The last match is the
        // window, whose texts follow in order: customer at +1, unit at +3 and date at +4. Offset
        // +2 is not checked.
        int window = texts.lastIndexOf("WO-5002");
        assertEquals("Gases del Norte", texts.get(window + 1));
        assertEquals("Van 3", texts.get(window + 3));
        assertEquals(text(detail, R.id.txtDate), texts.get(window + 4));
    }

    @Test
    public void workOrdersFilterRefusesWindowOverOneWeek() throws Exception {
        section(WORK_ORDERS, WorkOrdersList.TAG);
        Activity filter = open(main, R.string.filters_m);
        // The two calls bracket the one-week limit: 191:59 hours is refused and 167:59 hours is
        // accepted.
        setDate(filter, R.id.btnDateFrom, -7); // 191:59 hours before "to" (23:59 today)
        option(filter, R.string.search);
        assertEquals(filter.getString(R.string.date_186_invalid), Host.lastToast());
        // A refused search leaves the filter screen open so the dates can be fixed.
        assertFalse(filter.isFinishing());

        setDate(filter, R.id.btnDateFrom, -6); // 167:59 hours
        option(filter, R.string.search);
        assertTrue(filter.isFinishing());
    }

    // ---- job 18 ----

    @Test
    public void maintenanceEntryRecordsMaintenanceWithTasks() throws Exception {
        // Row 0 of each picker is used: unit "Truck 12" and task type "Oil change".
        Activity add = openMaintenance();
        pick(add, R.id.btnUnitInfo, 0);
        assertEquals("Truck 12", text(add, R.id.btnUnitInfo));
        pick(add, R.id.btnType, 0);
        assertEquals("Oil change", text(add, R.id.btnType));
        type(add, R.id.txtValueCost, "52.50");
        type(add, R.id.txtValueCant, "1");
        type(add, R.id.txtComments, "Synthetic 5W-30");
        // The cost, quantity and comments are entered before `btnAdd`, which turns them into a
        // task. The odometer is typed afterwards because the save checks it on its own.
        add.findViewById(R.id.btnAdd).performClick();
        type(add, R.id.txtValueOdometer, "48612.5");
        // The new record is appended, so it lands at index `before` in the table.
        int before = table("maintenances").length();
        option(add, R.string.save);
        // Saving goes through the server, so the screen finishes only after the reply arrives.
        assertTrue(Host.waitFor(add::isFinishing));

        JSONObject saved = table("maintenances").getJSONObject(before);
        assertEquals("1001", saved.getString("UnitID"));
        assertEquals(48612.5, saved.getDouble("Odometer"), 0);
        // No odometer unit is typed. The saved record still carries "Miles".
        assertEquals("Miles", saved.getString("OdometerUnit"));
        JSONObject task = saved.getJSONArray("Tasks").getJSONObject(0);
        // "301" is the server ID of the "Oil change" type picked from row 0.
        assertEquals("301", task.getString("ID"));
        assertEquals("Synthetic 5W-30", task.getString("Comments"));
        assertEquals("52.50", task.getString("Cost"));
    }

    @Test
    public void maintenanceNeedsUnitTaskAndNumericOdometer() throws Exception {
        // Each save below fails on a different check, in the order the screen applies them: no
        // unit, then no task type when adding a task, then no task in the list, then an odometer
        // that is not a number.
        Activity add = openMaintenance();
        int before = table("maintenances").length();
        option(add, R.string.save);
        assertEquals(add.getString(R.string.select_a_unit), Host.lastToast());

        pick(add, R.id.btnUnitInfo, 1);
        add.findViewById(R.id.btnAdd).performClick();
        assertEquals(add.getString(R.string.select_task), Host.lastToast());
        type(add, R.id.txtValueOdometer, "22990");
        option(add, R.string.save);
        // The odometer "22990" is valid, but no task has been added yet.
        assertEquals(add.getString(R.string.add_lest_maintenance), Host.lastToast());

        pick(add, R.id.btnType, 0);
        add.findViewById(R.id.btnAdd).performClick();
        // Commas and a unit suffix make the odometer non-numeric, although the task is now in
        // place.
        type(add, R.id.txtValueOdometer, "22,990 mi");
        option(add, R.string.save);
        assertEquals(add.getString(R.string.odometer_valid), Host.lastToast());
        // Lets any stray save request run, so the unchanged table length and the open screen prove
        // nothing was sent.
        Host.settle();
        assertFalse(add.isFinishing());
        assertEquals(before, table("maintenances").length());
    }

    // ---- job 19 ----

    @Test
    public void lockUnitShowItOnTheMapAndUnlock() throws Exception {
        Fragment locks = section(UNITS_LOCK, UnitsLock.TAG);
        // The seeded data holds two locks. The rows load from the server, hence the wait.
        assertTrue(Host.waitFor(() -> rows(locks).size() == 2));
        List<String> texts = Host.texts(locks.getView());
        assertTrue(texts.toString(), texts.contains("Van 3") && texts.contains("(security@fleet.example, dana@fleet.example)"));
        // One seeded lock reports its unit outside the geofence and the other inside it, each text
        // followed by " - ".
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith(main.getString(R.string.geofence_outside) + " - ")));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith(main.getString(R.string.geofence_inside) + " - ")));

        Activity add = open(main, R.string.add);
        pickUnit(add, "1001");
        type(add, R.id.txtEmail, "dana@fleet.example");
        // A successful lock starts the map screen. `open` waits for it, so the server row already
        // exists by the next assert.
        option(add, R.string.lock);
        Activity map = open(add);
        assertNotNull(lockOf("1001"));
        Host.settle();
        // The map's first text pairs the unit name and its address with "=".
        assertTrue(Host.texts(map.getWindow().getDecorView()).get(0).startsWith("Truck 12=Av. Constitucion 400"));

        option(map, R.string.unlock);
        assertTrue(Host.waitFor(map::isFinishing));
        // Unlocking finishes the map with RESULT_OK and deletes the server row.
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        assertEquals(null, lockOf("1001"));
        // The map's result goes back to the add screen. The home item then closes that screen, and
        // its result reaches the main screen, whose list reloads to the two seeded locks.
        back(add, map);
        add.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        back(main, add);
        assertTrue(Host.waitFor(() -> rows(locks).size() == 2));
    }

    @Test
    public void lockNeedsValidEmailAndShowsTheServersRefusal() throws Exception {
        section(UNITS_LOCK, UnitsLock.TAG);
        Host.settle();
        Activity add = open(main, R.string.add);
        pickUnit(add, "1003");
        // "dana@fleet" has no dot after the "@", so the screen rejects it before any request is
        // sent.
        type(add, R.id.txtEmail, "dana@fleet");
        option(add, R.string.lock);
        assertEquals(add.getString(R.string.email_invalid), Host.lastToast());
        // Settling first makes sure no late request created a lock.
        Host.settle();
        assertEquals(null, lockOf("1003"));

        // meanwhile another dispatcher locks the unit: the lock call is refused with the server's reason
        JSONObject other = new JSONObject().put("UnitID", "1003").put("Latitude", "25.7211").put("Longitude", "-100.1987")
                .put("Emails", "ops@fleet.example").put("CreatedAgo", 1);
        // The app's requests read the same `data`, so the inserted row makes the server treat unit
        // 1003 as locked.
        synchronized (server.data) {
            table("unitLocks").put(other);
        }
        try {
            type(add, R.id.txtEmail, "dana@fleet.example");
            option(add, R.string.lock);
            // The toast carries the server's own refusal text, which names the unit "Pickup 7".
            assertTrue(Host.waitFor(() -> "Pickup 7 is already locked.".equals(Host.lastToast())));
            // A refused lock starts no map screen.
            assertEquals(null, shadowOf(add).peekNextStartedActivity());
        } finally {
            // Rows are compared by identity (`==`), so only the inserted object is removed and
            // seeded locks stay.
            synchronized (server.data) {
                JSONArray locks = table("unitLocks");
                for (int i = 0; i < locks.length(); i++)
                    if (locks.getJSONObject(i) == other) locks.remove(i);
            }
        }
    }

    // ---- job 20 ----

    @Test
    public void remoteControlSendsTheSelectedOutput() throws Exception {
        Fragment remote = section(REMOTE_CONTROL, RemoteControl.TAG);
        // With no unit chosen, sending stops at the first check.
        option(main, R.string.send);
        assertEquals(main.getString(R.string.select_a_unit), Host.lastToast());

        remote.getView().findViewById(R.id.btnUnitInfo).performClick();
        Activity units = open(main);
        clickUnit(units, "1001");
        back(main, units);
        // Choosing a unit loads its outputs from the server: two rows for unit 1001.
        assertTrue(Host.waitFor(() -> rows(remote).size() == 2));
        assertEquals("[Engine cut-off, Door unlock]", rows(remote).toString());

        option(main, R.string.send);
        assertEquals(main.getString(R.string.select_output), Host.lastToast());

        // Row 1 is "Door unlock".
        shadowOf((ListView) remote.getView().findViewById(R.id.listview)).performItemClick(1);
        Host.settle();
        int before = table("outputCommands").length();
        option(main, R.string.send);
        // Sending asks for confirmation first. Nothing is posted until the positive button is
        // tapped.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.are_sure_command_send), shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> main.getString(R.string.command_was_send).equals(Host.lastToast())));
        JSONObject sent = table("outputCommands").getJSONObject(before);
        assertEquals("1001", sent.getString("UnitID"));
        // "72" is the message ID of the "Door unlock" output in the stub's data.
        assertEquals("72", sent.getString("MessageID"));
    }

    @Test
    public void remoteControlDropsTheOutputsOfTheUnitLeft() throws Exception {
        // Output row 1 is selected for unit 1001 first, so the later checks can show that the
        // selection is dropped.
        Fragment remote = section(REMOTE_CONTROL, RemoteControl.TAG);
        remote.getView().findViewById(R.id.btnUnitInfo).performClick();
        Activity units = open(main);
        clickUnit(units, "1001");
        back(main, units);
        assertTrue(Host.waitFor(() -> rows(remote).size() == 2));
        shadowOf((ListView) remote.getView().findViewById(R.id.listview)).performItemClick(1);

        // Van 3's outputs come back unreadable (an output without its name)
        JSONObject broken = new JSONObject().put("id", "5").put("unitid", "1002").put("outputid", "2").put("messageid", "73");
        synchronized (server.data) {
            table("unitOutputs").put(broken);
        }
        try {
            remote.getView().findViewById(R.id.btnUnitInfo).performClick();
            units = open(main);
            clickUnit(units, "1002");
            back(main, units);
            // The unreadable output surfaces as a connection error toast.
            assertTrue(Host.waitFor(() -> main.getString(R.string.error_connection).equals(Host.lastToast())));
            // The failed load empties the list and clears the earlier selection, so sending asks
            // for an output again.
            assertEquals("[]", rows(remote).toString());
            option(main, R.string.send);
            assertEquals(main.getString(R.string.select_output), Host.lastToast());
        } finally {
            synchronized (server.data) {
                // Removal is by identity, as in the lock test, so the stub's own outputs stay.
                JSONArray outputs = table("unitOutputs");
                for (int i = 0; i < outputs.length(); i++)
                    if (outputs.getJSONObject(i) == broken) outputs.remove(i);
            }
        }
    }

    // ---- the user's part ----

    Fragment section(int position, String tag) throws Exception {
        ((MainActivity) main).ShowSection(position);
        // Settling lets the fragment transaction commit. Without it, `findFragmentByTag` could not
        // see the new fragment.
        Host.settle();
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(tag);
    }

    Activity openMaintenance() throws Exception {
        // The home item opens the section drawer.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        ListView sections = (ListView) main.findViewById(R.id.lvSections);
        // Checks that the row is "add maintenance" before clicking it, so a reordered list fails
        // here rather than in a later step.
        assertEquals(main.getString(R.string.add_maintenance), sections.getAdapter().getItem(MAINTENANCE));
        shadowOf(sections).performItemClick(MAINTENANCE);
        Activity add = open(main);
        assertEquals(AddMaintenance.class, add.getClass());
        return add;
    }

    /** Selects the options item with that title, as a tap on it would. */
    static void option(Activity activity, int title) {
        // A new menu is built each call and filled by the activity itself, so only items the
        // activity currently shows can match.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Titles are matched by their text and the first match wins. If nothing matches, the
            // AssertionError names the missing title.
            if (activity.getString(title).equals(String.valueOf(item.getTitle()))) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                return;
            }
        }
        throw new AssertionError("no option " + activity.getString(title));
    }

    /** Selects the option and starts the screen it asks for. */
    Activity open(Activity from, int option) throws Exception {
        option(from, option);
        return open(from);
    }

    /** Starts the screen `from` asked for, as Android would. */
    Activity open(Activity from) throws Exception {
        // A one-element array lets the lambda pass out the captured Intent.
        // `getNextStartedActivity` consumes each Intent, so successive calls return successive
        // screens.
        Intent[] next = new Intent[1];
        assertTrue(Host.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null));
        Activity child = Host.start(next[0]);
        // Recorded so that `back` can deliver the result with the request that started this
        // screen.
        requests.put(child, next[0]);
        return child;
    }

    /** Hands the finished screen's result back to the screen that started it. */
    void back(Activity to, Activity child) throws Exception {
        // The result is matched through the stored Intent. The child's current result code and
        // data are read at this moment, so the child should finish first.
        shadowOf(to).receiveResult(requests.get(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        Host.settle();
    }

    /** Taps the button that opens a List picker and picks the row. */
    void pick(Activity activity, int button, int row) throws Exception {
        // The button must start a picker screen, otherwise `open` waits in vain.
        activity.findViewById(button).performClick();
        Activity list = open(activity);
        shadowOf((ListView) list.findViewById(R.id.listview)).performItemClick(row);
        back(activity, list);
    }

    void pickUnit(Activity activity, String id) throws Exception {
        activity.findViewById(R.id.btnUnitInfo).performClick();
        Activity units = open(activity);
        clickUnit(units, id);
        back(activity, units);
    }

    /**
     * Rows are matched by `Units.ID`, not by position. Every matching row is clicked, and none is
     * clicked if the ID is absent.
     */
    static void clickUnit(Activity units, String id) {
        ListView lv = (ListView) units.findViewById(R.id.listview);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (id.equals(((Units) lv.getAdapter().getItem(i)).ID))
                shadowOf(lv).performItemClick(i);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Sets the date button, through its dialog, to 00:00 that many days from today. */
    static void setDate(Activity activity, int button, int days) throws Exception {
        // The click must open a dialog, because `getLatestAlertDialog` returns whichever dialog
        // appeared last. For example, days = -2 gives two days before today, with hour and minute
        // set to 0.
        activity.findViewById(button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, days);
        ((DatePicker) dialog.findViewById(R.id.dpDateDialog)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) dialog.findViewById(R.id.tpTimeDialog)).setHour(0);
        ((TimePicker) dialog.findViewById(R.id.tpTimeDialog)).setMinute(0);
        // The date and time take effect only through the positive button.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    /** The rows of a section's list, by their first text. */
    static List<String> rows(Fragment fragment) {
        // Each row view is built fresh from the adapter, with no view to reuse, and its first text
        // stands for the row.
        ListView lv = (ListView) fragment.getView().findViewById(R.id.listview);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            out.add(Host.texts(lv.getAdapter().getView(i, null, lv)).get(0));
        return out;
    }

    JSONArray table(String name) throws Exception {
        synchronized (server.data) {
            // `optJSONArray` yields null when the table is missing, so callers get an empty array
            // to count and scan instead.
            JSONArray t = server.data.optJSONArray(name);
            return t == null ? new JSONArray() : t;
        }
    }

    /**
     * Returns the first lock row whose UnitID equals `unit`, or null when the unit has none.
     */
    JSONObject lockOf(String unit) throws Exception {
        JSONArray locks = table("unitLocks");
        for (int i = 0; i < locks.length(); i++)
            if (locks.getJSONObject(i).getString("UnitID").equals(unit)) return locks.getJSONObject(i);
        return null;
    }
}
