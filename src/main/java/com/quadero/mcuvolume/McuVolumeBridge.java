/*
 * Maps an app-side volume ratio onto a head unit's MCU volume through one of eight mode-specific
 * paths chosen at construction. The constructor starts a private handler thread whose poll
 * runnable repeats every 500 ms: it initializes the chosen mode (retrying at most every 2 s), then
 * polls levels or rebinds as that mode needs. Levels arriving from broadcasts, binder callbacks, a
 * reflected handler, settings or system properties all funnel into state, which sets the current
 * and maximum values that ratio reports. setRatio coalesces requests into one delayed write on the
 * same thread, which scales the ratio to the mode's range and sends the mode's command. Failures
 * become an error key read through errorKey, and close tears everything down on the handler
 * thread.
 */
package com.quadero.mcuvolume;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

public final class McuVolumeBridge {
    /**
     * Mode values must stay contiguous, because the constructor accepts only FYT through
     * STM32_KC6, that is 1 to 8.
     */
    public static final int FYT = 1, MTCB = 2, MTCD = 3;
    public static final int TW = 4, CSN2 = 5, MTK = 6, QF_ROOT = 7, STM32_KC6 = 8;
    private static final String TAG = "CronyMCUVolume";
    private static final String MODULE = "com.syu.ipc.IRemoteModule";
    private static final String CALLBACK = "com.syu.ipc.IModuleCallback";
    private static final String KC6_SETTING =
            "com.hzbhd.midwareproxy.binder.service.ISettingInterface";
    private static final String KC6_MISC =
            "com.hzbhd.midwareproxy.binder.service.IMiscOperationInterface";
    /**
     * Callback ids that subscribe registers and onTransact handles: id 2 carries a level in
     * ints[0], and id 51 carries a channel and a new maximum.
     */
    private static final int FYT_VOLUME_UPDATE = 2, FYT_VOLUME_RANGE_UPDATE = 51;

    private final Context context;
    private final AudioManager audio;
    private final int mode;
    private final HandlerThread thread = new HandlerThread(TAG);
    /**
     * Binding, TW, MTK and FYT fields are touched only from this handler's thread, since the
     * receiver, callback, connection and TW handler all deliver onto it.
     */
    private final Handler io;
    /**
     * Guards desired, desiredAt and writeQueued, which setRatio callers on any thread share with
     * the write runnable.
     */
    private final Object lock = new Object();
    private volatile boolean closed;
    private boolean initialized;
    private boolean receiverRegistered;
    private int twGeneration;
    /**
     * current is -1 when no level is known and maximum is 0 before a range is known; ratio returns
     * -1 in either case.
     */
    private volatile int current = -1, maximum;
    /**
     * Holds a string-resource-style key, or empty while no problem is reported.
     */
    private volatile String error = "";
    private boolean writeQueued;
    /**
     * -1 means no write is pending.
     */
    private float desired = -1f;
    /**
     * connectedAt starts the 8 s grace period before poll reports unavailable; nextInitializeAt
     * spaces initialize attempts 2 s apart.
     */
    private long desiredAt, connectedAt, nextInitializeAt;
    private volatile boolean writeFailed;
    /**
     * Kept so close, running on another thread, can destroy a su process that is still blocking
     * the handler thread.
     */
    private volatile Process rootProcess;
    private IBinder sound;
    private boolean bindingRegistered, bound;
    private int bindAttempt;
    private Object tw;
    private Method twWrite;
    /**
     * fytLevel keeps the last raw FYT level even when it exceeds maximum; mtkTarget and
     * mtkStepFrom are -1 when idle, and mtkStepToken tells a step's timeout apart from those of
     * older steps.
     */
    private int fytLevel = -1, mtkTarget = -1, mtkStepFrom = -1, mtkStepsRemaining, mtkStepToken;
    /**
     * Takes and clears the pending value under the lock, so a setRatio arriving during writeLevel
     * queues a new write instead of being lost.
     */
    private final Runnable write = () -> {
        float value; long at;
        synchronized (lock) { value = desired; at = desiredAt; desired = -1f; writeQueued = false; }
        // Drops requests older than 1.5 s, for instance when a root call of up to 6 s held the
        // thread, so a stale slider position is never applied late.
        if (closed || value < 0f ||
                SystemClock.elapsedRealtime() - at > 1500L) return;
        try { writeLevel(value); writeFailed = false; error = ""; }
        catch (Exception | LinkageError exception) { writeFailed = true; failure(exception); }
    };
    /**
     * Reschedules itself in finally, so one failing tick does not stop polling; only close ends
     * the loop.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (closed) return;
            try {
                initializeIfNeeded();
                if (initialized) {
                    // These modes have no push notification here, so their level is read on every
                    // tick.
                    if (mode == MTCB || mode == MTCD ||
                            mode == QF_ROOT || mode == STM32_KC6) readLevel();
                    // Restarts binding after the connection was lost or the 6 s bind timeout
                    // unbound it.
                    if (mode == FYT && !bound && sound == null) bindFyt();
                    // Keeps sending command 12293 until the receiver has delivered a first CSN2
                    // level.
                    if (mode == CSN2 && current < 0) csnCommand(12293, 0);
                    // After 8 s without any level and with no other error set, reports
                    // unavailable; a later valid state clears it unless a write has failed.
                    if (current < 0 && error.isEmpty() &&
                            SystemClock.elapsedRealtime() - connectedAt > 8000L)
                        error = "cnstMCUVolumeUnavailable";
                }
            } catch (Exception | LinkageError exception) { failure(exception); }
            finally { if (!closed) io.postDelayed(this, 500L); }
        }
    };
    /**
     * Registered with the io handler, so onReceive runs on the bridge thread. MTK levels use range
     * 40; CSN2 levels use range 30 and come either as an int for cmd 120 or as bytes for cmd 8193.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context received, Intent intent) {
            if (closed || intent == null) return;
            if (mode == MTK && intent.hasExtra("McuMainVolume"))
                state(intent.getIntExtra("McuMainVolume", -1), 40);
            if (mode != CSN2) return;
            int command = intent.getIntExtra("cmd", -1);
            if (command == 120) state(intent.getIntExtra("data", -1), 30);
            if (command == 8193) {
                byte[] data = intent.getByteArrayExtra("data");
                // Only byte arrays whose second byte is 5 carry a level, read from the third byte
                // as unsigned: {x, 5, 12} gives state(12, 30), and a byte of -1 becomes 255, which
                // state rejects.
                if (data != null && data.length >= 3 && data[1] == 5)
                    state(data[2] & 255, 30);
            }
        }
    };
    /**
     * Answers descriptor queries with CALLBACK and handles only the first call code. It reads id,
     * int array, float array and string array in that order, and posts the result to io so state
     * changes stay on the bridge thread.
     */
    private final Binder callback = new Binder() {
        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                if (reply != null) reply.writeString(CALLBACK);
                return true;
            }
            if (code != FIRST_CALL_TRANSACTION) return super
                    .onTransact(code, data, reply, flags);
            // Reports the call as handled but ignores its contents once closed.
            if (closed) return true;
            data.enforceInterface(CALLBACK);
            int id = data.readInt();
            int[] ints = data.createIntArray();
            data.createFloatArray();
            data.createStringArray();
            if (ints != null && ints.length > 0 && id == FYT_VOLUME_UPDATE) {
                int level = ints[0];
                io.post(() -> updateFytVolume(level));
            } else if (ints != null && ints.length >= 2 && id == FYT_VOLUME_RANGE_UPDATE) {
                int channel = ints[0], updatedMaximum = ints[1];
                io.post(() -> updateFytRange(channel, updatedMaximum));
            }
            return true;
        }
    };
    /**
     * onServiceConnected accepts either bind target: a toolkit binder is asked, by a call carrying
     * int 4, for the module binder, and any other binder is used directly. Either way the result
     * must report MODULE as its descriptor before subscribing.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            io.post(() -> {
                if (closed) return;
                try {
                    if ("com.syu.ipc.IRemoteToolkit"
                            .equals(service.getInterfaceDescriptor())) {
                        Parcel request = Parcel.obtain(), reply = Parcel.obtain();
                        try {
                            request.writeInterfaceToken("com.syu.ipc.IRemoteToolkit");
                            request.writeInt(4);
                            if (!service.transact(IBinder.FIRST_CALL_TRANSACTION, request,
                                    reply, 0))
                                throw new IllegalStateException("FYT toolkit rejected");
                            reply.readException();
                            sound = reply.readStrongBinder();
                        } finally {
                            request.recycle(); reply.recycle();
                        }
                    } else {
                        sound = service;
                    }
                    if (sound == null || !MODULE.equals(sound.getInterfaceDescriptor()))
                        throw new IllegalStateException("FYT sound module absent");
                    // Resets the level and assumes a range of 40 until a FYT_VOLUME_RANGE_UPDATE
                    // arrives.
                    current = -1; fytLevel = -1; maximum = 40;
                    subscribe(true);
                } catch (Exception exception) {
                    sound = null; failure(exception);
                }
            });
        }
        @Override public void onServiceDisconnected(ComponentName name) { lost(); }
        @Override public void onBindingDied(ComponentName name) { lost(); }
        @Override public void onNullBinding(ComponentName name) { lost(); }
        // Clears the binder and unbinds, leaving bound false so the next poll tick calls bindFyt
        // again.
        private void lost() {
            io.post(() -> {
                sound = null; current = -1; fytLevel = -1;
                unbindFyt();
            });
        }
    };

    /**
     * Keeps the application context so the bridge does not hold the caller's component. The thread
     * runs until close, so every instance must eventually be closed.
     */
    public McuVolumeBridge(Context context, int mode) {
        if (mode < FYT || mode > STM32_KC6) throw new IllegalArgumentException("Volume mode");
        this.context = context.getApplicationContext();
        this.mode = mode;
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        thread.start();
        io = new Handler(thread.getLooper());
        connectedAt = SystemClock.elapsedRealtime();
        io.post(poll);
    }

    /**
     * Reads each volatile once so the check and the division use the same values: current 15 with
     * maximum 30 gives 0.5, and a current above maximum is capped at 1.
     */
    public float ratio() {
        int currentSnapshot = current;
        int maximumSnapshot = maximum;
        return currentSnapshot < 0 || maximumSnapshot <= 0
                ? -1f
                : Math.min(1f, currentSnapshot / (float) maximumSnapshot);
    }

    public String errorKey() { return error; }

    /**
     * NaN and infinite values are ignored, and other values are clamped to 0..1. Only the first
     * call in a 60 ms window posts write, and later calls overwrite desired: setRatio(0.2) then
     * setRatio(0.7) inside 60 ms sends only 0.7.
     */
    public void setRatio(float value) {
        if (closed || Float.isNaN(value) || Float.isInfinite(value)) return;
        synchronized (lock) {
            desired = Math.max(0f, Math.min(1f, value));
            desiredAt = SystemClock.elapsedRealtime();
            if (!writeQueued) {
                writeQueued = true;
                io.postDelayed(write, 60L);
            }
        }
    }

    /**
     * Single entry point for incoming levels. It ignores ranges outside 1..255 and values outside
     * 0..maximum. While MTK is waiting for a step to register, any change from the step's starting
     * level schedules the next step after 40 ms.
     */
    private void state(int value, int maxValue) {
        if (closed || maxValue <= 0 || maxValue > 255 || value < 0 || value > maxValue)
            return;
        maximum = maxValue;
        current = value;
        // A failed write keeps its error visible even though reading still works.
        if (!writeFailed) error = "";
        if (mode == MTK && mtkStepFrom >= 0 && value != mtkStepFrom) {
            mtkStepFrom = -1;
            io.postDelayed(() -> {
                if (closed) return;
                try { stepMtk(); } catch (Exception exception) {
                    writeFailed = true; failure(exception);
                }
            }, 40L);
        }
    }

    /**
     * QF_ROOT always maps to the root key; for other modes a SecurityException maps to the
     * permission key and everything else to unavailable. Logging only on a key change keeps a
     * repeating poll failure from logging every 500 ms.
     */
    private void failure(Throwable throwable) {
        if (closed) return;
        String key = mode == QF_ROOT ? "cnstMCUVolumeRoot" :
                throwable instanceof SecurityException
                ? "cnstMCUVolumePermission" : "cnstMCUVolumeUnavailable";
        if (!key.equals(error)) Log.w(TAG, "mode=" + mode + " " + key, throwable);
        error = key; current = -1;
    }

    /**
     * Called from poll; the first attempt runs at once and later attempts are throttled to one per
     * 2 s. The exception is rethrown so poll routes it to failure.
     */
    private void initializeIfNeeded() throws Exception {
        if (initialized || SystemClock.elapsedRealtime() < nextInitializeAt) return;
        nextInitializeAt = SystemClock.elapsedRealtime() + 2000L;
        try {
            initialize();
            initialized = true;
            writeFailed = false;
            error = "";
        } catch (Exception | LinkageError exception) {
            // Releases a half-opened TW instance so the next attempt starts fresh.
            if (mode == TW) closeTw();
            // QF_ROOT is still marked initialized, so poll keeps reading its properties without
            // root while writes report the root error.
            if (mode == QF_ROOT) { initialized = true; writeFailed = true; }
            throw exception;
        }
    }

    /**
     * FYT only starts binding and TW only opens; the rest set up their range and then read a first
     * level, except CSN2 and MTK, which wait for broadcasts.
     */
    private void initialize() throws Exception {
        if (mode == FYT) { bindFyt(); return; }
        if (mode == TW) { openTw(); return; }
        if (mode == CSN2 || mode == MTK) {
            IntentFilter filter = new IntentFilter();
            if (mode == CSN2) filter.addAction("com.my.car.service.BROADCAST_CAR_SERVICE_SEND");
            else {
                filter.addAction("xy.android.main.volume");
                filter.addAction("xy.android.main.volume.changed");
            }
            // The flag keeps the receiver from being registered twice when an initialize attempt
            // is retried.
            if (!receiverRegistered) {
                // From API 33 a runtime receiver must declare whether it is exported;
                // RECEIVER_EXPORTED lets broadcasts sent by other apps arrive.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    context.registerReceiver(receiver, filter, null, io,
                            Context.RECEIVER_EXPORTED);
                else context.registerReceiver(receiver, filter, null, io);
                receiverRegistered = true;
            }
            maximum = mode == CSN2 ? 30 : 40;
            if (mode == CSN2) csnCommand(12293, 0);
            return;
        }
        if (mode == MTCB || mode == MTCD) {
            String version = parameter("sta_mcu_version=");
            // A reply that only echoes the key means nothing answered.
            if (version.isEmpty() || version.equals("sta_mcu_version="))
                throw new IllegalStateException("Microntek MCU not reported");
            // Falls back to 30 when the reply has no parsable number; anything outside 1..100
            // fails initialization.
            maximum = number(parameter("cfg_maxvolume="), 30);
            if (maximum <= 0 || maximum > 100)
                throw new IllegalStateException("MCU volume range");
        }
        if (mode == QF_ROOT) {
            // Fails initialization when the active-source property holds none of the four known
            // values.
            qfLevelProperty();
            // Root is confirmed only when id -u prints 0.
            if (!"0".equals(root("id -u").trim()))
                throw new SecurityException("Root uid required");
        }
        readLevel();
    }

    /**
     * Parses the text after the last '=': "cfg_maxvolume=40" gives 40, while "abc", or a null raw
     * caught as a RuntimeException, gives fallback.
     */
    private static int number(String raw, int fallback) {
        try {
            String text = raw.trim();
            int separator = text.lastIndexOf('=');
            if (separator >= 0) text = text.substring(separator + 1);
            return Integer.parseInt(text.trim());
        } catch (RuntimeException ignored) { return fallback; }
    }

    /**
     * Looks up the service through the hidden ServiceManager by reflection and checks its
     * descriptor. Code +17 reads the value for key and returns it, never null; code +16 writes key
     * and logs the int result, returning empty.
     */
    private String carParameter(String key, boolean write) throws Exception {
        IBinder car = (IBinder) Class.forName("android.os.ServiceManager")
                .getMethod("getService", String.class).invoke(null, "carservice");
        if (car == null || !"android.microntek.ICarService"
                .equals(car.getInterfaceDescriptor()))
            throw new IllegalStateException("Microntek carservice absent");
        Parcel request = Parcel.obtain(), reply = Parcel.obtain();
        try {
            request.writeInterfaceToken("android.microntek.ICarService");
            request.writeString(key);
            if (!car.transact(write ? IBinder.FIRST_CALL_TRANSACTION + 16
                    : IBinder.FIRST_CALL_TRANSACTION + 17, request, reply, 0))
                throw new IllegalStateException("Car parameter rejected");
            reply.readException();
            if (write) Log.d(TAG, "Car parameter result=" + reply.readInt());
            else {
                String value = reply.readString();
                return value == null ? "" : value;
            }
            return "";
        } finally { request.recycle(); reply.recycle(); }
    }

    /**
     * On MTCD, an empty or echoed reply from AudioManager falls back to the car service; the
     * result is trimmed and never null.
     */
    private String parameter(String key) throws Exception {
        String value = "";
        try {
            if (audio != null) value = (String) AudioManager.class
                    .getMethod("getParameters", String.class).invoke(audio, key);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            Log.d(TAG, "Audio parameter unavailable");
        }
        if ((value == null || value.isEmpty() || value.equals(key)) && mode == MTCD)
            value = carParameter(key, false);
        return value == null ? "" : value.trim();
    }

    /**
     * Maps the active-source property to the property that holds that source's level.
     */
    private String qfLevelProperty() throws Exception {
        String source = property("sys.current.vol.type");
        switch (source) {
            case "aux_type": return "sys.aux.vol";
            case "btcall_type": return "sys.call.vol";
            case "radio_type": return "sys.radio.vol";
            case "media_type": return "sys.media.vol";
            default: throw new IllegalStateException("QF active source unknown");
        }
    }
    /**
     * QF tries the active source's property first, then persist.sys.main_volume, accepting 0..32.
     * MTCB and MTCD read the settings key against the maximum set by initialize.
     */
    private void readLevel() throws Exception {
        if (mode == STM32_KC6) { readKc6Level(); return; }
        if (mode == QF_ROOT) {
            int value = number(property(qfLevelProperty()), -1);
            if (value < 0) value = number(property("persist.sys.main_volume"), -1);
            if (value < 0 || value > 32) throw new IllegalStateException("QF volume unknown");
            state(value, 32);
            return;
        }
        int value = Settings.System.getInt(context.getContentResolver(), "av_volume=", -1);
        if (value < 0) throw new IllegalStateException("Microntek volume unknown");
        state(value, maximum);
    }

    /**
     * Rounds to the mode's range: ratio 0.55 with maximum 30 gives round(16.5) = 17. The new level
     * comes back through state, whether read back directly or reported later by the mode's own
     * notification.
     */
    private void writeLevel(float ratio) throws Exception {
        if (!initialized) throw new IllegalStateException("MCU initialization pending");
        if (maximum <= 0) throw new IllegalStateException("Volume range unknown");
        int target = Math.max(0, Math.min(maximum, Math.round(ratio * maximum)));
        if (mode == FYT) {
            // A FYT write needs both the module binder and a first reported level.
            if (sound == null || current < 0) throw new IllegalStateException("FYT awaiting state");
            Parcel data = Parcel.obtain();
            try {
                data.writeInterfaceToken(MODULE);
                // Sends command 0 with the target as a one-element int array, as a one-way call
                // with no reply parcel.
                data.writeInt(0);
                data.writeIntArray(new int[] { target });
                data.writeFloatArray(null);
                data.writeStringArray(null);
                if (!sound.transact(IBinder.FIRST_CALL_TRANSACTION, data, null,
                        IBinder.FLAG_ONEWAY))
                    throw new IllegalStateException("FYT command rejected");
            } finally { data.recycle(); }
        } else if (mode == MTCB || mode == MTCD) {
            // putInt returning false is also treated as a SecurityException, so failure shows the
            // permission key.
            if (!Settings.System.canWrite(context))
                throw new SecurityException("WRITE_SETTINGS required");
            if (!Settings.System.putInt(context.getContentResolver(), "av_volume=", target))
                throw new SecurityException("MCU setting denied");
            int amplifierTarget = amplifierLevel(target, maximum);
            if (mode == MTCB) AudioManager.class
                    .getMethod("setParameters", String.class)
                    .invoke(audio, "av_volume=" + amplifierTarget);
            else {
                carParameter("av_volume=" + amplifierTarget, true);
                // VOLUME_SET carries the target as a rounded-up percentage: 17 of 30 gives
                // ceil(56.67) = 57.
                context.sendBroadcast(new Intent("com.microntek.VOLUME_SET")
                        .putExtra("volume", (int) Math.ceil(target * 100.0 / maximum)));
            }
            context.sendBroadcast(new Intent("com.microntek.VOLUME_CHANGED")
                    .putExtra("volume", target));
            // Reads the setting back so current reflects what was actually stored.
            readLevel();
        } else if (mode == TW) {
            if (tw == null) throw new IllegalStateException("TW connection absent");
            twWrite.invoke(tw, 515, 1, target);
        } else if (mode == CSN2) {
            csnCommand(12292, target);
            csnCommand(12293, 0);
        } else if (mode == MTK) {
            // MTK has no absolute set command and moves one step at a time. maximum + 1 steps
            // covers a full sweep: 0 to 40 takes 40 steps, and the arrival check does not consume
            // a step.
            if (current < 0) throw new IllegalStateException("MTK awaiting McuMainVolume");
            mtkTarget = target;
            mtkStepsRemaining = maximum + 1;
            stepMtk();
        } else if (mode == QF_ROOT) {
            // The property is resolved before the service call, so setprop updates the level of
            // the source that was active.
            String property = qfLevelProperty();
            String reply = root("service call mcu_service 13 i32 " + target);
            if (!qfReplySucceeded(reply))
                throw new SecurityException("QF service call rejected: " + reply);
            // Skips the second root command if close ran during the first.
            if (closed) return;
            root("setprop " + property + " " + target);
            readLevel();
        } else if (mode == STM32_KC6) {
            Parcel request = Parcel.obtain(), reply = Parcel.obtain();
            try {
                IBinder misc = kc6Service("hzbhd.misc", KC6_MISC);
                request.writeInterfaceToken(KC6_MISC);
                request.writeInt(target);
                if (!misc.transact(IBinder.FIRST_CALL_TRANSACTION + 5, request, reply, 0))
                    throw new IllegalStateException("KC6 volume transaction rejected");
                reply.readException();
                // A zero int in the reply means the command was refused.
                if (reply.readInt() == 0)
                    throw new IllegalStateException("KC6 volume command rejected");
            } finally { request.recycle(); reply.recycle(); }
            readKc6Level();
        } else throw new IllegalStateException("Volume mode");
        Log.d(TAG, "mode=" + mode + " requested=" + target + "/" + maximum);
    }

    /**
     * (?s) lets .* cross line breaks, and an optional hex address may come before the status.
     * "Result: Parcel(00000000 ...)" passes, while a nonzero status such as fffffffc fails.
     */
    private static boolean qfReplySucceeded(String reply) {
        // A successful service call reply starts with a zero status word.
        return reply.matches(
                "(?s).*Result:\\s*Parcel\\(\\s*(?:0x[0-9a-fA-F]+:\\s*)?00000000\\b.*");
    }
    /**
     * Reads a system property through the hidden SystemProperties class by reflection.
     */
    private static String property(String key) throws Exception {
        return (String) Class.forName("android.os.SystemProperties")
                .getMethod("get", String.class).invoke(null, key);
    }
    /**
     * Fetches a named service through the hidden ServiceManager, requiring the expected
     * descriptor.
     */
    private static IBinder kc6Service(String name, String descriptor) throws Exception {
        IBinder service = (IBinder) Class.forName("android.os.ServiceManager")
                .getMethod("getService", String.class).invoke(null, name);
        if (service == null || !descriptor.equals(service.getInterfaceDescriptor()))
            throw new IllegalStateException("KC6 service absent: " + name);
        return service;
    }

    /**
     * method is the raw transaction code, and the name string is written only when one is given;
     * the reply's int is returned.
     */
    private int kc6SettingInt(int method, String name) throws Exception {
        Parcel request = Parcel.obtain(), reply = Parcel.obtain();
        try {
            request.writeInterfaceToken(KC6_SETTING);
            if (name != null) request.writeString(name);
            IBinder settings = kc6Service("hzbhd.setting", KC6_SETTING);
            if (!settings.transact(method, request, reply, 0))
                throw new IllegalStateException("KC6 setting query rejected");
            reply.readException();
            return reply.readInt();
        } finally { request.recycle(); reply.recycle(); }
    }

    /**
     * The first call only checks that the misc service is present. The range is 30 only when the
     * "is dsp" query returns 0, either of the other two flags is nonzero and query 246 returns 1;
     * otherwise it is 40. A value of 35 with range 30 throws.
     */
    private void readKc6Level() throws Exception {
        kc6Service("hzbhd.misc", KC6_MISC);
        int value = Settings.System.getInt(context.getContentResolver(),
                "REP_CAN_CUR_VOL", -1);
        if (value < 0) throw new IllegalStateException("KC6 awaiting firmware volume report");
        boolean stm32 = kc6SettingInt(248, "is dsp") == 0
                && (kc6SettingInt(248, "isasp7719mpucontrol") != 0
                || kc6SettingInt(248, "isasppt2312mpucontrol") != 0);
        int range = stm32 && kc6SettingInt(246, null) == 1 ? 30 : 40;
        if (value > range) throw new IllegalStateException("KC6 volume outside firmware range");
        state(value, range);
    }

    /**
     * Sends one up or down key broadcast and records its starting level in mtkStepFrom. When state
     * sees the level move, it clears mtkStepFrom and calls back here 40 ms later. For current 10
     * and target 12: voladd, state(11), voladd, state(12), then this method clears mtkTarget.
     */
    private void stepMtk() {
        if (closed || mtkTarget < 0 || mtkStepFrom >= 0) return;
        if (current == mtkTarget) { mtkTarget = -1; return; }
        // The step budget is checked before it is decremented, so exactly mtkStepsRemaining
        // broadcasts are allowed.
        if (current < 0 || mtkStepsRemaining-- <= 0) {
            mtkTarget = -1; writeFailed = true;
            failure(new IllegalStateException("MTK target not reached within volume range"));
            return;
        }
        int source = current, token = ++mtkStepToken;
        mtkStepFrom = source;
        context.sendBroadcast(new Intent(mtkTarget > source
                ? "xy.android.gtpkey.voladd" : "xy.android.gtpkey.voldec"));
        // Fails if the level has not moved within 1 s; the source and token checks leave a timeout
        // from an already-acknowledged step with no effect.
        io.postDelayed(() -> {
            if (!closed && mtkStepFrom == source && token == mtkStepToken) {
                mtkTarget = -1; mtkStepFrom = -1; writeFailed = true;
                failure(new IllegalStateException("MTK volume feedback timed out"));
            }
        }, 1000L);
    }



    /**
     * Runs command through su -c with stderr merged into stdout and waits up to 6 s. Output is
     * collected only until at least 8192 bytes are held, and a nonzero exit raises
     * SecurityException with that output. The process is destroyed and unpublished in every case.
     */
    private String root(String command) throws Exception {
        // Stops new processes after close, since close destroys only the one published at that
        // moment.
        if (closed) throw new IllegalStateException("Closed");
        Process process = new ProcessBuilder("su", "-c", command)
                .redirectErrorStream(true).start();
        rootProcess = process;
        try {
            if (!process.waitFor(6L, TimeUnit.SECONDS))
                throw new SecurityException("Root operation timed out");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = process.getInputStream()) {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = input.read(buffer)) > 0 && output.size() < 8192)
                    output.write(buffer, 0, read);
            }
            String text = output.toString("UTF-8");
            if (process.exitValue() != 0)
                throw new SecurityException("Root operation denied: " + text);
            return text;
        } finally {
            process.destroy();
            rootProcess = null;
        }
    }

    /**
     * Sends cmd and data to one explicit package.
     */
    private void csnCommand(int command, int data) {
        context.sendBroadcast(new Intent("com.my.car.service.BROADCAST_CMD_TO_CAR_SERVICE")
                .setPackage("com.my.out")
                .putExtra("cmd", command).putExtra("data", data));
    }

    /**
     * The generation captured here makes handlers from an earlier TW instance ignore messages once
     * closeTw has advanced it. open must return Integer 0. The range defaults to 30 unless a 515
     * message supplies a positive arg2.
     */
    private void openTw() throws Exception {
        closeTw();
        final int generation = twGeneration;
        Class<?> type = Class.forName("android.tw.john.TWUtil");
        tw = type.getConstructor(int.class).newInstance(1);
        twWrite = type.getMethod("write", int.class, int.class, int.class);
        Object result = type.getMethod("open", short[].class)
                .invoke(tw, (Object) new short[] { 515 });
        if (!(result instanceof Integer) || ((Integer) result) != 0)
            throw new IllegalStateException("TW open failed");
        Handler handler = new Handler(thread.getLooper()) {
            @Override public void handleMessage(Message message) {
                if (generation == twGeneration && message.what == 515)
                    state(message.arg1, message.arg2 > 0 ? message.arg2 : maximum);
            }
        };
        type.getMethod("addHandler", String.class, Handler.class)
                .invoke(tw, TAG, handler);
        maximum = 30;
        type.getMethod("start").invoke(tw);
    }

    /**
     * Advances the generation even when no instance exists; stop and close are tried
     * independently, and errors from either are ignored.
     */
    private void closeTw() {
        Object instance = tw;
        tw = null;
        twWrite = null;
        twGeneration++;
        if (instance == null) return;
        try {
            instance.getClass().getMethod("stop").invoke(instance);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
        try {
            instance.getClass().getMethod("close").invoke(instance);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
    }

    /**
     * A level above the current range marks the volume unknown until a range update makes it fit.
     */
    private void updateFytVolume(int value) {
        if (closed || value < 0 || value > 255)
            return;
        fytLevel = value;
        if (value <= maximum)
            state(value, maximum);
        else
            current = -1;
    }

    /**
     * Only channel 0 is used. If the stored level still exceeds the new range, the volume stays
     * unknown and both ids are subscribed again when the range changed; otherwise the stored level
     * is reissued against the new range.
     */
    private void updateFytRange(int channel, int value) {
        if (closed || channel != 0 || value <= 0 || value > 255)
            return;
        boolean changed = maximum != value;
        maximum = value;
        if (fytLevel > maximum) {
            current = -1;
            if (changed) {
                try {
                    subscribe(true);
                } catch (Exception exception) {
                    failure(exception);
                }
            }
        } else if (fytLevel >= 0) {
            state(fytLevel, maximum);
        }
    }

    private void subscribe(boolean enabled) throws Exception {
        if (sound != null) for (int id : new int[] { FYT_VOLUME_UPDATE, FYT_VOLUME_RANGE_UPDATE })
            subscribeId(enabled, id);
    }

    /**
     * Enabling uses code +2 with an extra int 1, and disabling uses code +3 without it; both are
     * one-way calls.
     */
    private void subscribeId(boolean enabled, int id) throws Exception {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(MODULE);
            data.writeStrongBinder(callback);
            data.writeInt(id);
            if (enabled) data.writeInt(1);
            if (!sound.transact(enabled
                    ? IBinder.FIRST_CALL_TRANSACTION + 2 : IBinder.FIRST_CALL_TRANSACTION + 3,
                    data, null, IBinder.FLAG_ONEWAY))
                throw new IllegalStateException("FYT subscription rejected");
        } finally {
            data.recycle();
        }
    }

    /**
     * Odd attempts bind the module service and even ones the toolkit service, so each failure
     * switches target. bindingRegistered is set first so unbindFyt releases the connection even
     * when bindService returns false or throws. A bind that delivers no binder within 6 s is
     * dropped, and the attempt check ignores timeouts from earlier attempts.
     */
    private void bindFyt() {
        if (closed || bound) return;
        final int attempt = ++bindAttempt;
        Intent intent = attempt % 2 == 1
                ? new Intent("com.syu.ms.sound")
                        .setComponent(new ComponentName("com.syu.ms",
                                "app.ModuleService"))
                : new Intent("com.syu.ms.toolkit")
                        .setComponent(new ComponentName("com.syu.ms",
                                "app.ToolkitService"));
        bindingRegistered = true;
        try {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Throwable throwable) {
            if (!bound) unbindFyt();
            throw throwable;
        }
        if (!bound) unbindFyt();
        if (bound) io.postDelayed(() -> {
            if (!closed && sound == null && bound && attempt == bindAttempt) unbindFyt();
        }, 6000L);
    }

    /**
     * Always clears bound, but calls unbindService only once per registration.
     */
    private void unbindFyt() {
        bound = false;
        if (!bindingRegistered) return;
        bindingRegistered = false;
        try {
            context.unbindService(connection);
        } catch (RuntimeException ignored) {}
    }
    /**
     * Marks closed first so queued runnables and callbacks stop acting, and destroys a running
     * root process from the caller's thread so a blocked root call ends. The rest runs on the
     * bridge thread: pending posts are removed, FYT is unsubscribed and unbound, the receiver is
     * unregistered, TW is closed and the thread quits.
     */
    public void close() {
        if (closed) return;
        closed = true;
        Process process = rootProcess;
        if (process != null) process.destroy();
        io.post(() -> {
            io.removeCallbacksAndMessages(null);
            try { subscribe(false); } catch (Exception ignored) {}
            sound = null;
            unbindFyt();
            if (receiverRegistered) {
                receiverRegistered = false;
                try { context.unregisterReceiver(receiver); } catch (RuntimeException ignored) {}
            }
            closeTw();
            thread.quitSafely();
        });
    }

    /**
     * A piecewise percentage curve that agrees at its joins, 30 at 20% and 60 at 50%, before
     * truncation to int: 3/30 (10%) gives 15, 12/30 (40%) gives 50, 24/30 (80%) gives 84 and 30/30
     * gives 100.
     */
    private static int amplifierLevel(int level, int maximum) {
        float percentage = level * 100f / maximum;
        return (int) (percentage < 20f ? percentage * 1.5f
                : percentage < 50f ? percentage + 10f : percentage * .8f + 20f);
    }
}
