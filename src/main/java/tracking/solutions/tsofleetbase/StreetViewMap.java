package tracking.solutions.tsofleetbase;

import android.os.Bundle;

import general.ActivityBase;

/**
 * Street view of a unit; started by UnitsLocator and ListResults with extra "unitInfo" (Units).
 */
public class StreetViewMap extends ActivityBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
