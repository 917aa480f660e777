package com.quadero.multiwindow;

// The request codes and the handshake are NativeWindowBridge's, the other end of the protocol.
import static com.quadero.multiwindow.NativeWindowBridge.CODE_INJECT_KEY;
import static com.quadero.multiwindow.NativeWindowBridge.CODE_INJECT_MOTION;
import static com.quadero.multiwindow.NativeWindowBridge.CODE_IS_DISPLAY_EMPTY;
import static com.quadero.multiwindow.NativeWindowBridge.CODE_START_ACTIVITY;
import static com.quadero.multiwindow.NativeWindowBridge.ROOT_HANDSHAKE;

import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Does for NativeWindowBridge what the launcher's own process may not: starts the embedded app on
 * the bridge's virtual display, injects input there and tells when the display's task is gone. It
 * runs with shell or root rights, outside the launcher, either as a Shizuku user service (binder
 * transactions) or started by a root shell with app_process (main, over stdin and stdout). It
 * reaches the platform's activity and input services directly through their hidden binder
 * interfaces, by reflection.
 */
public final class PrivilegedWindowService extends Binder {
    private static final String DESCRIPTOR = "com.quadero.multiwindow.PrivilegedWindowService";
    // The shell owns this package, so the activity manager accepts it as the caller of a start
    // from the shell user (and from root).
    private static final String CALLING_PACKAGE = "com.android.shell";
    private static final int USER_CURRENT = -2;
    private static final int INJECT_ASYNC = 0;

    public PrivilegedWindowService() {
    }

    /**
     * Binder form: the interface token, then the request's own bytes. The reply is "no exception"
     * and one String, empty on success.
     */
    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        if (code < CODE_START_ACTIVITY || code > CODE_IS_DISPLAY_EMPTY)
            return super.onTransact(code, data, reply, flags);
        data.enforceInterface(DESCRIPTOR);
        String result = handle(code, data);
        reply.writeNoException();
        reply.writeString(result);
        return true;
    }

    /**
     * Root form: the handshake int, then per request the code, the payload length and the payload,
     * answered by one UTF string, until the input closes.
     */
    public static void main(String[] args) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(System.in));
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(System.out));
        out.writeInt(ROOT_HANDSHAKE);
        out.flush();
        while (true) {
            int code;
            try {
                code = in.readInt();
            } catch (EOFException closed) {
                return;
            }
            byte[] payload = new byte[in.readInt()];
            in.readFully(payload);
            Parcel data = Parcel.obtain();
            String result;
            try {
                data.unmarshall(payload, 0, payload.length);
                data.setDataPosition(0);
                result = handle(code, data);
            } finally {
                data.recycle();
            }
            out.writeUTF(result);
            out.flush();
        }
    }

    /**
     * Every request starts with the display id. Returns "" on success and the error text
     * otherwise; the display-empty query answers "EMPTY" or the number of tasks left.
     */
    static String handle(int code, Parcel data) {
        if (code < CODE_START_ACTIVITY || code > CODE_IS_DISPLAY_EMPTY)
            return "Unknown request " + code;
        try {
            int display = data.readInt();
            switch (code) {
                case CODE_START_ACTIVITY: return start(display, data.readString());
                case CODE_INJECT_MOTION:
                    return inject(display, MotionEvent.CREATOR.createFromParcel(data));
                case CODE_INJECT_KEY:
                    return inject(display, KeyEvent.CREATOR.createFromParcel(data));
                default:
                    int tasks = tasks(display);
                    return tasks == 0 ? "EMPTY" : String.valueOf(tasks);
            }
        } catch (InvocationTargetException e) {
            return String.valueOf(e.getCause());
        } catch (ReflectiveOperationException | RuntimeException e) {
            return String.valueOf(e);
        }
    }

    /** Starts "package/class" as a launcher activity in a new task on the display. */
    private static String start(int display, String component) throws ReflectiveOperationException {
        ComponentName name = component == null ? null : ComponentName.unflattenFromString(component);
        if (name == null) return "Invalid component " + component;
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityOptions options = ActivityOptions.makeBasic();
        options.setLaunchDisplayId(display);
        // startActivityAsUser's parameters differ between releases (API 30 added the calling
        // feature id), so they are filled by type: the first String is the calling package, the
        // last int the user, everything else empty.
        Class<?> type = Class.forName("android.app.IActivityTaskManager");
        Method method = null;
        for (Method each : type.getMethods()) {
            if (each.getName().equals("startActivityAsUser")) method = each;
        }
        if (method == null) throw new NoSuchMethodException("startActivityAsUser");
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        boolean caller = true;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == Intent.class) values[i] = intent;
            else if (types[i] == Bundle.class) values[i] = options.toBundle();
            else if (types[i] == int.class) values[i] = i == types.length - 1 ? USER_CURRENT : 0;
            else if (types[i] == String.class && caller) {
                values[i] = CALLING_PACKAGE;
                caller = false;
            }
        }
        int result = (Integer) method.invoke(service("activity_task", type), values);
        // Negative results are the activity manager's start errors.
        return result < 0 ? "Activity start failed: " + result : "";
    }

    private static String inject(int display, InputEvent event) throws ReflectiveOperationException {
        InputEvent.class.getMethod("setDisplayId", int.class).invoke(event, display);
        Class<?> type = Class.forName("android.hardware.input.IInputManager");
        Object accepted = type.getMethod("injectInputEvent", InputEvent.class, int.class)
                .invoke(service("input", type), event, INJECT_ASYNC);
        return Boolean.TRUE.equals(accepted) ? "" : "Input injection rejected";
    }

    /** The root tasks on the display: getAllRootTaskInfos from API 31, getAllStackInfos before. */
    private static int tasks(int display) throws ReflectiveOperationException {
        Class<?> type = Class.forName("android.app.IActivityTaskManager");
        Object manager = service("activity_task", type);
        List<?> all;
        try {
            all = (List<?>) type.getMethod("getAllRootTaskInfos").invoke(manager);
        } catch (NoSuchMethodException e) {
            all = (List<?>) type.getMethod("getAllStackInfos").invoke(manager);
        }
        int count = 0;
        for (Object task : all) {
            if (task.getClass().getField("displayId").getInt(task) == display) count++;
        }
        return count;
    }

    private static Object service(String name, Class<?> type) throws ReflectiveOperationException {
        IBinder binder = (IBinder) Class.forName("android.os.ServiceManager")
                .getMethod("getService", String.class).invoke(null, name);
        if (binder == null) throw new IllegalStateException("No " + name + " service");
        return Class.forName(type.getName() + "$Stub").getMethod("asInterface", IBinder.class)
                .invoke(null, binder);
    }
}
