/*
 * Plain record of a number tied to a unit and a user; not Serializable.
 */
package tracking.solutions.tsofleetbase.entities;

public class TrackingNumber {
    public String Id;
    public String UnitId;
    public String Number;
    public String ShortName;
    public String UserId;
    public String SendTo;
    public String ValidUntil;
}
