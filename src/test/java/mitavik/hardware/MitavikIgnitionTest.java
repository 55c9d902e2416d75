/*
 * Writes the ignition input as a file under the working directory, sets the build manufacturer
 * string and signs in. It then checks that automotive-sensor events, paired with the file's new
 * level, switch LocationService's ignition status, broadcast ignition events and show a toast.
 * Other tests cover an unwritten ignition setting, a missing input file and absent parameter
 * files. The file must be written before each sensor event, since the level is read from it when
 * the event arrives.
 */
package mitavik.hardware;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.provider.Settings;

import general.Registry;

import gps.LocationService;
import gps.enumGPSEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;

import support.Host;

/** Job 35: on a Mitavik device the ignition input (its sysfs file) raises the tracking ignition events. */
@RunWith(RobolectricTestRunner.class)
public class MitavikIgnitionTest {

    /** The ignition input in the device's sysfs, relative to the working directory as the code reads it. */
    static final File IGNITION = new File("sys/devices/virtual/input/input1/in0_input");

    static void ignition(boolean on) throws Exception {
        IGNITION.getParentFile().mkdirs();
        // Overwrites the file with "1\n" or "0\n" in ASCII after creating its directories.
        Files.write(IGNITION.toPath(), (on ? "1\n" : "0\n").getBytes(StandardCharsets.US_ASCII));
    }

    @After
    public void tearDown() throws Exception {
        Files.deleteIfExists(IGNITION.toPath());
        // File.delete fails on a non-empty directory, so the loop removes the empty directories
        // upward and stops at the first one still holding entries. It also stops past "sys", whose
        // parent is null.
        for (File d = IGNITION.getParentFile(); d != null && d.delete(); d = d.getParentFile()) { }
    }

    static void inputChanged(Sensor automotive, int value) {
        SensorManager sensors = (SensorManager) Registry.GetInstance().getSystemService(Context.SENSOR_SERVICE);
        // Sends an event carrying the value as its only float to the listeners registered for this
        // sensor.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(automotive, new float[] {value}).build(), automotive);
    }

    @Test
    public void ignitionInputRaisesIgnitionEvents() throws Exception {
        Host.prepare();
        ShadowBuild.setManufacturer("Mitavik");
        Registry r = Registry.GetInstance();
        // The setting "1" turns hardware ignition on, while the file still reads 0.
        Settings.System.putString(r.getContentResolver(), MitavikHardware.ENABLE_IGNITION, "1");
        ignition(false);
        Sensor automotive = ShadowSensor.newInstance(MitavikHardware.TYPE_SENSOR_AUTOMOTIVE);
        // Adding the automotive sensor lets the tracking code register a listener for it.
        shadowOf((SensorManager) r.getSystemService(Context.SENSOR_SERVICE)).addSensor(automotive);
        List<Integer> events = new ArrayList<>();
        r.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                try {
                    events.add(new JSONObject(i.getStringExtra("JSONParams")).getInt("EventID"));
                } catch (Exception e) {
                    events.add(-1);
                }
            }
        }, new IntentFilter(LocationService.BROADCAST_ACTION));

        Host.signIn("dispatch", "fleet2024");
        assertFalse(LocationService.Settings.IgnitionStatusOn);
        // Clears anything raised during sign-in, so only the key changes below are counted.
        events.clear();

        // the key turns: the input goes high and the device's automotive sensor reports it
        ignition(true);
        inputChanged(automotive, 1);
        assertTrue(Host.waitFor(() -> events.size() == 1));
        assertTrue(LocationService.Settings.IgnitionStatusOn);
        assertEquals("Ignition on", Host.lastToast());

        ignition(false);
        inputChanged(automotive, 0);
        assertTrue(Host.waitFor(() -> events.size() == 2));
        // The order matters: on comes before off, as the key was turned.
        assertEquals("[" + enumGPSEvent.IGNITION_ON.eventID + ", " + enumGPSEvent.IGNITION_OFF.eventID + "]", events.toString());
        assertFalse(LocationService.Settings.IgnitionStatusOn);
    }

    /** A device whose ignition setting was never written tracks as one without hardware ignition. */
    @Test
    public void ignitionSettingNeverWritten() throws Exception {
        Host.prepare();
        ShadowBuild.setManufacturer("Mitavik");
        Host.signIn("dispatch", "fleet2024");
        Host.startServices();
        assertFalse(LocationService.Settings.HasIgnition);
        LocationManager lm = (LocationManager) Registry.GetInstance().getSystemService(Context.LOCATION_SERVICE);
        // Without hardware ignition, tracking still asks the GPS provider for updates.
        assertFalse(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    /** An ignition input that cannot be read (its file missing) reads as off, with no error. */
    @Test
    public void unreadableIgnitionInputReadsAsOff() throws Exception {
        Host.prepare();
        ShadowBuild.setManufacturer("Mitavik");
        Settings.System.putString(Registry.GetInstance().getContentResolver(), MitavikHardware.ENABLE_IGNITION, "1");
        Host.signIn("dispatch", "fleet2024");
        assertFalse(LocationService.Settings.IgnitionStatusOn);
        // The empty ExceptionsLog shows that reading the missing file logged no exception.
        assertEquals("[]", Host.rows("SELECT ClassName, Method FROM ExceptionsLog").toString());
    }

    /** The device's other parameter files, absent here, read as -1. */
    @Test
    public void absentParameterFilesReadAsMinusOne() {
        // Called without Host.prepare or sign-in, so none of the parameter files exist.
        MitavikHardware hw = MitavikHardware.getInstance();
        assertEquals(-1, hw.getSignatureMode());
        assertEquals(-1, hw.GetDelayedPowerDownTime());
        assertEquals(-1, hw.getPowerUpIgnitionState());
    }
}
