package dataaccess;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import exceptions.ExceptionManager;

import general.ICoreDB;
import general.Registry;

import java.util.Hashtable;

/**
 * Create, fill and manage the Communication between the clients and the DB
 *
 */
public class ConnectionManager
{
    public SQLiteDatabase sqliteDBInstance = null;

    /**
     * Open the connection if needed and keep it for future use.
     */
    public void GetConnection() throws Exception
    {
        try
        {
            // The handle is kept and reused across calls, and is reopened if it was never opened
            // or has been closed elsewhere.
            if (this.sqliteDBInstance == null || !this.sqliteDBInstance.isOpen())
            {
                Registry r = Registry.GetInstance();
                String dbConstructor = r.GetAttributeAsString("DBConstructor");

                // An empty DBConstructor name means no database module was registered, so setup
                // stops here with a message.
                if (dbConstructor.equals(""))
                    throw new Exception("Please initialize DBClass (Registry.SetAttribute) as first instruction into the Main Application");

                // The registered module must implement ICoreDB; any other type makes this cast
                // throw, and the error goes to ExceptionManager below.
                ICoreDB dbClass = (ICoreDB)r.GetModule(dbConstructor);
                this.sqliteDBInstance = dbClass.GetWritableDatabase();
            }
        }
        catch (Exception exc)
        {
            ExceptionManager.PublishThrow(exc, this.getClass().getSimpleName(), "GetConnection", false);
        }
    }

    /**
     * Close current connection (the shared connection is kept open)
     */
    public void CloseConnection()
    {
    }

    /**
     * Return the non-key columns names and the type of values
     * @return Hashtable < column name, column data type >
     */
    public Hashtable<String, String> GetFieldsSchema(String tableName)
    {
        Hashtable<String, String> fields = new Hashtable<String, String>();
        Cursor cursor = null;

        try
        {
            //Get the DB instance
            this.GetConnection();

            // table_info returns one row per column with name, type and pk. An unknown table
            // returns no rows, so the result is an empty map.
            String sql = "PRAGMA table_info(" + tableName + ")";

            //Execute the sql statement
            cursor = this.sqliteDBInstance.rawQuery(sql, null);

            if (cursor != null && cursor.getCount() > 0)
            {
                while (cursor.moveToNext())
                {
                    int pk = cursor.getInt(cursor.getColumnIndex("pk"));
                    // pk is 0 for columns outside the primary key and the column's 1-based
                    // position in the key otherwise. For Settings, SettingID, CompanyID and UserID
                    // come out as 1, 2 and 3, so they are left out here.
                    if (pk < 1)
                    {
                        fields.put(cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("type")));
                    }
                }
            }

            return fields;
        }
        catch (Exception exc)
        {
            //Publish the error
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "GetFieldsSchema");
            // Errors still return the map filled so far, which may be partial or empty but never
            // null.
            return fields;
        }
        finally
        {
            if (cursor != null)
                if (!cursor.isClosed())
                    cursor.close();

            //Close the connection
            CloseConnection();
        }
    }

    /**
     * Return the primary key columns names and the type of values
     * @return Hashtable < column name, column data type >
     */
    public Hashtable<String, String> GetKeyFieldsSchema(String tableName)
    {
        Hashtable<String, String> fields = new Hashtable<String, String>();
        Cursor cursor = null;

        try
        {
            //Get the DB instance
            this.GetConnection();

            String sql = "PRAGMA table_info(" + tableName + ")";

            //Execute the sql statement
            cursor = this.sqliteDBInstance.rawQuery(sql, null);

            if (cursor != null && cursor.getCount() > 0)
            {
                while (cursor.moveToNext())
                {
                    int pk = cursor.getInt(cursor.getColumnIndex("pk"));
                    // This is the inverse of GetFieldsSchema. Every column with a key position of
                    // 1 or more is kept, so composite keys return all of their columns.
                    if (pk > 0)
                    {
                        fields.put(cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("type")));
                    }
                }
            }

            return fields;
        }
        catch (Exception exc)
        {
            //Publish the error
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "GetKeyFieldsSchema");
            return fields;
        }
        finally
        {
            if (cursor != null)
                if (!cursor.isClosed())
                    cursor.close();

            //Close the connection
            CloseConnection();
        }
    }

    /**
     * Execute the maintenance over the database
     */
    public boolean Maintenance() throws Exception, SQLException
    {
        boolean result = false;

        try
        {
            // This runs the registered ICoreDB module's own Maintenance, not a query on
            // sqliteDBInstance.
            Registry r = Registry.GetInstance();
            String dbClass = r.GetAttributeAsString("DBConstructor");

            if (dbClass.equals(""))
                throw new Exception("DBConstructor was not configured in the registry");

            ICoreDB coreDb = (ICoreDB) r.GetModule(dbClass);
            result = coreDb.Maintenance();
        }
        catch (Exception e)
        {
            CloseConnection();
            ExceptionManager.PublishThrow(e, this.getClass().getSimpleName(), "Maintenance", false);
        }

        return result;
    }
}
