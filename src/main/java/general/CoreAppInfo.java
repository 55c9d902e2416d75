/*
 * Holds the app's fixed defaults: service addresses, application id, database and command class
 * names, and switches for tracking, sync, push, NFC, IOIO, serial port and Bluetooth.
 * ApplySettings copies some of them into the Registry and merges the rest with the stored shared
 * preferences, filling LocationService.Settings, LogPublisher and SyncAgent. The getters only
 * return these fields, so they report the defaults, not values loaded from preferences.
 */
package general;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import gps.LocationService;

import log.LogPublisher;

import synchronization.SyncAgent;

public class CoreAppInfo implements ICoreAppInfo
{
	public String NAMESPACE = "MOBILESYNC";
	public String WSURL = "http://www.service-one.example/";
	public String RESTURL = "http://rest.service-two.example/";
	
	public int APPLICATIONID = 45;
	public String DATABASE_CLASS = "dataaccess.DataBaseHelper";
	public String APPLICATION_COMMAND_CLASS = "";
	
	//LBS
	public boolean DEFAULT_TRACKING_STARTED = true;
	public boolean DEFAULT_TRACKING_ONLOGOUT = false;
	public boolean DEFAULT_TRACKING_SAVE = true;
	
	//SYNC AGENT
	public boolean DEFAULT_SYNC_STARTED = true;
	public int DEFAULT_SYNC_FREQUENCY = 5*60000; // 5 minutes
	
	//SERVER_ADMIN
	public String DEFAULT_SERVERIP = "203.0.113.10";
	public int DEFAULT_SERVERPORT = 10525;
	
	//PUSH NOTIFICATIONS
	public boolean ENABLED_PUSH_NOTIFICATIONS = true;
	
	//NFC
	public String NFC_DOMAIN = "tracking.solutions.framework";
	
	public boolean USE_IOIO = false;
	
	//Serial Port
	public boolean ENABLED_SERIAL_PORT = false;
	public String SERIALPORT_CLASS = "";
	
	public boolean ENABLED_BLUETOOTH = false;
	
	public void ApplySettings()
	{
		try
		{
			Registry r = Registry.GetInstance();
			
			 //Core			 
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(r);
			SharedPreferences.Editor editor = pref.edit();

			// Class names are kept both in the Registry and in preferences; SerialPort_Class goes
			// only to preferences.
			r.SetAttribute("DBConstructor", DATABASE_CLASS);
			editor.putString("DBConstructor", DATABASE_CLASS);	
			
			r.SetAttribute("AppCommandClass", APPLICATION_COMMAND_CLASS);
			editor.putString("AppCommandClass", APPLICATION_COMMAND_CLASS);
			
			editor.putString("SerialPort_Class", SERIALPORT_CLASS);
			
			r.SetAttribute("ApplicationID", APPLICATIONID);
			r.SetAttribute("NFCDomain", NFC_DOMAIN);
			
			//Core LBS
			//Apply default settings
			LocationService.Settings.Default_Sync_Started = DEFAULT_SYNC_STARTED;
			
        	// Each block follows one rule: a stored preference wins, otherwise the default is
        	// written to the editor and used. The port and sync frequency are stored as strings,
        	// so a non-numeric stored value makes parseInt throw.
        	if(pref.contains("pref_serverIP"))
        		LocationService.Settings.ServerIP = pref.getString("pref_serverIP",DEFAULT_SERVERIP);
        	else
        	{
        		editor.putString("pref_serverIP", DEFAULT_SERVERIP);
        		LocationService.Settings.ServerIP = DEFAULT_SERVERIP;
        	}
        	
        	if(pref.contains("pref_serverPort"))
        		LocationService.Settings.ServerPort = Integer.parseInt(pref.getString("pref_serverPort", String.valueOf(DEFAULT_SERVERPORT)));
    		else
    		{
    			editor.putString("pref_serverPort", String.valueOf(DEFAULT_SERVERPORT));
        		LocationService.Settings.ServerPort = DEFAULT_SERVERPORT;
    		}
        	
        	if(pref.contains("pref_tracking_logout"))
        		LocationService.Settings.TrackingOnLogout = pref.getBoolean("pref_tracking_logout", DEFAULT_TRACKING_ONLOGOUT);
        	else
        	{
        		editor.putBoolean("pref_tracking_logout", DEFAULT_TRACKING_ONLOGOUT);
        		LocationService.Settings.TrackingOnLogout = DEFAULT_TRACKING_ONLOGOUT;
        	}

        	if(pref.contains("pref_trackingSave"))
        		LocationService.Settings.TrackingSave = pref.getBoolean("pref_trackingSave", DEFAULT_TRACKING_SAVE);
    		else
    		{
    			editor.putBoolean("pref_trackingSave", DEFAULT_TRACKING_SAVE);
    			LocationService.Settings.TrackingSave = DEFAULT_TRACKING_SAVE;
    		}
        	
        	// Must come after TrackingOnLogout is set: if LoggedIn exists, tracking follows
        	// DEFAULT_TRACKING_STARTED, otherwise it takes the TrackingOnLogout value just loaded.
        	if(pref.contains("LoggedIn"))
        		LocationService.Settings.TrackingOn = DEFAULT_TRACKING_STARTED;
        	else
        		LocationService.Settings.TrackingOn = LocationService.Settings.TrackingOnLogout;
        	
        	// The current LogPublisher.showToast value serves as the default, so a missing key
        	// keeps it unchanged and stores it.
        	if(pref.contains("pref_showToast"))
        		LogPublisher.showToast = pref.getBoolean("pref_showToast", LogPublisher.showToast);
    		else
    		{
    			editor.putBoolean("pref_showToast", LogPublisher.showToast);
    		}
        	
        	//Sync Agent
        	if(pref.contains("pref_freqSync"))
        		SyncAgent.Frequency_Sync = Integer.parseInt(pref.getString("pref_freqSync", String.valueOf(DEFAULT_SYNC_FREQUENCY)));
        	else
        	{
    			// Stored as the string "300000" when the key is missing, in the same unit as
    			// DEFAULT_SYNC_FREQUENCY.
    			editor.putString("pref_freqSync", String.valueOf(DEFAULT_SYNC_FREQUENCY));
    			SyncAgent.Frequency_Sync = DEFAULT_SYNC_FREQUENCY;
        	}

        	// Written once at the end; an exception anywhere above is swallowed before apply, so
        	// none of the defaults gathered so far are saved, though static settings assigned
        	// earlier stay.
        	editor.apply();
		}
		catch(Exception exc){}	
	}

	public String GetNamespace() { return NAMESPACE; }
	
	public String GetWSUrl(){ return WSURL; }

	public String GetDataBaseClass() { return DATABASE_CLASS; }

	public String GetApplicationCommandClass() { return APPLICATION_COMMAND_CLASS; }
	
	public String GetRestUrl() { return RESTURL; }

	@Override
	public void SetRestUrl(String URL) 
	{
		// An empty URL keeps the current one; a null URL throws.
		if(!URL.equals(""))
			RESTURL = URL;
	}
	
	public int GetApplicationID() { return APPLICATIONID; }
	
	//Tracking
	@Override
	public boolean TrackingStarted() { return DEFAULT_TRACKING_STARTED; }		

	@Override
	public boolean TrackingOnLogout(){ return DEFAULT_TRACKING_ONLOGOUT; }

	@Override
	public boolean TrackingSave() { return DEFAULT_TRACKING_SAVE; }

	//Sync Agent
	@Override
	public boolean SyncStarted() { return DEFAULT_SYNC_STARTED; }
	
	//Server Admin
	@Override
	public String ServerIP() { return DEFAULT_SERVERIP; }

	@Override
	public int ServerPort() { return DEFAULT_SERVERPORT; }
	
	//Push Notifications
	@Override
	public boolean EnabledPushNotifications() { return ENABLED_PUSH_NOTIFICATIONS; }

	//NFC
	@Override
	public String GetNFCDomain() { return NFC_DOMAIN; }

	@Override
	public boolean UseIOIO() { return USE_IOIO; }

	//Serial Port
	@Override
	public boolean EnabledSerialPort() { return ENABLED_SERIAL_PORT; }
	
	@Override
	public String SerialPort_Class() { return SERIALPORT_CLASS; }

	//Bluetooth
	@Override
	public boolean EnabledBluetooth() { return ENABLED_BLUETOOTH; }
}
