/*
 * Checks for and inserts rows in the Commands table through ConnectionManager. Each method opens
 * its own connection, uses its sqliteDBInstance, and closes it in finally, so the connection is
 * released when a query throws too. Errors are published rather than thrown and leave the result
 * false, so a false from ExistCommand can mean the lookup failed as well as that the command is
 * new.
 */
package utilities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dataaccess.ConnectionManager;

import exceptions.ExceptionManager;

import general.DateManagement;
import general.Registry;
import general.beCommand;

import java.util.GregorianCalendar;

/**
 * Data access for the Commands table: the remote commands already received.
 */
public class daUtilities
{
    /**
     * @return True if a command with the same CommandGUID was already saved
     */
    public boolean ExistCommand(beCommand cmd)
    {
        ConnectionManager conn = null;
        boolean exists = false;
        try
        {
            conn = new ConnectionManager();
            conn.GetConnection();

            // CommandGUID is bound as a parameter rather than joined into the SQL; COUNT(1) yields
            // exactly one row, read through the "rows" alias.
            Cursor cursor = conn.sqliteDBInstance.rawQuery("SELECT COUNT(1) rows FROM Commands WHERE CommandGUID = ?", new String[] { cmd.CommandGUID });
            if (cursor != null)
            {
                // An empty cursor leaves exists false.
                if (cursor.moveToFirst())
                    exists = cursor.getInt(cursor.getColumnIndex("rows")) > 0;
                cursor.close();
            }
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ExistCommand");
        }
        finally
        {
            if (conn != null) conn.CloseConnection();
        }
        return exists;
    }

    /**
     * Save the command, processed or not, for the current user
     *
     * @return True if the row was inserted
     */
    public boolean SaveCommand(beCommand cmd)
    {
        ConnectionManager conn = null;
        boolean result = false;
        try
        {
            conn = new ConnectionManager();
            conn.GetConnection();
            SQLiteDatabase db = conn.sqliteDBInstance;

            ContentValues cv = new ContentValues();
            cv.put("CommandGUID", cmd.CommandGUID);
            cv.put("CommandTypeID", cmd.CommandTypeID);
            cv.put("AppCommand", cmd.AppCommand);
            cv.put("Command", cmd.Command);
            cv.put("Source", cmd.Source);
            // The row is filed under the UserID held in the Registry, not a user taken from the
            // command.
            cv.put("UserID", Registry.GetInstance().GetAttributeAsInt("UserID"));
            // Stored as 1 or 0, since SQLite has no boolean column type.
            cv.put("Processed", cmd.Processed ? 1 : 0);
            cv.put("UpdatedOn", DateManagement.GetUtcDate(GregorianCalendar.getInstance()));

            // insert returns the new row id, or -1 on failure, so only a positive id counts as
            // saved.
            if (db.insert("Commands", null, cv) > 0)
                result = true;
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "SaveCommand");
        }
        finally
        {
            if (conn != null) conn.CloseConnection();
        }
        return result;
    }
}
