/*
 * Holds the fully qualified names of two custom Android permissions as string constants that code
 * can reference.
 */
package tracking.solutions.realtrackgps;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "tracking.solutions.realtrackgps.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "tracking.solutions.realtrackgps.permission.MAPS_RECEIVE";
    }
}
