/*
 * Serializable sensor alert record: title, text, recipients, an Operator and Value pair and an
 * Active flag.
 */
package tracking.solutions.tsofleetbase.entities;

import java.io.Serializable;

public class SensorAlert implements Serializable {
    public String ID;
    public String SensorID;
    public String Title;
    public String Text;
    public String NotifyTo;
    public String Operator;
    public String Value;
    public boolean Active;
}
