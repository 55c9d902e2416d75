/*
 * Robolectric tests that drive the fleet app's unit screens against the FleetServer that
 * Host.prepare returns, each starting from a signed-in main activity. They walk the section
 * drawer, the locator map, the unit picker, the details and street view screens, the status list
 * and the history filter. Host calls catch the activity request a screen sends, start that
 * activity by hand and hand its result back to main, so a picker opened from a fragment feeds its
 * choice back to that fragment. Map checks first wait until the map exists and holds the expected
 * markers or lines, and only then read it.
 */
package tracking.solutions.tsofleetbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import general.DateManagement;
import general.Registry;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import stubserver.FleetServer;
import support.Host;
import tracking.solutions.tsofleetbase.entities.Units;

/** The units jobs: main screen, locator map, unit picker, details, street view, status, history. */
@RunWith(RobolectricTestRunner.class)
public class UnitsTest {

    /**
     * The server's JSON data is edited by one test while holding the lock on server.data, and
     * restored in a finally block.
     */
    FleetServer server;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = Host.prepare();
        main = (MainActivity) Host.signIn("dispatch", "fleet2024");
    }

    /**
     * Opens the drawer through the home menu item, checks that the section list is showing, taps
     * the row at position, lets pending work run, and returns the fragment tagged
     * SECTION_TAGS[position]; a position outside that array throws.
     */
    private Fragment section(int position) throws Exception {
        shadowOf(main).clickMenuItem(android.R.id.home);
        ListView sections = (ListView) main.findViewById(R.id.lvSections);
        assertEquals(View.VISIBLE, sections.getVisibility());
        Host.clickRow(sections, position);
        Host.settle();
        return main.getSupportFragmentManager().findFragmentByTag(MainActivity.SECTION_TAGS[position]);
    }

    /**
     * Keeps only the part of each marker title before the first '=', in the map's marker order: a
     * title "Van 3=x" gives "Van 3", and a title without '=' is kept whole.
     */
    private static ArrayList<String> names(GoogleMap map) {
        ArrayList<String> names = new ArrayList<>();
        for (Marker m : map.getMarkers()) names.add(m.getTitle().split("=")[0]);
        return names;
    }

    @Test
    public void mainScreenMovesBetweenSections() throws Exception {
        // The locator is the section already showing right after sign-in.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(UnitsLocator.TAG).isVisible());
        Fragment status = section(1);
        assertTrue(status instanceof UnitStatus && status.isVisible());
        assertEquals(main.getString(R.string.unit_status), main.getTitle());
        // Position 9 in the drawer opens the work orders list.
        assertTrue(section(9) instanceof WorkOrdersList);
    }

    /** Active units only on the map; the unit filter narrows it; a marker's info window opens the details. */
    @Test
    public void locatorShowsActiveUnitsAndFiltersThem() throws Exception {
        UnitsLocator locator = (UnitsLocator) main.getSupportFragmentManager().findFragmentByTag(UnitsLocator.TAG);
        // Three markers although the server lists five units, because only the active units go on
        // the map.
        Host.waitFor(() -> locator.googleMap != null && locator.googleMap.getMarkers().size() == 3);
        assertEquals("[Truck 12, Van 3, Pickup 7]", names(locator.googleMap).toString());

        // Menu item id 0 sends the request for the unit filter; the test starts that request by
        // hand and passes the picker's result back to main, where the locator applies it.
        locator.onOptionsItemSelected(new RoboMenuItem(0));
        Intent request = Host.nextRequest(main);
        FilterUnits filter = (FilterUnits) Host.start(request);
        // Ticking row 1 and applying leaves only Van 3 on the map.
        Host.clickRow((ListView) filter.findViewById(R.id.listview), 1);
        filter.findViewById(R.id.btnApply).performClick();
        Host.returnResult(main, request, filter);
        Host.waitFor(() -> locator.googleMap.getMarkers().size() == 1);
        assertEquals("[Van 3]", names(locator.googleMap).toString());

        // A tap on the info window opens the details screen for that marker's unit, and its list
        // includes VAN-003.
        locator.googleMap.clickInfoWindow(locator.googleMap.getMarkers().get(0));
        ListResults details = (ListResults) Host.next(main);
        assertTrue(Host.texts(details.findViewById(R.id.listview)).contains("VAN-003"));
    }

    /** Two reloads at once each close their dialog; a reload of units all asleep empties the map and still lists them. */
    @Test
    public void locatorReloadsOverlappingAndOfSleepingUnits() throws Exception {
        UnitsLocator locator = (UnitsLocator) main.getSupportFragmentManager().findFragmentByTag(UnitsLocator.TAG);
        Host.waitFor(() -> locator.googleMap != null && locator.googleMap.getMarkers().size() == 3);
        ListView list = (ListView) locator.getView().findViewById(R.id.listview);
        View refresh = locator.getView().findViewById(R.id.imgRefresh);
        // The same array the server answers from, so setting Sleep here changes what the next
        // reload returns.
        JSONArray units = server.data.getJSONArray("units");
        try {
            synchronized (server.data) {
                // Puts the first three units, the ones shown as active, to sleep.
                for (int i = 0; i < 3; i++) units.getJSONObject(i).put("Sleep", 1);
            }
            // Two taps in a row start overlapping reloads; the wait passes only once no shown
            // dialog is still open, so each reload has to close its own dialog.
            refresh.performClick();
            refresh.performClick();
            assertTrue(Host.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing)));
            assertEquals(0, locator.googleMap.getMarkers().size());
            // Sleeping units leave the map, but the list still holds all five, with the first
            // flagged Sleep.
            assertEquals(5, list.getAdapter().getCount());
            assertTrue(((Units) list.getAdapter().getItem(0)).Sleep);
        } finally {
            synchronized (server.data) {
                for (int i = 0; i < 3; i++) units.getJSONObject(i).put("Sleep", 0);
            }
        }
    }

    /** A tick left with back is not kept: the picker opens again with it cleared, and a tap ticks it. */
    @Test
    public void pickerForgetsTicksLeftWithBack() throws Exception {
        // In MULTIPLE mode several units can be ticked, and applying saves them to
        // unitsPreference.
        Intent multiple = new Intent(main, FilterUnits.class).putExtra("Type", FilterUnits.enumFilterUnitsType.MULTIPLE.Value);
        FilterUnits filter = Robolectric.buildActivity(FilterUnits.class, multiple).setup().get();
        Host.clickRow((ListView) filter.findViewById(R.id.listview), 0);
        // Leaving with back discards the tick, so the second picker must show row 0 with its tick
        // image invisible.
        filter.onBackPressed();
        FilterUnits again = Robolectric.buildActivity(FilterUnits.class, multiple).setup().get();
        ListView list = (ListView) again.findViewById(R.id.listview);
        Host.waitFor(() -> list.getChildCount() > 0);
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.imgListview).getVisibility());
        Host.clickRow(list, 0);
        again.findViewById(R.id.btnApply).performClick();
        // The saved pick lists each ticked unit's id followed by a comma, so a single tick of unit
        // 1001 gives "1001,".
        assertEquals("1001,", Registry.GetInstance().GetAttributeAsString("unitsPreference"));
    }

    /** Typing narrows the picker, clearing brings all units back; a single pick returns the unit. */
    @Test
    public void pickerFiltersByTextAndReturnsTheTappedUnit() throws Exception {
        // With no Type extra, the picker ends on a single row tap and returns that row's unit.
        FilterUnits filter = Robolectric.buildActivity(FilterUnits.class).setup().get();
        ListView list = (ListView) filter.findViewById(R.id.listview);
        EditText text = (EditText) filter.findViewById(R.id.txtFilter);
        // "tr" matches two of the five units; the wait gives the filter time to apply before the
        // count is read.
        text.setText("tr");
        Host.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(2, list.getAdapter().getCount());
        text.setText("");
        Host.waitFor(() -> list.getAdapter().getCount() == 5);
        assertEquals(5, list.getAdapter().getCount());

        // Row 2 of the full list is Pickup 7: the tap returns it as the "result" extra and also
        // stores its id, 1003, as unitPreference.
        Host.clickRow(list, 2);
        Units picked = (Units) shadowOf(filter).getResultIntent().getSerializableExtra("result");
        assertEquals("Pickup 7", picked.ShortName);
        assertEquals("1003", Registry.GetInstance().GetAttributeAsString("unitPreference"));
    }

    @Test
    public void detailsOpenStreetViewAtTheUnit() throws Exception {
        // Takes the first unit from the list the registry holds under "Units" and opens its
        // details screen with it.
        Units unit = ((ArrayList<Units>) Registry.GetInstance().GetAttribute("Units")).get(0);
        Intent intent = new Intent(main, ListResults.class).putExtra("unitInfo", unit);
        ListResults details = Robolectric.buildActivity(ListResults.class, intent).setup().get();
        assertTrue(Host.texts(details.findViewById(R.id.listview)).contains("Luis Ortega"));
        assertEquals(details.getString(R.string.unit_details), details.getActionBar().getTitle().toString());
        // The street view menu entry opens a screen placed at the unit's coordinates and titled
        // with its short name.
        Host.clickMenu(details, details.getString(R.string.street_view));
        Activity street = Host.next(details);
        Host.settle();
        assertEquals("[Street View 25.6866, -100.3161]", Host.texts(street.findViewById(R.id.streetview)).toString());
        assertEquals(unit.ShortName, street.getActionBar().getTitle().toString());
    }

    @Test
    public void statusListsAllUnitsAndShowsOneOnTheMap() throws Exception {
        // Position 1 in the drawer is the unit status section, which lists all five units.
        UnitStatus status = (UnitStatus) section(1);
        ListView list = (ListView) status.getView().findViewById(R.id.listview);
        Host.waitFor(() -> list.getAdapter().getCount() == 5);
        // A tap on a row opens a map showing only that unit's marker.
        Host.clickRow(list, 0);
        GenericMap map = (GenericMap) Host.next(main);
        Host.waitFor(() -> map.googleMaps != null && map.googleMaps.getMarkers().size() == 1);
        assertEquals("[Truck 12]", names(map.googleMaps).toString());
    }

    /**
     * Sets the history window to run from fromHoursAgo to toHoursAgo before now. It stores the two
     * UTC dates as the tags of the date buttons, which is where the fragment reads them, so the
     * date pickers are never opened. For example, (12, 0) covers the last 12 hours.
     */
    private static void window(HistoricalLocationFilter history, int fromHoursAgo, int toHoursAgo) {
        Calendar from = Calendar.getInstance(), to = Calendar.getInstance();
        from.add(Calendar.HOUR_OF_DAY, -fromHoursAgo);
        to.add(Calendar.HOUR_OF_DAY, -toHoursAgo);
        history.getView().findViewById(R.id.btnDateFrom).setTag(DateManagement.GetUtcDate(from));
        history.getView().findViewById(R.id.btnDateTo).setTag(DateManagement.GetUtcDate(to));
    }

    /** A unit and at most 48 hours are needed; the unit comes from the picker; the trace is drawn. */
    @Test
    public void historyChecksUnitAndWindowThenDrawsTheTrace() throws Exception {
        // Clears any unit left from an earlier pick, so the first request is refused for lack of a
        // unit.
        Registry.GetInstance().SetAttribute("unitPreference", null);
        HistoricalLocationFilter history = (HistoricalLocationFilter) section(2);
        RoboMenuItem show = new RoboMenuItem(0);
        window(history, 12, 0);
        // The 12-hour window is valid, so the only thing the toast can report is the missing unit.
        history.onOptionsItemSelected(show);
        assertEquals(main.getString(R.string.select_a_unit), Host.lastToast());

        history.getView().findViewById(R.id.btnUnitInfo).performClick();
        Intent request = Host.nextRequest(main);
        FilterUnits filter = (FilterUnits) Host.start(request);
        // Picking row 0 makes Truck 12 the unit, and the button then shows its name.
        Host.clickRow((ListView) filter.findViewById(R.id.listview), 0);
        Host.returnResult(main, request, filter);
        Host.settle();
        assertEquals("Truck 12", ((TextView) history.getView().findViewById(R.id.btnUnitInfo)).getText().toString());

        // A 49-hour window goes past the 48-hour limit, so the request is refused with the date
        // toast.
        window(history, 49, 0);
        history.onOptionsItemSelected(show);
        assertEquals(main.getString(R.string.date_48_invalid), Host.lastToast());

        window(history, 12, 0);
        history.onOptionsItemSelected(show);
        // With a valid window and a unit, the map opens with five markers and one line through
        // five points.
        GenericMap map = (GenericMap) Host.next(main);
        Host.waitFor(() -> map.googleMaps != null && map.googleMaps.getPolylines().size() == 1);
        assertEquals(5, map.googleMaps.getMarkers().size());
        assertEquals(5, map.googleMaps.getPolylines().get(0).getPoints().size());
    }
}
