/*
 * Unit record extended with a geofence point, its creation time, its last event date and type, and
 * email recipients.
 */
package tracking.solutions.tsofleetbase.entities;

import java.io.Serializable;
import java.util.Calendar;

public class UnitLockStatus extends Units implements Serializable {

    public Double GeofenceLatitude;
    public Double GeofenceLongitude;
    public Calendar GeofenceCreatedOn;
    public Calendar GeofenceLastEventDate;
    public String GeofenceLastEventType;
    public String[] Emails;
}
