/*
 * Dispatches broadcasts to the SyncAgent and LocationService singletons and to Registry. An intent
 * carrying a "Type" extra is matched as an internal trigger: sync, UDP sync, sync stop, GPS
 * wake-up, idling, heartbeat, GPS timeout or point-of-interest monitoring. Any other intent is
 * matched by action: Wi-Fi state, connectivity, power connected or disconnected, boot, and
 * location provider changes. Either singleton can be null when its service is not running, so
 * every call is guarded. Errors are published and never escape onReceive.
 */
package general;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;

import exceptions.ExceptionManager;

import gps.LocationService;
import gps.enumGPSEvent;

import log.LogPublisher;

import mitavik.hardware.MitavikHardware;

import synchronization.SyncAgent;

public class MainReceiver extends BroadcastReceiver {

	@Override
    public void onReceive(Context context, Intent intent) {
		try{
			// The "Type" extra takes priority: an intent that carries it is never checked by
			// action, even if its action also matches one of the cases below.
			if (intent.getExtras() != null && intent.getExtras().containsKey("Type")) 
        	{
        		String type = intent.getExtras().getString("Type");
        		
        		if (type.equals("SYNC_TIMER")){
        			// Run on separate thread, to avoid blocking RECEIVER MESSAGE
        			SyncAgent syncAgent = SyncAgent.GetInstance();
        			if (syncAgent != null){
        				syncAgent.SyncNowInThread();
					}
	        	}else if (type.equals("SYNCUDP_TIMER")){
	        		SyncAgent syncAgent = SyncAgent.GetInstance();
        			if (syncAgent != null){
        				syncAgent.SyncUDPInThread();
					}
	        	}else if (type.equals("SYNC_STOPSERVICE")){
	        		SyncAgent syncAgent = SyncAgent.GetInstance();
        			if (syncAgent != null){
        				syncAgent.StopService(0);
					}
	        	}else if (type.equals("GPS_WAKEUP")){
	        		
	        		// Goes through Registry, so it needs no existing LocationService instance.
	        		Registry.GetInstance().StartGPSService();
	        		
	        	}else if (type.equals("IDLING")){
        			LocationService gpsAgent = LocationService.GetInstance();
        			if (gpsAgent != null){
        				gpsAgent.CheckIdling();
					}
	        	}
	        	else if (type.equals("HEARTBEAT")){
        			LocationService gpsAgent = LocationService.GetInstance();
        			if (gpsAgent != null){
        				gpsAgent.CheckPeriodic();
					}
	        	}
	        	else if (type.equals("GPS_TIMEOUT")){
        			LocationService gpsAgent = LocationService.GetInstance();
        			if (gpsAgent != null){
        				gpsAgent.stopGPS();
					}
	        	}else if (type.equals("POIs_MONITORING")){
        			LocationService gpsAgent = LocationService.GetInstance();
        			if (gpsAgent != null){
        				gpsAgent.CheckPOIs();
					}
	        	}
	        }	
			else{
            String action = intent.getAction();
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Records whether the Wi-Fi network is currently connected, taken from the
                // NetworkInfo extra of the broadcast.
                Registry.GetInstance().SetAttribute("WiFiEnabled", networkInfo.isConnected());
                
                SyncAgent syncAgent = SyncAgent.GetInstance();
                // The return value is ignored here; the call only lets the agent refresh its own
                // connection state.
                if (syncAgent != null)
                    syncAgent.Connected();
            }
            else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            	SyncAgent syncAgent = SyncAgent.GetInstance();
         	   	// The previous state is captured before Connected() is called. The comparison
         	   	// below therefore detects a transition, and isConnected is read afterwards as the
         	   	// new state. For example, previously false and Connected() returning true takes
         	   	// the start branch.
         	   	boolean currentConnectionStatus = syncAgent != null && syncAgent.isConnected;
                
        		if (syncAgent != null && syncAgent.Connected() != currentConnectionStatus)
    	  		{   // There has been a change in the connection
    	  			if (syncAgent.isConnected)
    	  			{   // Have just connected, start sync service, !IF SYNC WAS STARTED! (the loss
    	  				// stopped it): logged in, data when SyncStarted, UDP when TrackingSave
    	  					LogPublisher.Publish("CONNECTIVITY_ACTION: Start Service");
    		  				
    	  					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance());
	      	  	            // A reconnection restarts services only when the "LoggedIn" preference
	      	  	            // is true. Data sync then also needs the "SyncStarted" attribute and
	      	  	            // UDP needs TrackingSave; the two checks are independent.
	      	  	            boolean loggedIn = pref.getBoolean("LoggedIn", false);
	      	  	            if(loggedIn)
	      	  	            {
	      	  	            	
	      	  	            	boolean syncStarted = Registry.GetInstance().GetAttributeAsBoolean("SyncStarted");
	      	  					if (syncStarted)
	      	  					{
	      	  						syncAgent.StartService_Data();
	      	  					}
	      	  					
	      		  				if(LocationService.Settings.TrackingSave)
	      		  				{ 
		      		  				syncAgent.StartService_UDP();
		      		  			} 
	      	  	            }
    	  			}
    	  			else
    	  			{   // Have just disconnected, kill sync service
    	  				// On disconnection services are stopped whether or not the user is logged
    	  				// in.
    	  				syncAgent.StopService(0);
    	  				
    	  				LogPublisher.Publish("CONNECTIVITY_ACTION: STOP");
        			} 		
    	  		} 	
    	  		else
    	  		{   // No change in the connection
    	  			// When no SyncAgent exists, this also logs DISCONNECTED.
    	  			LogPublisher.Publish("CONNECTIVITY_ACTION: The device remain " +(syncAgent != null && syncAgent.isConnected?"CONNECTED":"DISCONNECTED"));
    	  		}
            }
            else if (action.equals(Intent.ACTION_POWER_CONNECTED) ) {
            	// IF MITAVIK (IGNITION IS USED)
            	LocationService gps = LocationService.GetInstance();
            	if(gps != null){
	            	// The manufacturer check is an exact, case-sensitive match. On matching
	            	// devices, power events are treated as ignition changes read from the hardware
	            	// input, where 1 means on; on other devices, external power counts as
	            	// charging.
	            	if(Build.MANUFACTURER.equals("Mitavik") ){
	            		MitavikHardware mitavikHW = MitavikHardware.getInstance();
	            		int inputState = mitavikHW.GetInputState(MitavikHardware.TYPE_IGNITION);
	            		boolean ignitionOn = (inputState==1)?true:false;
	            		
	            		gps.onIgnitionChanged(ignitionOn);
	            	}else{ 
	            		boolean isCharging = true;
	            		// On connect, "IsCharging" is stored only in this branch; the disconnect
	            		// handler below stores false for every device.
	            		Registry.GetInstance().SetAttribute("IsCharging", isCharging);
	            		
	            		gps.onBatteryChanged(isCharging);	
	            	} 
            	}
            }else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
               	// IF MITAVIK (IGNITION IS USED)
            	LocationService gps = LocationService.GetInstance();
            	if(gps != null){
            		boolean isCharging = false;
            		Registry.GetInstance().SetAttribute("IsCharging", isCharging);
                
            		if(Build.MANUFACTURER.equals("Mitavik") ){
	            		MitavikHardware mitavikHW = MitavikHardware.getInstance();
	            		int inputState = mitavikHW.GetInputState(MitavikHardware.TYPE_IGNITION);
	            		// The ignition state is read from the hardware input, not inferred from
	            		// the power loss.
	            		gps.onIgnitionChanged(inputState==1);
	            	}else{
		            	gps.onBatteryChanged(isCharging);
	            	}
            	}
            }else if (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals("android.intent.action.QUICKBOOT_POWERON") || action.equals("com.htc.intent.action.QUICKBOOT_POWERON")) {
            	Registry r = Registry.GetInstance();
            	if(r!=null){
            		LogPublisher.Publish("Action received: "+action);

	            	// ** Force initialization event
	            	LocationService.Temp_GpsEvent = enumGPSEvent.BOOT_COMPLETED;
	            	
    				r.InitializeApp(r.getApplicationContext());
	            }
            }else if (action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
    			// ** IF GPS ENABLED -> START TRACKING PROCESS
            	LocationService gpsAgent = LocationService.GetInstance();
            	// When the provider is enabled, nothing happens unless TrackingOn is set. The
            	// event is raised only if tracking is not already running, to avoid a duplicate.
            	// StartGPSService is called even when no LocationService instance exists yet.
            	if(LocationService.IsGPSAvailabled()){
            		if(LocationService.Settings.TrackingOn){
	            		if(gpsAgent != null){
	                		if(!gpsAgent.TRACKING_RUNNING){
	                			gpsAgent.GenerateEvent(enumGPSEvent.GPS_PROV_ENABLED, gpsAgent.CurrentPOI);
		            		}
	            		}
	            		Registry.GetInstance().StartGPSService();
            		}
	            }else{
	            	// ** IF GPS DISABLED -> STOP TRACKING PROCESS
		            if(gpsAgent != null){
			        	// When the provider is disabled, the event is raised first, while
			        	// CurrentPOI is still current; then GPS and the accelerometer are stopped.
			        	if(gpsAgent.TRACKING_RUNNING){
			        		gpsAgent.GenerateEvent(enumGPSEvent.GPS_PROV_DISABLED, gpsAgent.CurrentPOI);
			        		gpsAgent.stopGPS();
			        		gpsAgent.stopAccelerometer();
	            		}
            		}
            	}
			}
        }
		}
		catch (Exception exc) {
            // A single catch covers every branch, so a failure in one handler is logged but ends
            // processing of that broadcast.
            ExceptionManager.Publish(exc,this.getClass().getSimpleName(), "onReceive");
        }
	}
	
}
