/*
 * Drives the pairing screen under Robolectric with a shadow Bluetooth LE adapter, then checks that
 * app start-up launches the Bluetooth agent service. setUp gives the adapter a bonded-device set
 * that is a live view over bonded(), recomputed on every query. A bond created during a test, such
 * as by tapping a found device, therefore shows up in the adapter without registering it again.
 * Devices come from device(), and lists are read through rows(), which first runs the main
 * looper's pending work.
 */
package bluetooth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import general.CoreAppInfo;
import general.Registry;

import java.io.File;
import java.time.Duration;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import support.Host;
import tracking.solutions.framework.R;
import tracking.solutions.tsofleetbase.Login;

/** Job 32: the pairing screen over Robolectric's Bluetooth shadows, and the agent the app starts. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    /**
     * Taken from the BluetoothManager system service in setUp; device() and the tests make their
     * shadow calls through it.
     */
    BluetoothAdapter adapter;
    /** The devices in range; the stack reports as bonded those whose bond went through. */
    final List<BluetoothDevice> known = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        Registry r = Registry.GetInstance();
        // Switches on the LE feature in the shadow package manager so that a check for it finds
        // it.
        shadowOf(r.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) r.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Both iterator() and size() call bonded() afresh, so the set follows bond-state changes
        // made after setUp rather than a snapshot taken here.
        shadowOf(adapter).setBondedDevices(new AbstractSet<BluetoothDevice>() {
            @Override public Iterator<BluetoothDevice> iterator() { return bonded().iterator(); }
            @Override public int size() { return bonded().size(); }
        });
    }

    /**
     * Copies known and drops every device not in BOND_BONDED. With 01 bonded and 02, 03 unbonded
     * it returns [01] until 02's bond goes through, then [01, 02] in registration order.
     */
    List<BluetoothDevice> bonded() {
        List<BluetoothDevice> bonded = new ArrayList<>(known);
        bonded.removeIf(d -> d.getBondState() != BluetoothDevice.BOND_BONDED);
        return bonded;
    }

    /**
     * Builds a shadow device at the address with the given name, which may be null. It also stops
     * the device's calls throwing SecurityException and marks it bonded at once when asked, before
     * adding it to known.
     */
    BluetoothDevice device(String address, String name, boolean bonded) {
        BluetoothDevice d = adapter.getRemoteDevice(address);
        shadowOf(d).setName(name);
        shadowOf(d).setShouldThrowSecurityExceptions(false);
        shadowOf(d).setCreatedBond(true); // the device accepts pairing
        if (bonded) shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
        known.add(d);
        return d;
    }

    /** The rows a list shows, once laid out. */
    static List<String> rows(BluetoothPairing screen, int list) {
        // Idling runs posted main-thread work, such as adapter change notifications, so the views
        // read below are up to date.
        shadowOf(Looper.getMainLooper()).idle();
        return Host.texts(screen.findViewById(list));
    }

    @Test
    public void listsBondedAndFoundDevicesAndBondsTheTappedOne() throws Exception {
        device("00:11:22:33:44:01", "Truck 12 radio", true);
        BluetoothDevice sensor = device("00:11:22:33:44:02", "Cooler sensor", false);
        BluetoothDevice tag = device("00:11:22:33:44:03", null, false);
        // setup() takes the activity through create, start and resume, which fills the paired list
        // and starts an LE scan.
        BluetoothPairing screen = Robolectric.buildActivity(BluetoothPairing.class).setup().get();
        assertEquals(List.of("Truck 12 radio"), rows(screen, R.id.lvwPaired));

        // The screen's scan registers exactly one LE callback, and feeding results through it acts
        // as devices advertising.
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        scan.onLeScan(sensor, -60, new byte[0]);
        scan.onLeScan(tag, -70, new byte[0]);
        scan.onLeScan(sensor, -58, new byte[0]); // advertised again: listed once
        // The tag has no name, so it is listed by its address, and rows keep the order of first
        // sighting.
        assertEquals(List.of("Cooler sensor", "00:11:22:33:44:03"), rows(screen, R.id.lvwAvailable));
        Host.save(screen.getWindow().getDecorView(), new File("target/screen-bluetooth.png"));

        ListView found = screen.findViewById(R.id.lvwAvailable);
        // Clicking row 0, the sensor, bonds it, and its createBond succeeds because
        // setCreatedBond(true) was set.
        found.performItemClick(found.getChildAt(0), 0, 0);
        assertEquals(BluetoothDevice.BOND_BONDED, sensor.getBondState());
        // bonded() now includes the sensor, since its bond state changed, so it joins the paired
        // list after the radio.
        assertEquals(List.of("Truck 12 radio", "Cooler sensor"), rows(screen, R.id.lvwPaired));
        assertEquals(List.of(), rows(screen, R.id.lvwAvailable));
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size()); // scanning again
    }

    @Test
    public void scanThatFindsNothingStopsAfterTenSeconds() throws Exception {
        BluetoothPairing screen = Robolectric.buildActivity(BluetoothPairing.class).setup().get();
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        // Advancing the main looper's clock by ten seconds runs the scan's timeout, after which no
        // LE callback remains registered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // With no devices registered, bonded() is empty, so both lists stay empty.
        assertEquals(List.of(), rows(screen, R.id.lvwPaired));
        assertEquals(List.of(), rows(screen, R.id.lvwAvailable));
    }

    @Test
    public void agentRunsWhenEnabled() throws Exception {
        ((CoreAppInfo) Registry.GetInstance().coreAppInfo).ENABLED_BLUETOOTH = true;
        Robolectric.buildActivity(Login.class).setup(); // start-up: InitializeApp starts the enabled services
        Intent started = null;
        // Drains every service intent the application started, keeping the last one aimed at
        // BluetoothAgent. If none was started, it stays null.
        for (Intent i; (i = shadowOf(Registry.GetInstance()).getNextStartedService()) != null; )
            if (BluetoothAgent.class.getName().equals(i.getComponent().getClassName())) started = i;
        // Creating the service is what sets the instance that GetInstance returns.
        BluetoothAgent agent = Robolectric.buildService(BluetoothAgent.class, started).create().get();
        assertSame(agent, BluetoothAgent.GetInstance());
        // START_REDELIVER_INTENT asks Android to restart the service with its last intent if the
        // process is killed.
        assertEquals(Service.START_REDELIVER_INTENT, agent.onStartCommand(started, 0, 1));
    }
}
