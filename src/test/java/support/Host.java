package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.GpsStatus;
import android.location.ILocationManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import general.CoreAppInfo;
import general.Registry;
import gps.LocationService;
import gps.beLocationSettings;
import log.LogPublisher;
import stubserver.FleetServer;
import synchronization.SyncAgent;
import tracking.solutions.tsofleetbase.Login;
import tracking.solutions.tsofleetbase.R;

/** The host's part of a run (Android's and the user's), shared by the start and the tests. */
public final class Host {

    private Host() {
    }

    /** A fresh device (see device()), the replacement server (started once per JVM) and the manifest's permissions granted. */
    public static FleetServer prepare() throws Exception {
        device();
        FleetServer server = FleetServer.startOnce();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        return server;
    }

    /** Runs the main looper, giving the app's background tasks time, until the condition holds (30 s at most). */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** Lets the main looper and background tasks run for a while. */
    public static void settle() throws Exception {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity to start another one and starts it, as Android would. */
    public static Activity next(Activity from) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (next[0] == null) return null;
        return start(next[0]);
    }

    /** The intent of the activity the caller started for a result (taken from both of the host's queues). */
    public static Intent nextRequest(Activity caller) {
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).getNextStartedActivity();
        return request;
    }

    /** Hands the finished activity's result back to the activity (or its fragment) that asked for it. */
    public static void returnResult(Activity caller, Intent request, Activity finished) {
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static Application deviceApp;

    /**
     * This test's device and process: Robolectric keeps statics between tests, so they start as in a
     * new process; the device has an Android id, and its location service accepts GpsStatus
     * listeners, as it does for this app (it targets API 23; Robolectric refuses them above API 30).
     */
    public static void device() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (app == deviceApp) return;
        deviceApp = app;
        for (ServiceController<? extends Service> s : services.values()) {
            try {
                s.destroy();
            } catch (RuntimeException leftOver) {
                // a service of the previous test's app
            }
        }
        services.clear();
        setStatic(SyncAgent.class, "syncAgent", null);
        setStatic(LocationService.class, "gpsAgent", null);
        setStatic(Registry.class, "transferUtility", null);
        setStatic(Registry.class, "s3Client", null);
        LocationService.Settings = new beLocationSettings();
        SyncAgent.Frequency_Sync = 5 * 60000;
        LocationService.currentBestLocation = null;
        LocationService.Temp_GpsEvent = null;
        LogPublisher.showToast = false;
        // the tracking server's address points at this machine (the replacement server's UDP port); the
        // app's start-up applies its settings to the fresh statics, as in a new process (where the log's
        // toasts start off: the app's creation stored the previous test's choice)
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_serverIP", "127.0.0.1")
                .putBoolean("pref_showToast", false).commit();
        ((CoreAppInfo) Registry.GetInstance().coreAppInfo).ApplySettings();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1d0c3e9b7f2468");
        shadowOf(app).setSystemService(Context.LOCATION_SERVICE, new DeviceLocationManager(app));
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static class DeviceLocationManager extends LocationManager {
        DeviceLocationManager(Context context) throws Exception {
            super(context, service(context));
        }

        private static ILocationManager service(Context context) throws Exception {
            Field f = LocationManager.class.getDeclaredField("mService");
            f.setAccessible(true);
            return (ILocationManager) f.get(context.getSystemService(Context.LOCATION_SERVICE));
        }

        @Override
        public boolean addGpsStatusListener(GpsStatus.Listener listener) {
            return true;
        }

        @Override
        public void removeGpsStatusListener(GpsStatus.Listener listener) {
        }
    }

    /** Android's part: creates (once) and starts each service the app asked for. */
    public static void startServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> s = services.get(cls);
            if (s == null) {
                s = Robolectric.buildService(cls, i).create();
                services.put(cls, s);
            }
            s.withIntent(i).startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in through the Login screen (its services running, as Android starts them) and returns the screen it opens. */
    public static Activity signIn(String user, String password) throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        startServices();
        ((EditText) login.findViewById(R.id.editLogin)).setText(user);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        shadowOf(login).clickMenuItem(R.id.loginButton);
        return next(login);
    }

    /** Taps the options-menu item with this title, as the user does on the action bar. */
    public static void clickMenu(Activity activity, String title) {
        android.view.Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Taps a row of a list. */
    public static void clickRow(android.widget.ListView list, int position) throws Exception {
        waitFor(() -> list.getChildCount() > position);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    /** The text of the newest toast (the app's toasts use a custom view), or null. */
    public static String lastToast() {
        android.widget.Toast t = ShadowToast.getLatestToast();
        if (t == null) return null;
        if (t.getView() != null) {
            List<String> texts = texts(t.getView());
            return texts.isEmpty() ? "" : String.join(" ", texts);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** The visible texts under a view, hints in brackets. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String s = t.getText().toString();
            if (s.isEmpty() && t.getHint() != null) s = "[" + t.getHint() + "]";
            if (!s.isEmpty()) out.add(s);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** The app database's rows for a query, each as its columns joined by "|". */
    public static List<String> rows(String sql, String... args) throws Exception {
        dataaccess.ConnectionManager conn = new dataaccess.ConnectionManager();
        conn.GetConnection();
        List<String> out = new ArrayList<>();
        try (android.database.Cursor c = conn.sqliteDBInstance.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) sb.append(i == 0 ? "" : "|").append(c.getString(i));
                out.add(sb.toString());
            }
        }
        return out;
    }

    /** Draws the view (laid out at 480x800) into a PNG. */
    public static void save(View root, File png) throws Exception {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
