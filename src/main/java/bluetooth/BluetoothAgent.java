package bluetooth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import exceptions.ExceptionManager;

/**
 * Started, non-bindable service. It keeps a static reference to the instance created last.
 */
public class BluetoothAgent extends Service
{

    //region Variables
    private static BluetoothAgent btAgent;
    //endregion

    //region Overrides
    @Override
    @Nullable
    public IBinder onBind(Intent intent)
    {
        // Returning null means clients cannot bind. The service can only be started.
        return null;
    }


    @Override
    public void onCreate()
    {
        try
        {
            super.onCreate();
            btAgent = this;
        }
        catch (Exception exc)
        {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onCreate");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // If the service is killed, restart it and redeliver the last intent.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy()
    {
        try
        {
            super.onDestroy();
            this.StopService(0);
            btAgent = null;
        }
        catch (Exception exc)
        {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onDestroy");
        }
    }
    //endregion

    //region Public Methods

    public static BluetoothAgent GetInstance()
    {
        // Null until onCreate has run in this process, and again once the service is destroyed.
        return btAgent;
    }

    public void StopService(int minutes)
    {
    }
    //endregion
}
