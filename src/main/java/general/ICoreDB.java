/*
 * Module contract for SQLite schema creation, upgrades, ALTER execution, maintenance and access to
 * a writable database.
 */
package general;

import android.database.sqlite.SQLiteDatabase;

public interface ICoreDB extends ICoreModule {
	void executeAlter(SQLiteDatabase db, String sql);
	void onCreate(SQLiteDatabase db);
	void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);	
	boolean Maintenance();
	SQLiteDatabase GetWritableDatabase();
}
