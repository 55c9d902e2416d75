/*
 * Data access for the sync process over the local SQLite database reached through
 * ConnectionManager. Each method opens its own connection, does its reads or writes, and closes
 * the connection in finally, so calls share no state and can be made in any order. The readers
 * return SyncObjects configuration rows, pending Tracker messages, table rows with Uploaded = 0
 * and Binaries GUIDs with Exported = 0. The writers upsert rows, run raw SQL and set the Uploaded
 * or Exported flags. Failures are published through ExceptionManager; the writers then return
 * false.
 */
package synchronization;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import binaries.beBinary;

import dataaccess.ConnectionManager;

import exceptions.ExceptionManager;

import general.Registry;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields, so one instance can be reused across calls.
 */
public class daSync
{
    /**
     * Upsert: counts the rows matching where, then updates them when any exist and inserts cv
     * otherwise. Because where is pasted into the SQL and passed to update with no arguments, it
     * must be complete SQL with literal values, for example "GUID = 'A1'".
     */
    public boolean ExecuteStatements(String entityName, ContentValues cv, String where)
    {
        ConnectionManager conn = null;
        try
        {
            boolean success = false;

            conn = new ConnectionManager();
            conn.GetConnection();

            boolean exists = false;
            // The count is aliased "rows" so that getColumnIndex("rows") below can find it.
            String statementDeclaration = "SELECT Count(1) rows FROM " + entityName + " WHERE " + where;
            Cursor cursor = conn.sqliteDBInstance.rawQuery(statementDeclaration, null);
            if(cursor != null)
            {
                if(cursor.moveToNext())
                {
                    int rows = cursor.getInt(cursor.getColumnIndex("rows"));
                    if(rows > 0)
                    {
                        exists = true;
                    }
                }
            }
            cursor.close();

            long statementsAffected;

            // Example: where "GUID = 'A1'" matching one row gives an update that returns 1, so the
            // method returns true; with no match the insert runs instead.
            if(exists)
                statementsAffected = conn.sqliteDBInstance.update(entityName, cv, where, null);
            else
                statementsAffected = conn.sqliteDBInstance.insert(entityName, null, cv);

            // insert returns the new rowid, or -1 when it fails, and update returns the number of
            // changed rows, so in both cases a value above zero means something was written.
            if(statementsAffected > 0)
            {
                success = true;
            }

            return success;
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ExecuteStatements");
            return false;
        }
        finally
        {
            conn.CloseConnection();
        }
    }

    /**
     * execSQL runs a single non-SELECT statement, so command must hold one statement; the method
     * returns true whenever the statement does not throw.
     */
    public boolean ExecuteScript(String scriptGUID, String command)
    {
        ConnectionManager conn = null;
        try
        {
            boolean success = false;

            conn = new ConnectionManager();
            conn.GetConnection();

            conn.sqliteDBInstance.execSQL(command);

            success = true;

            return success;
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ExecuteScript");
            return false;
        }
        finally
        {
            conn.CloseConnection();
        }
    }

    /**
     * Behaves like ExecuteScript, but publishes errors with the extra false argument to
     * ExceptionManager.Publish.
     */
    public boolean ExecuteQuery(String query)
    {
        ConnectionManager conn = null;
        try
        {
            boolean success = false;

            conn = new ConnectionManager();
            conn.GetConnection();

            conn.sqliteDBInstance.execSQL(query);

            success = true;

            return success;
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ExecuteQuery", false);
            return false;
        }
        finally
        {
            conn.CloseConnection();
        }
    }


    public boolean SaveACK(int messageID, String entityName)
    {
        ConnectionManager conn = null;
        try
        {
            boolean success = false;

            conn = new ConnectionManager();
            conn.GetConnection();

            success = true;

            return success;
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "SaveACK");
            return false;
        }
        finally
        {
            conn.CloseConnection();
        }
    }

    /**
     * Returns the UPLOAD entries of SyncObjects in ExecOrder; the list is null only when rawQuery
     * gives no cursor and is empty when no entry matches.
     */
    public ArrayList<beSyncObject> GetSyncObjectsUpload() throws Exception
    {
        ConnectionManager conn = null;
        ArrayList<beSyncObject> syncObjects = null;
        try
        {
            conn = new ConnectionManager();
            conn.GetConnection();

            String statementBuilder;

            //The Tracker table is never uploaded
            boolean wifiEnabled = Boolean.valueOf(Registry.GetInstance().GetAttributeAsString("WiFiEnabled"));
            // Boolean.valueOf is true only for the text "true", ignoring case; any other value,
            // null included, selects the query that also leaves out Exceptions.
            if(wifiEnabled)
            {
                // COALESCE turns a null AfterDownload_ClassName into an empty string, so the field
                // is never null in the returned objects.
                statementBuilder = "SELECT ID, TableName, MappedColumns, FilterToApply, ExecOrder, COALESCE(AfterDownload_ClassName, '') as AfterDownload_ClassName " +
                        "FROM SyncObjects WHERE ExecuteOn = 'UPLOAD' AND NOT TableName IN('Tracker') ORDER BY ExecOrder";
            }
            else
            {
                //IF THE APP IT'S NOT CONNECTED VIA WIFI, WE DO NOT UPLOAD THE EXCEPTIONS
                statementBuilder = "SELECT ID, TableName, MappedColumns, FilterToApply, ExecOrder, COALESCE(AfterDownload_ClassName, '') as AfterDownload_ClassName " +
                        "FROM SyncObjects WHERE ExecuteOn = 'UPLOAD' AND NOT TableName IN('Tracker', 'Exceptions') ORDER BY ExecOrder";
            }

            Cursor cursor = conn.sqliteDBInstance.rawQuery(statementBuilder, null);
            if(cursor != null)
            {
                syncObjects = new ArrayList<beSyncObject>();
                while (cursor.moveToNext())
                {
                    beSyncObject syncObject = new beSyncObject();
                    syncObject.ID = cursor.getInt(cursor.getColumnIndex("ID"));
                    syncObject.TableName = cursor.getString(cursor.getColumnIndex("TableName"));
                    syncObject.MappedColumns = cursor.getString(cursor.getColumnIndex("MappedColumns"));
                    syncObject.FilterToApply = cursor.getString(cursor.getColumnIndex("FilterToApply"));
                    syncObject.ExecOrder = cursor.getInt(cursor.getColumnIndex("ExecOrder"));
                    syncObject.AfterDownload_ClassName = cursor.getString(cursor.getColumnIndex("AfterDownload_ClassName"));

                    syncObjects.add(syncObject);
                }
                cursor.close();
            }

            return syncObjects;
        }
        catch (Exception ex)
        {
            ExceptionManager.PublishThrow(ex, this.getClass().getSimpleName(), "GetSyncObjects");
            return syncObjects;
        }
        finally
        {
            conn.CloseConnection();
        }
    }

    /**
     * Returns DOWNLOAD entries whose AfterDownload_ClassName is neither null nor empty; there is
     * no ORDER BY, so the list comes in whatever order SQLite returns.
     */
    public ArrayList<beSyncObject> GetSyncObjectsWithAfterDownload() throws Exception
    {
        ConnectionManager conn = null;
        ArrayList<beSyncObject> syncObjects = null;
        try
        {
            conn = new ConnectionManager();
            conn.GetConnection();

            String statementBuilder;
            statementBuilder = "SELECT ID, TableName, MappedColumns, FilterToApply, ExecOrder, COALESCE(AfterDownload_ClassName, '') as AfterDownload_ClassName " +
                    "FROM SyncObjects WHERE ExecuteOn = 'DOWNLOAD' AND COALESCE(AfterDownload_ClassName, '') <> ''";

            Cursor cursor = conn.sqliteDBInstance.rawQuery(statementBuilder, null);
            if(cursor != null)
            {
                syncObjects = new ArrayList<beSyncObject>();
                while (cursor.moveToNext())
                {
                    beSyncObject syncObject = new beSyncObject();
                    syncObject.ID = cursor.getInt(cursor.getColumnIndex("ID"));
                    syncObject.TableName = cursor.getString(cursor.getColumnIndex("TableName"));
                    syncObject.MappedColumns = cursor.getString(cursor.getColumnIndex("MappedColumns"));
                    syncObject.FilterToApply = cursor.getString(cursor.getColumnIndex("FilterToApply"));
                    syncObject.ExecOrder = cursor.getInt(cursor.getColumnIndex("ExecOrder"));
                    syncObject.AfterDownload_ClassName = cursor.getString(cursor.getColumnIndex("AfterDownload_ClassName"));

                    syncObjects.add(syncObject);
                }
                cursor.close();
            }

            return syncObjects;
        }
        catch (Exception ex)
        {
            ExceptionManager.PublishThrow(ex, this.getClass().getSimpleName(), "GetSyncObjectsWithAfterDownload");
            return syncObjects;
        }
        finally
        {
            conn.CloseConnection();
        }
    }

    /**
     * Delegates to ConnectionManager.Maintenance without calling GetConnection first; the
     * connection is still closed in finally.
     */
    public boolean Maintenance()
    {
        ConnectionManager conn = null;
        try
        {
            boolean result = false;
            conn = new ConnectionManager();
            result = conn.Maintenance();
            return result;
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "Maintenance");
            return false;
        }
        finally
        {
            conn.CloseConnection();
        }
    }

    /**
     * Marks a Binaries row as exported by its GUID, storing the remote folder, file name and size
     * and setting RepositoryID to 1. It only updates, so a GUID missing from Binaries gives false.
     */
    public boolean UpdateBinaryExported(beBinary resource, String remoteFolder, String fileName, String extension, long sizeBytes)
    {
        ConnectionManager conn = null;
        try
        {
            boolean result = false;

            conn = new ConnectionManager();
            conn.GetConnection();

            ContentValues cv = new ContentValues();
            cv.put("GUID", resource.GUID);
            cv.put("Exported", 1);
            cv.put("RepositoryID", 1);
            cv.put("RepositoryFolder", remoteFolder);
            cv.put("FileName", fileName);
            cv.put("SizeBytes", sizeBytes);

            String whereClause = "GUID = ?";
            // The GUID is bound as a parameter, unlike the where text that ExecuteStatements
            // pastes into its SQL.
            int statementsAffected = conn.sqliteDBInstance.update("Binaries", cv, whereClause, new String[] { resource.GUID });
            if(statementsAffected > 0)
            {
                result = true;
            }
            else
            {
                result = false;
            }

            return result;
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "UpdateBinaryExported", false);
            return false;
        }
        finally
        {
            conn.CloseConnection();
        }
    }

    /**
     * Tracker messages not sent yet, oldest first
     *
     * @return JSONArray of {ID, Message}
     */
    public JSONArray GetTrackerToSend() throws Exception
    {
        // Pending Tracker messages in ascending ID order; each ID can be passed to
        // UpdateTrackerSent once the message has been sent. When no row is pending, the array is
        // empty.
        ConnectionManager conn = null;
        JSONArray rows = new JSONArray();
        try
        {
            conn = new ConnectionManager();
            conn.GetConnection();

            Cursor cursor = conn.sqliteDBInstance.rawQuery("SELECT ID, Message FROM Tracker WHERE Uploaded = 0 ORDER BY ID", null);
            while (cursor.moveToNext())
            {
                JSONObject row = new JSONObject();
                row.put("ID", cursor.getLong(cursor.getColumnIndex("ID")));
                row.put("Message", cursor.getString(cursor.getColumnIndex("Message")));
                rows.put(row);
            }
            cursor.close();
        }
        catch (Exception ex)
        {
            ExceptionManager.PublishThrow(ex, this.getClass().getSimpleName(), "GetTrackerToSend");
        }
        finally
        {
            conn.CloseConnection();
        }
        return rows;
    }

    /**
     * Sets Uploaded = 1 on the Tracker row with this ID, so GetTrackerToSend stops returning it.
     */
    public boolean UpdateTrackerSent(long id)
    {
        return UpdateUploaded("Tracker", "ID", id);
    }

    /**
     * Rows of a SyncObjects upload entry not uploaded yet: its MappedColumns (every column when
     * empty, aliases name the server's columns) and its rowid as "_rowid", only those that pass
     * FilterToApply
     *
     * @return JSONArray of one JSONObject per row, by column name
     */
    public JSONArray GetDataToUpload(beSyncObject syncObject) throws Exception
    {
        // The "_rowid" value in each returned object can serve as keyValue for UpdateUploaded with
        // "rowid" as keyColumn, which marks that row as sent.
        ConnectionManager conn = null;
        JSONArray rows = new JSONArray();
        try
        {
            conn = new ConnectionManager();
            conn.GetConnection();

            // Example: MappedColumns "Code AS ItemCode, Qty", TableName "Orders" and FilterToApply
            // "Qty > 0" build "SELECT rowid AS _rowid, Code AS ItemCode, Qty FROM Orders WHERE
            // Uploaded = 0 AND (Qty > 0)".
            String columns = syncObject.MappedColumns == null || syncObject.MappedColumns.trim().equals("") ? "*" : syncObject.MappedColumns;
            String statementBuilder = "SELECT rowid AS _rowid, " + columns + " FROM " + syncObject.TableName + " WHERE Uploaded = 0";
            if (syncObject.FilterToApply != null && !syncObject.FilterToApply.trim().equals(""))
                statementBuilder += " AND (" + syncObject.FilterToApply + ")";

            Cursor cursor = conn.sqliteDBInstance.rawQuery(statementBuilder, null);
            while (cursor.moveToNext())
            {
                JSONObject row = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++)
                {
                    // Each value is stored under the name SQLite reports for its column, so
                    // aliases from MappedColumns become the JSON keys.
                    switch (cursor.getType(i))
                    {
                        // NULL columns are left out of the object rather than written as JSON
                        // null, so a missing key means the column was NULL.
                        case Cursor.FIELD_TYPE_NULL:
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.put(cursor.getColumnName(i), cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(cursor.getColumnName(i), cursor.getDouble(i));
                            break;
                        // Every other storage type, text included, goes through getString.
                        default:
                            row.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
                rows.put(row);
            }
            cursor.close();
        }
        catch (Exception ex)
        {
            ExceptionManager.PublishThrow(ex, this.getClass().getSimpleName(), "GetDataToUpload");
        }
        finally
        {
            conn.CloseConnection();
        }
        return rows;
    }

    /**
     * Marks one row as uploaded (sent)
     */
    public boolean UpdateUploaded(String tableName, String keyColumn, long keyValue)
    {
        // keyColumn is pasted into the SQL, while keyValue is bound as its decimal string; every
        // row matching the key is marked, and true means at least one row changed. Example:
        // ("Tracker", "ID", 42) sets Uploaded = 1 where ID is 42.
        ConnectionManager conn = null;
        try
        {
            conn = new ConnectionManager();
            conn.GetConnection();

            ContentValues cv = new ContentValues();
            cv.put("Uploaded", 1);
            return conn.sqliteDBInstance.update(tableName, cv, keyColumn + " = ?", new String[] { String.valueOf(keyValue) }) > 0;
        }
        catch (Exception ex)
        {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "UpdateUploaded");
            return false;
        }
        finally
        {
            conn.CloseConnection();
        }
    }

    /**
     * @return GUIDs of the Binaries rows not exported yet
     */
    public ArrayList<String> GetBinariesToExport() throws Exception
    {
        // Gives an empty list when every Binaries row already has Exported set.
        ConnectionManager conn = null;
        ArrayList<String> guids = new ArrayList<String>();
        try
        {
            conn = new ConnectionManager();
            conn.GetConnection();

            Cursor cursor = conn.sqliteDBInstance.rawQuery("SELECT GUID FROM Binaries WHERE Exported = 0", null);
            while (cursor.moveToNext())
            {
                // Column 0 is GUID, the only column selected.
                guids.add(cursor.getString(0));
            }
            cursor.close();
        }
        catch (Exception ex)
        {
            ExceptionManager.PublishThrow(ex, this.getClass().getSimpleName(), "GetBinariesToExport");
        }
        finally
        {
            conn.CloseConnection();
        }
        return guids;
    }
}
