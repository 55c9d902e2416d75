/*
 * Stores a beMobileAction as a new row in the MobileActions table, stamped with a UTC UpdatedOn
 * and Uploaded set to 0.
 */
package general;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import dataaccess.ConnectionManager;

import exceptions.ExceptionManager;

import java.util.GregorianCalendar;

public class daMobileActions 
{
	
	/**
	 * Opens its own connection and closes it in finally. Returns true only when insert yields a
	 * positive row id; returns false on any exception or a failed insert.
	 */
	public boolean CreateMobileAction(beMobileAction mobileAction )
	{
        ConnectionManager conn = null;
        boolean result = false;
    	try 
        {
    		conn = new ConnectionManager();
            conn.GetConnection();
            SQLiteDatabase db = conn.sqliteDBInstance;

            ContentValues cv = new ContentValues();

            Registry.GetInstance();
            	
            cv.put("GUID", mobileAction.GUID);
            cv.put("AppID", mobileAction.AppID);
            cv.put("CompanyID", mobileAction.CompanyID);
            cv.put("UserID", mobileAction.UserID);
            cv.put("DeviceID", mobileAction.DeviceID);
            cv.put("ActionID", mobileAction.ActionID);
            cv.put("JSONAction", mobileAction.JSONAction);
            cv.put("JSONAction", mobileAction.JSONAction);
            // UpdatedBy is filled from the action's own UserID.
            cv.put("UpdatedBy", mobileAction.UserID);
            cv.put("UpdatedOn", DateManagement.GetUtcDate(GregorianCalendar.getInstance()));
            cv.put("Uploaded", 0);
            
            long newId = db.insert("MobileActions", null, cv);
            
            // SQLiteDatabase.insert returns -1 on failure, so any failed insert leaves the result
            // false.
            if (newId > 0)
            	result = true;
            
    	}   
    	catch(Exception ex)
    	{
    		ExceptionManager.Publish(ex,this.getClass().getSimpleName(), "CreateMobileAction");
    	}
        finally { if (conn != null) conn.CloseConnection(); }
		return result;
    }
}
