/*
 * Serializable record of a place or unit with coordinates, address, icon and a distance, so it can
 * travel in an intent extra; speed and direction are kept as text.
 */
package tracking.solutions.tsofleetbase.entities;

import java.io.Serializable;

public class FindClosest implements Serializable {
    public String Type;
    public int IsFrom;
    public String MarkerID;
    public String MarkerName;
    public double Latitude;
    public double Longitude;
    public String Address;
    public String IconURL;
    public String Date;
    public String Event;
    public String Landmark;
    public String Speed;
    public String Direction;
    public String Driver;
    public String Phone;
    public double Distance;
    public String UnitMedide;
    public String LastEventCode;
    public String Flag_Garmin;
}
