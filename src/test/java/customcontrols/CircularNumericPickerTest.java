/*
 * Inflates the circular picker by class name with an attribute set carrying its maximunLimit,
 * places it in an activity and steps it with down/up touch pairs on either side of its centre. The
 * increment and decrement listeners read the selected value when they fire, so heard records both
 * the direction and the value after each step. The value stays within 0 and the limit. A tap that
 * would pass a limit leaves the value as it is and calls no listener.
 */
package customcontrols;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import support.Host;
import tracking.solutions.framework.R;

/** Job 37: the circular picker inflated with its maximunLimit attribute; taps on its halves step it. */
@RunWith(RobolectricTestRunner.class)
public class CircularNumericPickerTest {

    private CircularNumericPicker picker;
    /**
     * Grows over a whole test and is compared as one string at the end.
     */
    private final List<String> heard = new ArrayList<>();

    private void inflate(int limit) throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // createView with a full class name calls the view's (Context, AttributeSet) constructor,
        // which is where the limit is read.
        picker = (CircularNumericPicker) LayoutInflater.from(screen).createView("customcontrols.CircularNumericPicker", null,
                Robolectric.buildAttributeSet().addAttribute(R.attr.maximunLimit, String.valueOf(limit)).build());
        // The picker is placed in a FrameLayout set as content so it can be measured and laid out;
        // tap() needs its width and height.
        FrameLayout root = new FrameLayout(screen);
        root.addView(picker);
        screen.setContentView(root);
        // Reading getSelectedValue inside the listener gives the value after the step, for example
        // "+1" for the first step up from 0.
        picker.setOnIncrementListener(v -> heard.add("+" + picker.getSelectedValue()));
        picker.setOnDecrementListener(v -> heard.add("-" + picker.getSelectedValue()));
        Host.save(root, new File("target/screen-picker.png"));
    }

    /** A tap on the right (dx > 0) or left half of the circle, as the finger goes down. */
    private void tap(float dx) {
        // Offsets x from the horizontal centre by a quarter of the height. On a view 200 px high,
        // dx = 1 taps 50 px right of centre, and y stays on the vertical centre.
        float x = picker.getWidth() / 2f + dx * picker.getHeight() / 4f, y = picker.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0);
        picker.dispatchTouchEvent(down);
        MotionEvent up = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
        picker.dispatchTouchEvent(up);
    }

    @Test
    public void tapsStepTheValueAndTellTheListeners() throws Exception {
        inflate(5);
        // From 0 with limit 5: up, up, down gives 1, 2, 1.
        tap(1);
        tap(1);
        tap(-1);
        assertEquals(1, picker.getSelectedValue());
        // each listener hears the value after the step
        assertEquals("[+1, +2, -1]", heard.toString());
    }

    @Test
    public void pickerStopsAtItsLimits() throws Exception {
        inflate(2);
        // With limit 2, starting at 0: down is held at 0 and silent, up gives 1 then 2, and the
        // third up is held. Then down gives 1 then 0, and the last down is held.
        tap(-1);
        tap(1);
        tap(1);
        tap(1);
        assertEquals(2, picker.getSelectedValue());
        tap(-1);
        tap(-1);
        tap(-1);
        assertEquals(0, picker.getSelectedValue());
        // a step held at a limit tells no one
        assertEquals("[+1, +2, -1, -0]", heard.toString());
    }
}
