/*
 * Fakes the head unit's environment for Robolectric tests. pass advances the shadow clock and
 * drains every looper, and fyt ties a bind intent to a given binder. Two shadows serve the
 * firmware's extra system services and the audio HAL's parameters. Services and Audio keep their
 * fakes in static fields, so a test sets them before it builds the code that looks them up. Audio
 * answers nothing while its hal is null.
 */
package com.quadero.mcuvolume;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.microntek.MicrontekMcu;
import android.os.IBinder;
import android.os.Looper;
import android.os.ServiceManager;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemClock;

/** The host's side: the head unit's services as Android finds them, and the clock. */
public final class HeadUnit {
    /** Lets ms pass in steps; after each, every looper (main and the bridges' own) runs what is due. */
    public static void pass(long ms, long step) {
        // t starts at 0 and includes ms, so pass(1000, 100) runs 11 rounds with 10 clock advances,
        // and pass(0, 1) only runs what is already due.
        for (long t = 0; t <= ms; t += step) {
            if (t > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(step));
            // Three sweeps per step let work that one looper posts to another, already swept,
            // still run in the same step.
            for (int i = 0; i < 3; i++)
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    try {
                        shadowOf(looper).idle();
                    } catch (IllegalStateException quit) {
                        // a bridge's thread that has just ended has nothing left to run
                    }
                }
        }
    }

    /** The FYT module service answers a bind with this action by binder. */
    public static <T extends IBinder> T fyt(String action, String service, T binder) {
        ComponentName name = new ComponentName("com.syu.ms", service);
        // Robolectric hands this binder to the connection when an intent with exactly this action
        // and the com.syu.ms component is bound.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setComponent(name), name, binder);
        // Returned so the caller keeps a handle on the fake, for example to turn its knob later.
        return binder;
    }

    /** Android's service manager with the system services the head unit's firmware adds. */
    @Implements(value = ServiceManager.class, isInAndroidSdk = false)
    public static class Services extends ShadowServiceManager {
        /**
         * Static, so every lookup in the process sees it; a later addService with the same name
         * replaces the binder.
         */
        static final Map<String, IBinder> added = new HashMap<>();

        @Implementation protected static IBinder getService(String name) {
            IBinder binder = added.get(name);
            // Names not added here fall back to Robolectric's own service manager, so standard
            // system services still resolve.
            return binder != null ? binder : ShadowServiceManager.getService(name);
        }

        @Implementation protected static void addService(String name, IBinder binder) {
            added.put(name, binder);
        }
    }

    /** AudioManager's parameters as the Microntek unit's audio HAL answers them. */
    @Implements(AudioManager.class)
    public static class Audio extends ShadowAudioManager {
        static MicrontekMcu hal;

        @Implementation protected String getParameters(String key) {
            // With no hal set, every key reads as null and every write is dropped.
            return hal == null ? null : hal.getParameters(key);
        }

        @Implementation protected void setParameters(String pairs) {
            if (hal != null) hal.setParameters(pairs);
        }
    }
}
