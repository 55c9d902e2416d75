/*
 * Serializable snapshot of a tracked unit's last position and event, mostly held as strings;
 * toString returns the short name.
 */
package tracking.solutions.tsofleetbase.entities;

import java.io.Serializable;

public class Units implements Serializable {
    public String ID;
    public String ShortName;
    public Double Latitude;
    public Double Longitude;
    public String EventDate;
    public String EventName;
    public String Speed;
    public String Address;
    public String Direction;
    public String LicensePlate;
    public String DriverName;
    public String EventCode;
    public String Temperature;
    public Boolean Suspended;
    public Boolean Sleep;
    public Boolean Selected;
    public String Landmark;

   /**
    * Both constructors set Selected, Suspended and Sleep to false and DriverName to empty, so
    * those four never start null; every other field not passed in does.
    */
   public Units(){
       Selected = false;
       DriverName = "";
       Suspended = false;
       Sleep  = false;
    }

    public Units(String _id, String _shortName) {
        Selected = false;
        DriverName = "";
        ID = _id;
        ShortName = _shortName;
        Suspended = false;
        Sleep  = false;

    }

    public String toString() {
        return ShortName;
    }
}
