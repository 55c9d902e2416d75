/*
 * Abstract SQLiteOpenHelper base that builds, drops and prunes the app's shared local tables. The
 * constructor takes its Context from the Registry singleton, and Android then calls onCreate on
 * first open or onUpgrade on a version change from inside GetWritableDatabase. Every schema
 * statement goes through executeAlter, which publishes a failure and carries on, so one bad
 * statement never stops the ones after it. onUpgrade here only drops tables and clears preferences
 * without recreating them, so a subclass must call onCreate afterwards, as DataBaseHelper does.
 * Maintenance reuses the same connection to delete aged log, command, tracker and binary rows.
 */
package dataaccess;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import exceptions.ExceptionManager;

import general.DateTimeFunctions;
import general.Registry;

import gps.LocationService;

import java.io.File;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class DatabaseFramework extends SQLiteOpenHelper
{

    /**
     * The Registry singleton must already hold the application context before any subclass is
     * built; the null cursor factory gives default cursors.
     */
    public DatabaseFramework(String dbName, int dbVersion)
    {
        super(Registry.GetInstance().getApplicationContext(), dbName, null, dbVersion);
    }

    /**
     * Get the database
     *
     * @return database
     */
    public SQLiteDatabase GetWritableDatabase()
    {
        // Opening the database here is what triggers onCreate or onUpgrade, so the first call
        // after install or after a version bump also builds the schema.
        return this.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        try
        {
            String sql=null;

            // CREATE TABLE has no IF NOT EXISTS, so running it on a database that already has the
            // table fails; executeAlter publishes that and the remaining tables are still
            // attempted.
            executeAlter(db, "CREATE TABLE [SyncObjects] ([ID] INTEGER PRIMARY KEY NOT NULL, [TableName] TEXT NOT NULL, [MappedColumns] TEXT NOT NULL DEFAULT '', [FilterToApply] TEXT NOT NULL DEFAULT '', [ExecOrder] INTEGER NOT NULL DEFAULT 0, [ExecuteOn] TEXT NOT NULL DEFAULT '', [AfterDownload_ClassName] TEXT NULL, [IsDeleted] INTEGER DEFAULT 0, [Uploaded] INTEGER NOT NULL DEFAULT 1,[UpdatedOn] TEXT NOT NULL)");

            sql = "CREATE TABLE [Companies] ([ID] INTEGER PRIMARY KEY NOT NULL, [Name] TEXT NOT NULL, [IsDeleted] INTEGER DEFAULT 0, [Uploaded] INTEGER NOT NULL DEFAULT 1, [UpdatedOn] TEXT NOT NULL)";
            executeAlter(db, sql);

            sql = "CREATE TABLE [Users] ([ID] INTEGER PRIMARY KEY NOT NULL, [CompanyID] INTEGER NOT NULL, [DriverID] INTEGER NOT NULL DEFAULT -1, [FirstName] TEXT NOT NULL, [LastName] TEXT NOT NULL DEFAULT '', [Email] TEXT NOT NULL DEFAULT '', [Login] TEXT NOT NULL DEFAULT '', [Password] TEXT NOT NULL DEFAULT '', [Token] TEXT NOT NULL DEFAULT '', [TimeZone] TEXT NOT NULL, [DSTEnabled] INTEGER NOT NULL DEFAULT 0, [DistanceUnit] TEXT NULL, [TagUID] TEXT NULL, [Active] INTEGER DEFAULT 1, [ForceOnlineLogin] INTEGER NULL DEFAULT 0, [IsDeleted] INTEGER DEFAULT 0, [Uploaded] INTEGER DEFAULT 1,[UpdatedBy] INTEGER NULL, [UpdatedOn] TEXT NOT NULL)";
            executeAlter(db, sql);

            // Composite key of SettingID, CompanyID and UserID, so
            // ConnectionManager.GetKeyFieldsSchema reports all three columns for this table.
            sql = "CREATE TABLE [Settings]([SettingID] TEXT NOT NULL, [CompanyID] INTEGER NOT NULL, [UserID] INTEGER NOT NULL, [Value] TEXT NULL, [Value1] TEXT NULL, [IsDeleted] INTEGER DEFAULT 0, [Uploaded] INTEGER DEFAULT 1,[UpdatedBy] INTEGER NULL, [UpdatedOn] TEXT NOT NULL,PRIMARY KEY (SettingID, CompanyID, UserID))";
            executeAlter(db, sql);

            // Rows are keyed by a text GUID and pruned by Maintenance once UpdatedOn is more than
            // 8 hours old.
            sql = "CREATE TABLE [ExceptionsLog]([GUID] TEXT PRIMARY KEY NOT NULL, [DeviceID] TEXT NULL, [Method] TEXT NULL, [ClassName] TEXT NULL, [Message] TEXT NULL, [Uploaded] INTEGER DEFAULT 1,[UpdatedBy] INTEGER NULL, [UpdatedOn] TEXT NOT NULL)";
            executeAlter(db, sql);

            // AUTOINCREMENT keeps IDs rising without reuse, which Maintenance relies on when it
            // trims by ID; Uploaded defaults to 0 here, unlike Companies, Users and Settings.
            sql = "CREATE TABLE [Tracker] ([ID] INTEGER PRIMARY KEY AUTOINCREMENT NULL, [EventID] INTEGER NOT NULL, [Speed] NUMERIC(10, 2) NULL, [Heading] NUMERIC(10, 2) NULL, [Latitude] NUMERIC(10, 8) NOT NULL, [Longitude] NUMERIC(10, 8) NOT NULL, [Accuracy] NUMERIC(10, 2) NULL, [Provider] INTEGER NOT NULL, [EventDate] NUMERIC(10, 0) NULL, [Message] TEXT NOT NULL, [Uploaded] INTEGER DEFAULT 0,[UpdatedBy] INTEGER NULL, [CreatedOn] TEXT NOT NULL) ";
            executeAlter(db, sql);

            // Unlike the other tables, POIs has no Uploaded, IsDeleted or UpdatedOn column, so
            // Maintenance never touches it.
            sql = "CREATE TABLE [POIs] ([ID] INTEGER PRIMARY KEY AUTOINCREMENT NULL, [Entity] INTEGER NOT NULL, [EntityID] INTEGER NOT NULL, [Heading] NUMERIC(10, 2) NULL, [Latitude] NUMERIC(10, 8) NOT NULL, [Longitude] NUMERIC(10, 8) NOT NULL, [Radius] NUMERIC(18, 6) NOT NULL DEFAULT 0.025000, [Distance] NUMERIC(18, 8) NULL, [ETAMaxSpeed] NUMERIC(10, 0) NULL) ";
            executeAlter(db, sql);

            sql = "CREATE TABLE [MobileActions] ([GUID] TEXT PRIMARY KEY NOT NULL, [AppID] INTEGER NOT NULL, [CompanyID] INTEGER NULL, [UserID] INTEGER NULL, [DeviceID] TEXT NOT NULL, [ActionID] INTEGER NOT NULL, [JSONAction] TEXT NULL, [Uploaded] INTEGER DEFAULT 0,[UpdatedBy] INTEGER NULL, [UpdatedOn] TEXT NOT NULL)";
            executeAlter(db, sql);

            // CreatedOn is INTEGER but UpdatedOn is TEXT; Maintenance reads UpdatedOn through
            // datetime() to find uploaded media a week old.
            sql = "CREATE TABLE [Binaries] ([GUID] TEXT PRIMARY KEY NOT NULL, [CompanyID] INTEGER NOT NULL, [LocalPath] TEXT NULL, [TypeID] INTEGER NOT NULL, [Entity] INTEGER NOT NULL, [EntityGUID] TEXT NOT NULL, [Ref1] TEXT NULL, [Latitude] NUMERIC(10,8) NULL, [Longitude] NUMERIC(10,8) NULL, [Accuracy] NUMERIC(10,2) NULL, [Provider] TEXT NULL, [GpsDate] TEXT NULL, [Exported] INTEGER DEFAULT 0, [RepositoryID] INTEGER NULL, [RepositoryFolder] TEXT NULL, [FileName] TEXT NULL, [SizeBytes] NUMERIC(10, 0) NULL, [CreatedOn] INTEGER NOT NULL, [CreatedBy] INTEGER NOT NULL, [IsDeleted] INTEGER DEFAULT 0, [Uploaded] INTEGER DEFAULT 0,[UpdatedBy] INTEGER NULL, [UpdatedOn] TEXT NOT NULL)";
            executeAlter(db, sql);

            // No primary key is declared and CommandGUID may be NULL, so the same command can be
            // stored more than once.
            sql = "CREATE TABLE [Commands] ([CommandGUID] TEXT NULL, [CommandTypeID] INTEGER NOT NULL, [AppCommand] TEXT NULL, [Command] TEXT NULL, [Source] INTEGER NULL, [UserID] INTEGER NULL, [Processed] INTEGER DEFAULT 0, [UpdatedOn] TEXT NOT NULL)";
            executeAlter(db, sql);
        }
        catch (Exception exc)
        {
            // Statement failures are already caught inside executeAlter, so this catch only sees
            // errors raised outside those calls.
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onCreate", false);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        try
        {
            // Drops every table and wipes the default preferences; the tables are not recreated
            // here.
            rebuildDatabase(db);
        }
        catch (Exception exc)
        {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onUpgrade");
        }
    }

    /**
     * Rebuild the database
     *
     * @param db  a SQLiteDatabase we'll use to alter the database
     */
    private void rebuildDatabase(SQLiteDatabase db) throws Exception
    {
        try
        {
            // IF EXISTS keeps a missing table from raising an error, so a partly built database
            // can still be rebuilt.
            executeAlter(db, "DROP TABLE IF EXISTS [SyncObjects]");
            executeAlter(db, "DROP TABLE IF EXISTS [Companies]");
            executeAlter(db, "DROP TABLE IF EXISTS [Users]");
            executeAlter(db, "DROP TABLE IF EXISTS [Settings]");
            executeAlter(db, "DROP TABLE IF EXISTS [ExceptionsLog]");
            executeAlter(db, "DROP TABLE IF EXISTS [Tracker]");
            executeAlter(db, "DROP TABLE IF EXISTS [POIs]");
            executeAlter(db, "DROP TABLE IF EXISTS [MobileActions]");
            executeAlter(db, "DROP TABLE IF EXISTS [Binaries]");
            executeAlter(db, "DROP TABLE IF EXISTS [Commands]");

            Registry r = Registry.GetInstance();
            // The Registry is passed as the Context, and clear() wipes every key in the default
            // preferences, not only database-related ones.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(r).edit();
            editor.clear();
            // commit writes synchronously, so the preferences are empty before onUpgrade returns.
            editor.commit();
        }
        catch (Exception exc)
        {
            ExceptionManager.PublishThrow(exc, this.getClass().getSimpleName(), "rebuildDatabase");
        }
    }

    /**
     * Execute a schema statement, publishing any error instead of throwing it
     *
     * @param db  the database to run the statement on
     * @param sql the statement to execute
     */
    public void executeAlter(SQLiteDatabase db, String sql){
        try{
            // execSQL runs one statement that returns no rows, which fits the CREATE and DROP
            // statements used here.
            db.execSQL(sql);
        }catch (Exception exc){
            // The error is published and swallowed, so callers cannot tell that the statement
            // failed.
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "executeAlter");
        }
    }

    /**
     * Runs post-operations maintenance
     */
    public boolean Maintenance()
    {
        // Stays false only if something outside the inner blocks throws, such as opening the
        // database; each pruning step has its own catch so one failure does not skip the rest.
        boolean result = false;

        try
        {
            //Get a DB connection
            SQLiteDatabase db = this.GetWritableDatabase();

            //Delete Exceptions older than 8 hours
            try
            {
                // 28800000 ms = 8 × 3600 × 1000, which is 8 hours before now, in UTC as UpdatedOn.
                // Both sides go through Datetime, so rows whose UpdatedOn cannot be parsed compare
                // as NULL and are kept.
                String deleteFrom = DateTimeFunctions.LocalDateToUTCString(new Date(System.currentTimeMillis() - 28800000));
                // Rows whose UpdatedOn is at or before the cutoff are deleted.
                String where = "Datetime(UpdatedOn) <= Datetime(?)";
                String[] args = { deleteFrom };
                db.delete("ExceptionsLog", where, args);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            //Delete commands older than 1 week
            try
            {
                // 604800000 ms = 7 × 24 × 3600 × 1000, one week before now, compared the same way
                // as the exceptions cutoff.
                String deleteFrom = DateTimeFunctions.LocalDateToUTCString(new Date(System.currentTimeMillis() - 604800000));
                String where = "Datetime(UpdatedOn) <= Datetime(?)";
                String[] args = { deleteFrom };
                db.delete("Commands", where, args);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            //Delete messages older than the MaxCircularBuffer records
            try
            {
                // GetInstance can return null when no location service is running, in which case
                // Tracker is left untouched.
                LocationService gpsAgent = LocationService.GetInstance();
                if (gpsAgent != null)
                {
                    if (gpsAgent.lastMessageID > 0)
                    {
                        // With lastMessageID 5000 and MaxCircularBuffer 1000, minID is 4000 and
                        // rows 1 to 3999 go, leaving the newest 1001; with lastMessageID 500,
                        // minID is negative and nothing is deleted.
                        long minID = gpsAgent.lastMessageID - LocationService.Settings.MaxCircularBuffer;
                        if (minID > 0)
                        {
                            String where = "ID < ?";
                            String[] args = { String.valueOf(minID) };
                            db.delete("Tracker", where, args);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                ExceptionManager.Publish(e, this.getClass().getSimpleName(), "Maintenance.Tracker", false);
            }

            //Delete uploaded media files older than 1 week
            try
            {
                // Get the SQL
                String sql = "SELECT GUID, COALESCE(LocalPath, '') as LocalPath FROM Binaries WHERE Uploaded = 1 AND datetime(UpdatedOn, '7 days') < datetime('now')";
                //Execute the sql statement
                Cursor cursor = db.rawQuery(sql, null);
                // Rows are first copied into a JSON array so the cursor is closed before any
                // Binaries row is deleted.
                if (cursor != null) {
                    JSONArray jsonBinaries = new JSONArray();
                    while (cursor.moveToNext())
                    {
                        JSONObject json = new JSONObject();
                        json.put("GUID", cursor.getString(cursor.getColumnIndex("GUID")));
                        json.put("LocalPath", cursor.getString(cursor.getColumnIndex("LocalPath")));
                        jsonBinaries.put(json);
                    }
                    cursor.close();

                    if (jsonBinaries.length() > 0)
                    {
                        // Loops thru the JSON and delete the local files for the media
                        for (int i = 0; i < jsonBinaries.length(); i++)
                        {
                            JSONObject json = jsonBinaries.getJSONObject(i);
                            // Delete the DB
                            String where = "GUID = ?";
                            // The database row is removed before the file, and file.delete's
                            // result is not checked.
                            String[] args = { json.getString("GUID") };
                            db.delete("Binaries", where, args);
                            // Delete the physical file
                            if (!json.getString("LocalPath").equals("")) {
                                File file = new File(json.getString("LocalPath"));
                                // The existence check avoids trying to delete a file that was
                                // already removed.
                                if (file.exists())
                                    file.delete();
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // A failure here stops the remaining binaries but still lets result become true.
                ExceptionManager.Publish(e, this.getClass().getSimpleName(), "Maintenance.Binaries", false);
            }

            //Prepare the result to return true
            result = true;
        }
        catch (Exception e)
        {

        }

        // True means the connection opened, even if some pruning steps failed and were only
        // published or printed.
        return result;
    }

}
