// Stands in for the FYT module service's sound module (bind action com.syu.ms.sound, or module 4
// of the toolkit service): the main volume level (id 2) and its range (id 51, channel 0). Command
// 0 with {level} sets the level within the range; the user's knob does the same.
package com.syu.ms;

public class SoundModule extends RemoteModule {
    private int range;

    public SoundModule(int level, int range) {
        range(range);
        knob(level);
    }

    public void range(int range) {
        this.range = range;
        report(51, new int[] { 0, range });
    }

    public void knob(int level) {
        report(2, new int[] { Math.max(0, Math.min(range, level)) });
    }

    @Override
    protected void command(int id, int[] ints, float[] floats, String[] strings) {
        if (id == 0 && ints != null && ints.length > 0) knob(ints[0]);
    }
}
