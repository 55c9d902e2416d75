/*
 * Tests the speaker service's life cycle against Robolectric's TextToSpeech shadow. Starting the
 * service creates an engine; the test fires its init by hand with SUCCESS, and the engine then
 * takes the default locale as its language. Messages sent through the static TextToSpeech method
 * reach the engine in flush mode. Destroying the service shuts the engine down, and a restarted
 * service speaks through a new one.
 */
package tts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Job 36: the speaker service says messages through the provider and the platform's TextToSpeech. */
@RunWith(RobolectricTestRunner.class)
public class SpeakerServicesTest {

    @Test
    public void speaksThroughTheProvider() throws Exception {
        // Marks the default locale as available, so the engine can take it as its language once
        // init succeeds.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        ServiceController<SpeakerServices> service = Robolectric.buildService(SpeakerServices.class).create().startCommand(0, 1);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
        assertEquals(Locale.getDefault(), shadowOf(engine).getCurrentLanguage());

        SpeakerServices.TextToSpeech("Unit 1001 speeding");
        SpeakerServices.TextToSpeech("Ignition on");
        assertEquals("Ignition on", shadowOf(engine).getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(engine).getQueueMode()); // a new message cuts the last one short

        service.destroy();
        assertTrue(shadowOf(engine).isShutdown());

        // started again, it speaks through a new engine
        Robolectric.buildService(SpeakerServices.class).create().startCommand(0, 2);
        // The message is spoken without firing onInit on the new engine, and the text still
        // reaches that engine.
        SpeakerServices.TextToSpeech("Door open");
        TextToSpeech again = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertFalse(shadowOf(again).isShutdown());
        assertEquals("Door open", shadowOf(again).getLastSpokenText());
    }
}
