/*
 * Serializable maintenance task entry for a unit, with every value, including dates and cost, held
 * as a string; toString returns the task name.
 */
package tracking.solutions.tsofleetbase.entities;

import java.io.Serializable;

public class MaintenanceSchedule implements Serializable {
    public String ScheduleID;
    public String UnitID;
    public String TaskName;
    public String TaskID;
    public String LastMaintenance;
    public String NextMaintenance;
    public String HowToCheck;
    public String AverageCost;
    public String StatusGraph;

    @Override
    public String toString() {
        return TaskName;
    }

    public MaintenanceSchedule() {
    }

    /**
     * Sets only ScheduleID and TaskName; every other field stays null.
     */
    public MaintenanceSchedule(String _id, String _taskNane) {
        ScheduleID = _id;
        TaskName = _taskNane;
    }
}
