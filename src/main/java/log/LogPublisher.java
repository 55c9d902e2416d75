/*
 * Debug output helpers that show toasts and append to a log file on external storage. Both only
 * act while the static showToast flag is true, and it is false by default.
 */
package log;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import general.Registry;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.GregorianCalendar;

public class LogPublisher {

	public static void Publish(final String message){
		try{
			if (showToast){
				Toast.makeText(Registry.GetInstance(), message, Toast.LENGTH_SHORT).show();
			}
		}catch(Exception exc){
			// A toast made from a thread without a Looper throws. This fallback posts it to the UI
			// thread of the activity stored under "MainContext" in the Registry.
			try{
				final Activity activity = (Activity)Registry.GetInstance().GetAttribute("MainContext");
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
					}
				});
			}catch(Exception exc2){
				if (exc2!=null){
					Log.d("LogPublisher", exc2.getMessage());
				}
			}
		}
	}
	
	public static boolean showToast = false;
	
	public static void Publish(String className, String methodName, String message){
		try{
			// For example, ("A", "b", "c") gives "Class: A\nMethod: b\nMessage: c".
			String msg = "Class: "+className+"\nMethod: "+methodName+"\n"+"Message: "+message;
			Publish(msg);
		}catch(Exception exc){
			
		}
	}
	
	/**
	 * Creates the folder and file when missing, then appends the local time, the value, a dashed
	 * separator and a blank line. Nothing is written while showToast is false.
	 */
	public static void WriteToFile(String value){
		try{
			if (showToast){
				File f = new File(Environment.getExternalStorageDirectory().getPath()+"/InCabin/");
				if (!f.exists()){
					f.mkdir();
				}
				String path = Environment.getExternalStorageDirectory().getPath()+"/InCabin/LogPublisher.txt";
				
				File myFile = new File(path);
				if (!myFile.exists()) {
					myFile.createNewFile();
				}
				BufferedWriter buf = new BufferedWriter(new FileWriter(myFile,true));
				buf.append(GregorianCalendar.getInstance().getTime().toLocaleString()+"\n"+value+"\n------------------------------\n");
				buf.newLine();
				buf.flush();
				buf.close();
			}
		}catch(Exception exc){
			Log.e("Error - WriteDatatofile - brLogMessages", exc.getMessage());
		}
	}
}
