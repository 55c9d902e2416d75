/*
 * Reverse-geocodes a fixed GPS fix through LocationService and checks each parsed address field
 * and the joined full address. It also checks that GMapGeocoder gives null for a point with no
 * address. currentBestLocation is a static shared between tests, so each test instance saves it
 * when built and tearDown puts it back.
 */
package googleMaps;

import static org.junit.Assert.*;

import android.location.Location;
import android.location.LocationManager;

import gps.LocationService;
import gps.beAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import support.Host;

/** Job 38: reverse geocoding of the current fix against the geocoding service's replacement. */
@RunWith(RobolectricTestRunner.class)
public class GMapGeocoderTest {

    /**
     * JUnit builds a new instance for each test, so this captures the value before setUp or the
     * test changes it.
     */
    final Location before = LocationService.currentBestLocation;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
    }

    @After
    public void tearDown() {
        LocationService.currentBestLocation = before;
    }

    @Test
    public void currentAddressOfTheFix() throws Exception {
        LocationService gps = Robolectric.buildService(LocationService.class).create().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.68650);
        fix.setLongitude(-100.31600);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        // GetAddress looks up this static fix, not one from a location provider.
        LocationService.currentBestLocation = fix;

        beAddress address = gps.GetAddress(true);
        assertTrue(address.ReverseGeocoding);
        assertEquals("400 Avenida Constitucion Centro", address.Address1);
        assertEquals("Monterrey", address.City);
        assertEquals("Nuevo Leon", address.State);
        assertEquals("MX", address.CountryCode);
        assertEquals("64000", address.PostalCode);
        assertEquals(25.68650, address.Latitude, 0);
        // The full address joins Address1, City, State and PostalCode with ", " and leaves out the
        // country code.
        assertEquals("400 Avenida Constitucion Centro, Monterrey, Nuevo Leon, 64000", address.GetFullAddress());
        // the lookup's worker thread ends with it
        assertTrue(Host.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith("gps.LocationService$"))));
    }

    @Test
    public void placeWithNoAddressGivesNone() {
        assertNull(new GMapGeocoder().ReverseGeocoding(0.5, -30.25)); // open sea: ZERO_RESULTS
    }
}
