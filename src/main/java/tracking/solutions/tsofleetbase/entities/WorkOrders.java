/*
 * Serializable so WorkorderDetail can receive it as the "data" extra; Latitude and Longitude place
 * its map marker.
 */
package tracking.solutions.tsofleetbase.entities;

import java.io.Serializable;

public class WorkOrders implements Serializable {
    public String Id;
    public String ActiveDate;
    public String JobNumber;
    public String UnitName;
    public String Description;
    public String CustumerName;
    public String Phone;
    public double Latitude;
    public double Longitude;
}
