package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.FleetServer;
import tracking.solutions.tsofleetbase.Login;
import tracking.solutions.tsofleetbase.R;

/** The host's part of a run (Android's and the user's), shared by the start and the tests. */
public final class Host {

    private Host() {
    }

    /** Starts the replacement server (once per JVM) and grants the manifest's permissions. */
    public static FleetServer prepare() throws Exception {
        FleetServer server = FleetServer.startOnce();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        return server;
    }

    /** Runs the main looper, giving the app's background tasks time, until the condition holds (10 s at most). */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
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

    /** Hands the finished activity's result back to the activity (or its fragment) that asked for it. */
    public static void returnResult(Activity caller, Intent request, Activity finished) {
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Signs in through the Login screen and returns the screen it opens. */
    public static Activity signIn(String user, String password) throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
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
