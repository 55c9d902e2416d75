/*
 * Handles push messages delivered through a wakeful receiver by reading the "typ", "msg", "title"
 * and optional "exp" extras. It drops a message whose expiry time has passed. Type "1" shows a
 * notification and also vibrates and plays the default notification sound. Type "2" parses "msg"
 * as JSON into a beCommand, takes its GUID from "title", and passes it to CommandProcessor.
 * Exceptions are published rather than rethrown, and the finally block releases the wake lock for
 * every intent.
 */
package general;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import exceptions.ExceptionManager;

import org.json.JSONObject;

import tracking.solutions.framework.R;

import utilities.CommandProcessor;

public class GCMNotification extends IntentService {
    /**
     * Fixed ID passed to notify, so each new message replaces the notification currently shown
     * instead of adding another.
     */
    public static final int iNotificationId = 1504;
	
    NotificationCompat.Builder builder;

    public GCMNotification() {
        // IntentService uses this name for its worker thread.
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {  
    	try{
	    	Bundle extras = intent.getExtras();
	         	
	        // Once "typ" is present, "msg" and "title" are required: get returns null for a
	        // missing key, toString throws, and the catch below publishes the error.
	        if (!extras.isEmpty() && extras.containsKey("typ")) {
	        	String type = extras.get("typ").toString();
	        	String message = extras.get("msg").toString();
	        	String title = extras.get("title").toString();
	        	
	        	// "exp" is compared in epoch seconds, and 0 means no expiry. A missing or empty
	        	// "exp" leaves 0, and so does a literal "0". Because the test is strict, a value
	        	// equal to the current second is already dropped.
	        	long expiration=0;
	        	if( extras.containsKey("exp")){
		             String exp = extras.getString("exp");
		             // A non-numeric "exp" throws NumberFormatException, so the whole message is
		             // dropped through the catch.
		             if(!exp.equals("")) expiration = Long.parseLong(exp);
	        	}
	        	
	        	if(expiration == 0 || expiration > (System.currentTimeMillis()/1000) ){
		        	if(type.equals("1")){
			        
		        		sendNotification(title, message);
		        		
		        	}else{
		        		// TYP IS NOT 1 (NOT A MESSAGE)
		        		if(type.equals("2")){
		        			
		        			beCommand cmd = new beCommand();
			  	        	CommandProcessor commandProcessor = new CommandProcessor();
			  	        	// For type "2", "msg" must be a JSON object with an integer "cmd" and
			  	        	// a string "val".
			  	        	JSONObject jsonCommand = new JSONObject(message);
			  	        	cmd.CommandTypeID = jsonCommand.getInt("cmd");
			  	        	cmd.Command = jsonCommand.getString("val");
			  	        	
			  	        	cmd.CommandGUID = title;
			  	        	cmd.Source = 2;	
			  	        	
							commandProcessor.ProcessCommand(cmd);
		        		}
		        	}
	        	}
 
	        }	
	        
    	}catch (Exception exc) {
            ExceptionManager.Publish(exc,getClass().getSimpleName(), "onHandleIntent");
        }finally {
	       	// Runs even when the message was ignored or threw, so the wake lock held by the
	       	// receiver is always released.
	       	GCMReceiver.completeWakefulIntent(intent);
        }
    }


    private void sendNotification(String title, String body) {
        try{
        	NotificationCompat.Builder mBuilder =
        	        new NotificationCompat.Builder(getApplicationContext());
        	         
        			// Get a reference to the Main Activity
        			Context mainContext = (Context)Registry.GetInstance().GetAttribute("CurrentContext");
        			// When no activity is stored under "CurrentContext", no content intent is set
        			// and tapping the notification opens nothing.
        			Intent resultIntent;
        			PendingIntent resultPendingIntent;
        			if(mainContext!=null){
	        			resultIntent = new Intent(getApplicationContext(), mainContext.getClass());
	        			
	        			resultPendingIntent =
	        			    PendingIntent.getActivity(
	        			    this,
	        			    0,
	        			    resultIntent,
	        			    PendingIntent.FLAG_UPDATE_CURRENT
	        			);
	        			mBuilder.setContentIntent(resultPendingIntent);
        			}
        	        
        			mBuilder.setSmallIcon(R.drawable.tso_icon_blue);
        			mBuilder.setContentTitle(title);
        			mBuilder.setContentText(body);
        			
        			mBuilder.setLights(Color.BLUE, 3000, 8000);
        			
        	NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        	Notification n = mBuilder.build();
        	
        	// These fields on the built Notification override the builder. The LED off time
        	// becomes 10000 ms instead of 8000. Defaults of 0 turn off the system sound and
        	// vibration, which are produced manually below.
        	n.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
        	n.defaults = 0;
        	n.ledOnMS = 3000;
        	n.ledOffMS = 10000;
        	
        	// Vibrate
        	Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        	long milliseconds = 4000;
        	// Vibration and sound start right away, before notify, and do not depend on the
        	// notification being shown.
        	v.vibrate(milliseconds);
        	
    	     // SOUND NOTIFICATION
    	        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    	        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
    	        // getRingtone can return null, for example when no default notification sound can
    	        // be resolved.
    	        if (r != null) r.play();
        	
        	mNotificationManager.notify(iNotificationId, n);
        }catch (Exception exc) {
            ExceptionManager.Publish(exc, getClass().getSimpleName(),"sendNotification");
        }
    }
}
