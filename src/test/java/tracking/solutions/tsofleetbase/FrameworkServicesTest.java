package tracking.solutions.tsofleetbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.ILocationManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;

import binaries.beBinary;
import binaries.daBinaries;
import dataaccess.ConnectionManager;
import general.CoreAppInfo;
import general.Registry;
import general.beMobileAction;
import general.daMobileActions;
import gps.LocationService;
import gps.beLocationSettings;
import log.LogPublisher;
import synchronization.MobileSync;
import synchronization.SyncAgent;
import synchronization.beSyncInfo;
import synchronization.beSyncResult;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import stubserver.FleetServer;
import stubserver.SyncApi;
import support.Host;

/** Jobs 21 to 26: the framework's services (start-up, tracking, UDP, data sync, broadcasts, error log). */
@RunWith(RobolectricTestRunner.class)
public class FrameworkServicesTest {

    private FleetServer server;
    private LocationManager locationManager;
    private Application app;

    @Before
    public void setUp() throws Exception {
        Host.device();
        app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The settings take effect the way the app takes them at start-up. */
    private void applySettings(String key, Object value) {
        if (value instanceof Boolean)
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, (Boolean) value).commit();
        else
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, (String) value).commit();
        ((CoreAppInfo) Registry.GetInstance().coreAppInfo).ApplySettings();
    }

    /** Signs in with UDP pointed at the replacement server, starts the services, provisions the device. */
    private Activity signIn() throws Exception {
        server = Host.prepare();
        synchronized (server.data) {
            uploadsBefore = server.data.optJSONArray("syncUploads") == null ? 0 : server.data.getJSONArray("syncUploads").length();
        }
        Activity main = Host.signIn("dispatch", "fleet2024");
        Host.startServices();
        assertFalse("the first sign-in registers the device", Registry.GetInstance().GetDeviceID().isEmpty());
        return main;
    }

    /** Fires the app's pending alarm of this type (its PendingIntent to MainReceiver). */
    private void fireAlarm(String type) throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (type.equals(shadowOf(a.operation).getSavedIntent().getStringExtra("Type"))) {
                alarms.fireAlarm(a);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no alarm " + type);
    }

    private int uploadsBefore;

    /** What the server kept of this test's uploads of a table */
    private List<JSONObject> uploads(String table) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        synchronized (server.data) {
            JSONArray all = server.data.optJSONArray("syncUploads");
            for (int i = uploadsBefore; all != null && i < all.length(); i++)
                if (all.getJSONObject(i).getString("Table").equals(table)) out.add(all.getJSONObject(i));
        }
        return out;
    }

    /** Runs a data sync the way its alarm does, and waits for it to end. */
    private void sync() throws Exception {
        SyncAgent agent = SyncAgent.GetInstance();
        fireAlarm("SYNC_TIMER");
        assertTrue(Host.waitFor(() -> agent.SYNCSTATUS != beSyncInfo.enumSyncStatus.EXECUTING
                && shadowOfAlarm("SYNC_TIMER")));
    }

    private boolean shadowOfAlarm(String type) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
            if (type.equals(shadowOf(a.operation).getSavedIntent().getStringExtra("Type"))) return true;
        return false;
    }

    private Sensor accelerometer;

    /** A vehicle that starts moving: the accelerometer's reading wakes the GPS. */
    private void shake() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {4f, 1f, 12f}).setTimestamp(System.nanoTime()).build());
    }

    private long fixTime = System.currentTimeMillis();

    /** A GPS fix at this place, speed (m/s) and bearing; fixes are a second apart. */
    private void fix(double lat, double lon, float speed, Float bearing) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(540);
        l.setAccuracy(5);
        l.setSpeed(speed);
        if (bearing != null) l.setBearing(bearing); // null: a receiver that reports no bearing
        l.setTime(fixTime += 1000);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        try {
            Thread.sleep(2); // the service reads the real clock: it moves on between fixes
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(locationManager).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in on a device with an accelerometer, ignition reported on or off. */
    private Activity signInDriving(boolean ignitionOn) throws Exception {
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("IgnitionStatus", ignitionOn).commit();
        return signIn();
    }

    private List<String> newEvents = new ArrayList<>();

    /** The Tracker events saved since the last call, as EventIDs */
    private String events() throws Exception {
        List<String> all = Host.rows("SELECT EventID FROM Tracker ORDER BY ID");
        List<String> fresh = new ArrayList<>(all.subList(newEvents.size(), all.size()));
        newEvents = all;
        return String.join(",", fresh);
    }

    private void pause(long ms) throws InterruptedException {
        Thread.sleep(ms + 20);
    }

    @Test
    public void startUpAppliesSettingsAndPermissionAnswerStartsServices() throws Exception {
        // Applied when the app started: the database, the module names, tracking and sync defaults
        Registry r = Registry.GetInstance();
        assertEquals("dataaccess.DataBaseHelper", r.GetAttributeAsString("DBConstructor"));
        assertEquals(45, r.GetAttributeAsInt("ApplicationID"));
        assertEquals("tracking.solutions.framework", r.GetAttributeAsString("NFCDomain"));
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("SerialPort_Class", null));
        assertEquals("127.0.0.1:10525", LocationService.Settings.ServerIP + ":" + LocationService.Settings.ServerPort);
        assertTrue(LocationService.Settings.Default_Sync_Started && LocationService.Settings.TrackingSave);
        assertEquals(300000, SyncAgent.Frequency_Sync);
        assertEquals("[]", Host.rows("SELECT ID FROM Tracker").toString());

        // Nothing granted yet: the Login screen asks, and starts nothing
        FleetServer.startOnce();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals(100, shadowOf(login).getLastRequestedPermission().requestCode);
        String[] asked = shadowOf(login).getLastRequestedPermission().requestedPermissions;
        assertNull(shadowOf(app).peekNextStartedService());

        int[] answer = new int[asked.length];
        java.util.Arrays.fill(answer, PackageManager.PERMISSION_DENIED);
        login.onRequestPermissionsResult(100, asked, answer);
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permissions_denied_msg), shadowOf(denied).getMessage().toString());
        assertNull(shadowOf(app).peekNextStartedService());

        shadowOf(app).grantPermissions(asked);
        java.util.Arrays.fill(answer, PackageManager.PERMISSION_GRANTED);
        login.onRequestPermissionsResult(100, asked, answer);
        List<String> started = new ArrayList<>();
        for (Intent i : shadowOf(app).getAllStartedServices()) started.add(i.getComponent().getClassName());
        assertEquals("[gps.LocationService, synchronization.SyncAgent]", started.toString());

        denied.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.isFinishing());
    }

    @Test
    public void gpsTrackingSavesEventsNotifiesAndBroadcasts() throws Exception {
        signInDriving(false);
        sync(); // brings the POIs

        shake();
        assertFalse(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // Driving into the depot POI (1|11) at 12 m/s heading east
        for (int i = 0; i < 4; i++) fix(25.6866, -100.3175 + i * 0.0002, 12f, 90f);
        assertEquals("7,23", events());
        String poiIn = Host.rows("SELECT Message FROM Tracker WHERE EventID = 23").get(0);
        assertTrue(poiIn, poiIn.startsWith("34,DEV") && poiIn.endsWith(",1|11"));

        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1500);
        assertEquals("AVL - GPS Started, PROV: gps", shadowOf(n).getContentTitle().toString());

        List<String> sent = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (i.getAction() != null && i.getAction().startsWith("tso.gps")) sent.add(i.getAction());
        assertTrue(sent.toString(), sent.contains(LocationService.BROADCAST_ACTION_MOVING));
        JSONObject last = new JSONObject(lastBroadcast(LocationService.BROADCAST_ACTION).getStringExtra("JSONParams"));
        assertEquals(23, last.getInt("EventID"));
        assertEquals(11, last.getInt("POI_EntityID"));
    }

    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (action.equals(i.getAction())) found = i;
        return found;
    }

    @Test
    public void trackingUploadSendsUnsentMessagesByUdp() throws Exception {
        signInDriving(false);
        int before = server.udpLines.size();
        shake();
        for (int i = 0; i < 4; i++) fix(25.70000001, -100.25, 9.5f, 271.4f);
        assertEquals("7", events());
        String message = Host.rows("SELECT Message FROM Tracker").get(0);
        assertTrue(Host.waitFor(() -> server.udpLines.subList(before, server.udpLines.size()).contains(message)));
        assertTrue(Host.waitFor(() -> Host.rows("SELECT ID FROM Tracker WHERE Uploaded = 0").isEmpty()));

        // The line: 34, device, event code, lat, lon, altitude, provider, accuracy, fix time (s), speed, heading, ignition, POI
        String[] f = message.split(",", -1);
        assertEquals(13, f.length);
        assertEquals(Registry.GetInstance().GetDeviceID(), f[1]);
        assertEquals("34|08|25.70000001|-100.25000000|540.00|0|5|9.50|271|0|",
                String.join("|", f[0], f[2], f[3], f[4], f[5], f[6], f[7], f[9], f[10], f[11], f[12]));
        assertEquals(LocationService.currentBestLocation.getTime() / 1000, Long.parseLong(f[8]));
    }

    @Test
    public void dataSyncDownloadsUploadsExportsAndPurges() throws Exception {
        signIn();
        // An error logged long ago (the purge drops it) and a picture taken with the app
        ConnectionManager conn = new ConnectionManager();
        conn.GetConnection();
        conn.sqliteDBInstance.execSQL("INSERT INTO ExceptionsLog (GUID, Method, ClassName, Message, Uploaded, UpdatedOn) VALUES ('old', 'm', 'c', 'x', 1, '2020-01-01 00:00:00')");
        beBinary picture = new beBinary();
        picture.GUID = "b7f1c2d4";
        picture.TypeID = beBinary.enumBinaryType.PICTURE;
        picture.CompanyID = 7;
        picture.Entity = 3;
        picture.EntityGUID = "wo-77";
        picture.Bytes = new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        assertTrue(picture.WriteBinaryFile());
        assertTrue(new daBinaries().SaveBinary(picture));

        // First sync: downloads every page (SyncObjects, Users, POIs), runs the POIs module, purges
        sync();
        assertEquals(13, Host.rows("SELECT ID FROM SyncObjects UNION ALL SELECT ID FROM Users UNION ALL SELECT ID FROM POIs").size());
        assertTrue(shadowOfAlarm("POIs_MONITORING"));
        assertEquals("[]", Host.rows("SELECT GUID FROM ExceptionsLog WHERE GUID = 'old'").toString());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("LastMaintenance", 0) > 0);

        // Second sync: the picture goes to S3 and its record, the logged errors and actions to the server
        new daMobileActions().CreateMobileAction(action(7));
        sync();
        String device = Registry.GetInstance().GetDeviceID();
        assertEquals("[" + device + "|b7f1c2d4.PNG|1]", Host.rows("SELECT RepositoryFolder, FileName, Exported FROM Binaries").toString());
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3}, SyncApi.s3Objects.get("fleet-binaries/" + device + "/b7f1c2d4.PNG"));
        assertEquals("wo-77", uploads("Binaries").get(0).getJSONObject("Row").getString("EntityGUID"));
        JSONObject action = uploads("MobileActions").get(0);
        assertEquals("REST|7|" + device, action.getString("Via") + "|" + action.getJSONObject("Row").getString("ActionID") + "|" + action.getString("DeviceID"));
        assertEquals("[]", Host.rows("SELECT GUID FROM MobileActions WHERE Uploaded = 0 UNION SELECT GUID FROM Binaries WHERE Uploaded = 0").toString());
    }

    private static beMobileAction action(int actionID) {
        beMobileAction a = new beMobileAction();
        a.GUID = java.util.UUID.randomUUID().toString();
        a.AppID = 45;
        a.CompanyID = 7;
        a.UserID = 101;
        a.ActionID = actionID;
        a.JSONAction = "{}";
        a.DeviceID = Registry.GetInstance().GetDeviceID();
        return a;
    }

    @Test
    public void broadcastsAndLogout() throws Exception {
        signIn();
        sync();
        // Boot: the app starts again and the tracking service records the boot
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Host.startServices();
        assertEquals("19", events());
        // Ignition on with no screen open: the toast comes from the application, the event is saved
        LocationService.GetInstance().onIgnitionChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.ignition_on), Host.lastToast());
        assertEquals("1", events());
        // Power connected (a broadcast without extras)
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Registry.GetInstance().GetAttributeAsBoolean("IsCharging"));
        // GPS switched off, then on
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("15,16", events());

        // Logout: the action goes to the server, the session is cleared, the launcher opens
        Registry.GetInstance().Logout(new JSONObject().put("LoggedToOtherDevice", true));
        assertTrue(Host.waitFor(() -> !uploads("MobileActions").isEmpty()));
        JSONObject row = uploads("MobileActions").get(0).getJSONObject("Row");
        assertEquals("2|" + new JSONObject("{ \"userID\": 101, \"driverID\": -1 }"), row.getString("ActionID") + "|" + new JSONObject(row.getString("JSONAction")));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("LoggedIn"));
        assertEquals(-1, Registry.GetInstance().GetAttributeAsInt("UserID"));
        Intent launch;
        do {
            launch = shadowOf(app).getNextStartedActivity();
        } while (!LaunchActivity.class.getName().equals(launch.getComponent().getClassName()));
        assertTrue(launch.getStringExtra("JSONParams").contains("LoggedToOtherDevice"));
        // The delayed stop of the sync service
        fireAlarm("SYNC_STOPSERVICE");
        assertEquals(beSyncInfo.enumSyncStatus.STOPED, SyncAgent.GetInstance().SYNCSTATUS);
    }

    /** A server reply read in under a millisecond is measured, not a division by zero that fails the call. */
    @Test
    public void networkFiguresOfAnInstantReply() throws Exception {
        Registry.GetInstance().calculateInfoNetwork(0, 5000, true);
        assertTrue(new utilities.Utilities().GetDeviceInfo().getDouble("DownKbps") > 0);
    }

    /** A server reply read while the device reports no active network is kept, not turned into a failure. */
    @Test
    public void replyReadWithNoActiveNetwork() throws Exception {
        signIn();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tracking.solutions.tsofleetbase.bussines.OperationLogic logic = new tracking.solutions.tsofleetbase.bussines.OperationLogic();
        List<?> units = logic.getUnitsInfo(Registry.GetInstance().GetAttributeAsString("Token"), "");
        assertEquals(synchronization.beRestCallResult.enumErrorCode.OK, logic.result.ErrorCode);
        assertFalse(units.isEmpty());
    }

    /** The error log keeps UTC times in a half-hour zone, and the periodic purge keeps the errors of the last 8 hours east of UTC. */
    @Test
    public void errorLogTimesAreUtcInAnyZone() throws Exception {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        try {
            java.text.SimpleDateFormat utc = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
            exceptions.ExceptionManager.Publish(new Exception("Disk full"), "Camera", "Save");
            long logged = utc.parse(Host.rows("SELECT UpdatedOn FROM ExceptionsLog").get(0)).getTime();
            assertTrue(Math.abs(System.currentTimeMillis() - logged) < 60000);

            java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Tokyo"));
            assertTrue(new synchronization.brSync().Maintenance());
            assertEquals("[Camera|Save]", Host.rows("SELECT ClassName, Method FROM ExceptionsLog").toString());
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    /** A maintenance that cannot run is reported, not passed over in silence. */
    @Test
    public void maintenanceWithoutADatabaseIsReported() throws Exception {
        applySettings("pref_showToast", true);
        Registry.GetInstance().SetAttribute("DBConstructor", "");
        assertFalse(new synchronization.brSync().Maintenance());
        assertEquals("Class: daSync\nMethod: Maintenance\nMessage: Exception: DBConstructor was not configured in the registry", Host.lastToast());
    }

    /** A picture's GPS fix is saved whole, its accuracy too. */
    @Test
    public void binaryKeepsItsGpsAccuracy() throws Exception {
        beBinary picture = new beBinary();
        picture.GUID = "c3d9e0a1";
        picture.TypeID = beBinary.enumBinaryType.PICTURE;
        picture.EntityGUID = "wo-78";
        picture.Latitude = 25.6866;
        picture.Longitude = -100.3175;
        picture.Accuracy = 4.5;
        assertTrue(new daBinaries().SaveBinary(picture));
        assertEquals(4.5, new daBinaries().GetBinary("c3d9e0a1").Accuracy, 0);
    }

    @Test
    public void errorLogSavesPublishesAndUploads() throws Exception {
        signIn();
        sync();
        applySettings("pref_showToast", true);
        // A Wi-Fi state broadcast without its network info fails in MainReceiver
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[MainReceiver|onReceive]", Host.rows("SELECT ClassName, Method FROM ExceptionsLog").toString());
        assertTrue(Host.lastToast(), Host.lastToast().startsWith("Class: MainReceiver\nMethod: onReceive\nMessage: Exception: "));

        sync();
        JSONObject logged = uploads("ExceptionsLog").get(0).getJSONObject("Row");
        assertEquals("MainReceiver|onReceive|101", logged.getString("ClassName") + "|" + logged.getString("Method") + "|" + logged.getString("UserID"));
        assertEquals("[]", Host.rows("SELECT GUID FROM ExceptionsLog WHERE Uploaded = 0").toString());
    }

    @Test
    public void trackingEventThresholds() throws Exception {
        signInDriving(true);
        beLocationSettings s = LocationService.Settings;
        s.IdleLimit = 300;
        s.MoveMinTime = 300;
        s.TravelStopMinTime = 300;
        s.FrecuencyTurnByTurn = 1;
        s.FrecuencyMoving = 3600000;
        s.FrecuencyStop = 3600000;
        double lat = 25.60;
        shake();
        for (int i = 0; i < 3; i++) fix(lat, -100.2, 0f, 0f);
        // Idling: stopped with the ignition on for IdleLimit
        fix(lat, -100.2, 0f, 0f);
        assertEquals("", events());
        pause(300);
        fix(lat, -100.2, 0f, 0f);
        assertEquals("4", events());
        // Motion: above MoveMinSpeed (not at it) for MoveMinTime; idling ends
        fix(lat, -100.2, s.MoveMinSpeed, 0f);
        fix(lat, -100.2, 3f, 0f);
        fix(lat, -100.2, 3f, 0f);
        assertEquals("", events());
        pause(300);
        fix(lat, -100.2, 3f, 90f);
        assertEquals("7,5", events());
        // Speeding: at SpeedLimit, and below it again
        fix(lat, -100.2, 29.05f, 90f);
        fix(lat, -100.2, s.SpeedLimit, 90f);
        fix(lat, -100.2, 20f, 90f);
        assertEquals("9,10", events());
        // Turns: 24 degrees no, 25 yes; across north 10 degrees either way no, 25 yes
        fix(lat, -100.2, 20f, 114f);
        assertEquals("", events());
        fix(lat, -100.2, 20f, 139f);
        assertEquals("20", events());
        fix(lat, -100.2, 20f, 355f);
        events();
        fix(lat, -100.2, 20f, 5f);
        fix(lat, -100.2, 20f, 355f);
        assertEquals("", events());
        fix(lat, -100.2, 20f, 20f);
        assertEquals("20", events());
        // Periodic while moving: FrecuencyMoving after the last event
        s.FrecuencyMoving = 300;
        fix(lat, -100.2, 20f, 20f);
        pause(300);
        fix(lat, -100.2, 20f, 20f);
        assertEquals("3", events());
        // Stop: at or below MoveMinSpeed for TravelStopMinTime
        fix(lat, -100.2, 1f, 20f);
        assertEquals("", events());
        pause(300);
        fix(lat, -100.2, 1f, 20f);
        assertEquals("8", events());
        // Heartbeat while stopped (idling off): FrecuencyStop after the last event
        s.IdleLimit = 0;
        s.FrecuencyStop = 300;
        pause(300);
        fix(lat, -100.2, 0f, 20f);
        assertEquals("0", events());

        // The idling and sync alarms are kept apart: stopping one leaves the other
        s.HasIgnition = true;
        LocationService.GetInstance().StartTimer_Idling();
        assertTrue(shadowOfAlarm("IDLING") && shadowOfAlarm("SYNC_TIMER"));
        LocationService.GetInstance().StopTimer_Idling();
        assertTrue(!shadowOfAlarm("IDLING") && shadowOfAlarm("SYNC_TIMER"));

        // The current location keeps the best (GPS) fix
        Location best = LocationService.currentBestLocation;
        assertEquals(lat, LocationService.GetInstance().GetCurrentLocation().Latitude, 0);
        assertEquals(best, LocationService.currentBestLocation);
    }

    /** A lookup of the position leaves tracking's updates on; the service's end releases them. */
    @Test
    public void trackingUpdatesStayThroughLookupsAndEndWithTheService() throws Exception {
        signInDriving(false);
        shake();
        fix(25.70, -100.25, 9.5f, 271.4f);
        LocationService gps = LocationService.GetInstance();
        assertEquals(25.70, gps.GetCurrentLocation().Latitude, 0);
        assertFalse(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        // Tracking switched off: the service's next start stops it, and Android destroys it
        LocationService.Settings.TrackingOn = false;
        Registry.GetInstance().StartGPSService();
        Host.startServices();
        assertTrue(shadowOf(gps).isStoppedBySelf());
        gps.onDestroy();
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertFalse(shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).hasListener(gps));
    }

    /** A POI entered in its direction is reported when the first readings inside it carry no bearing. */
    @Test
    public void poiWithHeadingEnteredBeforeTheBearingIsKnown() throws Exception {
        signInDriving(false);
        sync(); // brings the POIs
        shake();
        // Into the POI 1|12 (entered heading east) at 12 m/s
        for (int i = 0; i < 4; i++) fix(25.6502, -100.2896 + i * 0.0002, 12f, null);
        assertEquals("7", events());
        fix(25.6502, -100.2886, 12f, 90f);
        fireAlarm("POIs_MONITORING");
        assertEquals("23", events());
    }

    /** The reading buffer gives its readings back oldest first. */
    @Test
    public void readingBufferGivesBackTheOldestFirst() {
        gps.CircularBuffer buffer = new gps.CircularBuffer(3);
        buffer.insert("a");
        assertEquals("a", buffer.delete());
        for (String s : new String[] {"b", "c", "d", "e"}) buffer.insert(s);
        assertEquals("c", buffer.delete());
        buffer.insert("f");
        assertEquals("d|e|f", buffer.delete() + "|" + buffer.delete() + "|" + buffer.delete());
    }

    @Test
    public void syncUpdatesRowsFallsBackToSoapAndWaitsForNetwork() throws Exception {
        signIn();
        sync();
        // A row already present is updated, not inserted again
        synchronized (server.data) {
            server.data.getJSONArray("syncPOIs").getJSONObject(0).put("Radius", 175);
        }
        sync();
        assertEquals("[175|5]", Host.rows("SELECT (SELECT Radius FROM POIs WHERE ID = 501), COUNT(1) FROM POIs").toString());

        // The REST service cannot be reached: the upload goes to the SOAP web service
        Registry.GetInstance().coreAppInfo.SetRestUrl("http://127.0.0.1:9/");
        new daMobileActions().CreateMobileAction(action(5));
        sync();
        Registry.GetInstance().coreAppInfo.SetRestUrl("http://rest.service-two.example/");
        assertEquals("SOAP", uploads("MobileActions").get(0).getString("Via"));

        // No network: nothing is sent, the rows stay unsent
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
            cm.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, false, NetworkInfo.State.DISCONNECTED));
        cm.setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        int lines = server.udpLines.size();
        new daMobileActions().CreateMobileAction(action(6));
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("15", events());
        SyncAgent.GetInstance().SyncNowInThread();
        Host.settle();
        assertEquals(lines, server.udpLines.size());
        assertEquals(1, uploads("MobileActions").size());
        assertEquals(2, Host.rows("SELECT GUID FROM MobileActions WHERE Uploaded = 0 UNION ALL SELECT ID FROM Tracker WHERE Uploaded = 0").size());

        // The connection returns: the data sync and the UDP upload run again and send the rows
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        cm.setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        fireAlarm("SYNCUDP_TIMER");
        sync();
        assertTrue(Host.waitFor(() -> Host.rows("SELECT GUID FROM MobileActions WHERE Uploaded = 0 UNION ALL SELECT ID FROM Tracker WHERE Uploaded = 0").isEmpty()));
        assertEquals(2, uploads("MobileActions").size());
    }
}
