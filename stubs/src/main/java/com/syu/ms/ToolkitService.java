// Stands in for the FYT toolkit service (com.syu.ms/app.ToolkitService, bind action
// com.syu.ms.toolkit): a binder speaking com.syu.ipc.IRemoteToolkit whose transaction 1 hands out
// the module binder asked for by number (4 is the sound module), or null for one it lacks.
package com.syu.ms;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

public class ToolkitService extends Binder {
    private final Map<Integer, IBinder> modules = new HashMap<>();

    public ToolkitService() {
        attachInterface(null, "com.syu.ipc.IRemoteToolkit");
    }

    public ToolkitService module(int number, IBinder module) {
        modules.put(number, module);
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        if (code != 1) return super.onTransact(code, data, reply, flags);
        data.enforceInterface("com.syu.ipc.IRemoteToolkit");
        IBinder module = modules.get(data.readInt());
        reply.writeNoException();
        reply.writeStrongBinder(module);
        return true;
    }
}
