package tracking.solutions.tsofleetbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void withoutSavedLoginHandsOverToLogin() {
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        Intent next = shadowOf(launch.get()).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertTrue(launch.get().isFinishing());

        Login login = Robolectric.buildActivity(Login.class, next).setup().get();
        assertTrue(login.findViewById(R.id.editLogin).isShown());
        assertTrue(login.findViewById(R.id.editPassword).isShown());
        assertTrue(login.findViewById(R.id.swcRemember).isShown());
    }
}
