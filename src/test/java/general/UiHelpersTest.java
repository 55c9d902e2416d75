/*
 * Exercises UI helpers under Robolectric shadows: a message dialog whose button calls a caller's
 * method by name, toasts, a setting lookup and two filterable list adapters. rows() renders every
 * adapter position with getView and reads its text view, so assertions see exactly what a list
 * would draw. filter() starts the asynchronous Filter and waits until the count reaches the
 * expected number, since results are published later. The adapter tests show that removals made on
 * a filtered view reach the full data, and that a size limit drops rows from the end opposite the
 * new one.
 */
package general;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import adapters.GenericAdapter;
import adapters.JSONAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import support.Host;
import tracking.solutions.framework.R;

/** Job 39: dialogs whose buttons call a method by name, toasts, and the list adapters. */
@RunWith(RobolectricTestRunner.class)
public class UiHelpersTest {

    @Before
    public void setUp() throws Exception {
        Host.prepare();
    }

    /** A dialog's caller: the method its buttons name is declared, private, in its superclass. */
    static class Screen {
        /**
         * Counts calls made through the dialog. The method is private and declared in Screen while
         * the caller is a UnitsScreen, so the name lookup has to reach a private superclass
         * method.
         */
        int closed;
        private void closeSession() { closed++; }
    }
    static class UnitsScreen extends Screen { }

    @Test
    public void dialogButtonsAndToasts() throws Exception {
        ActivityBase main = (ActivityBase) Host.signIn("dispatch", "fleet2024");
        UnitsScreen caller = new UnitsScreen();
        // The neutral label is empty, and the assertions show that this hides the neutral button.
        // "Yes" is the positive button that calls closeSession.
        main.ShowMsg("Sign out", "Close the session?", "Yes", "", "No", caller, "closeSession");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Host.save(dialog.getWindow().getDecorView(), new File("target/screen-showmsg.png"));
        assertEquals("Close the session?", shadowOf(dialog).getMessage());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals(1, caller.closed);
        assertFalse(dialog.isShowing());

        // The Succeed type gives a custom toast view whose icon is the succeed_toast drawable,
        // which is checked by resource id.
        main.ShowToast("Maintenance saved", ActivityBase.ToastType.Succeed);
        assertEquals("Maintenance saved", Host.lastToast());
        ImageView icon = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_icon);
        assertEquals(R.drawable.succeed_toast, shadowOf(icon.getDrawable()).getCreatedFromResId());
        Registry.GetInstance().ShowToast("Ignition on", Toast.LENGTH_LONG);
        assertEquals("Ignition on", Host.lastToast());
    }

    @Test
    public void settingIsFoundByItsKey() {
        Registry r = Registry.GetInstance();
        r.SetApplicationSetting("DistanceUnit", "Kms", "Display");
        // GetSetting finds the entry by key, and a key never set gives null.
        assertEquals("Kms", r.GetSetting("DistanceUnit").SettingValue);
        assertNull(r.GetSetting("SpeedUnit"));
    }

    /** The texts of an adapter's rows, as the list draws them. */
    static List<String> rows(BaseAdapter adapter, Activity screen) {
        List<String> out = new ArrayList<>();
        // Each row is inflated fresh, with no view to reuse and a new parent, so nothing carries
        // over between positions.
        for (int i = 0; i < adapter.getCount(); i++)
            out.add(((TextView) adapter.getView(i, null, new FrameLayout(screen)).findViewById(R.id.txtItemList)).getText().toString());
        return out;
    }

    static void filter(BaseAdapter adapter, android.widget.Filter filter, String text, int rows) throws Exception {
        filter.filter(text);
        // Waiting on the count covers the delay before the Filter publishes its results.
        Host.waitFor(() -> adapter.getCount() == rows);
    }

    /** A list's adapter of unit names, with a size limit (0: none). */
    static GenericAdapter unitsAdapter(Activity screen, List<String> units, int maxSize) {
        // LoadItemView fills one row and ContainsString decides filter matches.
        return new GenericAdapter(screen, R.layout.item_simple_list, units, maxSize) {
            @Override protected void LoadItemView(View row, Object unit, int position) {
                ((TextView) row.findViewById(R.id.txtItemList)).setText(unit.toString());
            }
            @Override protected boolean ContainsString(Object unit, CharSequence text) {
                // Only the unit is lowercased here, yet "TR" matches Truck and Trailer, so the
                // query text reaches this method already in lower case.
                return unit.toString().toLowerCase().contains(text);
            }
        };
    }

    @Test
    public void genericAdapterFiltersAndRemoves() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // A mutable list, because RemoveData changes it.
        GenericAdapter adapter = unitsAdapter(screen, new ArrayList<>(List.of("Truck 12", "Van 3", "Pickup 7", "Trailer 5")), 0);
        adapter.RemoveData(1);
        assertEquals(List.of("Truck 12", "Pickup 7", "Trailer 5"), rows(adapter, screen));

        // "tr" occurs in Truck 12 and Trailer 5 but not in Pickup 7, so two rows remain.
        filter(adapter, adapter.getFilter(), "TR", 2);
        assertEquals(List.of("Truck 12", "Trailer 5"), rows(adapter, screen));
        // Index 1 of the filtered view is Trailer 5. Clearing the filter afterwards shows it gone
        // from the full data as well.
        adapter.RemoveData(1);
        assertEquals(List.of("Truck 12"), rows(adapter, screen));
        filter(adapter, adapter.getFilter(), "", 2);
        assertEquals(List.of("Truck 12", "Pickup 7"), rows(adapter, screen));
    }

    /** With a limit of 3, adding drops the oldest rows and inserting drops the last ones; each row shows once. */
    @Test
    public void genericAdapterKeepsItsLimit() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        GenericAdapter adapter = unitsAdapter(screen, new ArrayList<>(), 3);
        // With limit 3, adding d to [a, b, c] drops the oldest entry, a, giving [b, c, d].
        for (String unit : List.of("a", "b", "c", "d")) adapter.AddData(unit);
        assertEquals(List.of("b", "c", "d"), rows(adapter, screen));
        // InsertData puts z first and drops the last row, d, giving [z, b, c].
        adapter.InsertData("z");
        assertEquals(List.of("z", "b", "c"), rows(adapter, screen));
    }

    /** A list's adapter of units as JSON objects, showing their ShortName in rows and drop-down rows. */
    static JSONAdapter unitsJsonAdapter(Activity screen, JSONArray units) {
        // optString gives an empty string for a unit with no ShortName, so such a row shows blank
        // instead of throwing.
        return new JSONAdapter(screen, R.layout.item_simple_list, units) {
            @Override protected void LoadItemView(View row, JSONObject unit, int position) {
                ((TextView) row.findViewById(R.id.txtItemList)).setText(unit.optString("ShortName"));
            }
            @Override protected void LoadDropDownView(View row, JSONObject unit) {
                ((TextView) row.findViewById(R.id.txtItemList)).setText(unit.optString("ShortName"));
            }
            @Override protected boolean ContainsString(JSONObject unit, CharSequence text) {
                return unit.optString("ShortName").toLowerCase().contains(text);
            }
        };
    }

    @Test
    public void jsonAdapterFiltersAndRemoves() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        JSONArray units = new JSONArray("[{\"ID\":\"1001\",\"ShortName\":\"Truck 12\"},{\"ID\":\"1002\",\"ShortName\":\"Van 3\"},"
                + "{\"ID\":\"1003\",\"ShortName\":\"Pickup 7\"}]");
        JSONAdapter adapter = unitsJsonAdapter(screen, units);
        assertEquals(List.of("Truck 12", "Van 3", "Pickup 7"), rows(adapter, screen));
        filter(adapter, adapter.getFilter(), "van", 1);
        // getItem indexes the filtered rows, so position 0 is Van 3, whose ID is 1002.
        assertEquals("1002", adapter.getItem(0).getString("ID"));
        adapter.RemoveData(0);
        // After the removal the count settles at 2, the full list less Van 3, rather than the
        // empty filtered view.
        Host.waitFor(() -> adapter.getCount() == 2);
        assertEquals(List.of("Truck 12", "Pickup 7"), rows(adapter, screen));
        // getAllItems reflects the removal too, so it reached the underlying array.
        assertEquals(2, adapter.getAllItems().length());
    }

    /** Before any data is set or filtered, the drop-down shows the rows and an added row shows once; so after SetData. */
    @Test
    public void jsonAdapterAddsEachRowOnce() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        JSONAdapter adapter = unitsJsonAdapter(screen, new JSONArray("[{\"ShortName\":\"Truck 12\"}]"));
        // Asked before any SetData or filtering, the drop-down row is still filled from the
        // initial array.
        View dropDownRow = adapter.getDropDownView(0, null, new FrameLayout(screen));
        assertEquals("Truck 12", ((TextView) dropDownRow.findViewById(R.id.txtItemList)).getText().toString());
        adapter.AddData(new JSONObject("{\"ShortName\":\"Van 3\"}"));
        assertEquals(List.of("Truck 12", "Van 3"), rows(adapter, screen));

        adapter.SetData(new JSONArray("[{\"ShortName\":\"Pickup 7\"}]"));
        // SetData replaces the rows, and AddData with an array appends each of its items after
        // them.
        adapter.AddData(new JSONArray("[{\"ShortName\":\"Trailer 5\"}]"));
        assertEquals(List.of("Pickup 7", "Trailer 5"), rows(adapter, screen));
    }
}
