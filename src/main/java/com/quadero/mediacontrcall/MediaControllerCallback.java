/*
 * Forwards media session events from one MediaController to a delegate, and lets the owner detach
 * it with close. The constructor registers it on the main looper. Each callback counts itself as
 * in progress, calls the delegate if one is still set, then uncounts. Callbacks and close share
 * one lock, so once close returns no callback reaches the delegate. Queue, queue title and
 * session-destroyed events all reach the delegate as a metadata change with null.
 */
package com.quadero.mediacontrcall;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class MediaControllerCallback extends MediaController.Callback {
    private final static String TAG = "MediaControllerCallback";
    private MediaControllerCallbackDelegate mDelegate;
    private MediaController mController;
    private final long mId = NativeLifetimeTrace.create("MediaController");
    /**
     * Depth of delegate calls in progress. Every callback and close take the same lock, so close
     * sees a nonzero value only when it is called from inside a delegate call on the same thread.
     */
    private int mActive;

    public MediaControllerCallback(Context context, MediaController controller,
            MediaControllerCallbackDelegate delegate) {
        mDelegate = delegate;
        mController = controller;
        try {
            // Callbacks are delivered on the main looper whatever thread constructs this. If
            // registration throws, close clears both fields and the exception still reaches the
            // caller.
            controller.registerCallback(this, new Handler(Looper.getMainLooper()));
        } catch (RuntimeException exception) {
            close();
            throw exception;
        }
    }
    /**
     * Compares session tokens, so two distinct controllers for the same session match. Returns
     * false after close or for a null candidate.
     */
    public synchronized boolean controlsSameSession(MediaController candidate) {
        return mDelegate != null && mController != null && candidate != null &&
            mController.getSessionToken().equals(candidate.getSessionToken());
    }
    /**
     * A second call only logs another trace event, because mController is already null.
     */
    public synchronized void close() {
        NativeLifetimeTrace.event(mId, "MediaController.close active=" + mActive);
        mDelegate = null;
        MediaController controller = mController;
        mController = null;
        // Both fields are cleared before unregistering, so even when unregisterCallback throws,
        // which is logged rather than rethrown, the delegate gets no more calls.
        if (controller != null) try {
            controller.unregisterCallback(this);
        } catch (RuntimeException exception) {
            Log.w(TAG, "Unable to unregister closed media callback", exception);
        }
    }
    @Override
    public synchronized void onQueueChanged(List<MediaSession.QueueItem> queue) {
        mActive++;
        try {
            if (mDelegate != null) mDelegate.onMetadataChanged(null);
        } finally {
            mActive--;
        }
    }
    @Override
    public synchronized void onQueueTitleChanged(CharSequence title) {
        mActive++;
        try {
            if (mDelegate != null) mDelegate.onMetadataChanged(null);
        } finally {
            mActive--;
        }
    }
    @Override
    public synchronized void onSessionDestroyed() {
        mActive++;
        try {
            if (mDelegate != null) mDelegate.onMetadataChanged(null);
        } finally {
            mActive--;
        }
    }
    @Override
    public synchronized void onAudioInfoChanged(MediaController.PlaybackInfo info) {
        mActive++;
        try {
            if (mDelegate != null) mDelegate.onAudioInfoChanged(info);
        } finally {
            mActive--;
        }
    }
    @Override
    public synchronized void onMetadataChanged(MediaMetadata metadata) {
        mActive++;
        try {
            if (mDelegate != null) mDelegate.onMetadataChanged(metadata);
        } finally {
            mActive--;
        }
    }
    @Override
    public synchronized void onPlaybackStateChanged(PlaybackState state) {
        mActive++;
        try {
            if (mDelegate != null) mDelegate.onPlaybackStateChanged(state);
        } finally {
            mActive--;
        }
    }
}
