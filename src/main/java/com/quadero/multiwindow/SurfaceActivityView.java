/*
 * Hosts another display's content inside a FrameLayout. When the inner SurfaceView's surface
 * exists, it creates a virtual display of the same size and, through platform methods looked up by
 * reflection, moves that display's content under a container layer parented to the surface.
 * startActivity then launches intents onto that display by id. A pre-draw listener, plus the
 * surface and visibility callbacks, keep the content position, input-method matrix and tap-exclude
 * region in step with the view, sending each only when it changes. failed and closed are never
 * reset: fail tears down and reports once, and release tears down for good.
 */
package com.quadero.multiwindow;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Region;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.Build;
import android.util.Log;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import java.lang.reflect.Method;

/** Embeds platform surfaces inside a regular Android view using firmware APIs. */
public final class SurfaceActivityView extends FrameLayout
        implements SurfaceHolder.Callback {
    /**
     * ready is posted after each successful surfaceCreated. failed gets a code and cause, either
     * once from fail or from forwardKey each time an injection fails, which does not tear anything
     * down.
     */
    interface Listener {
        void ready();
        void failed(String code, Throwable cause);
    }

    /**
     * OR-ed into the virtual display flags in createDisplay together with the public
     * DisplayManager flags.
     */
    private static final int DESTROY_CONTENT_ON_REMOVAL = 1 << 8;

    private final Listener listener;
    private final SurfaceView output;
    /**
     * Used both as the tap-exclude region id and as the PendingIntent request code, tying both to
     * this instance.
     */
    private final int regionId = System.identityHashCode(this);
    private final int[] location = new int[2];
    /**
     * region holds the last region sent to the session. nextRegion is a scratch object refilled on
     * each geometry pass and compared against it.
     */
    private final Region region = new Region();
    private final Region nextRegion = new Region();
    /**
     * Runs before every frame is drawn and returns true so drawing is never cancelled.
     */
    private final ViewTreeObserver.OnPreDrawListener geometryListener = () -> {
        if (!this.closed && this.attached) updateGeometry();
        return true;
    };

    private Object session;
    private Object windowManager;
    private Object taskManager;
    private Object window;
    private Object surfaceSession;
    private Object layer;
    private Object transaction;
    private VirtualDisplay display;

    // Firmware API handles, resolved once at construction.
    private Class<?> sessionType;
    private Class<?> windowType;
    private Class<?> surfaceType;
    private Method getWindow;
    private Method reparentContent;
    private Method moveContent;
    private Method excludeTaps;
    private Method subtractObscured;
    private Method reportIme;
    private Method displayState;
    private Method reparentLayer;
    private Method showLayer;
    private Method applyTransaction;
    private Method closeTransaction;
    private Method singleTask;
    private Method preserveDisplayInfo;
    private Method forwardedInsets;

    /**
     * Size the virtual display was last created or resized to, compared in surfaceChanged to skip
     * redundant resizes.
     */
    private int bufferWidth;
    private int bufferHeight;
    /**
     * Last position and size sent through moveContent. They are only meaningful while geometrySent
     * is true.
     */
    private int lastX;
    private int lastY;
    private int lastWidth;
    private int lastHeight;
    private boolean regionSent;
    private boolean geometrySent;
    private boolean observing;
    private boolean attached;
    private boolean failed;
    private boolean closed;

    /**
     * The version check comes before any reflection, so older devices get an
     * UnsupportedOperationException instead of a lookup error. Any lookup failure in
     * bindFirmwareApi propagates out, so no instance exists with partly bound handles.
     */
    SurfaceActivityView(Context context, Listener listener) throws Exception {
        super(context);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            throw new UnsupportedOperationException(
                    "Surface embedding requires Android 10 APIs");
        }
        this.listener = listener;
        bindFirmwareApi();
        output = new SurfaceView(context);
        output.getHolder().addCallback(this);
        addView(output, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        setFocusableInTouchMode(true);
        // Consumes every touch that reaches this frame so it does not fall through to views behind
        // it.
        setOnTouchListener((view, event) -> true);
        View.OnKeyListener keyListener = (view, code, event) -> {
            // Only Back, Enter, D-pad centre and Delete are handled. Other keys return false so
            // normal dispatch continues. These four keys are consumed even when not forwarded. The
            // same listener sits on the frame and the SurfaceView, so keys are caught whichever
            // one has focus.
            if (code != KeyEvent.KEYCODE_BACK && code != KeyEvent.KEYCODE_ENTER &&
                    code != KeyEvent.KEYCODE_DPAD_CENTER &&
                    code != KeyEvent.KEYCODE_DEL) return false;
            if (!closed && !failed && attached) forwardKey(event);
            return true;
        };
        setOnKeyListener(keyListener);
        output.setOnKeyListener(keyListener);
    }

    private void bindFirmwareApi() throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        session = global.getMethod("getWindowSession").invoke(null);
        windowManager = global.getMethod("getWindowManagerService").invoke(null);
        taskManager = Class.forName("android.app.ActivityTaskManager")
                .getMethod("getService").invoke(null);
        sessionType = Class.forName("android.view.IWindowSession");
        windowType = Class.forName("android.view.IWindow");
        surfaceType = Class.forName("android.view.SurfaceControl");
        Class<?> taskType = Class.forName("android.app.IActivityTaskManager");
        Class<?> windowManagerType = Class.forName("android.view.IWindowManager");
        Class<?> transactionType = Class.forName(
                "android.view.SurfaceControl$Transaction");
        // getWindow is looked up as a declared method and made accessible because it is not public
        // on View.
        getWindow = View.class.getDeclaredMethod("getWindow");
        getWindow.setAccessible(true);
        reparentContent = sessionType.getMethod("reparentDisplayContent",
                windowType, surfaceType, int.class);
        moveContent = sessionType.getMethod("updateDisplayContentLocation",
                windowType, int.class, int.class, int.class);
        excludeTaps = sessionType.getMethod("updateTapExcludeRegion",
                windowType, int.class, Region.class);
        subtractObscured = ViewParent.class.getMethod(
                "subtractObscuredTouchableRegion", Region.class, View.class);
        reportIme = InputMethodManager.class.getMethod("reportActivityView",
                int.class, Matrix.class);
        displayState = VirtualDisplay.class.getMethod("setDisplayState", boolean.class);
        reparentLayer = transactionType.getMethod("reparent",
                surfaceType, surfaceType);
        showLayer = transactionType.getMethod("show", surfaceType);
        applyTransaction = transactionType.getMethod("apply");
        closeTransaction = transactionType.getMethod("close");
        singleTask = taskType.getMethod("setDisplayToSingleTaskInstance", int.class);
        preserveDisplayInfo = windowManagerType.getMethod(
                "dontOverrideDisplayInfo", int.class);
        forwardedInsets = windowManagerType.getMethod(
                "setForwardedInsets", int.class,
                Class.forName("android.graphics.Insets"));
    }

    /**
     * Returns -1 unless the view is open, not failed, attached to a surface and holding a valid
     * display. Callers treat any negative value as not ready.
     */
    public int getVirtualDisplayId() {
        return !closed && !failed && attached && display != null &&
                display.getDisplay().isValid() ?
                display.getDisplay().getDisplayId() : -1;
    }

    /**
     * Throws IllegalStateException when no display id is available. The launch goes through a
     * PendingIntent carrying ActivityOptions with the launch display id. Because the request code
     * is regionId and FLAG_UPDATE_CURRENT is set, each call reuses this instance's PendingIntent
     * and replaces its extras.
     */
    public void startActivity(Intent intent) throws PendingIntent.CanceledException {
        int target = getVirtualDisplayId();
        if (target < 0) throw new IllegalStateException("Surface container is not ready");
        ActivityOptions options = ActivityOptions.makeBasic();
        options.setLaunchDisplayId(target);
        PendingIntent pending = PendingIntent.getActivity(getContext(), regionId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        pending.send(getContext(), 0, null, null, null, null, options.toBundle());
    }

    /**
     * Order matters: the display is created at the current surface size, then a container layer is
     * parented to the SurfaceView's surface control, then the hosting window is fetched and the
     * display content is reparented under the layer, and only then is the layer shown. For
     * example, a 1080x600 surface gives a 1080x600 display at the screen density. Any exception
     * reaches surfaceCreated, whose fail call disposes whatever was built.
     */
    private void createDisplay() throws Exception {
        DisplayManager displays = (DisplayManager) getContext()
                .getSystemService(Context.DISPLAY_SERVICE);
        if (displays == null) throw new IllegalStateException("Display service unavailable");
        int width = output.getWidth();
        int height = output.getHeight();
        // Before layout the SurfaceView reports 0x0, which this guard rejects.
        if (width <= 0 || height <= 0) throw new IllegalStateException("Invalid surface size");
        int flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC |
                DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY |
                DESTROY_CONTENT_ON_REMOVAL;
        display = displays.createVirtualDisplay("CronySurfaceWindow", width, height,
                getResources().getDisplayMetrics().densityDpi, null, flags);
        if (display == null) throw new IllegalStateException("Virtual display creation failed");
        bufferWidth = width;
        bufferHeight = height;

        Class<?> sessionClass = Class.forName("android.view.SurfaceSession");
        surfaceSession = sessionClass.getConstructor().newInstance();
        Class<?> builderClass = Class.forName("android.view.SurfaceControl$Builder");
        Object builder = builderClass.getConstructor(sessionClass)
                .newInstance(surfaceSession);
        builderClass.getMethod("setName", String.class)
                .invoke(builder, "CronySurfaceContent");
        // A container layer only holds children, which here is the reparented display content.
        builderClass.getMethod("setContainerLayer").invoke(builder);
        builderClass.getMethod("setParent", surfaceType)
                .invoke(builder, output.getSurfaceControl());
        layer = builderClass.getMethod("build").invoke(builder);
        transaction = Class.forName("android.view.SurfaceControl$Transaction")
                .getConstructor().newInstance();

        window = getWindow.invoke(this);
        if (window == null) throw new IllegalStateException("Hosting window is not attached");
        int id = display.getDisplay().getDisplayId();
        reparentContent.invoke(session, window, layer, id);
        preserveDisplayInfo.invoke(windowManager, id);
        singleTask.invoke(taskManager, id);
        // Passes null insets for this display.
        forwardedInsets.invoke(windowManager, id, null);
        showLayer.invoke(transaction, layer);
        applyTransaction.invoke(transaction);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A display that is still valid is reused: the existing layer is reparented to the new
        // surface control and shown again, and the window is fetched again before its content is
        // reparented. An invalid display is disposed first so a new one is created.
        if (closed || failed) return;
        try {
            if (display != null && !display.getDisplay().isValid()) disposeDisplay();
            if (display == null) createDisplay();
            else {
                reparentLayer.invoke(transaction, layer, output.getSurfaceControl());
                showLayer.invoke(transaction, layer);
                applyTransaction.invoke(transaction);
                window = getWindow.invoke(this);
                reparentContent.invoke(session, window, layer,
                        display.getDisplay().getDisplayId());
            }
            // Must be set before updateGeometry, which returns early while attached is false.
            attached = true;
            displayState.invoke(display, isShown() && getWindowVisibility() == VISIBLE);
            geometrySent = false;
            updateGeometry();
            // Posted rather than called so the listener runs after this callback. State is checked
            // again because fail or release may run before the post does.
            if (!failed) post(() -> { if (!closed && !failed && attached) listener.ready(); });
        } catch (Exception error) {
            fail("cnstNativeWindowAlternative", error);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Without a display, surfaceCreated failed or has not run, so there is nothing to resize.
        // For example, a change from 1080x600 to 1080x800 resizes the display and stores the new
        // size. An unchanged size skips the resize but still resends geometry.
        if (closed || failed || display == null || width <= 0 || height <= 0) return;
        try {
            if (bufferWidth != width || bufferHeight != height) {
                display.resize(width, height,
                        getResources().getDisplayMetrics().densityDpi);
                bufferWidth = width;
                bufferHeight = height;
            }
            geometrySent = false;
            updateGeometry();
        } catch (Exception error) {
            fail("cnstNativeWindowAlternative", error);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The display is only switched off, not released, so the next surfaceCreated can reattach
        // it.
        if (closed) return;
        attached = false;
        clearGeometry();
        try {
            if (display != null) displayState.invoke(display, false);
        } catch (Exception error) {
            fail("cnstNativeWindowAlternative", error);
        }
    }

    /**
     * Position is measured in window coordinates. The touch region is the SurfaceView rectangle
     * minus whatever the parent reports as obscured. For example, at (0,200) with size 1080x600
     * the region starts as [0,200,1080,800]. If a sibling covers the bottom 100 px, it becomes
     * [0,200,1080,700]. The region is sent only when it differs from the last one sent.
     */
    private void updateGeometry() {
        if (closed || failed || !attached || display == null || !isAttachedToWindow())
            return;
        if (!isShown() || getWindowVisibility() != VISIBLE) {
            clearGeometry();
            return;
        }
        try {
            output.getLocationInWindow(location);
            int x = location[0], y = location[1];
            int width = output.getWidth(), height = output.getHeight();
            boolean moved = !geometrySent || x != lastX || y != lastY ||
                    width != lastWidth || height != lastHeight;
            if (moved) {
                int id = display.getDisplay().getDisplayId();
                moveContent.invoke(session, window, x, y, id);
                // The view's own transform followed by a translation to its window position,
                // reported for the display.
                Matrix matrix = new Matrix(getMatrix());
                matrix.postTranslate(x, y);
                reportIme.invoke(getContext().getSystemService(Context.INPUT_METHOD_SERVICE), id, matrix);
                lastX = x;
                lastY = y;
                lastWidth = width;
                lastHeight = height;
                geometrySent = true;
            }
            nextRegion.set(x, y, x + width, y + height);
            ViewParent parent = getParent();
            if (parent != null) subtractObscured.invoke(parent, nextRegion, this);
            if (!regionSent || !region.equals(nextRegion)) {
                excludeTaps.invoke(session, window, regionId, nextRegion);
                region.set(nextRegion);
                regionSent = true;
            }
        } catch (Exception error) {
            fail("cnstNativeWindowAlternative", error);
        }
    }

    /**
     * Each step has its own try, so a failure in one still lets the rest run. Failures are only
     * logged and never call fail. Clearing geometrySent forces the next updateGeometry to resend
     * the position.
     */
    private void clearGeometry() {
        try {
            if (regionSent && window != null) excludeTaps.invoke(session, window, regionId, null);
        } catch (Exception error) {
            Log.w("CronyWindow", "Clear surface tap region", error);
        }
        regionSent = false;
        region.setEmpty();
        geometrySent = false;
        try {
            // A null matrix is reported for the display.
            if (display != null) reportIme.invoke(
                    getContext().getSystemService(Context.INPUT_METHOD_SERVICE),
                    display.getDisplay().getDisplayId(), null);
        } catch (Exception error) {
            Log.w("CronyWindow", "Clear surface IME geometry", error);
        }
    }

    /**
     * The event is copied and only the copy gets the virtual display id. A rejected injection is
     * turned into an exception and reported through the listener.
     */
    private void forwardKey(KeyEvent event) {
        int target = getVirtualDisplayId();
        if (target < 0) return;
        try {
            KeyEvent copy = new KeyEvent(event);
            InputEvent.class.getMethod("setDisplayId", int.class).invoke(copy, target);
            Class<?> inputManager = Class.forName("android.hardware.input.InputManager");
            Object manager = inputManager.getMethod("getInstance").invoke(null);
            Object accepted = inputManager.getMethod("injectInputEvent",
                    InputEvent.class, int.class).invoke(manager, copy, 0);
            if (!Boolean.TRUE.equals(accepted)) {
                throw new IllegalStateException("Key injection rejected");
            }
        } catch (Exception error) {
            listener.failed("cnstNativeWindowInput", error);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The observing flag keeps repeated attaches from registering the listener twice.
        if (!closed && !observing) {
            getViewTreeObserver().addOnPreDrawListener(geometryListener);
            observing = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Runs before super so the attached window's observer is still available when the listener
        // is removed.
        clearGeometry();
        stopObserving();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changed, int visibility) {
        super.onVisibilityChanged(changed, visibility);
        // Guards against calls that arrive before the constructor has assigned output.
        if (output != null && !closed) updateVisibility();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (output != null && !closed) updateVisibility();
    }

    /**
     * The display is switched on only when the view is visible and attached to a surface. Becoming
     * visible forces a full geometry resend.
     */
    private void updateVisibility() {
        if (failed) return;
        boolean visible = isShown() && getWindowVisibility() == VISIBLE;
        try {
            if (display != null) displayState.invoke(display, visible && attached);
        } catch (Exception error) {
            fail("cnstNativeWindowAlternative", error);
            return;
        }
        if (!visible) clearGeometry();
        else {
            geometrySent = false;
            updateGeometry();
        }
    }

    /**
     * Removing a listener from an observer that is no longer alive throws, so that case is
     * skipped. The flag is cleared either way.
     */
    private void stopObserving() {
        if (observing && getViewTreeObserver().isAlive()) {
            getViewTreeObserver().removeOnPreDrawListener(geometryListener);
        }
        observing = false;
    }

    /**
     * Only the first failure is acted on. attached is cleared before teardown so the listener and
     * key handler stop sending, and the listener is told last.
     */
    private void fail(String code, Throwable error) {
        if (closed || failed) return;
        failed = true;
        attached = false;
        clearGeometry();
        disposeDisplay();
        listener.failed(code, error);
    }

    /**
     * Each resource is released in its own try and its field is nulled regardless of the result,
     * so repeated calls do nothing and one failure does not block the rest.
     */
    private void disposeDisplay() {
        if (display != null) {
            try { display.release(); } catch (RuntimeException error) {
                Log.w("CronyWindow", "Release surface display", error);
            }
            display = null;
        }
        if (layer != null) {
            try { surfaceType.getMethod("release").invoke(layer); }
            catch (Exception error) { Log.w("CronyWindow", "Release surface layer", error); }
            layer = null;
        }
        if (transaction != null) {
            try { closeTransaction.invoke(transaction); }
            catch (Exception error) { Log.w("CronyWindow", "Close surface transaction", error); }
            transaction = null;
        }
        if (surfaceSession != null) {
            try { surfaceSession.getClass().getMethod("kill").invoke(surfaceSession); }
            catch (Exception error) { Log.w("CronyWindow", "Close surface session", error); }
            surfaceSession = null;
        }
    }

    /**
     * Repeated calls do nothing. The surface callback is removed first so a later surfaceCreated
     * cannot rebuild the display after teardown.
     */
    public void release() {
        if (closed) return;
        closed = true;
        attached = false;
        output.getHolder().removeCallback(this);
        stopObserving();
        clearGeometry();
        disposeDisplay();
    }
}
