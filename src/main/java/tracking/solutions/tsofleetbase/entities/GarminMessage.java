/*
 * Serializable message record: sender id and name, type, text and date, all strings.
 */
package tracking.solutions.tsofleetbase.entities;

import java.io.Serializable;

public class GarminMessage implements Serializable {
    public String userId;
    public String userName;
    public String type;
    public String message;
    public String date;
}
