/*
 * Bundles tracking, reporting, motion and power-saving settings with built-in defaults, then
 * overrides the server address and port from the app's default SharedPreferences when those keys
 * exist. Every other field keeps its constructor default; the fields are public and can be
 * reassigned after construction.
 */
package gps;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import exceptions.ExceptionManager;

import general.Registry;

public class beLocationSettings {
	public boolean 	TrackingOn;
	public boolean 	TrackingSave;
	public boolean 	TrackingOnLogout;
	public int 		TrackingChannel;
	public int 		MaxCircularBuffer;
	public String 	ServerIP;
	public int 		ServerPort;
	public int		FrecuencyMoving;
	public int 		FrecuencyStop;
	public int		GpsSignalLostTimeOut;
	public int		StoppedAfterLostSignalTime;
	public int 		IdleLimit;
	public float	MoveMinSpeed;
	public int		MoveMinTime;
	public float	SpeedLimit;
	public boolean	HasIgnition;
	public boolean  IgnitionStatusOn;
	public int		TurnByTurnDegrees;
	public int		FrecuencyTurnByTurn;
	public int		TravelStopMinTime;
	public boolean	PowerSavingMode;
	public float	AccThresholdMin;
	public float	AccThresholdMax;
	public int		FrecuencyPowerSaving;
	public boolean  MessagingEnabled;
	public int		GPSTimeout;
	public boolean  MapsEnabled;
    public boolean  UseAccelerometerWhenAvailable;   
	public boolean  Default_Sync_Started;
	
	/**
	 * Defaults are set before the preference read so a missing key or a failed read still leaves a
	 * complete object.
	 */
	public beLocationSettings(){
		TrackingOn 						= false;
		TrackingSave 					= true;
		TrackingOnLogout 				= false;
		TrackingChannel 				= 0;
		MaxCircularBuffer				= 5000;
		ServerIP 						= "";		
		ServerPort						= 0;
		FrecuencyMoving					= 90000;
		FrecuencyStop					= 3600000;
		GpsSignalLostTimeOut			= 10000;
		StoppedAfterLostSignalTime 		= 120000;
		IdleLimit						= 180000;
		MoveMinSpeed					= 2.2352f;
		MoveMinTime						= 8000;
		SpeedLimit						= 29.0576f;
		HasIgnition						= false;
		IgnitionStatusOn				= true;
		TurnByTurnDegrees				= 25;
		FrecuencyTurnByTurn				= 3000;
		TravelStopMinTime				= 20000;		
		PowerSavingMode					= false;
		AccThresholdMin					= 0.05f;
		AccThresholdMax					= 9.85f;
		FrecuencyPowerSaving			= 30000;
		GPSTimeout						= 120000;
		MapsEnabled						= false;
        MessagingEnabled                = false;
        UseAccelerometerWhenAvailable   = true;
        Default_Sync_Started            = false;
		
		try {
			// Registry.GetInstance() serves as the Android Context that locates the default
			// preferences file.
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance());
			// Each key is applied only if present, so an absent key leaves the default untouched.
			if (pref.contains("pref_serverIP")){
				ServerIP = pref.getString("pref_serverIP", "");			
			}
			if (pref.contains("pref_serverPort")){
				// The port is stored as text and parsed here; a value like "abc" throws
				// NumberFormatException, which is published, leaving ServerPort at 0 while
				// ServerIP keeps what was already read.
				ServerPort = Integer.valueOf(pref.getString("pref_serverPort", "0"));						
			}				
		} catch (Exception exc) {
			ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "beLocationSettings");
		}
	}
}
