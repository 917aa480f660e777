// Stands in for the FYT module service's music module (bind action com.syu.ms.bt): the phone's
// connection state (id 9), its track (0 title, 1 artist, 2 duration), the play state (13) and the
// position (28). Commands 1 play, 0 pause and 2 toggle change the play state; while playing, the
// position runs on the main looper's clock and is reported every second, in the firmware's units
// (1 = milliseconds, 1000 = seconds).
package com.syu.ms;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class MusicModule extends RemoteModule {
    private final Handler clock = new Handler(Looper.getMainLooper());
    private final long unit;
    private boolean playing;
    private long position, since;
    private final Runnable tick = new Runnable() {
        public void run() {
            report(28, new int[] { (int) (position() / unit) });
            clock.postDelayed(this, 1000);
        }
    };

    public MusicModule(long unit) {
        this.unit = unit;
        report(9, new int[] { 0 });
        report(13, new int[] { 0 });
    }

    /** The phone's Bluetooth state: 2 to 5 and 7 connected, others not (the track is then gone). */
    public void device(int state) {
        report(9, new int[] { state });
        if (state < 2 || state > 5 && state != 7) {
            play(false);
            track("", "", 0);
        }
    }

    /** The phone starts a new track at position 0. */
    public void track(String title, String artist, long durationMs) {
        position = 0;
        since = SystemClock.elapsedRealtime();
        report(0, null, title);
        report(1, null, artist);
        report(2, new int[] { (int) (durationMs / unit) });
        report(28, new int[] { 0 });
    }

    public boolean playing() {
        return playing;
    }

    @Override
    protected void command(int id, int[] ints, float[] floats, String[] strings) {
        if (id == 0 || id == 1) play(id == 1);
        else if (id == 2) play(!playing);
    }

    private long position() {
        return playing ? position + SystemClock.elapsedRealtime() - since : position;
    }

    private void play(boolean on) {
        if (on == playing) return;
        position = position();
        since = SystemClock.elapsedRealtime();
        playing = on;
        clock.removeCallbacks(tick);
        if (on) clock.postDelayed(tick, 1000);
        report(13, new int[] { on ? 1 : 0 });
    }
}
