/*
 * Serializable record tying a user to a unit, with type, last and next run times, all text.
 */
package tracking.solutions.tsofleetbase.entities;

import java.io.Serializable;

public class HearBeat implements Serializable {
    public String Id;
    public String UserId;
    public String UnitId;
    public String HeartBeatType;
    public String LastRunTime;
    public String NextRunTime;
    public String Recipient;
    public String Description;
}
