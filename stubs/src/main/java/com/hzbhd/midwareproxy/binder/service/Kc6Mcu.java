// Stands in for a KC6 (hzbhd) head unit's MCU as Android reaches it: the "hzbhd.setting" binder
// (ISettingInterface; transaction 248 answers a named unit flag, 246 the volume control query) and
// the "hzbhd.misc" binder (IMiscOperationInterface; transaction 6 sets the volume, answering 1, or
// 0 for a level outside the unit's range), both published with ServiceManager, and the
// REP_CAN_CUR_VOL system setting in which the firmware reports the current level. An STM32 unit
// (no DSP, the 7719 MPU control) has the range 30, others 40.
package com.hzbhd.midwareproxy.binder.service;

import android.content.Context;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;

public class Kc6Mcu {
    private static final String SETTING =
            "com.hzbhd.midwareproxy.binder.service.ISettingInterface";
    private static final String MISC =
            "com.hzbhd.midwareproxy.binder.service.IMiscOperationInterface";
    private final Context context;
    private final boolean stm32;

    public Kc6Mcu(Context context, boolean stm32, int level) {
        this.context = context;
        this.stm32 = stm32;
        knob(level);
        Binder setting = new Binder() {
            @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                if (code != 246 && code != 248) return super.onTransact(code, data, reply, flags);
                data.enforceInterface(SETTING);
                String name = code == 248 ? data.readString() : "volume control";
                reply.writeNoException();
                reply.writeInt("is dsp".equals(name) ? (Kc6Mcu.this.stm32 ? 0 : 1)
                        : "isasp7719mpucontrol".equals(name) || code == 246
                        ? (Kc6Mcu.this.stm32 ? 1 : 0) : 0);
                return true;
            }
        };
        setting.attachInterface(null, SETTING);
        Binder misc = new Binder() {
            @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                if (code != FIRST_CALL_TRANSACTION + 5)
                    return super.onTransact(code, data, reply, flags);
                data.enforceInterface(MISC);
                int level = data.readInt();
                boolean ok = level >= 0 && level <= (Kc6Mcu.this.stm32 ? 30 : 40);
                if (ok) knob(level);
                reply.writeNoException();
                reply.writeInt(ok ? 1 : 0);
                return true;
            }
        };
        misc.attachInterface(null, MISC);
        ServiceManager.addService("hzbhd.setting", setting);
        ServiceManager.addService("hzbhd.misc", misc);
    }

    /** The level changes on the unit: the firmware reports it in its setting. */
    public void knob(int level) {
        Settings.System.putInt(context.getContentResolver(), "REP_CAN_CUR_VOL", level);
    }
}
