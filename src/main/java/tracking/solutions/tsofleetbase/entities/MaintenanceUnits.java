/*
 * Serializable unit record that carries its list of maintenance schedules along with odometer,
 * engine hours and status as strings; toString gives the short name.
 */
package tracking.solutions.tsofleetbase.entities;

import java.io.Serializable;
import java.util.ArrayList;

public class MaintenanceUnits implements Serializable {
    public ArrayList<MaintenanceSchedule> Maintenance;

    public String ID;
    public String LastMaintenance;
    public String ShortName;
    public String EngineHours;
    public String Odometer;
    public String StatusGraph;

    @Override
    public String toString() {
        return ShortName;
    }

    /**
     * Leaves Maintenance null; only the two-argument constructor creates the empty list.
     */
    public MaintenanceUnits() {
    }

    public MaintenanceUnits(String _id, String _shortName) {
        ID = _id;
        ShortName = _shortName;
        Maintenance = new ArrayList<>();
    }
}
