package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.Host;
import tracking.solutions.tsofleetbase.LaunchActivity;

/**
 * The start: Robolectric is the Android host. It does the host's part only: starts the replacement
 * server, points the tracking server setting at this machine, grants the manifest's permissions (the
 * user's answer to the permission dialog), starts the launcher activity and each activity and service
 * the app asks for, then saves a PNG of the screen under target/ and prints its visible texts. Run it
 * with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.prepare();
        Activity current = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        for (int step = 0; step < 20; step++) {
            Host.startServices();
            Host.settle();
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) break;
            current = Host.start(next);
        }
        Host.settle();
        View root = current.getWindow().getDecorView();
        File png = new File("target/screen-" + current.getClass().getSimpleName() + ".png");
        Host.save(root, png);
        System.out.println("Screen: " + current.getClass().getName() + " (" + current.getTitle() + ")");
        System.out.println("Picture: " + png.getAbsolutePath());
        for (String text : Host.texts(root)) System.out.println("  " + text);
    }
}
