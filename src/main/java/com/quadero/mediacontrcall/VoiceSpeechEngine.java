/*
 * Speaks one string at a time through Android TextToSpeech, holding the latest request until the
 * engine is ready. speak stores the text and language; speakPending plays them only when init
 * succeeded, the engine is set and close has not run. It is retried from the constructor, onInit
 * and speak, so whichever of engine assignment or successful init comes last starts playback. A
 * failed init turns later speak calls into no-ops.
 */
package com.quadero.mediacontrcall;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

public final class VoiceSpeechEngine implements TextToSpeech.OnInitListener {
    private final long id = NativeLifetimeTrace.create("TTS");
    private TextToSpeech engine;
    private String pendingText;
    private String pendingLanguage;
    private boolean ready;
    private boolean failed;
    private boolean closed;

    public VoiceSpeechEngine(Context context) {
        // onInit may run before engine is assigned, so the constructor retries speakPending under
        // the lock.
        TextToSpeech instance = new TextToSpeech(context.getApplicationContext(), this);
        synchronized (this) {
            engine = instance;
            speakPending();
        }
    }
    @Override
    public synchronized void onInit(int status) {
        NativeLifetimeTrace.event(id, "TTS.onInit closed=" + closed + " status=" + status);
        if (closed) return;
        ready = status == TextToSpeech.SUCCESS;
        failed = !ready;
        speakPending();
    }
    public synchronized void speak(String text, String language) {
        if (closed || failed) return;
        // A newer request replaces one that has not been spoken yet.
        pendingText = text;
        pendingLanguage = language;
        speakPending();
    }
    private void speakPending() {
        if (closed || !ready || engine == null || pendingText == null || pendingText.isEmpty()) return;
        String text = pendingText;
        // The request is cleared before speaking, so a language or synthesis failure drops it
        // instead of retrying.
        pendingText = null;
        try {
            // Accepts underscore forms: "en_US" becomes the tag "en-US".
            Locale locale = Locale.forLanguageTag(pendingLanguage == null ? "" :
                pendingLanguage.replace('_', '-'));
            if (engine.setLanguage(locale) < 0) {
                Log.w("CronyTTS", "TTS language unavailable");
                return;
            }
            // QUEUE_FLUSH interrupts any speech already playing.
            if (engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "crony-voice") < 0) {
                Log.w("CronyTTS", "TTS synthesis failed");
            }
        } catch (RuntimeException exception) {
            NativeLifetimeTrace.event(id, "TTS.speak error=" + exception);
            Log.w("CronyTTS", "TTS synthesis failed", exception);
        }
    }
    public void close() {
        TextToSpeech instance;
        synchronized (this) {
            if (closed) return;
            closed = true;
            pendingText = null;
            // engine is nulled under the lock so no new speech starts; stop and shutdown then run
            // outside the lock.
            instance = engine;
            engine = null;
            NativeLifetimeTrace.event(id, "TTS.close");
        }
        if (instance == null) return;
        try {
            instance.stop();
        } catch (RuntimeException exception) {
            Log.w("CronyTTS", "TTS stop failed", exception);
        }
        try {
            instance.shutdown();
        } catch (RuntimeException exception) {
            Log.w("CronyTTS", "TTS shutdown failed", exception);
        }
    }
}
