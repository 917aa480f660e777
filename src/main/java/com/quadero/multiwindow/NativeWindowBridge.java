/*
 * Shows another app's launcher activity inside a rectangle over the calling activity's window, and
 * forwards touches and a few keys to it. It has two backends: an embedded view that hosts the
 * activity itself (requested modes 0, 3 and 4 all run as mode 0), or a TextureView that feeds a
 * VirtualDisplay while a privileged helper launches the activity and injects input. That helper is
 * either a root app_process child or a Shizuku user service. One static instance, current, is
 * driven from the main thread through open, bounds, hide, release, state and takeError. Posted
 * runnables (timeout, checkReady, checkTask, checkFrame) and a single worker thread share its
 * mutable fields. The generation counter is bumped on every suspend, resume, hide, failure and
 * display rebuild, so worker replies that started under an older generation are dropped.
 */
package com.quadero.multiwindow;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import rikka.shizuku.Shizuku;

public final class NativeWindowBridge {
    private static final String LOG_TAG = "CronyWindow";
    /**
     * Requested window modes; the constructor maps 3 and 4 to 0 for backend selection, while
     * requestedMode keeps the difference for the API checks, the error keys and the NWD settings
     * hints.
     */
    private static final int MODE_ACTIVITY_VIEW = 0;
    private static final int MODE_ROOT = 1;
    private static final int MODE_SHIZUKU = 2;
    private static final int MODE_K4811_NWD = 3;
    private static final int MODE_ACTIVITY_VIEW_ALT = 4;
    // Transaction codes understood by PrivilegedWindowService
    static final int CODE_START_ACTIVITY = 1;
    static final int CODE_INJECT_MOTION = 2;
    static final int CODE_INJECT_KEY = 3;
    static final int CODE_IS_DISPLAY_EMPTY = 4;
    // Window states reported through state()
    private static final int STATE_IDLE = 1;
    private static final int STATE_INPUT_READY = 2;
    private static final int STATE_FAILED = 3;
    private static final int STATE_DETACHED = 4;
    /**
     * Error key for input and transport failures; fail() turns it into STATE_DETACHED rather than
     * STATE_FAILED and leaves the host visible.
     */
    private static final String STATE_INPUT_ERROR_KEY = "cnstNativeWindowInput";
    /**
     * First int the root child must write on stdout; startRoot fails root mode on any other value.
     */
    static final int ROOT_HANDSHAKE = 1129795121;
    /**
     * Request code given to Shizuku.requestPermission and matched in the result listener, so
     * results for other requests are ignored.
     */
    private static final int SHIZUKU_PERMISSION_REQUEST = 7413;
    /**
     * Version given to the Shizuku user service in bindShizuku.
     */
    private static final int SERVICE_VERSION = 3;

    private final Activity activity;
    private final int requestedMode;
    private final int mode;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so backend requests are written and answered strictly in order over a
     * single stream. At most 256 tasks can wait; beyond that, or after shutdownNow, execute throws
     * RejectedExecutionException, which submit turns into a detached state.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(256));
    private String packageName;
    private String className;
    private String error = "";
    /**
     * True while the secure-settings hints written by prepareNwdLaunch are in effect;
     * finishNwdLaunch resets them.
     */
    private boolean nwdLaunchPending;
    private FrameLayout host;
    private View embedded;
    private VirtualDisplay display;
    private Surface surface;
    private TextureView texture;
    /**
     * Last size requested through open or bounds; create uses it for the host's initial layout
     * params.
     */
    private int width;
    private int height;
    private boolean visible = true;
    /**
     * Set while the screen is off, from the receiver or seeded from PowerManager in create; it
     * blocks canRun.
     */
    private boolean sleeping;
    private boolean receiverRegistered;
    private PowerManager power;
    /**
     * Set whenever output was suspended or the display stopped; resumeOutput clears it and
     * rebuilds the surface and display.
     */
    private boolean resumeNeeded;
    private boolean displayStopped;
    /**
     * Guards a single outstanding empty-display query between checkTask and taskChecked.
     */
    private boolean checkingTask;
    /**
     * Consecutive EMPTY replies that arrived outside the post-launch grace period.
     */
    private int emptyTaskChecks;
    /**
     * onStopped recoveries since the last drawn frame; a second stop without a frame in between
     * fails the window.
     */
    private int stoppedRecoveries;
    /**
     * Bumped on each display creation or release; each display callback compares its captured
     * epoch with it, so callbacks from a released display do nothing.
     */
    private int displayGeneration;
    private boolean binding;
    private boolean launched;
    private long lastLaunchTime;
    /**
     * Display id the component was last launched on, or -1; ready relaunches when the current id
     * differs.
     */
    private int launchedDisplay = -1;
    /**
     * Volatile because state() may be read from any thread.
     */
    private volatile int state = STATE_IDLE;
    /**
     * Volatile because worker tasks compare their captured epoch against it.
     */
    private volatile int generation;
    private volatile boolean closed;
    /**
     * True once the backend can accept requests: immediately in embedded mode, after the handshake
     * in root mode, after the service connects in Shizuku mode.
     */
    private boolean backendReady;
    private boolean launching;
    private Process root;
    private DataOutputStream rootOut;
    private DataInputStream rootIn;
    private IBinder remote;
    private Shizuku.OnRequestPermissionResultListener permissionListener;
    private Shizuku.UserServiceArgs serviceArgs;

    /**
     * The single live bridge; open replaces it when the activity, mode or component change, or
     * when it has failed.
     */
    private static NativeWindowBridge current;

    /**
     * Armed for 30 s by open, resumeOutput and relaunches; cleared once the state reaches
     * input-ready.
     */
    private final Runnable timeout = () -> fail("cnstNativeWindowTimeout", null);
    private final Runnable checkTask = () -> checkTask();
    /**
     * Posted 7 s after an NWD launch to withdraw the small-window hints.
     */
    private final Runnable clearNwdLaunch = this::finishNwdLaunch;
    /**
     * True from the moment a surface is attached until its first frame is drawn; markReady keeps
     * the state idle while it is set.
     */
    private boolean awaitingFrame;
    private int frameRetries;
    private final Runnable checkFrame = this::checkFrame;
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (closed) return;
            // Screen off suspends output at once; screen on or user present only marks a resume,
            // which runs now if nothing else blocks it.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                sleeping = true;
                suspendOutput();
            } else {
                sleeping = false;
                resumeNeeded = true;
                if (canRun()) resumeOutput();
            }
        }
    };
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is kept for submit, which sends every Shizuku transaction through it.
            if (closed) return;
            remote = service;
            backendReady = true;
            ready();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A lost service fails the window, unless release already closed the bridge.
            if (!closed) {
                fail("cnstNativeWindowShizuku", null);
            }
        }
    };

    /**
     * Reposted every 100 ms by ready() while the display id or surface is not there yet.
     */
    private final Runnable checkReady = this::ready;

    private NativeWindowBridge(Activity activity, int requestedMode, String packageName, String className) {
        this.activity = activity;
        this.requestedMode = requestedMode;
        // Modes 3 and 4 use the embedded-view backend, so every mode check made through mode
        // treats them as mode 0.
        mode = (requestedMode == MODE_K4811_NWD || requestedMode == MODE_ACTIVITY_VIEW_ALT)
                ? MODE_ACTIVITY_VIEW : requestedMode;
        this.packageName = packageName;
        this.className = className;
    }

    /**
     * Runs 4 s after a surface is attached. If the backend is still starting or launching, it
     * waits another 4 s and no retry is used. Once the launch is done and still no frame has come,
     * the first call reattaches the surface, which arms a new check; the second fails with a
     * timeout. Example: frameRetries 0 gives 0 < 1 and becomes 1, so it reattaches; next time 1 <
     * 1 is false, so it fails. Only resumeOutput and a task relaunch reset the count.
     */
    private void checkFrame() {
        if (!canRun() || !awaitingFrame || state == STATE_FAILED || state == STATE_DETACHED) {
            return;
        }
        if (texture == null || !texture.isAvailable()) {
            return;
        }
        if (!backendReady || launching || !launched) {
            main.postDelayed(checkFrame, 4000);
            return;
        }
        if (frameRetries++ < 1) {
            Log.w(LOG_TAG, "No frame after resume; reconnecting output");
            attach(texture.getSurfaceTexture(), texture.getWidth(), texture.getHeight());
            return;
        }
        fail("cnstNativeWindowTimeout", null);
    }

    /**
     * Must run on the main thread. It reuses the live bridge only for the same activity, mode and
     * component when that bridge has not failed; otherwise it releases it first. Returns false for
     * a finishing activity, an empty rectangle or any thrown error, and true once the window is
     * shown and a launch or resume is under way.
     */
    public static boolean open(Activity activity, int mode, String packageName, String className,
                               int left, int top, int right, int bottom) {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("Main thread required");
        if (current != null && (current.activity != activity
                || current.requestedMode != mode
                || !current.packageName.equals(packageName)
                || !current.className.equals(className)
                || current.state == STATE_FAILED)) {
            release();
        }
        if (current == null) current = new NativeWindowBridge(activity, mode, packageName, className);
        NativeWindowBridge bridge = current;
        try {
            if (activity.isFinishing() || activity.isDestroyed()
                    || right <= left || bottom <= top) return false;
            bridge.width = right - left;
            bridge.height = bottom - top;
            // Resets a detached bridge, which is reused, back to idle so input can be enabled
            // again.
            bridge.state = STATE_IDLE;
            // create runs once per bridge and can fail without throwing (for example when Shizuku
            // is unavailable), so the state is checked straight after.
            if (bridge.host == null) bridge.create();
            if (bridge.state == STATE_FAILED) return false;
            bridge.visible = true;
            bridge.host.setVisibility(View.VISIBLE);
            // Reflectively calls getSurfaceView on the embedded view and shows the result; a
            // missing method throws into the catch below.
            if (bridge.requestedMode == MODE_K4811_NWD) {
                ((View) bridge.embedded.getClass().getMethod("getSurfaceView").invoke(bridge.embedded))
                        .setVisibility(View.VISIBLE);
            }
            bounds(left, top, right, bottom);
            bridge.host.bringToFront();
            bridge.host.requestFocus();
            // Re-arms the 30 s timeout for each open, replacing any pending one.
            bridge.main.removeCallbacks(bridge.timeout);
            bridge.main.postDelayed(bridge.timeout, 30000L);
            // Virtual-display modes that were suspended rebuild their output first; every other
            // case goes to ready(), which launches or confirms the launch.
            if (bridge.mode != MODE_ACTIVITY_VIEW && bridge.resumeNeeded)
                bridge.resumeOutput();
            else bridge.ready();
            return true;
        } catch (Throwable t) {
            bridge.fail(bridge.embeddedErrorKey(), t);
            return false;
        }
    }

    /**
     * Mode 4 gets its own key, modes 0 and 3 the ActivityView key, and the root and Shizuku modes
     * the generic launch key.
     */
    private String embeddedErrorKey() {
        if (requestedMode == MODE_ACTIVITY_VIEW_ALT) return "cnstNativeWindowAlternative";
        return mode == MODE_ACTIVITY_VIEW ? "cnstNativeWindowActivityView"
                : "cnstNativeWindowLaunch";
    }

    /**
     * Checks the API level for the requested mode, then builds the host view and the backend. Mode
     * 4 needs API 29 or later, mode 3 exactly 29, mode 0 27 to 29, and modes 1 and 2 API 29 or
     * later. Mode 3 passes the mode-0 range check too, since 29 lies inside it. Any failed check
     * throws before the host is built.
     */
    private void create() throws Exception {
        if (requestedMode == MODE_ACTIVITY_VIEW_ALT
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            throw new UnsupportedOperationException("ActivityView Alternative requires Android 10 surface APIs");
        if (requestedMode == MODE_K4811_NWD && Build.VERSION.SDK_INT != Build.VERSION_CODES.Q)
            throw new UnsupportedOperationException("K4811 NWD small window requires Android 10/API 29");
        if (mode == MODE_ACTIVITY_VIEW && requestedMode != MODE_ACTIVITY_VIEW_ALT
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1
                        || Build.VERSION.SDK_INT > Build.VERSION_CODES.Q))
            throw new UnsupportedOperationException("ActivityView requires API 27-29 and firmware privileges");
        if (mode != MODE_ACTIVITY_VIEW && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            throw new UnsupportedOperationException("Root/Shizuku input requires API 29+");
        // In virtual-display modes, hiding the host's window suspends output; showing it again
        // posts a resume that rechecks resumeNeeded and canRun when it runs.
        host = new FrameLayout(activity) {
            @Override
            protected void onWindowVisibilityChanged(int visibility) {
                super.onWindowVisibilityChanged(visibility);
                if (closed || mode == MODE_ACTIVITY_VIEW) return;
                if (visibility != View.VISIBLE) suspendOutput();
                else if (resumeNeeded) main.post(() -> {
                    if (resumeNeeded && canRun()) resumeOutput();
                });
            }
        };
        host.setClipChildren(true);
        host.setFocusableInTouchMode(true);
        // The embedded view runs the activity itself, so no separate backend has to start and
        // backendReady is set at once.
        if (mode == MODE_ACTIVITY_VIEW) {
            if (requestedMode == MODE_ACTIVITY_VIEW_ALT) {
                embedded = new SurfaceActivityView(activity, new SurfaceActivityView.Listener() {
                    @Override
                    public void ready() {
                        // Forwards the view's readiness to ready() only while the bridge is open;
                        // failures are passed to fail(), which ignores them once closed.
                        if (!closed) NativeWindowBridge.this.ready();
                    }

                    @Override
                    public void failed(String key, Throwable error) {
                        NativeWindowBridge.this.fail(key, error);
                    }
                });
            } else {
                // Reflective load of android.app.ActivityView, constructed with the activity as
                // its Context.
                Class<?> type = Class.forName("android.app.ActivityView");
                embedded = (View) type.getConstructor(Context.class).newInstance(activity);
            }
            host.addView(embedded, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            backendReady = true;
        } else {
            power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            // Seeds sleeping from the current screen state, since the receiver only reports
            // changes.
            sleeping = power != null && !power.isInteractive();
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            // From API 33 a receiver registered at runtime must declare an export flag; system
            // screen broadcasts still reach a non-exported receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(screenReceiver, filter,
                        Context.RECEIVER_NOT_EXPORTED);
            } else activity.registerReceiver(screenReceiver, filter);
            // Records the registration so release unregisters only what was registered.
            receiverRegistered = true;
            texture = new TextureView(activity);
            texture.setOpaque(true);
            host.addView(texture, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // A new texture and a size change both go through attach, which creates the virtual
            // display or resizes it.
            texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) {
                    attach(s, w, h);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) {
                    attach(s, w, h);
                }

                // The first frame after an attach ends the frame wait and resets the stop-recovery
                // count. The state is raised only when the launch has finished, no task check is
                // pending and the window is still idle.
                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture s) {
                    if (closed || !awaitingFrame) return;
                    awaitingFrame = false;
                    stoppedRecoveries = 0;
                    main.removeCallbacks(checkFrame);
                    if (backendReady && launched && !launching && !checkingTask
                            && canRun() && state == STATE_IDLE) markReady();
                }

                // Detaches and frees the surface; the display itself is kept for the next texture.
                // Returning true lets the TextureView release the SurfaceTexture.
                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture s) {
                    awaitingFrame = false;
                    main.removeCallbacks(checkFrame);
                    if (display != null) display.setSurface(null);
                    if (surface != null) surface.release();
                    surface = null;
                    return true;
                }
            });
            texture.setOnTouchListener((v, e) -> touch(e));
            // Only back, D-pad center, enter and delete are forwarded; other keys return false and
            // stay with the activity. While input is not ready, these four keys are consumed and
            // dropped.
            host.setOnKeyListener((v, key, event) -> {
                if (key != KeyEvent.KEYCODE_BACK && key != KeyEvent.KEYCODE_DPAD_CENTER
                        && key != KeyEvent.KEYCODE_ENTER && key != KeyEvent.KEYCODE_DEL) return false;
                int id = displayId();
                if (id < 0 || !backendReady || !visible) return false;
                if (state != STATE_INPUT_READY) return true;
                Parcel parcel = Parcel.obtain();
                parcel.writeInt(id);
                event.writeToParcel(parcel, 0);
                submit(CODE_INJECT_KEY, parcel, false);
                // Releasing back may close the embedded app, so the display is checked for an
                // empty task 500 ms later.
                if (key == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    scheduleTaskCheck(500);
                }
                return true;
            });
        }
        ((ViewGroup) activity.getWindow().getDecorView()).addView(host,
                new ViewGroup.LayoutParams(width, height));
        // Starts the backend only after the host is attached; both start methods report failures
        // through fail().
        if (mode == MODE_ROOT) startRoot();
        if (mode == MODE_SHIZUKU) startShizuku();
    }

    /**
     * Sizes and positions the host inside the decor view. Example: (100, 50, 500, 350) gives a
     * 400×300 host at x=100, y=50. A non-positive size is stored but leaves the layout unchanged.
     */
    public static void bounds(int left, int top, int right, int bottom) {
        NativeWindowBridge bridge = current;
        if (bridge == null || bridge.closed || bridge.host == null) return;
        bridge.width = right - left;
        bridge.height = bottom - top;
        if (bridge.width <= 0 || bridge.height <= 0) return;
        ViewGroup.LayoutParams p = bridge.host.getLayoutParams();
        p.width = bridge.width;
        p.height = bridge.height;
        bridge.host.setLayoutParams(p);
        bridge.host.setX(left);
        bridge.host.setY(top);
    }

    /**
     * Points the virtual display at a new Surface made from the texture. A display that stopped or
     * became invalid is released first, with the generation bumped and the launch flags cleared,
     * so ready() launches again on the new display. Otherwise the existing display is reused and
     * resized. The frame check is then armed and ready() is called. The old Surface is released
     * only in finally, after the display no longer uses it.
     */
    private void attach(SurfaceTexture target, int w, int h) {
        if (closed || w <= 0 || h <= 0) return;
        Surface old = surface;
        try {
            target.setDefaultBufferSize(w, h);
            // The display is detached before the new Surface exists, so it never renders into a
            // buffer that is being replaced.
            if (display != null) display.setSurface(null);
            surface = new Surface(target);
            int density = activity.getResources().getDisplayMetrics().densityDpi;
            if (display != null && (displayStopped || !display.getDisplay().isValid())) {
                generation++;
                launching = false;
                checkingTask = false;
                displayGeneration++;
                display.release();
                display = null;
                launched = false;
                launchedDisplay = -1;
            }
            if (display == null) {
                DisplayManager manager = (DisplayManager) activity.getSystemService(
                        Context.DISPLAY_SERVICE);
                if (manager == null) throw new IllegalStateException("DisplayManager missing");
                // Captures this display's epoch for its callbacks; any later rebuild makes the
                // captured value stale.
                final int epoch = ++displayGeneration;
                displayStopped = false;
                display = manager.createVirtualDisplay("CronyAutoWindow", w, h, density, surface,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION
                        | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC
                        | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                        new VirtualDisplay.Callback() {
                            @Override
                            public void onPaused() {
                                if (!closed && epoch == displayGeneration) {
                                    Log.d(LOG_TAG, "Display paused");
                                }
                            }

                            @Override
                            public void onResumed() {
                                // Runs a pending resume if one is due; otherwise it checks 500 ms
                                // later that the launched task is still on the display.
                                if (closed || epoch != displayGeneration) return;
                                if (resumeNeeded && canRun()) resumeOutput();
                                else scheduleTaskCheck(500);
                            }

                            @Override
                            public void onStopped() {
                                if (closed || epoch != displayGeneration) return;
                                // Marks the display for rebuild. The first stop triggers
                                // resumeOutput, whose attach recreates the display; a second stop
                                // before any frame is drawn fails the window.
                                displayStopped = true;
                                resumeNeeded = true;
                                if (canRun()) {
                                    if (++stoppedRecoveries > 1) fail("cnstNativeWindowLaunch",
                                            null);
                                    else resumeOutput();
                                }
                            }
                        }, main);
                if (display == null) throw new IllegalStateException("Display creation returned null");
            } else {
                display.setSurface(surface);
                display.resize(w, h, density);
            }
            // Every attach waits for a new frame before input is enabled again; the 4 s check only
            // runs while output can run.
            awaitingFrame = true;
            main.removeCallbacks(checkFrame);
            if (canRun()) main.postDelayed(checkFrame, 4000);
            ready();
        } catch (RuntimeException e) {
            fail("cnstNativeWindowLaunch", e);
        } finally {
            // If setDefaultBufferSize threw, surface still equals old, so the Surface in use is
            // kept.
            if (old != null && old != surface) old.release();
        }
    }

    /**
     * Output may run only when the bridge is open and visible, the screen is on and interactive,
     * and the host's window is shown.
     */
    private boolean canRun() {
        return !closed && visible && !sleeping
                && (power == null || power.isInteractive())
                && host != null && host.getWindowVisibility() == View.VISIBLE;
    }

    /**
     * Bumps the generation so pending worker replies are dropped, cancels all timers and detaches
     * the display's surface. The display and Surface objects are kept for resumeOutput.
     */
    private void suspendOutput() {
        resumeNeeded = true;
        generation++;
        launching = false;
        checkingTask = false;
        awaitingFrame = false;
        main.removeCallbacks(timeout);
        main.removeCallbacks(checkReady);
        main.removeCallbacks(checkTask);
        main.removeCallbacks(checkFrame);
        if (display != null) display.setSurface(null);
    }

    /**
     * Does nothing in embedded mode, after a failure, or while output cannot run. It clears the
     * counters, returns to idle and re-arms the 30 s timeout.
     */
    private void resumeOutput() {
        if (!canRun() || mode == MODE_ACTIVITY_VIEW || state == STATE_FAILED) return;
        resumeNeeded = false;
        generation++;
        launching = false;
        checkingTask = false;
        emptyTaskChecks = 0;
        frameRetries = 0;
        state = STATE_IDLE;
        main.removeCallbacks(timeout);
        main.postDelayed(timeout, 30000L);
        // A root child that died after a successful handshake is restarted; backendReady stays
        // false until the new handshake arrives.
        if (mode == MODE_ROOT && backendReady
                && (root == null || !root.isAlive())) {
            backendReady = false;
            startRoot();
        }
        // Without an available texture, ready() keeps polling every 100 ms until attach supplies a
        // surface.
        if (texture != null && texture.isAvailable()) {
            attach(texture.getSurfaceTexture(), texture.getWidth(), texture.getHeight());
        } else ready();
    }

    /**
     * Replaces any pending check; only virtual-display modes that can run and have not failed or
     * detached schedule one.
     */
    private void scheduleTaskCheck(long delay) {
        main.removeCallbacks(checkTask);
        if (mode != MODE_ACTIVITY_VIEW && canRun() && state != STATE_FAILED
                && state != STATE_DETACHED) main.postDelayed(checkTask, delay);
    }

    /**
     * Starts a poll that repeats while the window runs: markReady schedules checkTask 1 s later,
     * checkTask sends the empty-display query, and the reply reaches taskChecked, which calls
     * markReady again.
     */
    private void checkTask() {
        if (!canRun() || !backendReady || launching || checkingTask
                || resumeNeeded || displayStopped || surface == null
                || state == STATE_FAILED || state == STATE_DETACHED) return;
        int id = displayId();
        if (id < 0) return;
        checkingTask = true;
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(id);
        submit(CODE_IS_DISPLAY_EMPTY, parcel, false);
    }

    /**
     * An EMPTY reply counts only 1.5 s or more after the last launch; an earlier EMPTY or any
     * other reply resets the count. Example: launch at 10000 ms, EMPTY at 10800 (800 < 1500)
     * resets to 0; EMPTY at 12000 counts 1, then EMPTY at about 13000 counts 2 and triggers a
     * relaunch.
     */
    private void taskChecked(String result) {
        checkingTask = false;
        if (!canRun() || state == STATE_FAILED || state == STATE_DETACHED) return;
        if ("EMPTY".equals(result)
                && SystemClock.uptimeMillis() - lastLaunchTime >= 1500) {
            if (++emptyTaskChecks >= 2) {
                Log.i(LOG_TAG, "Display task exited; restoring application");
                // Clearing launched makes ready() start the component again; the frame wait and
                // the 30 s timeout are re-armed as for a fresh launch.
                launched = false;
                launchedDisplay = -1;
                emptyTaskChecks = 0;
                state = STATE_IDLE;
                awaitingFrame = true;
                frameRetries = 0;
                main.removeCallbacks(checkFrame);
                main.postDelayed(checkFrame, 4000);
                main.removeCallbacks(timeout);
                main.postDelayed(timeout, 30000L);
                ready();
                return;
            }
        } else emptyTaskChecks = 0;
        markReady();
    }

    private void markReady() {
        if (closed || state == STATE_FAILED || state == STATE_DETACHED) return;
        // Stays idle while the first frame is pending, so touches are still dropped; the frame
        // callback calls this method again later.
        state = awaitingFrame ? STATE_IDLE : STATE_INPUT_READY;
        if (state == STATE_INPUT_READY) main.removeCallbacks(timeout);
        scheduleTaskCheck(1000);
    }

    /**
     * Uses the bridge's own virtual display first. Otherwise it reads the embedded view's display
     * through getVirtualDisplayId, then through its mVirtualDisplay field, and returns -1 when
     * neither works.
     */
    private int displayId() {
        if (display != null && display.getDisplay() != null)
            return display.getDisplay().getDisplayId();
        if (embedded == null) return -1;
        try {
            return (Integer) embedded.getClass().getMethod("getVirtualDisplayId")
                    .invoke(embedded);
        } catch (ReflectiveOperationException e) {
            try {
                Field field = embedded.getClass().getDeclaredField("mVirtualDisplay");
                field.setAccessible(true);
                VirtualDisplay virtual = (VirtualDisplay) field.get(embedded);
                return virtual != null ? virtual.getDisplay().getDisplayId() : -1;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return -1;
            }
        }
    }

    /**
     * Central launch step, called after creation, resumes, attaches, backend readiness and task
     * exits. Because && binds tighter than ||, the canRun test applies only to virtual-display
     * modes.
     */
    private void ready() {
        if (closed || !visible || state == STATE_FAILED || state == STATE_DETACHED
                || !backendReady || launching || mode != MODE_ACTIVITY_VIEW && !canRun()) return;
        if (mode != MODE_ACTIVITY_VIEW && resumeNeeded) {
            resumeOutput();
            return;
        }
        // Waits, re-polling every 100 ms, until a display id exists and, depending on the mode,
        // the texture surface or a valid SurfaceView inside the embedded view.
        int id = displayId();
        if (id < 0 || texture != null && surface == null
                || embedded != null && !hasSurface(embedded)) {
            main.removeCallbacks(checkReady);
            main.postDelayed(checkReady, 100);
            return;
        }
        // Same display as the last launch: embedded mode just enables input, while the other modes
        // first confirm the task is still there.
        if (launched && launchedDisplay == id) {
            if (mode == MODE_ACTIVITY_VIEW) {
                state = STATE_INPUT_READY;
                main.removeCallbacks(timeout);
            } else {
                checkTask();
            }
            return;
        }
        launching = true;
        // Start of the 1.5 s grace period during which taskChecked ignores EMPTY replies.
        lastLaunchTime = SystemClock.uptimeMillis();
        if (mode == MODE_ACTIVITY_VIEW) {
            try {
                Intent intent = new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER)
                        .setComponent(new ComponentName(packageName, className))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A false return means prepareNwdLaunch has already called fail().
                if (!prepareNwdLaunch()) return;
                embedded.getClass().getMethod("startActivity", Intent.class)
                        .invoke(embedded, intent);
                if (nwdLaunchPending) {
                    main.postDelayed(clearNwdLaunch, 7000);
                }
                // The embedded view launches in-process, so the launch completes as soon as
                // startActivity returns.
                complete(id);
            } catch (ReflectiveOperationException | RuntimeException e) {
                fail(embeddedErrorKey(), e);
            }
        } else {
            // The payload is the display id followed by "package/class"; launch=true makes an
            // empty reply call complete().
            Parcel parcel = Parcel.obtain();
            parcel.writeInt(id);
            parcel.writeString(packageName + "/" + className);
            submit(CODE_START_ACTIVITY, parcel, true);
        }
    }

    /**
     * Used only for requested mode 3; every other mode returns true at once. With
     * WRITE_SECURE_SETTINGS it writes the small-window package and show flag, and the launch
     * counts as pending only if both writes succeed. Without a pending launch, it rejects the
     * launch when the stored settings already name this package with show set to "0". A
     * system-settings routing hint is written when allowed; a failed write is only logged. It
     * returns false only in the rejection case.
     */
    private boolean prepareNwdLaunch() {
        if (requestedMode != MODE_K4811_NWD) return true;
        ContentResolver resolver = activity.getContentResolver();
        if (activity.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS)
                == PackageManager.PERMISSION_GRANTED) {
            try {
                if (Settings.Secure.putString(resolver,
                        "sys.nwd.smallwindow.pkg", packageName)
                        && Settings.Secure.putString(resolver,
                        "sys.nwd.smallwindow.show", "1")) {
                    nwdLaunchPending = true;
                }
            } catch (RuntimeException e) {
                Log.w(LOG_TAG,
                        "NWD launch hints unavailable; using ActivityView display", e);
            }
        }
        if (!nwdLaunchPending) {
            String pkg = Settings.Secure.getString(resolver,
                    "sys.nwd.smallwindow.pkg");
            String show = Settings.Secure.getString(resolver,
                    "sys.nwd.smallwindow.show");
            if (packageName.equals(pkg) && "0".equals(show)) {
                fail("cnstNativeWindowLaunch", new IllegalStateException(
                        "Stock NWD small-window state forces this package to display 0; "
                        + "existing grants cannot change it"));
                return false;
            }
        }
        if (Settings.System.canWrite(activity)) {
            try {
                if (!Settings.System.putString(resolver,
                        "nwd_system_prop",
                        "sys.nwd.disable.multiwindow.pkg=" + packageName)) {
                    Log.w(LOG_TAG, "NWD window routing hint was not accepted");
                }
            } catch (RuntimeException e) {
                Log.w(LOG_TAG, "NWD window routing hint unavailable", e);
            }
        }
        return true;
    }

    /**
     * Idempotent, since it returns at once without a pending launch. It sets the show flag back to
     * "0" only while the stored package is still this one, and logs a failed write without failing
     * the window.
     */
    private void finishNwdLaunch() {
        main.removeCallbacks(clearNwdLaunch);
        if (!nwdLaunchPending) return;
        nwdLaunchPending = false;
        try {
            ContentResolver resolver = activity.getContentResolver();
            if (packageName.equals(Settings.Secure.getString(resolver,
                    "sys.nwd.smallwindow.pkg"))
                    && !Settings.Secure.putString(resolver,
                    "sys.nwd.smallwindow.show", "0")) {
                Log.w(LOG_TAG, "Cannot clear NWD small window launch state");
            }
        } catch (RuntimeException e) {
            Log.w(LOG_TAG, "NWD small window launch cleanup", e);
        }
    }

    /**
     * Depth-first search; true as soon as any SurfaceView in the tree has a valid surface.
     */
    private boolean hasSurface(View view) {
        if (view instanceof SurfaceView) {
            return ((SurfaceView) view).getHolder().getSurface().isValid();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasSurface(((ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }

    /**
     * Records the launched display. Embedded mode enables input at once; the other modes go
     * through markReady, which waits for a frame.
     */
    private void complete(int id) {
        if (closed || state == STATE_FAILED || state == STATE_DETACHED) return;
        launching = false;
        launched = true;
        launchedDisplay = id;
        if (mode == MODE_ACTIVITY_VIEW) {
            state = STATE_INPUT_READY;
            main.removeCallbacks(timeout);
        } else markReady();
    }

    /**
     * Does nothing after release. The input-error key detaches the window and keeps it visible,
     * and a repeat while already detached is ignored. Every other key fails it and hides the host,
     * so the next open rebuilds the bridge. Both cases bump the generation, cancel timers and
     * store the key for takeError.
     */
    private void fail(String key, Throwable t) {
        if (closed) return;
        boolean ignorableTeardown = STATE_INPUT_ERROR_KEY.equals(key);
        if (ignorableTeardown && state == STATE_DETACHED) return;
        finishNwdLaunch();
        generation++;
        state = ignorableTeardown ? STATE_DETACHED : STATE_FAILED;
        error = key;
        launching = false;
        main.removeCallbacks(timeout);
        main.removeCallbacks(checkReady);
        main.removeCallbacks(checkTask);
        main.removeCallbacks(checkFrame);
        if (!ignorableTeardown && host != null) host.setVisibility(View.INVISIBLE);
        Log.e(LOG_TAG, key, t);
    }

    /**
     * Runs on the worker, so queued submits wait behind the blocking handshake read. su runs
     * app_process with the APK path as CLASSPATH; each single quote in the path becomes '\'' so
     * the path stays one quoted shell word, e.g. a'b becomes 'a'\''b'.
     */
    private void startRoot() {
        worker.execute(() -> {
            try {
                String source = activity.getApplicationInfo().sourceDir.replace("'", "'\\''");
                Process process = new ProcessBuilder("su", "-c",
                        "CLASSPATH='" + source + "' app_process /system/bin "
                                + "com.quadero.multiwindow.PrivilegedWindowService")
                        .start();
                root = process;
                // A release that happened while the process was starting makes this bridge discard
                // the new child right away.
                if (closed) {
                    process.destroy();
                    return;
                }
                // Drains the child's stderr into the log so the child never stalls on a full error
                // pipe; as a daemon thread it does not keep the process alive.
                Thread errors = new Thread(() -> {
                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(process.getErrorStream()))) {
                        for (String line; (line = reader.readLine()) != null;) {
                            Log.d(LOG_TAG + "Root", line);
                        }
                    } catch (IOException ignored) {
                    }
                }, "CronyWindowRootErrors");
                errors.setDaemon(true);
                errors.start();
                rootIn = new DataInputStream(new BufferedInputStream(process.getInputStream()));
                rootOut = new DataOutputStream(new BufferedOutputStream(process.getOutputStream()));
                if (rootIn.readInt() != ROOT_HANDSHAKE)
                    throw new IOException("Root service handshake failed");
                main.post(() -> {
                    if (!closed) {
                        backendReady = true;
                        ready();
                    }
                });
            } catch (Exception e) {
                main.post(() -> fail("cnstNativeWindowRoot", e));
            }
        });
    }

    private void startShizuku() {
        try {
            // Needs a live Shizuku binder on API v11 or later; permission is requested when
            // missing, and the listener binds once it is granted.
            if (!Shizuku.pingBinder() || Shizuku.isPreV11()) {
                fail("cnstNativeWindowShizuku", null);
                return;
            }
            if (Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED) {
                // The listener is stored so release can unregister it.
                Shizuku.addRequestPermissionResultListener(permissionListener = (code, result) -> {
                    if (closed || code != SHIZUKU_PERMISSION_REQUEST) return;
                    if (result == PackageManager.PERMISSION_GRANTED) bindShizuku();
                    else fail("cnstNativeWindowPermission", null);
                });
                Shizuku.requestPermission(SHIZUKU_PERMISSION_REQUEST);
            } else bindShizuku();
        } catch (RuntimeException e) {
            fail("cnstNativeWindowShizuku", e);
        }
    }

    /**
     * The binding flag blocks a second bind and tells release to unbind; serviceArgs is kept for
     * that unbind call.
     */
    private void bindShizuku() {
        if (closed || binding) return;
        try {
            binding = true;
            serviceArgs = new Shizuku.UserServiceArgs(new ComponentName(
                    activity, PrivilegedWindowService.class))
                    .daemon(false).processNameSuffix("multiwindow")
                    .tag("crony-native-window").version(SERVICE_VERSION);
            Shizuku.bindUserService(serviceArgs, connection);
        } catch (RuntimeException e) {
            fail("cnstNativeWindowShizuku", e);
        }
    }

    /**
     * Returns false when hidden so the view handles the event. Events are consumed but dropped
     * until input is ready. The framework-owned event is copied, its source set to touchscreen and
     * serialized, and the copy recycled.
     */
    private boolean touch(MotionEvent event) {
        if (closed || !visible) return false;
        int id = displayId();
        if (!backendReady || id < 0) return true;
        if (state != STATE_INPUT_READY) return true;
        Parcel parcel = Parcel.obtain();
        MotionEvent copy = MotionEvent.obtain(event);
        try {
            copy.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            parcel.writeInt(id);
            copy.writeToParcel(parcel, 0);
        } finally {
            copy.recycle();
        }
        submit(CODE_INJECT_MOTION, parcel, false);
        return true;
    }

    /**
     * Captures the generation and display id on the calling thread, then turns the parcel into
     * bytes and recycles it, so callers must not reuse the parcel. Root mode sends an int code, an
     * int length and the payload bytes, then reads one UTF string. Shizuku mode rebuilds the
     * parcel behind an interface token and transacts it on the stored binder. An empty or null
     * reply means success, except for the empty-display query, whose reply is passed to
     * taskChecked.
     */
    private void submit(int code, Parcel parcel, boolean launch) {
        int epoch = generation;
        int id = displayId();
        byte[] payload;
        try {
            payload = parcel.marshall();
        } finally {
            parcel.recycle();
        }
        try {
            worker.execute(() -> {
                // The generation may have changed while the task waited in the queue; stale
                // requests are not sent at all.
                if (closed || epoch != generation) return;
                try {
                    String result;
                    if (mode == MODE_ROOT) {
                        rootOut.writeInt(code);
                        rootOut.writeInt(payload.length);
                        rootOut.write(payload);
                        rootOut.flush();
                        result = rootIn.readUTF();
                    } else {
                        Parcel data = Parcel.obtain();
                        Parcel request = Parcel.obtain();
                        Parcel reply = Parcel.obtain();
                        try {
                            data.unmarshall(payload, 0, payload.length);
                            data.setDataPosition(0);
                            request.writeInterfaceToken(
                                    "com.quadero.multiwindow.PrivilegedWindowService");
                            request.appendFrom(data, 0, data.dataSize());
                            IBinder service = remote;
                            if (service == null
                                    || !service.transact(code, request, reply, 0)) {
                                throw new IOException("UserService disconnected");
                            }
                            reply.readException();
                            result = reply.readString();
                        } finally {
                            data.recycle();
                            request.recycle();
                            reply.recycle();
                        }
                    }
                    if (code == CODE_IS_DISPLAY_EMPTY) {
                        main.post(() -> {
                            // The display id is compared too, so a reply about a display that has
                            // since been rebuilt is ignored.
                            if (!closed && epoch == generation && id == displayId())
                                taskChecked(result);
                        });
                        return;
                    }
                    // Any other reply is treated as an error message and becomes the exception
                    // text.
                    if (result != null && !result.isEmpty()) throw new IOException(result);
                    if (launch) {
                        main.post(() -> {
                            if (epoch == generation && id == displayId()) complete(id);
                        });
                    }
                } catch (Exception e) {
                    main.post(() -> {
                        if (epoch == generation) {
                            // A failed launch fails the window, while a failed input or task query
                            // only detaches it.
                            fail(launch ? "cnstNativeWindowLaunch" : STATE_INPUT_ERROR_KEY, e);
                        }
                    });
                }
            });
        } catch (RejectedExecutionException e) {
            // A full queue or a shut-down worker counts as an input error.
            fail(STATE_INPUT_ERROR_KEY, e);
        }
    }

    /**
     * 0 when no bridge exists; otherwise one of the STATE_ values.
     */
    public static int state() { return current == null ? 0 : current.state; }

    /**
     * Returns the last error key once and clears it; "" when there is none.
     */
    public static String takeError() {
        if (current == null) return "";
        String value = current.error;
        current.error = "";
        return value;
    }

    /**
     * Keeps the bridge for a later open but stops all output. Clearing visible makes canRun and
     * ready() refuse to run, virtual-display modes suspend, and the generation bump drops pending
     * worker replies.
     */
    public static void hide() {
        if (current == null) return;
        current.finishNwdLaunch();
        current.visible = false;
        if (current.mode != MODE_ACTIVITY_VIEW) current.suspendOutput();
        current.generation++;
        current.launching = false;
        current.main.removeCallbacks(current.timeout);
        current.main.removeCallbacks(current.checkReady);
        if (current.host != null) current.host.setVisibility(View.INVISIBLE);
    }

    /**
     * Clears current first so later static calls do nothing, then sets closed so callbacks and
     * worker tasks still running return early. After that it removes every posted runnable,
     * unregisters the receiver and the Shizuku listener, and unbinds. It closes the child's stdin,
     * destroys the child and interrupts the worker. Last, it releases the embedded view (falling
     * back to its mVirtualDisplay), the bridge's own display and Surface, and removes the host
     * from its parent.
     */
    public static void release() {
        NativeWindowBridge bridge = current;
        current = null;
        if (bridge == null) return;
        bridge.finishNwdLaunch();
        bridge.closed = true;
        bridge.visible = false;
        bridge.main.removeCallbacksAndMessages(null);
        if (bridge.receiverRegistered) {
            try {
                bridge.activity.unregisterReceiver(bridge.screenReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            bridge.receiverRegistered = false;
        }
        if (bridge.permissionListener != null) {
            Shizuku.removeRequestPermissionResultListener(bridge.permissionListener);
        }
        if (bridge.binding) {
            try {
                Shizuku.unbindUserService(bridge.serviceArgs, bridge.connection, true);
            } catch (RuntimeException ignored) {
            }
        }
        try {
            if (bridge.rootOut != null) bridge.rootOut.close();
        } catch (IOException ignored) {
        }
        if (bridge.root != null) bridge.root.destroy();
        bridge.worker.shutdownNow();
        if (bridge.embedded != null) {
            try {
                bridge.embedded.getClass().getMethod("release").invoke(bridge.embedded);
            } catch (ReflectiveOperationException | RuntimeException e) {
                Log.w(LOG_TAG, "ActivityView release", e);
                try {
                    Field field = bridge.embedded.getClass().getDeclaredField("mVirtualDisplay");
                    field.setAccessible(true);
                    VirtualDisplay virtual = (VirtualDisplay) field.get(bridge.embedded);
                    if (virtual != null) virtual.release();
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                }
            }
        }
        if (bridge.display != null) {
            bridge.display.release();
            bridge.display = null;
        }
        if (bridge.surface != null) {
            bridge.surface.release();
            bridge.surface = null;
        }
        if (bridge.host != null && bridge.host.getParent() instanceof ViewGroup) {
            ((ViewGroup) bridge.host.getParent()).removeView(bridge.host);
        }
    }
}
