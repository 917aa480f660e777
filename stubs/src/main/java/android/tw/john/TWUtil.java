// Stands in for the TW head unit firmware's android.tw.john.TWUtil and the MCU behind it (one per
// head unit, so its state is static). An instance opened for message ids hears the MCU's reports
// of them on its handlers once started; write(515, 1, level) sets the MCU's volume, which the MCU
// then reports as message 515 (arg1 level, arg2 range) to every started instance. open fails on a
// unit whose MCU has not come up (mcu never called).
package android.tw.john;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class TWUtil {
    private static final List<TWUtil> started = new ArrayList<>();
    private static int level = -1, range;
    private final List<Handler> handlers = new ArrayList<>();
    private short[] messages = new short[0];

    public TWUtil(int type) {}

    /** The MCU's volume as the unit holds it (the user's knob), reported to started instances. */
    public static synchronized void mcu(int level, int range) {
        TWUtil.level = level;
        TWUtil.range = range;
        for (TWUtil tw : started) tw.report();
    }

    public synchronized int open(short[] messages) {
        if (level < 0) return -1;
        this.messages = messages.clone();
        return 0;
    }

    public synchronized void addHandler(String name, Handler handler) {
        handlers.add(handler);
    }

    public void start() {
        synchronized (TWUtil.class) {
            started.add(this);
            report();
        }
    }

    public void write(int what, int arg1, int arg2) {
        if (what == 515 && arg1 == 1) mcu(Math.max(0, Math.min(range, arg2)), range);
    }

    public void stop() {
        synchronized (TWUtil.class) {
            started.remove(this);
        }
    }

    public synchronized void close() {
        handlers.clear();
        messages = new short[0];
    }

    private synchronized void report() {
        for (short message : messages) {
            if (message != 515) continue;
            for (Handler handler : handlers) handler.obtainMessage(515, level, range).sendToTarget();
        }
    }
}
