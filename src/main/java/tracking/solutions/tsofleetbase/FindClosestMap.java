package tracking.solutions.tsofleetbase;

import android.os.Bundle;

import general.ActivityBase;

/**
 * Map of a find-closest search; started by FindClosestFilter with extra "data" (ArrayList<FindClosest>).
 */
public class FindClosestMap extends ActivityBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
