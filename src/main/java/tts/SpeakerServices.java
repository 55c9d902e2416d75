/*
 * Android service that owns one static text-to-speech provider, which it creates and initialises
 * in onStart and shuts down in onDestroy. The static TextToSpeech method lets any code speak
 * through that provider without holding a reference to the service. Until onStart has set the
 * provider, and whenever the message is null, that method does nothing. Errors in each step are
 * published to ExceptionManager rather than thrown.
 */
package tts;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import exceptions.ExceptionManager;

import java.util.HashMap;

public class SpeakerServices extends Service {
    static HashMap<String, String> mHashMap;
    private static TtsProviderFactory ttsProviderImpl;
    Context context;

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onCreate() {
        System.out.println("start services===========");

        context = this;

    }

    /**
     * Exceptions from the provider are published, not thrown, so callers need no error handling of
     * their own.
     */
    public static void TextToSpeech(String _message) {

            try {
                if (ttsProviderImpl != null && _message != null) {
                    ttsProviderImpl.say(_message);
                }
            } catch (Exception exc) {
                ExceptionManager.Publish(exc, "SpeakerServices", "TextToSpeech");
            }


    }

    /**
     * Returns the base class's result; the base implementation calls onStart, which is where the
     * provider gets set up.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);
    }

    public void onStart(Intent intent, int startid) {

        try {

            final Context context = getApplicationContext();

            ttsProviderImpl = TtsProviderFactory.getInstance();

            if (ttsProviderImpl != null) {
                ttsProviderImpl.init(context);
            }
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onStart");
        }

    }

    @Override
    public void onDestroy() {
        try {

            if (ttsProviderImpl != null) {
                ttsProviderImpl.shutdown();
            }
            super.onDestroy();
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onDestroy");
        }

    }

}
