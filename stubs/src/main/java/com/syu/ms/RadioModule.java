// Stands in for the FYT module service's radio module (bind action com.syu.ms.radio): a band of
// stations, each a frequency with the name and RDS text it broadcasts (or none). Commands 0 and 1
// step up and down through the band; tuning reports the frequency (id 1), then the station's name
// (14) and RDS text (13) when it sends them; one that sends none leaves the module no value for it.
package com.syu.ms;

import java.util.ArrayList;
import java.util.List;

public class RadioModule extends RemoteModule {
    private final List<Object[]> stations = new ArrayList<>();
    private int index = -1;

    /** A station on the band; the first one added is tuned. */
    public void station(int frequency, String name, String rds) {
        stations.add(new Object[] { frequency, name, rds });
        if (index < 0) tune(0);
    }

    @Override
    protected void command(int id, int[] ints, float[] floats, String[] strings) {
        if ((id == 0 || id == 1) && !stations.isEmpty()) {
            tune((index + (id == 0 ? 1 : stations.size() - 1)) % stations.size());
        }
    }

    private void tune(int next) {
        index = next;
        Object[] station = stations.get(next);
        report(1, new int[] { (Integer) station[0] });
        if (station[1] != null) report(14, null, (String) station[1]);
        else forget(14);
        if (station[2] != null) report(13, null, (String) station[2]);
        else forget(13);
    }
}
