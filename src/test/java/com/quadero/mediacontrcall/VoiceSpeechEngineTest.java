/*
 * Tests that VoiceSpeechEngine holds speech until its TextToSpeech has initialised, then speaks
 * only the latest text and only in an available language, and speaks nothing after close or after
 * a failed init. Robolectric's ShadowTextToSpeech plays the service. Each test fires onInit by
 * hand through the listener the engine registered, so the order of speak and init calls is what is
 * under test.
 */
package com.quadero.mediacontrcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.speech.tts.TextToSpeech;
import java.util.List;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class VoiceSpeechEngineTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void installEnglish() {
        // Only US English is marked available, so the "fr_FR" request in the second test finds no
        // installed language.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
    }

    /** Makes an engine; the returned shadow plays the TextToSpeech service. */
    private ShadowTextToSpeech engine(VoiceSpeechEngine[] voice) {
        voice[0] = new VoiceSpeechEngine(app);
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void latestTextWaitsForInitThenSpeaksUntilClosed() {
        VoiceSpeechEngine[] voice = new VoiceSpeechEngine[1];
        ShadowTextToSpeech tts = engine(voice);
        voice[0].speak("first", "en_US");
        voice[0].speak("second", "en_US");
        // Nothing reaches the service before onInit, though two texts were asked for.
        assertTrue(tts.getSpokenTextList().isEmpty());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // "first" was replaced by "second" while waiting. The held text is spoken with
        // QUEUE_FLUSH, so a newer text cuts off whatever is playing instead of queueing behind it.
        assertEquals(List.of("second"), tts.getSpokenTextList());
        assertEquals(Locale.US, tts.getCurrentLanguage());
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.getQueueMode());
        voice[0].close();
        voice[0].speak("third", "en_US");
        // After close, speak is ignored and the service is shut down.
        assertEquals(List.of("second"), tts.getSpokenTextList());
        assertTrue(tts.isShutdown());
    }

    @Test
    public void failedInitOrUnavailableLanguageSpeaksNothing() {
        VoiceSpeechEngine[] voice = new VoiceSpeechEngine[1];
        ShadowTextToSpeech failed = engine(voice);
        voice[0].speak("lost", "en_US");
        failed.getOnInitListener().onInit(TextToSpeech.ERROR);
        voice[0].speak("after", "en_US");
        // A second engine replaces the first in voice[0]. The failed one must speak neither the
        // text held before ERROR nor the one asked for after it.
        ShadowTextToSpeech tts = engine(voice);
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        voice[0].speak("bonjour", "fr_FR");
        assertTrue(failed.getSpokenTextList().isEmpty());
        // Init succeeded here, but French was never made available, so nothing is spoken.
        assertTrue(tts.getSpokenTextList().isEmpty());
    }
}
