/*
 * Serializable record of a landmark group's ID, name and owning company ID; toString yields the
 * name, and the no-argument constructor leaves every field null.
 */
package tracking.solutions.tsofleetbase.entities;

import java.io.Serializable;

public class LandmarkGroup implements Serializable {
    public String ID;
    public String Name;
    public String CompanyID;

    public LandmarkGroup(){}

    public LandmarkGroup(String _id, String _name,String _CompanyID) {
        ID = _id;
        Name = _name;
        CompanyID = _CompanyID;
    }

    public String toString() {
        return Name;
    }
}
