package tracking.solutions.tsofleetbase;

import android.os.Bundle;

import general.ActivityBase;

/**
 * The main screen, started by LaunchActivity and Login after sign-in (no extras).
 */
public class MainActivity extends ActivityBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
