/*
 * Receives the events MediaControllerCallback forwards. Metadata may be null when the queue, the
 * queue title or the session changed.
 */
package com.quadero.mediacontrcall;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;

public interface MediaControllerCallbackDelegate {
    void onMetadataChanged(MediaMetadata metadata);
    void onAudioInfoChanged(MediaController.PlaybackInfo info);
    void onPlaybackStateChanged(PlaybackState state);
}
