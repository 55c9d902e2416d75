/*
 * Field-only record of one sensor reading: date, raw and formatted value, and status code.
 */
package tracking.solutions.tsofleetbase.entities;

import java.util.Calendar;

public class SensorHistory {
    public int HID;
    public Calendar Date;
    public String Value;
    public String ValueFormatted;
    public int Status;

}
