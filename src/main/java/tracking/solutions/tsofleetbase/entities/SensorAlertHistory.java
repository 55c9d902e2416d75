/*
 * Field-only record of one sensor alert: its label, operator, value, recipients, bit flag, and
 * Calendar times for the event and its processing.
 */
package tracking.solutions.tsofleetbase.entities;

import java.util.Calendar;

public class SensorAlertHistory {
    public int ID;
    public int SensorID;
    public String Label;
    public String NotifyTo;
    public String Operator;
    public String Value;
    public String ValueFormatted;
    public String Name;
    public Boolean IsBit;
    public Calendar EventDate;
    public Calendar ProcessedON;


}
