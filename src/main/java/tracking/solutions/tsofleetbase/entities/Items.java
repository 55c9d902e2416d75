/*
 * Serializable ID and name pair whose toString returns the name, so string conversion shows the
 * name rather than the ID.
 */
package tracking.solutions.tsofleetbase.entities;

import java.io.Serializable;

public class Items implements Serializable {
    public String Name;
    public String ID;

    public Items(String _id, String _name) {
        Name = _name;
        ID = _id;
    }

    public String toString() {
        return Name;
    }
}
