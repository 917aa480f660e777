// Stands in for an MTK (xy) head unit's MCU volume as Android reaches it: the level (0..40) is
// published in the sticky broadcast xy.android.main.volume and each change also goes out as
// xy.android.main.volume.changed, both with the extra McuMainVolume; the volume keys arrive as
// the broadcasts xy.android.gtpkey.voladd and voldec, each moving the level one step.
package xy.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class MtkMcu extends BroadcastReceiver {
    private final Context context;
    private int level;

    public MtkMcu(Context context, int level) {
        this.context = context;
        IntentFilter keys = new IntentFilter("xy.android.gtpkey.voladd");
        keys.addAction("xy.android.gtpkey.voldec");
        context.registerReceiver(this, keys, Context.RECEIVER_EXPORTED);
        knob(level);
    }

    /** The level changes on the unit (knob or key). */
    public void knob(int level) {
        this.level = Math.max(0, Math.min(40, level));
        context.sendStickyBroadcast(new Intent("xy.android.main.volume")
                .putExtra("McuMainVolume", this.level));
        context.sendBroadcast(new Intent("xy.android.main.volume.changed")
                .putExtra("McuMainVolume", this.level));
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        knob(level + ("xy.android.gtpkey.voladd".equals(intent.getAction()) ? 1 : -1));
    }
}
