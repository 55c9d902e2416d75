/*
 * Drives three sections of MainActivity after a dispatch sign-in: sending a message to a unit,
 * sharing a unit's position through tracking numbers, and finding what is closest to a unit, an
 * address or the GPS position. A Robolectric shadow replaces Geocoder with a two-place gazetteer,
 * so address and position lookups give fixed answers. Each test calls open() to reach a section,
 * and the helpers stand in for a user. pick() runs a picker screen and feeds its result back,
 * tapMenu() and contextMenu() choose menu entries, toastAfter() captures feedback, and markers()
 * reads the map a screen shows.
 */
package tracking.solutions.tsofleetbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import support.Host;

/** Part C: messages to a unit (job 9), share position (job 10) and find closest (job 11). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MessagesShareClosestTest.HostGeocoder.class)
public class MessagesShareClosestTest {

    /**
     * Section numbers passed to MainActivity.ShowSection.
     */
    static final int FIND_CLOSEST = 3, MESSAGES = 4, SHARE = 5;

    /**
     * The host's geocoding service (Android's Geocoder asks the platform's provider): a small gazetteer of
     * Monterrey places. A blank query is refused, as the geocoding services do; unknown names find nothing,
     * and so does a point far from every place (out at sea).
     */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        /**
         * Each row holds feature name, thoroughfare, full address line, latitude and longitude;
         * place() and both lookups read these columns by index.
         */
        static final Object[][] PLACES = {
                {"Macroplaza", "Calle Zuazua", "Macroplaza, Centro, 64000 Monterrey, N.L.", 25.6693, -100.3097},
                {"130", "Calle Rio Nazas", "Calle Rio Nazas 130, Del Valle, 66220 San Pedro Garza Garcia, N.L.", 25.6514, -100.2900},
        };

        /**
         * Builds an Address from one gazetteer row; locality, state and country code are the same
         * for every row.
         */
        static Address place(Object[] p) {
            Address a = new Address(Locale.getDefault());
            a.setFeatureName((String) p[0]);
            a.setThoroughfare((String) p[1]);
            a.setAddressLine(0, (String) p[2]);
            a.setLocality("Monterrey");
            a.setAdminArea("Nuevo Leon");
            a.setCountryCode("MX");
            // Pulls the five digits that follow a comma and precede a space in the address line:
            // "Macroplaza, Centro, 64000 Monterrey, N.L." gives 64000. A line without that pattern
            // is left whole.
            a.setPostalCode(((String) p[2]).replaceAll(".*, (\\d{5}) .*", "$1"));
            a.setLatitude((Double) p[3]);
            a.setLongitude((Double) p[4]);
            return a;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) throws IOException {
            // A blank or all-space query throws instead of returning an empty list.
            if (name.trim().isEmpty()) throw new IOException("INVALID_REQUEST");
            List<Address> out = new ArrayList<>();
            // Matches the query anywhere in the address line, ignoring case, and stops adding once
            // max results are held; "macroplaza" matches only the first row.
            for (Object[] p : PLACES)
                if (((String) p[2]).toLowerCase().contains(name.trim().toLowerCase()) && out.size() < max) out.add(place(p));
            return out;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            List<Object[]> near = new ArrayList<>(Arrays.asList(PLACES));
            // Orders places by straight-line distance in degrees from the point, nearest first.
            near.sort((a, b) -> Double.compare(Math.hypot((Double) a[3] - lat, (Double) a[4] - lng), Math.hypot((Double) b[3] - lat, (Double) b[4] - lng)));
            // Drops any place more than one degree away. The fix at 25.0, -96.0 is about 4.3
            // degrees from both rows, so it gets an empty list.
            near.removeIf(p -> Math.hypot((Double) p[3] - lat, (Double) p[4] - lng) > 1);
            List<Address> out = new ArrayList<>();
            // Returns at most max of the places that remain.
            for (Object[] p : near.subList(0, Math.min(max, near.size()))) out.add(place(p));
            return out;
        }
    }

    /**
     * The signed-in MainActivity that open() sets for the current test.
     */
    Activity main;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
    }

    /** Signs in as dispatch and shows the section. */
    void open(int section) throws Exception {
        // Sign-in may leave startActivityForResult requests queued. The loop below pops them all,
        // so asked() later sees only requests made by the test's own actions.
        main = Host.signIn("dispatch", "fleet2024");
        while (shadowOf(main).getNextStartedActivityForResult() != null) ;
        ((MainActivity) main).ShowSection(section);
        Host.settle();
    }

    /** The screen the activity asked for with startActivityForResult, or null when it asked for none. */
    static IntentForResult asked(Activity from) throws Exception {
        // A one-slot array lets the lambda keep the intent it pops; each call to
        // getNextStartedActivityForResult removes the request it returns.
        final IntentForResult[] next = new IntentForResult[1];
        Host.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivityForResult()) != null);
        return next[0];
    }

    /** Taps the options-menu item with the title, as on the action bar. */
    static void tapMenu(Activity a, int title) throws Exception {
        Host.settle();
        Menu menu = shadowOf(a).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (a.getString(title).equals(String.valueOf(item.getTitle()))) {
                // Feature id 0 is the options panel, the same path a tap on the action bar takes.
                a.onMenuItemSelected(0, item);
                return;
            }
        }
        // A missing title fails the test with the title's text.
        throw new AssertionError("no menu item " + a.getString(title));
    }

    /** The list row (as a view of the adapter) whose texts include the text, or -1. */
    static int row(ListView list, String text) {
        // Each row is built fresh from the adapter with no recycled view, so rows scrolled out of
        // sight are searched too; the first match wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (Host.texts(list.getAdapter().getView(i, null, list)).toString().contains(text)) return i;
        return -1;
    }

    /** Opens the picker the screen asked for (List or FilterUnits), taps the row and hands its answer back. */
    static void pick(Activity from, View button, String text) throws Exception {
        button.performClick();
        // Waits for the startActivityForResult the button triggered, then starts that screen from
        // its intent.
        IntentForResult r = asked(from);
        Activity picker = Host.start(r.intent);
        ListView list = (ListView) picker.findViewById(R.id.listview);
        int i = row(list, text);
        assertTrue(text + " in " + Host.texts(list), i >= 0);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        // The picker must close itself once a row is chosen.
        assertTrue(picker.isFinishing());
        // Robolectric does not deliver activity results by itself, so the picker's result code and
        // intent are passed to the caller under the original request code.
        shadowOf(from).callOnActivityResult(r.requestCode, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Host.settle();
    }

    /**
     * Like Runnable but may throw checked exceptions, so test steps can be passed as lambdas.
     */
    interface Action {
        void run() throws Exception;
    }

    /** The toast the action leads to. */
    static String toastAfter(Action action) throws Exception {
        // Clears Robolectric's toast record first, so the wait ends on a toast the action shows
        // and not on an earlier one.
        org.robolectric.shadows.ShadowToast.reset();
        action.run();
        Host.waitFor(() -> Host.lastToast() != null);
        return Host.lastToast();
    }

    /**
     * Texts of every view in the activity's window.
     */
    static List<String> texts(Activity a) {
        return Host.texts(a.getWindow().getDecorView());
    }

    /** The map of a map screen, as its fragment hands it out. */
    static GoogleMap map(Activity a) throws Exception {
        // getMapAsync reports the map through a callback; the one-slot array carries it out, and
        // the wait blocks until it arrives.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((android.support.v4.app.FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(new OnMapReadyCallback() {
                    public void onMapReady(GoogleMap m) {
                        map[0] = m;
                    }
                });
        Host.waitFor(() -> map[0] != null);
        return map[0];
    }

    /** The marker titles of a map screen, in the order they were added. */
    static List<String> markers(Activity a) throws Exception {
        // The tests compare titles in the form name=address=distance.
        List<String> out = new ArrayList<>();
        for (com.google.android.gms.maps.model.Marker m : map(a).getMarkers()) out.add(m.getTitle());
        return out;
    }

    // Job 9: a message of the chosen type to the chosen unit; today's history lists it.
    @Test
    public void messageToUnitAndTodaysHistory() throws Exception {
        open(MESSAGES);
        // Choosing the unit and the message type each go through a picker screen.
        pick(main, main.findViewById(R.id.btnUnitInfo), "Truck 12");
        pick(main, main.findViewById(R.id.btnTypes), main.getString(R.string.message_ok));
        EditText text = (EditText) main.findViewById(R.id.txtMessage);
        text.setText("Gate code is 4471");
        // Saves a screenshot of the filled form under target.
        Host.save(main.getWindow().getDecorView(), new File("target/screen-MobilityDirector.png"));

        assertEquals(main.getString(R.string.message_successfully), toastAfter(() -> tapMenu(main, R.string.send)));
        // After a successful send the text is cleared and the type returns to the simple message.
        assertEquals("", text.getText().toString());
        assertEquals(main.getString(R.string.message_simple), ((TextView) main.findViewById(R.id.btnTypes)).getText().toString());

        // History opens as its own screen, started for a result.
        main.findViewById(R.id.btnHistory).performClick();
        IntentForResult r = asked(main);
        Activity history = Host.start(r.intent);
        Host.settle();
        Host.save(history.getWindow().getDecorView(), new File("target/screen-List-history.png"));
        ListView list = (ListView) history.findViewById(R.id.listview);
        int i = row(list, "Gate code is 4471");
        assertTrue(Host.texts(list).toString(), i >= 0);
        // The matching row must also carry the sender's display name.
        assertTrue(Host.texts(list.getAdapter().getView(i, null, list)).contains("Dana Dispatcher"));
        assertEquals(-1, row(list, "Road closed")); // another unit's message
        assertEquals(-1, row(list, "Pick up the pallets")); // two days old
    }

    // No unit chosen: nothing is sent or looked up, each screen asks for a unit.
    @Test
    public void withoutUnitNothingIsSent() throws Exception {
        open(MESSAGES);
        String select = main.getString(R.string.select_a_unit);
        assertEquals(select, toastAfter(() -> tapMenu(main, R.string.send)));
        assertEquals(select, toastAfter(() -> main.findViewById(R.id.btnHistory).performClick()));

        ((MainActivity) main).ShowSection(FIND_CLOSEST);
        Host.settle();
        assertEquals(select, toastAfter(() -> tapMenu(main, R.string.find)));
        // Find with no unit must start no map screen.
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        ((MainActivity) main).ShowSection(SHARE);
        Host.settle();
        tapMenu(main, R.string.add);
        Activity add = Host.start(asked(main).intent);
        ((EditText) add.findViewById(R.id.txtEmail)).setText("dock@customer.example");
        assertEquals(select, toastAfter(() -> tapMenu(add, R.string.send)));
        // The add screen stays open, so a unit can still be picked.
        assertFalse(add.isFinishing());
    }

    /** Long-presses the list row and picks the context menu entry, as a user would. */
    static void contextMenu(ListView list, int position, String entry) throws Exception {
        // Converts the adapter position to a child index, which holds only while the row is on
        // screen.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.showContextMenuForChild(row);
        Host.settle();
        // The context menu shows as an AlertDialog whose list holds the entries; the entry is
        // tapped by its text.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        int i = row(items, entry);
        assertTrue(entry + " in " + Host.texts(items), i >= 0);
        items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
        Host.settle();
    }

    // Job 10: the user's tracking numbers; one added for a unit, shown on the map and deleted.
    @Test
    public void trackingNumberAddedShownAndDeleted() throws Exception {
        open(SHARE);
        ListView list = (ListView) main.findViewById(R.id.listview);
        // The list may still be empty when the section opens, so the test waits for its first row.
        Host.waitFor(() -> list.getAdapter().getCount() > 0);
        assertTrue(row(list, "4821-7730-1945 - Truck 12") >= 0);
        assertTrue(row(list, "3390-1206-8871 - Van 3") >= 0);
        assertEquals(-1, row(list, "7002-5518-2264")); // ended
        assertEquals(-1, row(list, "6140-9921-3307")); // another user's

        tapMenu(main, R.string.add);
        IntentForResult r = asked(main);
        Activity add = Host.start(r.intent);
        pick(add, add.findViewById(R.id.btnUnitInfo), "Pickup 7");
        // The new tracking number is read off the form before sending, so its row can be found
        // later.
        String number = ((TextView) add.findViewById(R.id.textTrackingNumber)).getText().toString();
        ((EditText) add.findViewById(R.id.txtEmail)).setText("dock@customer.example");
        ((EditText) add.findViewById(R.id.txtMessage)).setText("Arriving this afternoon");
        Host.save(add.getWindow().getDecorView(), new File("target/screen-AddTrackingNumber.png"));
        assertEquals(add.getString(R.string.tracking_number_successfully), toastAfter(() -> tapMenu(add, R.string.send)));
        assertTrue(add.isFinishing());
        // Hands the add screen's result back by hand, since Robolectric delivers none; the list
        // then gains the new row.
        shadowOf(main).callOnActivityResult(r.requestCode, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        Host.waitFor(() -> row(list, number + " - Pickup 7") >= 0);
        int i = row(list, number + " - Pickup 7");
        assertTrue(i >= 0);
        // The row's texts must include "23:59 - " followed by the e-mail it was shared with.
        assertTrue(Host.texts(list.getAdapter().getView(i, null, list)).toString().contains("23:59 - dock@customer.example"));
        Host.save(main.getWindow().getDecorView(), new File("target/screen-SharePosition.png"));

        // Show opens a map screen holding only the shared unit's marker.
        contextMenu(list, i, main.getString(R.string.show));
        Activity map = Host.start(asked(main).intent);
        Host.settle();
        Host.save(map.getWindow().getDecorView(), new File("target/screen-SharePosition-show.png"));
        List<String> titles = markers(map);
        assertEquals(1, titles.size());
        assertTrue(titles.get(0), titles.get(0).startsWith("Pickup 7=Carretera Miguel Aleman km 9="));

        // Delete asks for confirmation; its positive button shows the deleted toast.
        contextMenu(list, i, main.getString(R.string.delete));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.delete_message_tn_yes), toastAfter(() -> confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()));
        Host.waitFor(() -> row(list, number) < 0);
        assertEquals(-1, row(list, number));
        // Only the chosen number goes; the other rows stay.
        assertTrue(row(list, "4821-7730-1945 - Truck 12") >= 0);
    }

    // Job 11: the units closest to a unit, nearest first, on the map with their distance.
    @Test
    public void closestUnitsToUnitOnMap() throws Exception {
        open(FIND_CLOSEST);
        pick(main, main.findViewById(R.id.btnUnitInfo), "Truck 12");
        // The 10-mile filter keeps all five units, listed nearest first, with Truck 12 itself at
        // 0.0 mi.
        pick(main, main.findViewById(R.id.btnDistance), "10 " + main.getString(R.string.milles));
        Host.save(main.getWindow().getDecorView(), new File("target/screen-FindClosestFilter.png"));
        tapMenu(main, R.string.find);
        Activity map = Host.start(asked(main).intent);
        assertEquals(FindClosestMap.class, map.getClass());
        Host.settle();
        assertEquals(Arrays.asList(
                "Truck 12=Av. Constitucion 400, Centro=0.0 mi",
                "Van 3=Calle Rio Nazas 120, Del Valle=3.03 mi",
                "Bus 2=Av. Garza Sada 2501=6.64 mi",
                "Pickup 7=Carretera Miguel Aleman km 9=7.69 mi",
                "Trailer 5=Parque Industrial Escobedo=8.21 mi"), markers(map));
        GoogleMap m = map(map);
        // Tapping Van 3's marker shows its name, address and distance as texts on the screen.
        m.clickMarker(m.getMarkers().get(1));
        Host.settle();
        List<String> shown = texts(map);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Van 3", "Calle Rio Nazas 120, Del Valle", "3.03 mi")));
        Host.save(map.getWindow().getDecorView(), new File("target/screen-FindClosestMap.png"));
    }

    // Job 11 from an address: an empty address finds nothing, a typed one lists its matches; a match starts the search.
    @Test
    public void closestLandmarksToAddress() throws Exception {
        open(FIND_CLOSEST);
        // Starts at an address and searches landmarks of the Depots group within 2 miles.
        pick(main, main.findViewById(R.id.btnStartingAt), main.getString(R.string.address));
        pick(main, main.findViewById(R.id.btnType), main.getString(R.string.land_mark));
        pick(main, main.findViewById(R.id.btnLandmarkGroup), "Depots");
        pick(main, main.findViewById(R.id.btnDistance), "2 " + main.getString(R.string.milles));
        ListView addresses = (ListView) main.findViewById(R.id.listview);

        // With the address still empty, the search reports no records and keeps the result list
        // hidden and empty.
        assertEquals(main.getString(R.string.record_not_avaible), toastAfter(() -> tapMenu(main, R.string.find)));
        assertEquals(View.GONE, main.findViewById(R.id.lyResult).getVisibility());
        assertEquals(0, addresses.getAdapter().getCount());

        ((EditText) main.findViewById(R.id.txtAddress)).setText("macroplaza");
        // "macroplaza" matches one gazetteer row, so exactly one address is listed.
        tapMenu(main, R.string.find);
        Host.waitFor(() -> addresses.getAdapter().getCount() > 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.lyResult).getVisibility());
        assertEquals(1, addresses.getAdapter().getCount());
        Host.save(main.getWindow().getDecorView(), new File("target/screen-FindClosestFilter-address.png"));

        // Tapping the match opens the map. Its first marker is built from the Address fields
        // place() filled, followed by the depots within 2 miles, nearest first.
        addresses.performItemClick(addresses.getChildAt(0), 0, 0);
        Activity map = Host.start(asked(main).intent);
        Host.settle();
        assertEquals(Arrays.asList(
                "Calle Zuazua Macroplaza=Calle Zuazua Macroplaza, Monterrey, Nuevo Leon, 64000, MX=0.0 mi",
                "Downtown depot=Av. Constitucion 450, Centro=1.28 mi",
                "South yard=Calle Rio Nazas 150, Del Valle=1.85 mi"), markers(map));
    }

    // Job 11 from the GPS position, reverse geocoded to its street.
    @Test
    public void closestUnitsToPosition() throws Exception {
        open(FIND_CLOSEST);
        pick(main, main.findViewById(R.id.btnStartingAt), main.getString(R.string.position));
        // The fix lies about 0.0001 degrees from Calle Rio Nazas 130 and about 0.026 from
        // Macroplaza, so the shadow's reverse lookup returns Calle Rio Nazas 130 first.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.6515);
        fix.setLongitude(-100.2901);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        TextView position = (TextView) main.findViewById(R.id.txtPosition);
        // The text fills only once the fix has been reverse geocoded, so the test waits for it.
        Host.waitFor(() -> position.getText().length() > 0);
        assertTrue(position.getText().toString(), position.getText().toString().startsWith("Calle Rio Nazas 130, Del Valle"));
        Host.save(main.getWindow().getDecorView(), new File("target/screen-FindClosestFilter-position.png"));

        tapMenu(main, R.string.find);
        Activity map = Host.start(asked(main).intent);
        Host.settle();
        List<String> titles = markers(map);
        // Two markers: the starting position first, then Van 3 about 0.11 mi away.
        assertEquals(2, titles.size());
        assertTrue(titles.get(0), titles.get(0).startsWith("Calle Rio Nazas 130="));
        assertEquals("Van 3=Calle Rio Nazas 120, Del Valle=0.11 mi", titles.get(1));
    }

    // Job 11 from the GPS position: a fix with no address finds nothing; leaving before a fix stops the GPS request.
    @Test
    public void positionWithoutAddressOrLeftBeforeFix() throws Exception {
        open(FIND_CLOSEST);
        LocationManager gps = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // Records the GPS request count before Position is chosen, as the baseline the end of the
        // test must return to.
        int requests = shadowOf(gps).getLocationRequests(LocationManager.GPS_PROVIDER).size();
        pick(main, main.findViewById(R.id.btnStartingAt), main.getString(R.string.position));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.0); // out in the Gulf of Mexico
        fix.setLongitude(-96.0);
        fix.setTime(System.currentTimeMillis());
        shadowOf(gps).simulateLocation(fix);
        Host.settle();
        // The fix has no address, so Find reports no records and starts no map.
        assertEquals(main.getString(R.string.record_not_avaible), toastAfter(() -> tapMenu(main, R.string.find)));
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // Choosing Position again and then leaving the section before any new fix must remove the
        // GPS request that choice made.
        pick(main, main.findViewById(R.id.btnStartingAt), main.getString(R.string.position));
        ((MainActivity) main).ShowSection(MESSAGES);
        Host.settle();
        assertEquals(requests, shadowOf(gps).getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    // No records found: no landmark of the group within reach leaves the filter with a warning.
    @Test
    public void nothingWithinReachShowsNoRecords() throws Exception {
        open(FIND_CLOSEST);
        pick(main, main.findViewById(R.id.btnUnitInfo), "Truck 12");
        pick(main, main.findViewById(R.id.btnType), main.getString(R.string.land_mark));
        pick(main, main.findViewById(R.id.btnLandmarkGroup), "Customers");
        // No Customers landmark lies within reach of Truck 12, so Find shows the no-records toast
        // and starts no map.
        assertEquals(main.getString(R.string.record_not_avaible), toastAfter(() -> tapMenu(main, R.string.find)));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }
}
