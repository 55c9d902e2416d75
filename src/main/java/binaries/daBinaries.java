/*
 * Reads and writes rows of the Binaries SQLite table for beBinary objects. Each method opens its
 * own ConnectionManager connection and closes it in finally, so calls share no open database
 * state. GetBinary loads one row by GUID, SaveBinary inserts or updates a row depending on whether
 * the GUID is already present, and UpdateBinaryExported records where an exported binary was
 * stored. Read failures go to ExceptionManager.PublishThrow, while the two write methods use
 * Publish and report failure through a false result.
 */
package binaries;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dataaccess.ConnectionManager;

import exceptions.ExceptionManager;

import general.DateManagement;
import general.Registry;

import java.util.GregorianCalendar;

public class daBinaries
{

    //region Get
    public beBinary GetBinary(String GUID) throws Exception
    {
        // Stays null when no row matches the GUID.
        beBinary result = null;
        ConnectionManager conn = null;

        try
        {
            conn = new ConnectionManager();
            conn.GetConnection();

            SQLiteDatabase db = conn.sqliteDBInstance;

            Cursor cursor = null;

            // COALESCE turns NULL LocalPath, location, provider, accuracy and GPS date columns
            // into '' or 0, so the getters below read those defaults instead of nulls.
            String stmt = "SELECT GUID, Entity, EntityGUID, Ref1, COALESCE(LocalPath,'') as LocalPath, Exported, TypeID, Uploaded, COALESCE(Latitude,0) as Latitude, COALESCE(Longitude,0) as Longitude, COALESCE(Provider,'') as Provider, COALESCE(Accuracy,0) as Accuracy, COALESCE(GpsDate,0) as GpsDate FROM Binaries WHERE GUID = ?";
            cursor = db.rawQuery(stmt, new String[] { String.valueOf(GUID) });

            if (cursor != null && cursor.moveToFirst())
            {
                result = new beBinary();

                result.GUID = cursor.getString(cursor.getColumnIndex("GUID"));
                result.Entity = cursor.getInt(cursor.getColumnIndex("Entity"));
                result.EntityGUID = cursor.getString(cursor.getColumnIndex("EntityGUID"));
                result.Ref1 = cursor.getString(cursor.getColumnIndex("Ref1"));
                result.LocalPath = cursor.getString(cursor.getColumnIndex("LocalPath"));
                result.Exported = cursor.getInt(cursor.getColumnIndex("Exported"));
                // The type is stored as the enum's numeric Value; a code with no matching constant
                // comes back as NONE.
                result.TypeID = beBinary.enumBinaryType.fromInteger(cursor.getInt(cursor.getColumnIndex("TypeID")));
                result.Uploaded = cursor.getInt(cursor.getColumnIndex("Uploaded"));

                result.Latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
                result.Longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
                result.Provider = cursor.getString(cursor.getColumnIndex("Provider"));
                result.Accuracy = cursor.getFloat(cursor.getColumnIndex("Accuracy"));
                result.GpsDate = cursor.getLong(cursor.getColumnIndex("GpsDate"));
            }
            cursor.close();
        }
        catch (Exception exc)
        {
            ExceptionManager.PublishThrow(exc, this.getClass().getSimpleName(), "GetBinary");
        }
        finally
        {
            conn.CloseConnection();
        }
        return result;
    }

    //endregion

    //region Save
    public boolean SaveBinary(beBinary binary)
    {
        // Returns true only when the update touched a row or the insert produced a row id; any
        // exception is published and leaves false.
        boolean result = false;
        ConnectionManager conn = null;

        try
        {
            conn = new ConnectionManager();
            conn.GetConnection();

            SQLiteDatabase db = conn.sqliteDBInstance;

            ContentValues values = new ContentValues();
            Registry r = Registry.GetInstance();

            values.put("GUID", binary.GUID);
            values.put("CompanyID", binary.CompanyID);
            values.put("LocalPath", binary.LocalPath);
            // TypeID must be set: a null TypeID throws here, and the save reports false.
            values.put("TypeID", binary.TypeID.Value);
            values.put("Entity", binary.Entity);
            values.put("EntityGUID", binary.EntityGUID);
            values.put("Ref1", binary.Ref1);
            values.put("Latitude", binary.Latitude);
            values.put("Longitude", binary.Longitude);
            values.put("Provider", binary.Provider);
            values.put("Accuracy", binary.Accuracy);
            // GpsDate is written as the decimal text of its long value.
            values.put("GpsDate", String.valueOf(binary.GpsDate));
            values.put("Exported", binary.Exported);
            values.put("RepositoryID", binary.RepositoryID);
            values.put("RepositoryFolder", binary.RepositoryFolder);
            values.put("FileName", binary.FileName);
            values.put("SizeBytes", binary.SizeBytes);

            // The audit columns take the current user from Registry and the current UTC time.
            // Because the same values are used for an update, saving an existing GUID also
            // rewrites CreatedBy and CreatedOn and sets Uploaded back to 0.
            values.put("CreatedBy", r.GetAttributeAsInt("UserID"));
            values.put("CreatedOn", DateManagement.GetUtcDate(GregorianCalendar.getInstance()));
            values.put("UpdatedBy", r.GetAttributeAsInt("UserID"));
            values.put("UpdatedOn", DateManagement.GetUtcDate(GregorianCalendar.getInstance()));
            values.put("Uploaded", 0);

            Boolean exists = false;
            String where = "GUID = ?";
            String[] whereArgs = new String[] { String.valueOf(binary.GUID) };

            // A separate COUNT query decides the path: a count above zero selects update,
            // otherwise insert.
            String stmt = "SELECT COUNT(1) rows FROM Binaries WHERE " + where;
            Cursor cursor = db.rawQuery(stmt, whereArgs);
            if (cursor != null && cursor.moveToNext())
            {
                int rows = cursor.getInt(0);
                exists = rows > 0;
            }
            if (cursor != null)
                cursor.close();
            if (exists)
            {
                int updated = db.update("Binaries", values, where, whereArgs);
                result = updated > 0;
            }
            else
            {
                long id = db.insert("Binaries", null, values);
                // SQLiteDatabase.insert returns -1 on failure, so only a positive row id counts as
                // success.
                result = id > 0;
            }

        }
        catch (Exception exc)
        {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "SaveBinary");
        }
        finally
        {
            conn.CloseConnection();
        }
        return result;
    }
    //endregion

    //region UpdateBinaryExported
    public boolean UpdateBinaryExported(beBinary binary, String path, String fileName, String extension, long sizeBytes)
    {
        boolean result = false;
        ConnectionManager conn = null;

        try
        {
            conn = new ConnectionManager();
            conn.GetConnection();

            SQLiteDatabase db = conn.sqliteDBInstance;

            ContentValues values = new ContentValues();

            // Only the listed columns change. GUID is set to the same value it is matched on, so
            // the key stays the same, Exported becomes 1 and RepositoryID is fixed at 1.
            values.put("GUID", binary.GUID);
            values.put("Exported", 1);
            values.put("RepositoryID", 1);
            values.put("RepositoryFolder", path);
            values.put("FileName", fileName);
            values.put("SizeBytes", sizeBytes);

            String where = "GUID = ?";

            int rows = db.update("Binaries", values, where, new String[] { String.valueOf(binary.GUID) });

            // False when no row has this GUID.
            result = rows > 0;
        }
        catch (Exception exc)
        {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "UpdateBinaryExported", false);
        }
        finally
        {
            conn.CloseConnection();
        }
        return result;
    }
    //endregion


}
