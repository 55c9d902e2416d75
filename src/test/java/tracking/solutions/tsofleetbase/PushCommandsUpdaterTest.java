/*
 * Drives the app's push and remote-command handling under Robolectric and checks each effect where
 * it lands: the stub server's device record, the default shared preferences, the notification
 * manager, the download manager, toasts and the app's SQLite tables. Each test starts signed in
 * with services running. push() hands a Bundle to the messaging client, idles the main looper and
 * starts the requested services. command() wraps a typed command in a typ "2" push and blocks
 * until its Commands row exists. The updater tests stand in for the download manager and package
 * installer through download() and install(), so download(n) must follow the command that queues
 * the n-th request.
 */
package tracking.solutions.tsofleetbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import dataaccess.ConnectionManager;
import general.Registry;
import gps.LocationService;
import log.LogPublisher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.FleetServer;
import support.Host;

/** Jobs 27 to 30: push registration, push messages, remote commands and the app updater. */
@RunWith(RobolectricTestRunner.class)
public class PushCommandsUpdaterTest {

    /**
     * download() asserts that every queued request targets this URL, and update() writes it into
     * the command value, so the two must agree.
     */
    private static final String PACKAGE_URL = "http://updates.fleet-api.example/tsofleetbase-1.1.apk";
    private FleetServer server;
    private Application app;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        // The returned server's data is what device() reads back after the app has reported to it.
        server = Host.prepare();
        app = RuntimeEnvironment.getApplication();
        // the messaging host holds the permission the app's receiver asks of the sender
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        // the device's notification sound
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI), new ShadowMediaPlayer.MediaInfo(800, 0));
        // main is the activity whose started intents the updater test inspects for the installer
        // launch.
        main = Host.signIn("dispatch", "fleet2024");
        Host.startServices();
    }

    /** The messaging host delivers a push; Android starts the service the receiver asked for. */
    private void push(String typ, String title, String msg, String exp) throws Exception {
        // Keys typ, title, msg and the optional exp form the push payload; with exp null the key
        // is left out entirely, which is how a push with no expiry is sent.
        Bundle data = new Bundle();
        data.putString("typ", typ);
        data.putString("title", title);
        data.putString("msg", msg);
        if (exp != null) data.putString("exp", exp);
        // Delivery only reaches the receiver once the main looper runs, and the service it asks
        // for only runs after startServices, so these three steps must stay in this order.
        GoogleCloudMessaging.getInstance(app).deliverMessage(data);
        shadowOf(Looper.getMainLooper()).idle();
        Host.startServices();
    }

    /** A remote command (typ 2) pushed with this GUID; waits until it is saved in Commands. */
    private void command(String guid, int type, String value) throws Exception {
        push("2", guid, new JSONObject().put("cmd", type).put("val", value).toString(), null);
        // Waiting for the row proves the command was received and stored; the extra idle
        // afterwards lets toasts and other main-thread effects of running it post before the
        // caller asserts.
        assertTrue(Host.waitFor(() -> !Host.rows("SELECT 1 FROM Commands WHERE CommandGUID = ?", guid).isEmpty()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject device() throws Exception {
        // Reads under the lock on server.data, the same monitor the tests take when editing it,
        // and re-parses the match so the caller holds a copy; null when no device has this
        // device's ID.
        synchronized (server.data) {
            String id = Registry.GetInstance().GetDeviceID();
            for (int i = 0; i < server.data.getJSONArray("devices").length(); i++)
                if (server.data.getJSONArray("devices").getJSONObject(i).getString("DeviceID").equals(id))
                    return new JSONObject(server.data.getJSONArray("devices").getJSONObject(i).toString());
        }
        return null;
    }

    private Notification notification() {
        // The notification posted under id 1504, or null while none has been posted; a later push
        // reusing the id replaces it.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1504);
    }

    private String prefs(String... keys) {
        StringBuilder sb = new StringBuilder();
        // Values are joined with "|" in key order and a missing key prints as "null", so
        // prefs("LoggedIn", "ForceOnlineLogin") after a logout reads "null|true".
        for (String k : keys) sb.append(sb.length() == 0 ? "" : "|").append(PreferenceManager.getDefaultSharedPreferences(app).getAll().get(k));
        return sb.toString();
    }

    @Test
    public void pushRegistrationSendsTheTokenToTheServer() throws Exception {
        String deviceID = Registry.GetInstance().GetDeviceID();
        String token = GoogleCloudMessaging.getInstance(app).register("000000000000");
        // The token only shows up in the server's device record if the app sent it after
        // registering, so this waits on the server rather than on the app.
        assertTrue(Host.waitFor(() -> token.equals(device().optString("PushToken"))));
        assertEquals(token + "|" + deviceID, prefs("GCMToken", "DeviceID"));
        assertEquals("1", device().getString("Platform"));
    }

    @Test
    public void pushMessageShowsANotificationOrRunsACommand() throws Exception {
        push("1", "Dispatch", "Return to the depot", null);
        assertTrue(Host.waitFor(() -> notification() != null));
        // Title and text come from the push's title and msg fields.
        assertEquals("Dispatch|Return to the depot", shadowOf(notification()).getContentTitle() + "|" + shadowOf(notification()).getContentText());
        // Tapping the notification is expected to open MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());
        // a device without a notification sound shows it too
        ShadowMediaPlayer.resetStaticState();
        push("1", "Dispatch", "Fuel at the next stop", null);
        // The same notification id is reused, so the test waits for the text to change to the
        // second message rather than for any notification.
        assertTrue(Host.waitFor(() -> "Fuel at the next stop".equals(String.valueOf(shadowOf(notification()).getContentText()))));

        command("c-1", 11, "hello");
        assertEquals("Testing SMS receiver: hello", Host.lastToast());
        // Columns are listed in the SELECT order; Processed 1 shows the test command ran, and 101
        // matches the UserID the other tests use for the signed-in user.
        assertEquals("[11|hello|2|101|1]", Host.rows("SELECT CommandTypeID, Command, Source, UserID, Processed FROM Commands").toString());
    }

    @Test
    public void remoteCommandsPointTrackingAtAnotherServer() throws Exception {
        // IP and port arrive as two separate commands, and the final address must reflect both:
        // the live static settings and the persisted preferences.
        command("c-ip", 7, "127.0.0.2");
        command("c-port", 8, "10600");
        assertEquals("Server Port was changed to: 10600", Host.lastToast());
        assertEquals("127.0.0.2:10600", LocationService.Settings.ServerIP + ":" + LocationService.Settings.ServerPort);
        assertEquals("127.0.0.2|10600", prefs("pref_serverIP", "pref_serverPort"));
        assertEquals("[c-ip|1, c-port|1]", Host.rows("SELECT CommandGUID, Processed FROM Commands").toString());
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** The host's part of the n-th download: fetches the file, writes it where asked and marks it done. */
    private File download(int n) throws Exception {
        // Waits until the app has queued n requests; requests are indexed from zero, so the n-th
        // is at n - 1.
        assertTrue(Host.waitFor(() -> downloads().getRequestCount() == n));
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(n - 1));
        assertEquals(PACKAGE_URL, request.getUri().toString());
        File file = new File(request.getDestination().getPath());
        // Copies the file from the URL to the destination the app chose, in 4096-byte chunks until
        // read returns no more bytes, which is the work the real download manager would do.
        try (InputStream in = new URL(request.getUri().toString()).openStream(); FileOutputStream out = new FileOutputStream(file)) {
            byte[] b = new byte[4096];
            for (int r; (r = in.read(b)) > 0; ) out.write(b, 0, r);
        }
        // Only a successful status lets the app go on to show the new-version notice.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        return file;
    }

    private String update(int versionCode) throws Exception {
        // The key spelling instalationFileURL is kept as the app reads it.
        return new JSONObject().put("versionCode", versionCode).put("instalationFileURL", PACKAGE_URL).toString();
    }

    /** The host's package installer: the new version replaces the installed one. */
    private void install(int versionCode, String versionName) throws Exception {
        // Editing the package manager's stored package info changes the version the app reads back
        // for its own package.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionCode = versionCode;
        info.versionName = versionName;
    }

    /** The new-version notice, once shown */
    private AlertDialog notice() throws Exception {
        // Only a dialog titled "New version available" counts, so an earlier unrelated alert does
        // not satisfy the wait.
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "New version available".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void appUpdateDownloadsNotifiesInstallsAndReports() throws Exception {
        // versionCode 2 is above the installed version 1, so the app downloads the package.
        command("u-1", 4, update(2));
        File file = download(1);
        AlertDialog notice = notice();
        assertEquals("A new version of the app is ready to install.", shadowOf(notice).getMessage().toString());
        Host.save(notice.getWindow().getDecorView(), new File("target/partG-update-notice.png"));
        // Accepting the notice is what launches the installer intent checked below.
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent installer = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + "|" + file.toURI().getPath() + "|application/vnd.android.package-archive",
                installer.getAction() + "|" + installer.getData().getPath() + "|" + installer.getType());
        // The updater's status and downloaded file path are persisted, so the install step can be
        // resumed later.
        assertEquals("4|" + file.getPath(), prefs("UPDATER_STATUS", "UPDATER_FILE"));

        // Installed: the server, still sending the update, is told the version and the file goes
        install(2, "1.1");
        // The server still sends the same update, but now that version 2 is installed the app
        // reports 1.1 instead of downloading, deletes the file and resets the status to "0".
        command("u-2", 4, update(2));
        assertTrue(Host.waitFor(() -> "1.1".equals(device().optString("AppVersion"))));
        assertTrue(Host.waitFor(() -> !file.exists() && "0".equals(prefs("UPDATER_STATUS"))));
    }

    @Test
    public void updateToTheInstalledVersionAndFailedDownload() throws Exception {
        // The installed version (1) is already current: nothing is downloaded, the server hears the version
        command("u-0", 4, update(1));
        assertTrue(Host.waitFor(() -> "1.0".equals(device().optString("AppVersion")) && "0".equals(prefs("UPDATER_STATUS"))));
        assertEquals(0, downloads().getRequestCount());

        // A failed download is logged and downloaded again
        command("u-1", 4, update(2));
        assertTrue(Host.waitFor(() -> downloads().getRequestCount() == 1));
        // Failing the first request makes the app log the failure and queue a second request for
        // the same URL.
        shadowOf(downloads().getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
        assertTrue(Host.waitFor(() -> downloads().getRequestCount() == 2));
        assertEquals("[Run|The download of tsofleetbase-1.1.apk failed]", Host.rows("SELECT Method, Message FROM ExceptionsLog").toString());
        // The retried request is completed normally and must still lead to the notice.
        download(2);
        notice();
    }

    @Test
    public void eachCommandType() throws Exception {
        // APP_COMMAND: this app names no command class
        command("a", 0, "refresh");
        assertEquals("The application does not have command class defined, Command: refresh", Host.lastToast());
        // DB_SCRIPT: runs the SQL; a failing script is not processed
        command("b", 1, "INSERT INTO Settings (SettingID, CompanyID, UserID, Value, UpdatedOn) VALUES ('Shift', 7, 101, 'nights', '2024-05-01')");
        // NoTable does not exist, so this script fails and its row stays at Processed 0.
        command("b2", 1, "DELETE FROM NoTable");
        assertEquals("[Shift|nights]", Host.rows("SELECT SettingID, Value FROM Settings").toString());
        // PUSH_NOTIFICATION: shown as a push of type 1
        command("c", 2, new JSONObject().put("typ", "1").put("title", "Shift").put("msg", "Starts at 6").toString());
        // The notification command starts a service that only runs here.
        Host.startServices();
        assertTrue(Host.waitFor(() -> notification() != null));
        assertEquals("Shift|Starts at 6", shadowOf(notification()).getContentTitle() + "|" + shadowOf(notification()).getContentText());
        // SHOW_TOAST: "0" or "1" only
        command("d", 5, "yes");
        assertEquals("Wrong format on command SHOW_TOAST yes", Host.lastToast());
        command("d2", 5, "1");
        assertTrue(LogPublisher.showToast);
        assertEquals("true", prefs("pref_showToast"));
        // showToast is static, so it is set back to keep later toasts and tests unaffected.
        LogPublisher.showToast = false;
        // TRACKING_ON off: the GPS stops
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS requests exist before the command, proving tracking was on when it arrived.
        assertFalse(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        command("f", 9, "0");
        assertEquals("false", prefs("pref_trackingOn"));
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // ACCELEROMETER
        command("g", 10, "0");
        assertEquals("Use accelerometer has been changed to false", Host.lastToast());
        assertFalse(LocationService.Settings.UseAccelerometerWhenAvailable);
        // a, b2 and d stay unprocessed: no command class, a failing script and a malformed value.
        assertEquals("[a|0, b|1, b2|0, c|1, d|0, d2|1, f|1, g|1]", Host.rows("SELECT CommandGUID, Processed FROM Commands").toString());

        // LOGOUT of this user: signed out, and the user must sign in online next time
        ConnectionManager conn = new ConnectionManager();
        conn.GetConnection();
        // INSERT OR IGNORE makes sure user 101 has a row for the logout command to flag, without
        // failing if sign-in already stored one.
        conn.sqliteDBInstance.execSQL("INSERT OR IGNORE INTO Users (ID, CompanyID, FirstName, TimeZone, UpdatedOn) VALUES (101, 7, 'Dana', 'UTC', '2024-05-01')");
        command("h", 3, "101");
        assertEquals("[1]", Host.rows("SELECT ForceOnlineLogin FROM Users WHERE ID = 101").toString());
        assertEquals("null|true", prefs("LoggedIn", "ForceOnlineLogin"));
        Intent launch;
        // Skips other started activities until the LaunchActivity launch; the logout may start
        // more than one screen.
        do {
            launch = shadowOf(app).getNextStartedActivity();
        } while (!LaunchActivity.class.getName().equals(launch.getComponent().getClassName()));
        assertEquals("{\"LoggedToOtherDevice\":true}", launch.getStringExtra("JSONParams"));
    }

    /** DELETE_DATABASE for this device: the database starts again empty, the next sign-in is online, the session ends. */
    @Test
    public void deleteDatabaseCommand() throws Exception {
        // Storing a first command means the final single-row check proves the database was
        // emptied.
        command("t-1", 11, "first");
        // cmd 6 carries this device's own ID, so the delete applies to this device.
        push("2", "e", new JSONObject().put("cmd", 6).put("val", Registry.GetInstance().GetDeviceID()).toString(), null);
        // the database is read once the command has deleted it and logged out
        assertTrue(Host.waitFor(() -> "null|true".equals(prefs("LoggedIn", "ForceOnlineLogin"))));
        assertTrue(Host.waitFor(() -> !Host.rows("SELECT 1 FROM Commands WHERE CommandGUID = 'e'").isEmpty()));
        assertEquals("[e|1]", Host.rows("SELECT CommandGUID, Processed FROM Commands").toString());
    }

    @Test
    public void duplicateExpiredAndUndefinedCommandsRunNothing() throws Exception {
        command("t-1", 11, "first");
        // The same GUID again must not be run or stored a second time.
        push("2", "t-1", new JSONObject().put("cmd", 11).put("val", "again").toString(), null);
        // expired a minute ago
        push("1", "Old", "Expired", String.valueOf(System.currentTimeMillis() / 1000 - 60));
        push("2", "x-1", new JSONObject().put("cmd", 99).put("val", "?").toString(), null);
        assertTrue(Host.waitFor(() -> "The command type 99=? is undefined".equals(Host.lastToast())));
        // Lets any remaining work finish before asserting that nothing else happened.
        Host.settle();
        assertNull(notification());
        // Only the original t-1 row with its first value remains.
        assertEquals("[t-1|first]", Host.rows("SELECT CommandGUID, Command FROM Commands").toString());
    }
}
