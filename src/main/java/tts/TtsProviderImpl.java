/*
 * Provider backed by Android's TextToSpeech engine. init creates the engine once, and onInit then
 * switches it to the device locale when that language is available. say speaks through the engine,
 * and shutdown releases it and clears the field, so a later init builds a new one.
 */
package tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import exceptions.ExceptionManager;

import java.util.Locale;

public class TtsProviderImpl extends TtsProviderFactory implements TextToSpeech.OnInitListener {

    private TextToSpeech tts;

    @Override
    public void init(Context context) {
        try {

            if (tts == null) {
                tts = new TextToSpeech(context, this);
            }
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "init");
        }
    }

    @Override
    public void say(String sayThis) {
        try {
            // QUEUE_FLUSH drops any speech still queued, so the newest message cuts off the one
            // before it.
            tts.speak(sayThis, TextToSpeech.QUEUE_FLUSH, null);
        } catch (Exception exc) {
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "say");
        }
    }

    @Override
    public void onInit(int initStatus) {

        try {

            Locale loc = Locale.getDefault();

            // Any result at or above LANG_AVAILABLE means the locale can be used; otherwise the
            // engine keeps its own default language.
            if(tts.isLanguageAvailable(loc) >= TextToSpeech.LANG_AVAILABLE){
                tts.setLanguage(loc);
            }
         } catch (Exception exc) {
        ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onInit");
    }
    }

    @Override
    public void shutdown() {
        tts.shutdown();
        tts = null;
    }

}
