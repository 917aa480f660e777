// Stand-in for the Shizuku app's server (a host program: on a device it runs as shell and hands
// its binder to apps). A test or the example creates one and gives it to the real Shizuku client
// through Shizuku.onBinderReceived, as the Shizuku app's provider does. It answers what the client
// calls for the project: attach, version, permission check and request, and user services, which
// it creates in this process from their class and connects, and removes again (a removed service
// is only dropped: nothing here dies, so no death reaches the client).
package rikka.shizuku.server;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;
import moe.shizuku.server.IShizukuServiceConnection;
import rikka.shizuku.ShizukuApiConstants;

public final class ShizukuServer extends IShizukuService.Stub {
    /** The shell user's uid, which Shizuku's server runs as when started over adb. */
    private static final int SHELL_UID = 2000;

    private final Map<String, IBinder> services = new HashMap<>();
    private final List<Integer> pendingRequests = new ArrayList<>();
    private IShizukuApplication application;
    private boolean granted;

    /** granted: whether the user has already allowed the app. */
    public ShizukuServer(boolean granted) {
        this.granted = granted;
    }

    /** The user's answer to the permission dialog: every pending request gets it. */
    public void answer(boolean allowed) throws RemoteException {
        granted = allowed;
        List<Integer> codes = new ArrayList<>(pendingRequests);
        pendingRequests.clear();
        for (int code : codes) {
            Bundle reply = new Bundle();
            reply.putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, allowed);
            application.dispatchRequestPermissionResult(code, reply);
        }
    }

    @Override
    public void attachApplication(IShizukuApplication application, Bundle args) throws RemoteException {
        this.application = application;
        Bundle reply = new Bundle();
        // The uid and the SELinux context are fixed to the shell's here; Shizuku's server reports
        // the ones it really runs with, which are root's when it was started with root.
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, SHELL_UID);
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, getVersion());
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_PATCH_VERSION,
                ShizukuApiConstants.SERVER_PATCH_VERSION);
        reply.putString(ShizukuApiConstants.BIND_APPLICATION_SERVER_SECONTEXT, "u:r:shell:s0");
        reply.putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, granted);
        application.bindApplication(reply);
    }

    @Override
    public int getVersion() {
        return ShizukuApiConstants.SERVER_VERSION;
    }

    @Override
    public int getUid() {
        return SHELL_UID;
    }

    @Override
    public boolean checkSelfPermission() {
        return granted;
    }

    @Override
    public void requestPermission(int requestCode) {
        pendingRequests.add(requestCode);
    }

    @Override
    public boolean shouldShowRequestPermissionRationale() {
        return false;
    }

    @Override
    public int addUserService(IShizukuServiceConnection connection, Bundle options) throws RemoteException {
        if (!granted) throw new SecurityException("Permission denied");
        String key = key(options);
        IBinder service = services.get(key);
        if (service == null) {
            ComponentName component = options.getParcelable(
                    ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT);
            try {
                service = (IBinder) Class.forName(component.getClassName())
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create user service " + component, e);
            }
            services.put(key, service);
        }
        connection.connected(service);
        return 0;
    }

    @Override
    public int removeUserService(IShizukuServiceConnection connection, Bundle options) {
        services.remove(key(options));
        return 0;
    }

    private static String key(Bundle options) {
        String tag = options.getString(ShizukuApiConstants.USER_SERVICE_ARG_TAG);
        if (tag != null) return tag;
        ComponentName component = options.getParcelable(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT);
        return component.getClassName();
    }

    // Not reached by the project's calls.

    @Override
    public int checkPermission(String permission) {
        // Each of these throws here, where Shizuku's server carries out the call, for example
        // starting a process in newProcess.
        throw new UnsupportedOperationException();
    }

    @Override
    public IRemoteProcess newProcess(String[] cmd, String[] env, String dir) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getSELinuxContext() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getSystemProperty(String name, String defaultValue) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setSystemProperty(String name, String value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void exit() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void attachUserService(IBinder binder, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dispatchPackageChanged(Intent intent) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isHidden(int uid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dispatchPermissionConfirmationResult(int requestUid, int requestPid, int requestCode, Bundle data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getFlagsForUid(int uid, int mask) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateFlagsForUid(int uid, int mask, int value) {
        throw new UnsupportedOperationException();
    }
}
