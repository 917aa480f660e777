/*
 * Mirrors the media state of a remote module service by binding to it, registering a callback
 * binder for a set of event ids and copying each event into a shared Bundle. For kind 1 that state
 * is title, artist, duration, position and play state; for kind 2 it is frequency, title and text.
 * Binding, subscribing, event handling and commands all run one after another on a private
 * HandlerThread. The lock guards only the Bundle and timing fields, so snapshot can be called from
 * any thread. Each bind attempt gets its own Connection, and queued work for a replaced Connection
 * is dropped. close stops the thread and releases the binding.
 */
package com.quadero.fytmedia;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

public final class FytMediaBridge {
    private static final String TAG = "CronyFYT";
    private static final String MODULE = "com.syu.ipc.IRemoteModule";
    private static final String CALLBACK = "com.syu.ipc.IModuleCallback";
    private final Context context;
    private final HandlerThread thread = new HandlerThread(TAG);
    private final Handler io;
    private final Object lock = new Object();
    /**
     * Either 1 or 2, checked in the constructor; it picks the bind action, the subscribed ids and
     * how commands map to remote ids.
     */
    private final int kind;
    /**
     * Replaced as a whole by reset and read or written only under lock; snapshot hands out copies.
     */
    private Bundle data = new Bundle();
    private Connection connection;
    /**
     * attempts counts binds since the last successful connection and drives the backoff; desired
     * is -1 for no target, 1 for play or 0 for pause.
     */
    private int attempts, desired = -1;
    /**
     * Volatile because binder threads and outside callers read it without the lock.
     */
    private volatile boolean closed;
    /**
     * togglePending is set once a toggle is sent and cleared by the next play-state event or a
     * failure; timingPending makes snapshot report -1 timing until a refresh runs.
     */
    private boolean togglePending, timingPending;
    /**
     * timeScale turns raw times into milliseconds: 1, or 1000 once second units are detected.
     */
    private long toggleAt, timeScale = 1, desiredUntil, probePosition = -1,
            probeAt = -1, rawDuration = -1, rawPosition = -1, positionReceivedAt = -1;
    private boolean timeScaleKnown;
    /**
     * timingRevision goes up at every timing reset, so a delayed refresh queued for an older
     * revision does nothing.
     */
    private int scaleCandidate, scaleVotes, timingRevision;

    private final Runnable retry = new Runnable() {
        public void run() { connect(); }
    };

    private final class Connection implements ServiceConnection {
        boolean bound;
        IBinder remote;

        final Binder callback = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel d, Parcel reply, int flags)
                    throws RemoteException {
                // Answers the interface descriptor query with the callback name.
                if (code == IBinder.INTERFACE_TRANSACTION) {
                    if (reply != null) reply.writeString(CALLBACK);
                    return true;
                }
                if (code != IBinder.FIRST_CALL_TRANSACTION) {
                    return super.onTransact(code, d, reply, flags);
                }
                // After close, events are acknowledged but nothing more is queued.
                if (closed) return true;
                try {
                    d.enforceInterface(CALLBACK);
                    final int id = d.readInt();
                    final int[] ints = d.createIntArray();
                    // The float array is read and discarded so the string array that follows is
                    // read from the right place.
                    d.createFloatArray();
                    final String[] strings = d.createStringArray();
                    String text = strings == null || strings.length == 0 || strings[0] == null
                            ? "" : strings[0];
                    // Text is cut to 2048 characters before it reaches the Bundle.
                    final String value = text.substring(0, Math.min(text.length(), 2048));
                    // Parsing happens on the binder thread, but state changes only on io; update
                    // checks again that this Connection is still current.
                    io.post(new Runnable() {
                        public void run() { update(Connection.this, id, ints, value); }
                    });
                } catch (RuntimeException e) {
                    Log.w(TAG, "invalid callback", e);
                    return false;
                }
                return true;
            }
        };

        @Override
        public void onServiceConnected(ComponentName name, final IBinder binder) {
            io.post(new Runnable() {
                public void run() {
                    // Drops the callback if close ran or a newer Connection replaced this one
                    // while the post was waiting.
                    if (closed || connection != Connection.this) return;
                    remote = binder;
                    boolean ok = true;
                    // Every id is tried, and one failed subscription is enough to treat the whole
                    // connection as failed.
                    for (int id : subscriptions()) {
                        ok &= subscribe(Connection.this, id, true);
                    }
                    if (!ok) {
                        fail(Connection.this, "unavailable");
                        return;
                    }
                    status("connected");
                    // The connected attempt counts as the first, so a later loss is retried
                    // afresh.
                    attempts = 1;
                    Log.i(TAG, "connected descriptor=" + MODULE);
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) { lost("disconnected"); }

        @Override
        public void onBindingDied(ComponentName name) { lost("disconnected"); }

        @Override
        public void onNullBinding(ComponentName name) { lost("unavailable"); }

        private void lost(final String state) {
            io.post(new Runnable() {
                public void run() { fail(Connection.this, state); }
            });
        }
    }

    /**
     * reset runs before the thread starts, so snapshot already returns a "connecting" Bundle; the
     * first connect is then queued on io.
     */
    public FytMediaBridge(Context context, int kind) {
        if (kind != 1 && kind != 2) {
            throw new IllegalArgumentException("Invalid FYT kind");
        }
        this.context = context.getApplicationContext();
        this.kind = kind;
        reset("connecting");
        thread.start();
        io = new Handler(thread.getLooper());
        io.post(retry);
    }

    /**
     * Copies data under lock and replaces position with a value extrapolated to now; while
     * timingPending is set, position and duration are both reported as -1.
     */
    public Bundle snapshot() {
        synchronized (lock) {
            Bundle out = new Bundle(data);
            if (timingPending) {
                out.putLong("position", -1);
                out.putLong("duration", -1);
            } else {
                out.putLong("position", positionAt(SystemClock.elapsedRealtime()));
            }
            return out;
        }
    }

    public void command(final int command) {
        if (closed) return;
        io.post(new Runnable() {
            public void run() {
                if (closed) return;
                // For kind 2, commands 1 and 2 map to remote ids 0 and 1; any other command is
                // only logged.
                if (kind == 2) {
                    if (command != 1 && command != 2) {
                        Log.i(TAG, "radio command unsupported=" + command);
                        return;
                    }
                    send(command == 1 ? 0 : 1);
                    return;
                }
                if (command == 1 || command == 2) {
                    send(command == 1 ? 1 : 0);
                } else if (command == 3) {
                    // A plain toggle cancels any pending play or pause target.
                    desired = -1;
                    sendToggle();
                } else if (command >= 4 && command <= 6) {
                    // Command 4 aims for playing and 5 or 6 for paused; the target expires after 5
                    // seconds if no play-state event confirms it.
                    desired = command == 4 ? 1 : 0;
                    desiredUntil = SystemClock.elapsedRealtime() + 5000;
                    applyDesired();
                }
            }
        });
    }

    /**
     * Runs only once because of the closed flag. The posted task first clears all queued io work,
     * including retries and timeouts.
     */
    public void close(final boolean pause) {
        if (closed) return;
        closed = true;
        io.post(new Runnable() {
            public void run() {
                io.removeCallbacksAndMessages(null);
                if (pause && kind == 1 &&
                        connection != null && connection.remote != null) {
                    Bundle state = snapshot();
                    // Pauses only when playing is known and no toggle is in flight, because id 2
                    // toggles and could otherwise start playback.
                    if (state.getBoolean("stateKnown") && state.getBoolean("playing") && !togglePending) {
                        transactCommand(connection.remote, 2);
                    }
                }
                Connection old = connection;
                connection = null;
                dispose(old);
                reset("closed");
                Log.i(TAG, "closed kind=" + kind);
                // quitSafely lets this last task finish before the looper stops.
                thread.quitSafely();
            }
        });
    }

    /**
     * Clears all track text and timing, including the detected time unit, and bumps timingRevision
     * to cancel pending refreshes.
     */
    private void reset(String state) {
        synchronized (lock) {
            data = new Bundle();
            data.putString("status", state);
            data.putString("title", "");
            data.putString("artist", "");
            data.putString("rds", "");
            timingRevision++;
            timingPending = false;
            clearTiming(true);
        }
    }

    private void clearProbe() {
        probePosition = -1;
        probeAt = -1;
        scaleCandidate = 0;
        scaleVotes = 0;
    }

    private void clearTiming(boolean clearScale) {
        rawDuration = -1;
        rawPosition = -1;
        positionReceivedAt = -1;
        data.putLong("duration", -1);
        data.putLong("position", -1);
        data.putLong("positionAt", 0);
        clearProbe();
        if (clearScale) {
            timeScale = 1;
            timeScaleKnown = false;
        }
    }

    /**
     * For example, stored position 10000 at positionAt 100000, playing, now 103000 gives 13000.
     * The extrapolation is capped at 5000 ms, and the result is capped at duration when one is
     * known. A playing position more than 30 s old gives -1.
     */
    private long positionAt(long now) {
        long base = data.getLong("position", -1);
        if (base < 0) return -1;
        if (data.getBoolean("playing")) {
            if (positionReceivedAt < 0 || now - positionReceivedAt > 30_000) return -1;
            base += Math.min(5000, Math.max(0, now - data.getLong("positionAt", now)));
        }
        long total = data.getLong("duration", -1);
        return total > 0 ? Math.min(base, total) : base;
    }

    private void receivePosition(int raw, long now) {
        boolean playing = data.getBoolean("playing");
        // A repeated raw value while playing is ignored, so positionAt keeps the older time and
        // extrapolation carries on from it.
        if (raw >= 0 && raw == rawPosition && playing) {
            return;
        }
        // Works out the unit from two samples taken while playing. For example, raw 50 at 1000 ms
        // then raw 52 at 3000 ms: elapsed is 2000 and delta is 2. That is far from 2000 for
        // milliseconds, but 2*1000 - 2000 = 0 is within max(500, 666), so the candidate is 1000.
        if (!timeScaleKnown && raw >= 0 && playing && probeAt >= 0) {
            long elapsed = now - probeAt;
            long delta = raw - probePosition;
            final int candidate;
            if (elapsed >= 500 && elapsed <= 5000 && delta > 0 &&
                    Math.abs(delta - elapsed) <= Math.max(250, elapsed / 4)) {
                candidate = 1;
            } else if (elapsed >= 500 && elapsed <= 5000 && delta > 0 &&
                    Math.abs(delta * 1000 - elapsed) <= Math.max(500, elapsed / 3)) {
                candidate = 1000;
            } else {
                candidate = 0;
            }
            if (candidate == 0) {
                scaleCandidate = 0;
                scaleVotes = 0;
            } else {
                scaleVotes = candidate == scaleCandidate ? scaleVotes + 1 : 1;
                scaleCandidate = candidate;
                // The same candidate has to win twice in a row before the unit is fixed; a sample
                // that fits neither unit resets the count.
                if (scaleVotes >= 2) {
                    timeScale = candidate;
                    timeScaleKnown = true;
                    // Duration was stored with the earlier scale, so it is recomputed from
                    // rawDuration.
                    data.putLong("duration", rawDuration > 0 ? rawDuration * timeScale : -1);
                    Log.i(TAG, "timing units=" + (timeScale == 1 ? "milliseconds" : "seconds"));
                }
            }
        }
        if (raw >= 0 && playing) {
            probePosition = raw;
            probeAt = now;
        } else {
            clearProbe();
        }
        rawPosition = raw;
        positionReceivedAt = raw >= 0 ? now : -1;
        // Until the unit is known, raw values are stored as milliseconds (scale 1).
        data.putLong("position", raw >= 0 ? raw * timeScale : -1);
        data.putLong("positionAt", now);
    }

    /**
     * Runs after the given delay and only if the Connection and timingRevision are unchanged. It
     * then ends timingPending and registers the duration and position ids again; with
     * clearUntilReady, old timing is dropped first, though the unit is kept.
     */
    private void refreshTiming(final Connection source, final int revision,
            long delay, final boolean clearUntilReady) {
        io.postDelayed(new Runnable() {
            public void run() {
                if (closed || source != connection || source.remote == null) return;
                synchronized (lock) {
                    if (revision != timingRevision) return;
                    if (clearUntilReady) clearTiming(false);
                    timingPending = false;
                }
                subscribe(source, 2, true);
                subscribe(source, 28, true);
            }
        }, delay);
    }

    private void status(String state) {
        synchronized (lock) {
            data.putString("status", state);
        }
        Log.i(TAG, "kind=" + kind + " status=" + state + " attempt=" + attempts);
    }

    /**
     * Does nothing while a Connection exists, so retries and queued connects cannot bind twice.
     */
    private void connect() {
        if (closed || connection != null) return;
        attempts++;
        status("connecting");
        Connection next = new Connection();
        connection = next;
        Intent intent = new Intent(kind == 1 ? "com.syu.ms.bt" : "com.syu.ms.radio")
                .setComponent(new ComponentName("com.syu.ms", "app.ModuleService"));
        try {
            // bound is set before bindService, so dispose also unbinds when bindService returns
            // false.
            next.bound = true;
            if (!context.bindService(intent, next, Context.BIND_AUTO_CREATE)) {
                connection = null;
                dispose(next);
                status("unavailable");
                scheduleRetry();
                return;
            }
            // If no binder has arrived after 8 seconds, this attempt is failed and a retry is
            // scheduled.
            io.postDelayed(new Runnable() {
                public void run() {
                    if (!closed && connection == next && next.remote == null) {
                        fail(next, "timeout");
                    }
                }
            }, 8000);
        } catch (SecurityException e) {
            connection = null;
            dispose(next);
            status("denied");
            Log.w(TAG, "bind denied", e);
        } catch (RuntimeException e) {
            connection = null;
            dispose(next);
            status("unavailable");
            Log.w(TAG, "bind failed", e);
            scheduleRetry();
        }
    }

    /**
     * Delays are 1000 << (attempts - 1): 1 s, 2 s, then 4 s. After the fourth failed attempt no
     * further retry is made until a new connection succeeds.
     */
    private void scheduleRetry() {
        if (!closed && attempts < 4) {
            io.postDelayed(retry, 1000L << (attempts - 1));
        }
    }

    /**
     * Ignored unless old is still current. Otherwise it clears the connection, resets state and
     * sets the reason before retrying.
     */
    private void fail(Connection old, String state) {
        if (closed || connection != old) return;
        connection = null;
        dispose(old);
        togglePending = false;
        reset("disconnected");
        status(state);
        scheduleRetry();
    }

    private void dispose(Connection old) {
        if (old == null) return;
        // Unsubscribes while remote is still set, then drops the binder.
        if (old.remote != null) {
            for (int id : subscriptions()) subscribe(old, id, false);
            old.remote = null;
        }
        if (old.bound) {
            old.bound = false;
            try { context.unbindService(old); } catch (RuntimeException e) {
                Log.w(TAG, "unbind failed", e);
            }
        }
    }

    private int[] subscriptions() {
        // 9=device connection, 0=track, 1=artist, 2=duration, 13=play state, 28=position
        return kind == 1 ? new int[] { 9, 0, 1, 2, 13, 28 } :
                new int[] { 0, 1, 13, 14 };
    }

    /**
     * One-way transaction code 3 adds a subscription and 4 removes it. The extra flag int is
     * written only when adding, and the return value only tells whether the call was sent.
     */
    private boolean subscribe(Connection source, int id, boolean add) {
        Parcel d = Parcel.obtain();
        try {
            d.writeInterfaceToken(MODULE);
            d.writeStrongBinder(source.callback);
            d.writeInt(id);
            if (add) {
                // Radio text events (13, 14) are registered with flag 0.
                d.writeInt(kind == 2 && (id == 13 || id == 14) ? 0 : 1);
            }
            boolean sent = source.remote.transact(add ? 3 : 4, d, null, IBinder.FLAG_ONEWAY);
            Log.d(TAG, "subscription id=" + id + " enable=" + add + " sent=" + sent);
            return sent;
        } catch (RemoteException | RuntimeException e) {
            Log.w(TAG, "subscription failed id=" + id, e);
            return false;
        } finally {
            d.recycle();
        }
    }

    /**
     * Lays out the payload like the callback parcel, an id followed by three null arrays, and
     * sends it one-way with the first call code.
     */
    private boolean transactCommand(IBinder module, int id) {
        Parcel d = Parcel.obtain();
        try {
            d.writeInterfaceToken(MODULE);
            d.writeInt(id);
            d.writeIntArray(null);
            d.writeFloatArray(null);
            d.writeStringArray(null);
            boolean sent = module.transact(IBinder.FIRST_CALL_TRANSACTION, d, null,
                    IBinder.FLAG_ONEWAY);
            Log.i(TAG, "kind=" + kind + " command=" + id + " sent=" + sent);
            return sent;
        } catch (RemoteException | RuntimeException e) {
            Log.w(TAG, "command failed id=" + id, e);
            return false;
        } finally {
            d.recycle();
        }
    }

    private boolean send(int id) {
        if (connection == null || connection.remote == null) {
            Log.i(TAG, "command skipped: no Binder");
            return false;
        }
        return transactCommand(connection.remote, id);
    }

    private void sendToggle() {
        // After a toggle is sent, further toggles are skipped for 1.5 s unless a play-state event
        // has cleared togglePending.
        if (togglePending && SystemClock.elapsedRealtime() - toggleAt < 1500) return;
        if (send(2)) {
            togglePending = true;
            toggleAt = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Called after commands 4 to 6 and after each play-state event. It toggles only when the known
     * state differs from the target.
     */
    private void applyDesired() {
        if (desired < 0) return;
        if (SystemClock.elapsedRealtime() > desiredUntil) {
            Log.i(TAG, "desired playback expired: awaiting confirmed state");
            desired = -1;
            return;
        }
        Bundle state = snapshot();
        if (!state.getBoolean("stateKnown")) return;
        if (state.getBoolean("playing") == (desired == 1)) {
            desired = -1;
        } else if (!togglePending) {
            sendToggle();
            // Once a toggle has gone out the target counts as met, so only one toggle is sent for
            // it.
            if (togglePending) desired = -1;
        }
    }

    private void update(Connection source, int id, int[] ints, String text) {
        if (closed || source != connection || source.remote == null) return;
        // Uses the first int as the value, or -1 if there is none.
        int i = ints == null || ints.length == 0 ? -1 : ints[0];
        long now = SystemClock.elapsedRealtime();
        int pendingTiming = -1;
        synchronized (lock) {
            if (kind == 1) {
                if (id == 0) {
                    // A new non-empty title hides timing and schedules two refreshes, at 350 ms
                    // (clearing first) and at 1500 ms; an empty title just clears timing.
                    if (!text.equals(data.getString("title"))) {
                        clearTiming(false);
                        timingPending = !text.isEmpty();
                        pendingTiming = ++timingRevision;
                        if (!timingPending) pendingTiming = -1;
                    }
                    data.putString("title", text);
                } else if (id == 1) data.putString("artist", text);
                else if (id == 2) {
                    rawDuration = i;
                    data.putLong("duration", i > 0 ? rawDuration * timeScale : -1);
                } else if (id == 28) {
                    receivePosition(i, now);
                }
                else if (id == 13 && i >= 0) {
                    boolean playing = i == 1;
                    // When play state flips, the extrapolated position is fixed as the new base,
                    // so a paused track holds the position it had reached.
                    if (playing != data.getBoolean("playing")) {
                        long position = positionAt(now);
                        data.putLong("position", position);
                        data.putLong("positionAt", now);
                        if (position >= 0) positionReceivedAt = now;
                        clearProbe();
                    }
                    data.putBoolean("stateKnown", true);
                    data.putBoolean("playing", playing);
                } else if (id == 9) {
                    // Values 2 to 5 and 7 count as connected; the boundary case is a change from a
                    // known disconnected state to connected.
                    boolean connected = i >= 2 && i <= 5 || i == 7;
                    boolean boundary = connected && data.getBoolean("deviceKnown") &&
                            !data.getBoolean("deviceConnected");
                    if (boundary) {
                        clearTiming(false);
                        timingPending = true;
                        pendingTiming = ++timingRevision;
                    }
                    data.putBoolean("deviceKnown", true);
                    data.putBoolean("deviceConnected", connected);
                    // A disconnect clears track text, timing and the unit, and marks play state as
                    // unknown.
                    if (!connected) {
                        data.putString("title", "");
                        data.putString("artist", "");
                        clearTiming(true);
                        timingRevision++;
                        timingPending = false;
                        data.putBoolean("playing", false);
                        data.putBoolean("stateKnown", false);
                    }
                }
            } else if (id == 1 && i > 0) {
                // A new frequency clears the old station's title and text.
                if (data.getInt("frequency") != i) {
                    data.putString("title", "");
                    data.putString("rds", "");
                }
                data.putInt("frequency", i);
            } else if (id == 14) data.putString("title", text);
            else if (id == 13) data.putString("rds", text);
        }
        if (pendingTiming >= 0) {
            refreshTiming(source, pendingTiming, 350, true);
            refreshTiming(source, pendingTiming, 1500, false);
        }
        Log.d(TAG, "kind=" + kind + " event=" + id + " value=" + i +
                " textLength=" + text.length());
        // A play-state event confirms that any sent toggle has taken effect, then the pending
        // target is checked again.
        if (kind == 1 && id == 13 && i >= 0) {
            togglePending = false;
            applyDesired();
        }
    }
}
