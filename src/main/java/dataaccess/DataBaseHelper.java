package dataaccess;

import android.database.sqlite.SQLiteDatabase;

import exceptions.ExceptionManager;

import general.ICoreDB;

/**
 * Database administrator
 * Helps between communications with SQL database
 *
 */
public class DataBaseHelper extends DatabaseFramework implements ICoreDB
{
    //Database name and version
    private static final String dbName = "TSOFleetPro";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, and that
     * wipes all local data and preferences.
     */
    private static final int version = 2;

    /**
     * Constructor
     */
    public DataBaseHelper()
    {
        super(dbName, version);
    }

    /**
     * Create the database
     *
     * @param db a SQLiteDatabase we'll use to create the database
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try
        {
            super.onCreate(db);
        }
        catch (Exception exc)
        {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onCreate");
        }
    }

    /**
     * Rebuild the database delete and create tables
     *
     * @param db a SQLiteDatabase we'll use to alter the database
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try
        {
            // The app tables are dropped first. super.onUpgrade then drops the framework tables
            // and clears preferences, and onCreate recreates everything. The superclass
            // rebuildDatabase is private, so this call reaches only the method below.
            rebuildDatabase(db);
            super.onUpgrade(db, oldVersion, newVersion);
            this.onCreate(db);
        }
        catch (Exception exc)
        {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onUpgrade", false);
        }
    }

    /**
     * Rebuild the application specific tables (none for now)
     *
     * @param db a SQLiteDatabase we'll use to alter the database
     */
    public void rebuildDatabase(SQLiteDatabase db) throws Exception
    {
    }

    /**
     * Runs post-operations maintenance
     */
    @Override
    public boolean Maintenance()
    {
        return super.Maintenance();
    }
}
