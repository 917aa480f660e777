/*
 * Checks that MediaControllerCallback forwards a media session's updates from its controller to a
 * delegate, and that closing it unhooks it. report stands in for the system's session service by
 * calling the controller's callback stub directly, then runs the main looper, where the callbacks
 * land. seen records every delegate call in order.
 */
package com.quadero.mediacontrcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ParceledListSlice;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.PlaybackInfoBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MediaControllerCallbackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MediaSession session = new MediaSession(app, "player");
    private final MediaController controller = session.getController();
    private final List<Object> seen = new ArrayList<>();
    /**
     * Built as a field, so it is already registered on controller when each test starts.
     */
    private final MediaControllerCallback callback = new MediaControllerCallback(app, controller,
        new MediaControllerCallbackDelegate() {
            public void onMetadataChanged(MediaMetadata metadata) { seen.add(metadata); }
            public void onAudioInfoChanged(MediaController.PlaybackInfo info) { seen.add(info); }
            public void onPlaybackStateChanged(PlaybackState state) { seen.add(state); }
        });

    /** Plays the system's session service, which reports through the controller's callback binder. */
    private void report(String method, ClassParameter<?>... value) {
        // mCbStub is the binder stub the session service calls, so invoking it reflectively takes
        // the same route a real update would.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(controller, "mCbStub"),
            method, value);
        // Delivery is posted to the main looper, so nothing reaches seen until the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sessionUpdatesReachTheDelegate() {
        MediaMetadata metadata = new MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, "Song").build();
        PlaybackState state = new PlaybackState.Builder()
            .setState(PlaybackState.STATE_PLAYING, 10, 1f).build();
        MediaController.PlaybackInfo info = PlaybackInfoBuilder.newBuilder().setMaxVolume(15)
            .setCurrentVolume(4).build();
        report("onMetadataChanged", ClassParameter.from(MediaMetadata.class, metadata));
        report("onPlaybackStateChanged", ClassParameter.from(PlaybackState.class, state));
        // Volume info reaches the delegate as onAudioInfoChanged.
        report("onVolumeInfoChanged", ClassParameter.from(MediaController.PlaybackInfo.class, info));
        report("onQueueChanged", ClassParameter.from(ParceledListSlice.class, new ParceledListSlice<>(
            List.of(new MediaSession.QueueItem(new MediaDescription.Builder().setMediaId("1")
                .build(), 1)))));
        report("onQueueTitleChanged", ClassParameter.from(CharSequence.class, "Queue"));
        report("onSessionDestroyed");
        // The queue, queue-title and session-destroyed events each end in one delegate call with a
        // null argument, hence the three nulls after the first three values.
        assertEquals(Arrays.asList(metadata, state, info, null, null, null), seen);
    }

    @Test
    public void sameSessionUntilClosedThenNothing() {
        // A fresh controller on the same session token counts as the same session; another
        // session's controller and null do not.
        assertTrue(callback.controlsSameSession(new MediaController(app, session.getSessionToken())));
        assertFalse(callback.controlsSameSession(new MediaSession(app, "other").getController()));
        assertFalse(callback.controlsSameSession(null));
        assertEquals(List.of(callback), shadowOf(controller).getCallbacks());
        callback.close();
        // A second close is harmless.
        callback.close();
        assertTrue(shadowOf(controller).getCallbacks().isEmpty());
        // Once closed, not even its own controller matches, and a later session event reaches
        // nothing.
        assertFalse(callback.controlsSameSession(controller));
        report("onSessionDestroyed");
        assertTrue(seen.isEmpty());
    }
}
