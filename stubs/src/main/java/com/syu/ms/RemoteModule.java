// Stands in for one module of the FYT head unit's module service (com.syu.ms/app.ModuleService):
// the binder the service hands out for a bind action, speaking com.syu.ipc.IRemoteModule.
// Transaction 1 is a command (id, int[], float[], String[]), 3 registers a callback binder for an
// id (with a flag) and 4 unregisters it. Each value the module reports is kept and sent to the
// callbacks registered for its id as transaction 1 of com.syu.ipc.IModuleCallback; a callback
// that registers gets the id's current value at once.
package com.syu.ms;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class RemoteModule extends Binder {
    public static final String DESCRIPTOR = "com.syu.ipc.IRemoteModule";
    private static final String CALLBACK = "com.syu.ipc.IModuleCallback";
    private final Map<Integer, List<IBinder>> callbacks = new HashMap<>();
    private final Map<Integer, Object[]> values = new HashMap<>();

    protected RemoteModule() {
        attachInterface(null, DESCRIPTOR);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        if (code != 1 && code != 3 && code != 4) return super.onTransact(code, data, reply, flags);
        data.enforceInterface(DESCRIPTOR);
        if (code == 1) {
            int id = data.readInt();
            command(id, data.createIntArray(), data.createFloatArray(), data.createStringArray());
            return true;
        }
        IBinder callback = data.readStrongBinder();
        int id = data.readInt();
        Object[] value;
        synchronized (this) {
            List<IBinder> list = callbacks.computeIfAbsent(id, key -> new ArrayList<>());
            list.remove(callback);
            if (code == 3) list.add(callback);
            value = values.get(id);
        }
        if (code == 3 && value != null) send(callback, id, (int[]) value[0], (String[]) value[1]);
        return true;
    }

    /** A command sent to the module: transaction 1. */
    protected abstract void command(int id, int[] ints, float[] floats, String[] strings);

    /** The module's value for id is now this: kept and sent to every callback registered for it. */
    public void report(int id, int[] ints, String... strings) {
        List<IBinder> targets;
        synchronized (this) {
            values.put(id, new Object[] { ints, strings });
            targets = new ArrayList<>(callbacks.getOrDefault(id, new ArrayList<>()));
        }
        for (IBinder callback : targets) send(callback, id, ints, strings);
    }

    /** The module has no value for id now: a callback that registers later gets none. */
    protected synchronized void forget(int id) {
        values.remove(id);
    }

    /** How many callbacks are registered for id now. */
    public synchronized int listeners(int id) {
        return callbacks.getOrDefault(id, new ArrayList<>()).size();
    }

    private void send(IBinder callback, int id, int[] ints, String[] strings) {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(CALLBACK);
            data.writeInt(id);
            data.writeIntArray(ints);
            data.writeFloatArray(null);
            data.writeStringArray(strings);
            callback.transact(1, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            synchronized (this) {
                callbacks.get(id).remove(callback);
            }
        } finally {
            data.recycle();
        }
    }
}
