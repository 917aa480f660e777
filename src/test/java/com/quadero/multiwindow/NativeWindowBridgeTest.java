/*
 * Tests NativeWindowBridge from start to finish under Robolectric. The bridge must show another
 * app, launched on a virtual display through Shizuku, inside a TextureView over the activity,
 * forward the view's touches and the activity's keys to that display, and report refusals,
 * timeouts and failures through state() and one-shot error keys. One dynamic proxy plays both the
 * activity task service and the input service, recording each start, its display, the live root
 * tasks and each injected event, while a ShizukuServer plays the Shizuku app. setUp swaps these
 * into Robolectric's service registry, and tearDown releases the bridge before putting the
 * registry back. The last test drives PrivilegedWindowService's request and reply stream over
 * stdin and stdout.
 */
package com.quadero.multiwindow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.ActivityTaskManager.RootTaskInfo;
import android.app.IActivityTaskManager;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.input.IInputManager;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import java.io.*;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import rikka.shizuku.Shizuku;
import rikka.shizuku.server.ShizukuServer;

@RunWith(RobolectricTestRunner.class)
public class NativeWindowBridgeTest {
    /**
     * The tests check that the started intent's component flattens to PKG + "/" + CLS.
     */
    private static final String PKG = "com.example.nav", CLS = "com.example.nav.Main";
    // The device's activity and input services, played here: what was started, on which display,
    // the tasks left there, and the injected events.
    private final List<Intent> started = new CopyOnWriteArrayList<>();
    /**
     * Parallel to started: entry i is the launch display id of started.get(i).
     */
    private final List<Integer> displays = new CopyOnWriteArrayList<>();
    /**
     * Root tasks the fake reports. A start adds one only when startResult is 0, and clearing the
     * list makes the app's task vanish.
     */
    private final List<RootTaskInfo> tasks = new CopyOnWriteArrayList<>();
    private final List<InputEvent> injected = new CopyOnWriteArrayList<>();
    /**
     * Returned from startActivityAsUser. Any non-zero value leaves no task behind; -92 is used as
     * a failing result.
     */
    private volatile int startResult;
    /**
     * Returned from injectInputEvent. false makes every injection refused. These fields and lists
     * are volatile or copy-on-write because the proxy is also called from the bridge's worker
     * thread while the test thread reads and changes them.
     */
    private volatile boolean inputAccepted = true;
    /**
     * The registry as it was before setUp, restored in tearDown.
     */
    private Map<String, Object> saved;
    private Activity activity;

    private static Map<String, Object> services() {
        // binderServices is ShadowServiceManager's private static registry. Reading it
        // reflectively lets the test snapshot and restore it, because addBinderService has no
        // matching remove.
        return ReflectionHelpers.getStaticField(ShadowServiceManager.class, "binderServices");
    }

    @Before
    public void setUp() {
        // Copied before the fakes are added, since addBinderService writes into this same map.
        saved = new HashMap<>(services());
        // A single proxy implements both interfaces, so the same object answers "activity_task"
        // and "input". Any method not handled below returns null.
        IInterface device = (IInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IActivityTaskManager.class, IInputManager.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "startActivityAsUser":
                            // The argument indexes follow IActivityTaskManager.startActivityAsUser
                            // as compiled against: a[3] is the intent and a[10] the
                            // ActivityOptions bundle that carries the launch display.
                            int display = ActivityOptions.fromBundle((Bundle) a[10]).getLaunchDisplayId();
                            started.add((Intent) a[3]);
                            displays.add(display);
                            RootTaskInfo task = new RootTaskInfo();
                            task.displayId = display;
                            // Only a successful start leaves a task on its display, for the
                            // bridge's later task checks to find.
                            if (startResult == 0) tasks.add(task);
                            return startResult;
                        // A snapshot, so a later clear by the test doesn't change a list already
                        // handed out.
                        case "getAllRootTaskInfos": return new ArrayList<>(tasks);
                        case "injectInputEvent":
                            injected.add((InputEvent) a[0]);
                            return inputAccepted;
                        default: return null;
                    }
                });
        ShadowServiceManager.addBinderService("activity_task", IActivityTaskManager.class, device);
        ShadowServiceManager.addBinderService("input", IInputManager.class, device);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The window manager showing the activity's window (Robolectric leaves it hidden).
        ((ViewRootImpl) activity.getWindow().getDecorView().getParent()).dispatchAppVisibility(true);
        // Runs the main-thread work queued by setup and by the visibility change before any test
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Released while the fakes are still registered, so any teardown calls the bridge makes
        // still reach them.
        NativeWindowBridge.release();
        services().clear();
        services().putAll(saved);
    }

    /** The Shizuku app handing its binder to the client, as its provider does. */
    private ShizukuServer server(boolean granted) {
        // With granted false, open waits for permission until the test calls server.answer, as
        // refusalsGiveTheirErrorKeyOnce does.
        ShizukuServer server = new ShizukuServer(granted);
        Shizuku.onBinderReceived(server, activity.getPackageName());
        return server;
    }

    private TextureView open() {
        // Mode 2 is the Shizuku mode in these tests. 800 by 480 matches the surface size that show
        // reports.
        assertTrue(NativeWindowBridge.open(activity, 2, PKG, CLS, 0, 0, 800, 480));
        // Runs any main-thread work open queued before the view is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Relies on the bridge adding its container as the decor's last child, with the
        // TextureView as that container's first child.
        return (TextureView) ((ViewGroup) decor.getChildAt(decor.getChildCount() - 1)).getChildAt(0);
    }

    /** Android making the surface available and a frame arriving. */
    private static void show(TextureView view) throws InterruptedException {
        SurfaceTexture surface = new SurfaceTexture(0);
        view.setSurfaceTexture(surface);
        // The surface becoming available, followed by one updated frame, is what brings the bridge
        // to state 2. The tests read 1 while waiting, 3 after a failure, 4 after an input failure,
        // and 0 after release.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 800, 480);
        view.getSurfaceTextureListener().onSurfaceTextureUpdated(surface);
        until(() -> NativeWindowBridge.state() == 2);
    }

    /** Runs the main looper (and its clock) while the bridge's worker answers. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Up to 3000 rounds of 10 ms of looper time, so a wait spans 30 s of Robolectric's clock.
        // The 1 ms real sleep gives the worker thread time to answer.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
        // Fails the test if the condition never held within that span.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void shizukuWindowStartsAppOnItsDisplayAndForwardsInput() throws Exception {
        server(true);
        TextureView view = open();
        show(view);
        Intent intent = started.get(0);
        // For these names this reads "com.example.nav/com.example.nav.Main".
        assertEquals(PKG + "/" + CLS, intent.getComponent().flattenToString());
        assertTrue(intent.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        int display = displays.get(0);
        DisplayManager manager = activity.getSystemService(DisplayManager.class);
        // The app was launched on a virtual display the bridge created under this name.
        assertEquals("CronyAutoWindow", manager.getDisplay(display).getName());

        // A touch at (10, 20) on the view, and a back key given to the activity rather than to the
        // view: both must be forwarded.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Forwarding runs on the bridge's worker, so the test waits for it instead of checking at
        // once.
        until(() -> injected.size() == 2);
        // Robolectric's MotionEvent keeps no display id, so only the key shows it.
        assertEquals(20f, ((MotionEvent) injected.get(0)).getY(), 0f);
        KeyEvent back = (KeyEvent) injected.get(1);
        assertEquals(KeyEvent.KEYCODE_BACK, back.getKeyCode());
        // The key was re-targeted at the app's virtual display.
        assertEquals(display, back.getDisplayId());

        // After hide, open returns the very same view, and one new frame is enough to get back to
        // state 2 without starting the app again.
        NativeWindowBridge.hide();
        assertSame(view, open());
        view.getSurfaceTextureListener().onSurfaceTextureUpdated(view.getSurfaceTexture());
        until(() -> NativeWindowBridge.state() == 2);
        assertEquals(1, started.size());

        NativeWindowBridge.release();
        // Release resets the state, detaches the view's container from the decor, and removes the
        // virtual display.
        assertEquals(0, NativeWindowBridge.state());
        assertNull(view.getParent().getParent());
        assertNull(manager.getDisplay(display));
    }

    @Test
    public void refusalsGiveTheirErrorKeyOnce() {
        // Indexed by mode. Entries 1 and 2 are unused because only modes 0, 3 and 4 are tried, and
        // modes 0 and 3 give the same key.
        String[] keys = {"cnstNativeWindowActivityView", null, null,
                "cnstNativeWindowActivityView", "cnstNativeWindowAlternative"};
        for (int mode : new int[] {0, 3, 4}) {
            assertFalse(NativeWindowBridge.open(activity, mode, PKG, CLS, 0, 0, 800, 480));
            assertEquals(3, NativeWindowBridge.state());
            // takeError hands a key over once and then returns "", so reading it clears it.
            assertEquals(keys[mode], NativeWindowBridge.takeError());
            assertEquals("", NativeWindowBridge.takeError());
        }
        // With no Shizuku binder, mode 2 is refused at once.
        Shizuku.onBinderReceived(null, null);
        assertFalse(NativeWindowBridge.open(activity, 2, PKG, CLS, 0, 0, 800, 480));
        assertEquals("cnstNativeWindowShizuku", NativeWindowBridge.takeError());

        ShizukuServer server = server(false);
        // Without the grant, open still succeeds and waits in state 1 for the permission answer.
        open();
        assertEquals(1, NativeWindowBridge.state());
        try {
            // answer declares a checked exception. Wrapping it keeps this test's signature free of
            // throws.
            server.answer(false);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        assertEquals(3, NativeWindowBridge.state());
        assertEquals("cnstNativeWindowPermission", NativeWindowBridge.takeError());
    }

    @Test
    public void noInputReadyWithin30sTimesOut() {
        server(true);
        open();
        // 29 s of looper time with no surface shown is not yet a failure. The 30th second gives
        // the timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(1, NativeWindowBridge.state());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, NativeWindowBridge.state());
        assertEquals("cnstNativeWindowTimeout", NativeWindowBridge.takeError());
    }

    @Test
    public void launchErrorFailsInputErrorOnlyDetaches() throws Exception {
        server(true);
        // A failing start result makes the bridge fail with the launch key as soon as the surface
        // is available, with no frame needed.
        startResult = -92;
        TextureView view = open();
        SurfaceTexture surface = new SurfaceTexture(0);
        view.setSurfaceTexture(surface);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 800, 480);
        until(() -> NativeWindowBridge.state() == 3);
        assertEquals("cnstNativeWindowLaunch", NativeWindowBridge.takeError());

        startResult = 0;
        // With injection refused, the bridge moves to state 4 and gives the input key, but unlike
        // release it leaves the view attached.
        inputAccepted = false;
        view = open();
        show(view);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        until(() -> NativeWindowBridge.state() == 4);
        assertEquals("cnstNativeWindowInput", NativeWindowBridge.takeError());
        assertNotNull(view.getParent().getParent());
    }

    @Test
    public void appTaskGoneTwiceRelaunchesOnSameDisplay() throws Exception {
        server(true);
        show(open());
        // Read from Robolectric's clock, which until advances.
        long launched = android.os.SystemClock.uptimeMillis();
        // No task is reported from here on. The relaunch must come no sooner than 2500 ms of
        // looper time afterwards, and on the display first used.
        tasks.clear();
        until(() -> started.size() == 2);
        assertTrue(android.os.SystemClock.uptimeMillis() - launched >= 2500);
        assertEquals(displays.get(0), displays.get(1));
    }

    @Test
    public void rootServiceProtocol() throws Exception {
        Parcel parcel = Parcel.obtain();
        // The request payload is a Parcel holding the display id 7 and the flattened component.
        parcel.writeInt(7);
        parcel.writeString(PKG + "/" + CLS);
        byte[] payload = parcel.marshall();
        ByteArrayOutputStream requests = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(requests);
        // Each request is framed as an int type, an int payload length, then the payload bytes. A
        // second request of type 9 with an empty payload follows the start request.
        out.writeInt(1);
        out.writeInt(payload.length);
        out.write(payload);
        out.writeInt(9);
        out.writeInt(0);
        ByteArrayOutputStream replies = new ByteArrayOutputStream();
        InputStream stdin = System.in;
        PrintStream stdout = System.out;
        // The service talks over stdin and stdout, so both are redirected. They are restored in
        // finally so that a failure doesn't leave them redirected for later tests.
        System.setIn(new ByteArrayInputStream(requests.toByteArray()));
        System.setOut(new PrintStream(replies));
        try {
            PrivilegedWindowService.main(new String[0]);
        } finally {
            System.setIn(stdin);
            System.setOut(stdout);
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(replies.toByteArray()));
        // The reply stream opens with this fixed int, followed by one modified-UTF string per
        // request.
        assertEquals(1129795121, in.readInt());
        // "" answers the start request.
        assertEquals("", in.readUTF());
        // The service started the activity through the same fake task manager, on display 7 from
        // the parcel.
        assertEquals(7, (int) displays.get(0));
        assertEquals(PKG + "/" + CLS, started.get(0).getComponent().flattenToString());
        assertNotEquals("", in.readUTF());
        // -1 shows the service wrote nothing more after its two replies.
        assertEquals(-1, in.read());
    }
}
