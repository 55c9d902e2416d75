/*
 * Stores points of interest in the POIs SQLite table and works out, from the device's current best
 * location, when each one is entered or left. Every method opens its own ConnectionManager
 * connection, works through its sqliteDBInstance and closes the connection in a finally block.
 * Failures go to ExceptionManager.PublishThrow; otherwise a method returns true or a timing value.
 * CreatePOIs upserts POIs with Distance and ETAMaxSpeed reset to -1, which makes
 * GetPOIsToCalculate treat them as due. GetPOIsToCalculate writes a new Distance and ETAMaxSpeed
 * back to each row it reads, so each call's result depends on what the previous call stored.
 */
package gps;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dataaccess.ConnectionManager;

import exceptions.ExceptionManager;

import java.util.ArrayList;

public class daGPS {
    /**
     * Upserts each POI keyed by Entity plus EntityID, using a COUNT query to choose between update
     * and insert. Returns true only after the whole list is written; an empty list just opens and
     * closes the connection and returns true.
     */
    public boolean CreatePOIs(ArrayList<bePOI> pois) throws Exception {
        ConnectionManager objConnectionManager = null;
        boolean result = false;
        try {
            ContentValues cv = new ContentValues();
            objConnectionManager = new ConnectionManager();
            objConnectionManager.GetConnection();
            SQLiteDatabase db = objConnectionManager.sqliteDBInstance;
            String whereCondition = "Entity=? AND EntityID=?";
            String query = "SELECT Count(1) rows FROM POIs WHERE " + whereCondition;
            Cursor cursor;
            for (bePOI tmp : pois) {
                boolean exists = false;
                // args is reused as the update's where arguments, so the row that was counted is
                // the row that gets updated.
                String[] args = new String[2];
                args[0] = String.valueOf(tmp.Entity);
                args[1] = String.valueOf(tmp.EntityID);
                cursor = db.rawQuery(query, args);
                if (cursor != null && cursor.moveToNext()) {
                    int rows = cursor.getInt(cursor.getColumnIndex("rows"));
                    if (rows > 0) {
                        exists = true;
                    }
                }
                cursor.close();
                // cv is shared across iterations, so it is cleared before each POI's values go in.
                cv.clear();
                cv.put("Entity", tmp.Entity);
                cv.put("EntityID", tmp.EntityID);
                cv.put("Heading", tmp.Heading);
                cv.put("Latitude", tmp.Latitude);
                cv.put("Longitude", tmp.Longitude);
                cv.put("Radius", tmp.RadiusMts);
                // -1 marks the POI as not yet evaluated: it passes the Distance <= 2000 filter in
                // GetPOIsToCalculate and differs from 0, so a POI that already contains the
                // location gets its entry check on the next calculation.
                cv.put("Distance", -1);
                cv.put("ETAMaxSpeed", -1);
                if (exists) {
                    db.update("POIs", cv, whereCondition, args);
                } else {
                    db.insert("POIs", null, cv);
                }
            }
            result = true;
        } catch (Exception ex) {
            ExceptionManager.PublishThrow(ex, this.getClass().getSimpleName(), "CreatePOIs");
        } finally {
            objConnectionManager.CloseConnection();
        }
        return result;
    }

    /**
     * Deletes every row of POIs and returns true once the delete has run.
     */
    public boolean DeleteAllPOIs() throws Exception {
        ConnectionManager objConnectionManager = null;
        boolean result = false;
        try {
            objConnectionManager = new ConnectionManager();
            objConnectionManager.GetConnection();
            SQLiteDatabase db = objConnectionManager.sqliteDBInstance;
            db.delete("POIs", null, null);
            result = true;
        } catch (Exception ex) {
            ExceptionManager.PublishThrow(ex, this.getClass().getSimpleName(), "DeleteAllPOIs");
        } finally {
            objConnectionManager.CloseConnection();
        }
        return result;
    }

    /**
     * Deletes the rows matching Entity and EntityID; returns true even when no row matched,
     * because the deleted count is not checked.
     */
    public boolean DeletePOI(int Entity, int EntityID) throws Exception {
        ConnectionManager objConnectionManager = null;
        boolean result = false;
        try {
            objConnectionManager = new ConnectionManager();
            objConnectionManager.GetConnection();
            SQLiteDatabase db = objConnectionManager.sqliteDBInstance;

            String whereCondition = "Entity=? AND EntityID=?";
            String[] args = new String[2];
            args[0] = String.valueOf(Entity);
            args[1] = String.valueOf(EntityID);
            db.delete("POIs", whereCondition, args);
            result = true;
        } catch (Exception ex) {
            ExceptionManager.PublishThrow(ex, this.getClass().getSimpleName(), "DeletePOI");
        } finally {
            objConnectionManager.CloseConnection();
        }
        return result;
    }


    /**
     * Adds due POIs to the caller's list, stores each row's new Distance and ETAMaxSpeed, and
     * returns the milliseconds until the earliest stored ETAMaxSpeed, or -1 when no row was read.
     * LocationService.currentBestLocation is read for every row, so it must be set whenever rows
     * are returned.
     */
    public long GetPOIsToCalculate(boolean all, ArrayList<bePOI> POIs) throws Exception {
        ConnectionManager objConnectionManager = null;
        long result = -1;
        try {
            objConnectionManager = new ConnectionManager();
            objConnectionManager.GetConnection();
            SQLiteDatabase db = objConnectionManager.sqliteDBInstance;

            long currenTimeMS = System.currentTimeMillis();
            String str_currenTimeMS = String.valueOf(currenTimeMS);
            // Degrees of bearing allowed on either side of the POI heading.
            int HEADING_OFFSET = 30;
            String query = "SELECT ID, Entity, EntityID, COALESCE(Heading, -1) as Heading," +
                    " Latitude, Longitude, Radius, COALESCE(Distance, -1) as Distance, COALESCE(ETAMaxSpeed, -1) as ETAMaxSpeed" +
                    " FROM POIs";

            // Unless all is set, a row is read only if Distance is at most 2000 (never-evaluated
            // rows at -1 or null included) or ETAMaxSpeed is at most 180000 ms ahead; a null
            // ETAMaxSpeed coalesces to now and passes. Example: a POI stored 20000 away gets an
            // ETA about 372000 ms ahead and is skipped until roughly 192 s later.
            if (!all)
                query += " WHERE COALESCE(Distance, -1) <= 2000 OR COALESCE(ETAMaxSpeed, " + str_currenTimeMS + ") - " + str_currenTimeMS + " <= 180000";

            query += " ORDER BY Distance";

            Cursor cursor = db.rawQuery(query, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    bePOI tmpPOI = new bePOI();
                    tmpPOI.ID = cursor.getInt(cursor.getColumnIndex("ID"));
                    tmpPOI.Entity = cursor.getInt(cursor.getColumnIndex("Entity"));
                    tmpPOI.EntityID = cursor.getInt(cursor.getColumnIndex("EntityID"));
                    tmpPOI.Heading = cursor.getInt(cursor.getColumnIndex("Heading"));

                    tmpPOI.Latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
                    tmpPOI.Longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
                    tmpPOI.RadiusMts = cursor.getDouble(cursor.getColumnIndex("Radius"));
                    tmpPOI.Distance = cursor.getDouble(cursor.getColumnIndex("Distance"));
                    tmpPOI.ETAMaxSpeed = cursor.getLong(cursor.getColumnIndex("ETAMaxSpeed"));

                    // distanceTo gives meters; inside RadiusMts the relative distance is 0, the
                    // stored marker for being inside.
                    tmpPOI.RealDistance = LocationService.currentBestLocation.distanceTo(tmpPOI.GetLocation());
                    double relativeDistance = tmpPOI.RealDistance <= tmpPOI.RadiusMts ?
                            0 : tmpPOI.RealDistance;

                    // A stored Distance other than 0 means the previous call saw the location
                    // outside, so only then is entry considered; a POI that was already inside
                    // raises nothing but is still added to POIs.
                    if (relativeDistance == 0) { //Location is inside the POI radius

                        /* Entering the POI: check the heading */
                        if (tmpPOI.Distance != 0) {
                            // A Heading of -1 comes from a null column, and then any direction of
                            // travel counts as entry.
                            if (tmpPOI.Heading == -1) {
                                tmpPOI.Event = bePOI.enumPOIEvent.IN;
                            } else {
                                // Without a bearing, no event is raised and a non-zero Distance is
                                // stored, so entry is tried again on the next call.
                                if (LocationService.currentBestLocation.hasBearing()) {
                                    int bearingRounded = Math.round(LocationService.currentBestLocation.getBearing());
                                    int POI_HeadingLeftLimit = tmpPOI.Heading - HEADING_OFFSET;
                                    int POI_HeadingRightLimit = tmpPOI.Heading + HEADING_OFFSET;

                                    // Example: Heading 90 gives limits 60 and 120, so a rounded
                                    // bearing in that range raises IN; otherwise the real distance
                                    // is stored and entry is retried on the next call.
                                    if (POI_HeadingLeftLimit >= 0 && POI_HeadingRightLimit <= 360) { //THE EASY CASE
                                        if (bearingRounded >= POI_HeadingLeftLimit && bearingRounded <= POI_HeadingRightLimit) {
                                            tmpPOI.Event = bePOI.enumPOIEvent.IN;
                                        } else {
                                            relativeDistance = tmpPOI.RealDistance;
                                        }
                                    } else { //NOT SO EASY: the heading range wraps around 0/360
                                        if (POI_HeadingLeftLimit < 0) {
                                            // Heading below 30, e.g. 10: leftOffset is 340, so
                                            // bearings 0 to 40 and 340 to 360 raise IN, and 100 is
                                            // rejected.
                                            int leftOffset = tmpPOI.Heading + 330;
                                            if (bearingRounded < leftOffset && (bearingRounded < 0 || bearingRounded > tmpPOI.Heading + HEADING_OFFSET)) {
                                                relativeDistance = tmpPOI.RealDistance;
                                            } else {
                                                tmpPOI.Event = bePOI.enumPOIEvent.IN;
                                            }
                                        } else {
                                            // Heading above 330, e.g. 350: bearings below 320 and
                                            // above 20 are rejected, so 10 and 330 both raise IN.
                                            if (bearingRounded < tmpPOI.Heading - HEADING_OFFSET &&
                                                    (bearingRounded < 0 || bearingRounded > tmpPOI.Heading + HEADING_OFFSET - 360)) {
                                                relativeDistance = tmpPOI.RealDistance;
                                            } else {
                                                tmpPOI.Event = bePOI.enumPOIEvent.IN;
                                            }
                                        }
                                    }
                                } else {
                                    relativeDistance = tmpPOI.RealDistance;
                                }
                            }
                        }

                        // The POI is added whether or not Event was set. Its ETA one second ahead
                        // caps the returned wait at 1000 ms while any POI contains the location.
                        tmpPOI.Distance = relativeDistance;
                        tmpPOI.ETAMaxSpeed = currenTimeMS + (1000L); //Check it back again in 1 second
                        POIs.add(tmpPOI);
                    } else { //Location is outside the POI radius
                        // A stored Distance of 0 means the previous call saw the location inside,
                        // so leaving raises OUT; only then does an outside POI join the list.
                        if (tmpPOI.Distance == 0) {
                            if (relativeDistance > 0) {
                                tmpPOI.Event = bePOI.enumPOIEvent.OUT;
                                POIs.add(tmpPOI);
                            }
                        }

                        // Seconds to cover the distance at 53.6448 per second, truncated before
                        // conversion to milliseconds: 2000 gives 37.28, so 37 s and 37000 ms.
                        long timeToTravel = (long) (relativeDistance / 53.6448);
                        //Convert to Milliseconds
                        timeToTravel *= 1000;
                        tmpPOI.ETAMaxSpeed = currenTimeMS + timeToTravel;
                        tmpPOI.Distance = relativeDistance;
                    }
                    //Get the next call to GetPOIsToCalculate
                    if (result == -1 || tmpPOI.ETAMaxSpeed < result)
                        result = tmpPOI.ETAMaxSpeed;

                    // Each row is saved, so the next call's filter and its entry and exit tests
                    // see this call's outcome.
                    ContentValues cv = new ContentValues();
                    cv.put("Distance", tmpPOI.Distance);
                    cv.put("ETAMaxSpeed", tmpPOI.ETAMaxSpeed);
                    String updateWhere = "ID=?";

                    String[] whereArgs = new String[]{
                            String.valueOf(tmpPOI.ID),
                    };
                    db.update("POIs", cv, updateWhere, whereArgs);
                }
                cursor.close();

                // Turns the earliest absolute ETA into a delay from now; with no rows it stays -1.
                if (result != -1)
                    result = result - currenTimeMS;
            }
        } catch (Exception ex) {
            ExceptionManager.PublishThrow(ex, this.getClass().getSimpleName(), "GetPOIsToCalculate");
        } finally {
            objConnectionManager.CloseConnection();
        }
        return result;
    }
}
