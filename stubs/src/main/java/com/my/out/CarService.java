// Stands in for the CSN2 head unit's car service (package com.my.out) and the volume its MCU
// holds (0..30). It takes com.my.car.service.BROADCAST_CMD_TO_CAR_SERVICE: cmd 12293 asks for the
// volume, answered on com.my.car.service.BROADCAST_CAR_SERVICE_SEND as cmd 120 with data = level;
// cmd 12292 sets the level to data, which the MCU confirms as its raw frame, cmd 8193 with the
// bytes {frame type, 5 = volume, level}.
package com.my.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class CarService extends BroadcastReceiver {
    private static final String SEND = "com.my.car.service.BROADCAST_CAR_SERVICE_SEND";
    private int level;

    public CarService(Context context, int level) {
        this.level = level;
        context.registerReceiver(this,
                new IntentFilter("com.my.car.service.BROADCAST_CMD_TO_CAR_SERVICE"),
                Context.RECEIVER_EXPORTED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int data = intent.getIntExtra("data", -1);
        switch (intent.getIntExtra("cmd", -1)) {
            case 12293:
                context.sendBroadcast(new Intent(SEND).putExtra("cmd", 120).putExtra("data", level));
                break;
            case 12292:
                if (data < 0 || data > 30) return;
                level = data;
                context.sendBroadcast(new Intent(SEND).putExtra("cmd", 8193)
                        .putExtra("data", new byte[] { 1, 5, (byte) level }));
                break;
            default:
        }
    }
}
