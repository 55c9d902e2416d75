/*
 * Plain sensor data with its SensorHistory list; not Serializable, unlike the intent extras.
 */
package tracking.solutions.tsofleetbase.entities;

import java.util.ArrayList;

public class DetailSensor {
    public String SensorID;
    public String Formater;
    public boolean IsBit;
    public String FieldName;
    public double MaxValue;
    public double MinValue;
    public ArrayList<SensorHistory> History;
}
