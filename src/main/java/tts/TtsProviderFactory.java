package tts;

import android.content.Context;

/**
 * Text to speech provider used by SpeakerServices. getInstance gives the one provider of the
 * process, a TtsProviderImpl over the platform TextToSpeech.
 */
public abstract class TtsProviderFactory {

    private static TtsProviderFactory instance = null;

    public static TtsProviderFactory getInstance() {
        if (instance == null) {
            instance = new TtsProviderImpl();
        }
        return instance;
    }

    public abstract void init(Context context);

    public abstract void say(String sayThis);

    public abstract void shutdown();
}
