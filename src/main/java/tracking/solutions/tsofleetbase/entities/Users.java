/*
 * User record with numeric ids, a token, full name and unit settings.
 */
package tracking.solutions.tsofleetbase.entities;

public class Users {
    public int UserId;
    public int CompanyId;
    public String Token;
    public String FullName;
    public String Mileskms;
    public String TemperatureUnit;
}
