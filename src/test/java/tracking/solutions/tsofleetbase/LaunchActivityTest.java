/*
 * Checks, under Robolectric, which screen LaunchActivity hands over to at start-up: Login when
 * nothing is remembered, and MainActivity when a remembered pair is validated again. Each test
 * begins from Host.prepare(). Sign-ins go through the Login screen's fields and its menu button,
 * and the Registry singleton is read to confirm what the launch loaded.
 */
package tracking.solutions.tsofleetbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Switch;

import general.Registry;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import support.Host;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.prepare();
    }

    @Test
    public void withoutSavedLoginHandsOverToLogin() {
        // setup() drives create, start and resume, so any hand-over LaunchActivity makes at
        // start-up is already queued when the next line reads it.
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        Intent next = shadowOf(launch.get()).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        // LaunchActivity must finish itself once it has handed over to Login.
        assertTrue(launch.get().isFinishing());

        // Builds Login from the very intent LaunchActivity sent, so any extras it carried reach
        // the screen.
        Login login = Robolectric.buildActivity(Login.class, next).setup().get();
        assertTrue(login.findViewById(R.id.editLogin).isShown());
        assertTrue(login.findViewById(R.id.editPassword).isShown());
        assertTrue(login.findViewById(R.id.swcRemember).isShown());
    }

    /** Remember keeps the pair; the next launch validates it with the server and loads the session. */
    @Test
    public void rememberedLoginOpensMainScreenOnNextLaunch() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((android.widget.EditText) login.findViewById(R.id.editLogin)).setText("ops");
        ((android.widget.EditText) login.findViewById(R.id.editPassword)).setText("metric!9");
        ((Switch) login.findViewById(R.id.swcRemember)).setChecked(true);
        shadowOf(login).clickMenuItem(R.id.loginButton);
        assertEquals(MainActivity.class, Host.next(login).getClass());

        Registry r = Registry.GetInstance();
        // Clearing Units and Token leaves the second launch with no session in memory, so the
        // values checked below can only come from that launch validating the remembered pair
        // again.
        r.SetAttribute("Units", null);
        r.SetAttribute("Token", null);
        Activity main = Host.next(Robolectric.buildActivity(LaunchActivity.class).setup().get());
        assertEquals(MainActivity.class, main.getClass());
        // UserID 102 is the ops account; LoginTest expects 101 for dispatch.
        assertEquals(102, r.GetAttributeAsInt("UserID"));
        assertEquals(5, ((ArrayList<?>) r.GetAttribute("Units")).size());
        assertEquals(3, ((ArrayList<?>) r.GetAttribute("WorkOrderStatus")).size());
        assertEquals(2, ((ArrayList<?>) r.GetAttribute("LandmarkGroups")).size());
    }

    /** A sign-in without Remember keeps no credentials: the next launch opens Login with no error. */
    @Test
    public void signInWithoutRememberLaunchesLogin() throws Exception {
        assertEquals(MainActivity.class, Host.signIn("ops", "metric!9").getClass());
        // Counts toasts before the launch; an unchanged count afterwards means the launch showed
        // no error.
        int toasts = ShadowToast.shownToastCount();
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Host.settle();
        assertEquals(Login.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }
}
