/*
 * Records a caught exception in two places: a row in the local ExceptionsLog table through
 * SaveExceptionLog, and a message through LogPublisher. The PublishThrow variants then rethrow the
 * same exception, while the Publish variants swallow it. Any failure while logging is only
 * printed, so logging never replaces the original error.
 */
package exceptions;

import android.content.ContentValues;

import dataaccess.ConnectionManager;

import general.DateManagement;
import general.Registry;

import java.util.GregorianCalendar;

import log.LogPublisher;

import utilities.Utilities;

public class ExceptionManager 
{   	
	public static void PublishThrow(Exception ex,String classname,String methodname) throws Exception
	{		
		try
		{
			SaveExceptionLog(methodname, classname, ex);		
			LogPublisher.Publish(classname, methodname, "Exception: " + ex.getMessage());				
		}
		catch(Exception exc){exc.printStackTrace();	}
		// Rethrown after the try block, so the caller gets the original exception even when saving
		// or publishing failed.
		throw ex;		
	}
	
	public static void PublishThrow(Exception ex,String classname,String methodname,boolean save) throws Exception
	{		
		try
		{
			if(save)
				SaveExceptionLog(methodname, classname, ex);		
			LogPublisher.Publish(classname, methodname, "Exception: " + ex.getMessage());				
		}
		catch(Exception exc){exc.printStackTrace();	}
		throw ex;		
	}
	
	public static void Publish(Exception ex,String classname,String methodname)
	{		
		try
		{
			SaveExceptionLog(methodname, classname, ex);		
			LogPublisher.Publish(classname, methodname, "Exception: " + ex.getMessage());				
		}
		catch(Exception exc){exc.printStackTrace();}
	}	
	
	public static void Publish(Exception ex,String classname,String methodname,boolean save)
	{
		try
		{	
			// Calls from ExecuteScript and null exceptions are dropped without a log row or
			// message; a null methodname throws here and is only printed.
			if(!methodname.equals("ExecuteScript"))		
			if(ex != null)
			{
				if(save)
					SaveExceptionLog(methodname, classname, ex);			
				LogPublisher.Publish(classname, methodname, "Exception: " + ex.getMessage());	
			}
		}
		catch(Exception exc)
		{exc.printStackTrace();	}
	}	
	
	
	public static boolean SaveExceptionLog(String methodname,String classname,Exception exc)
	{
		boolean success=false;
		long status=0;
		ConnectionManager connectionManager = null; 				
		try
		{		
			Registry r = Registry.GetInstance();					
			connectionManager = new ConnectionManager();				
			connectionManager.GetConnection();		
			
			ContentValues cv = new ContentValues();
			cv.put("GUID",Utilities.GetGUID());
			cv.put("DeviceID",r.GetDeviceID());
			cv.put("Method",methodname);
			cv.put("ClassName",classname);
			cv.put("Message",exc.getMessage());
			cv.put("Uploaded",0);			
			cv.put("UpdatedBy",r.GetAttributeAsInt("UserID"));
			cv.put("UpdatedOn",DateManagement.GetUtcDate(GregorianCalendar.getInstance()));
			status = connectionManager.sqliteDBInstance.insert("ExceptionsLog", null, cv);				
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(connectionManager != null)
				connectionManager.CloseConnection();			
		}
		// insert returns the new row id, or -1 on failure; an exception leaves status at 0, so
		// both cases report false.
		if(status>0)success=true;
		return success;
	}	
}
