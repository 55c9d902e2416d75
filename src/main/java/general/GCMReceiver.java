package general;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the push messages and hands them to GCMNotification, keeping the device awake until
 * GCMNotification calls completeWakefulIntent.
 */
public class GCMReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName comp = new ComponentName(context, GCMNotification.class.getName());
		startWakefulService(context, (intent.setComponent(comp)));
	}
}
