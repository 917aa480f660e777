// Stands in for a Microntek (MTC) head unit's MCU as Android reaches it: its audio HAL parameters
// (sta_mcu_version=, cfg_maxvolume=, and av_volume= for the amplifier), the "carservice" binder
// android.microntek.ICarService (transaction 17 reads a parameter, 16 writes "key=value"), the
// av_volume= system setting in which the firmware keeps the MCU level, and the
// com.microntek.VOLUME_SET / VOLUME_CHANGED broadcasts the volume screen listens to.
package android.microntek;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;

public class MicrontekMcu extends Binder {
    private static final String DESCRIPTOR = "android.microntek.ICarService";
    private final Map<String, String> parameters = new HashMap<>();
    private final Context context;
    /** The last volume each broadcast told the volume screen, by action. */
    public final Map<String, Integer> shown = new HashMap<>();

    public MicrontekMcu(Context context, String version, int range, int level) {
        this.context = context;
        attachInterface(null, DESCRIPTOR);
        parameters.put("sta_mcu_version=", version);
        parameters.put("cfg_maxvolume=", String.valueOf(range));
        knob(level);
        IntentFilter filter = new IntentFilter("com.microntek.VOLUME_SET");
        filter.addAction("com.microntek.VOLUME_CHANGED");
        context.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                shown.put(intent.getAction(), intent.getIntExtra("volume", -1));
            }
        }, filter, Context.RECEIVER_EXPORTED);
        ServiceManager.addService("carservice", this);
    }

    /** The user turns the volume knob: the firmware stores the MCU level in its setting. */
    public void knob(int level) {
        Settings.System.putInt(context.getContentResolver(), "av_volume=", level);
    }

    /** AudioManager.getParameters as the MCU's audio HAL answers it ("" for an unknown key). */
    public synchronized String getParameters(String key) {
        return parameters.getOrDefault(key, "");
    }

    /** AudioManager.setParameters as the MCU's audio HAL takes it: "key=value". */
    public synchronized void setParameters(String pair) {
        int split = pair.indexOf('=');
        if (split > 0) parameters.put(pair.substring(0, split + 1), pair.substring(split + 1));
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        if (code != FIRST_CALL_TRANSACTION + 16 && code != FIRST_CALL_TRANSACTION + 17)
            return super.onTransact(code, data, reply, flags);
        data.enforceInterface(DESCRIPTOR);
        String key = data.readString();
        reply.writeNoException();
        if (code == FIRST_CALL_TRANSACTION + 17) reply.writeString(getParameters(key));
        else {
            setParameters(key);
            reply.writeInt(0);
        }
        return true;
    }
}
