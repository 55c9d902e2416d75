/*
 * Serializable description of a sensor on a unit, with its latest value, status, last check-in,
 * recipients and limits.
 */
package tracking.solutions.tsofleetbase.entities;

import java.io.Serializable;
import java.util.Calendar;

public class Sensors implements Serializable{
    public int Id;
    public String UnitId;
    public String Name;
    public String Number;
    public String Type;
    public String Label;
    public String Icon;
    public String Value;
    public String ValueFormat;
    public int Status;
    public Calendar LastCheckin;
    public String[] NotifyTo;
    /**
     * Both limits start at zero when nothing sets them.
     */
    public double MaxValue=0;
    public double MinValue=0;
    public boolean IsBit;
}
