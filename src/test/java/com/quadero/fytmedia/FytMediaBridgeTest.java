package com.quadero.fytmedia;

import static com.quadero.mcuvolume.HeadUnit.fyt;
import static com.quadero.mcuvolume.HeadUnit.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.HandlerThread;
import com.syu.ms.MusicModule;
import com.syu.ms.RadioModule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FytMediaBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private MusicModule music(long unit) {
        MusicModule module = fyt("com.syu.ms.bt", "app.ModuleService", new MusicModule(unit));
        module.device(3);
        module.track("Song", "Band", 200_000);
        return module;
    }

    @Test
    public void musicFollowsTheModule() {
        MusicModule module = music(1000);
        FytMediaBridge bridge = new FytMediaBridge(app, 1);
        pass(2000, 500);
        Bundle s = bridge.snapshot();
        assertEquals("connected", s.getString("status"));
        assertEquals("Song", s.getString("title"));
        assertEquals("Band", s.getString("artist"));
        bridge.command(1);
        pass(3000, 1000);
        s = bridge.snapshot();
        assertTrue(s.getBoolean("playing") && s.getBoolean("stateKnown"));
        assertEquals(200_000, s.getLong("duration"));
        assertEquals(3000, s.getLong("position"));
        bridge.close(true);
        pass(0, 1);
        assertFalse(module.playing());
        assertEquals(0, module.listeners(13));
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals("closed", bridge.snapshot().getString("status"));
    }

    @Test
    public void togglesAndWishedStates() {
        MusicModule module = music(1);
        FytMediaBridge bridge = new FytMediaBridge(app, 1);
        pass(0, 1);
        // The bridge's thread runs freely; held, both presses are queued before the first is sent.
        ShadowLooper io = shadowOf(ReflectionHelpers.<HandlerThread>getField(bridge, "thread").getLooper());
        io.pause();
        bridge.command(3);
        bridge.command(3);
        io.unPause();
        pass(0, 1);
        assertTrue(module.playing());
        assertTrue(bridge.snapshot().getBoolean("playing"));
        bridge.command(2);
        pass(0, 1);
        assertFalse(bridge.snapshot().getBoolean("playing"));
        bridge.command(4);
        pass(0, 1);
        bridge.command(4);
        pass(0, 1);
        assertTrue(module.playing());
        bridge.command(6);
        pass(0, 1);
        assertFalse(module.playing());
    }

    @Test
    public void trackAndDeviceChanges() {
        MusicModule module = music(1);
        FytMediaBridge bridge = new FytMediaBridge(app, 1);
        pass(2000, 500);
        module.track("Next", "Other", 100_000);
        pass(0, 1);
        assertEquals("Next", bridge.snapshot().getString("title"));
        assertEquals(-1, bridge.snapshot().getLong("duration"));
        pass(1500, 500);
        assertEquals(100_000, bridge.snapshot().getLong("duration"));
        module.device(0);
        pass(0, 1);
        assertEquals("", bridge.snapshot().getString("title"));
        assertEquals("", bridge.snapshot().getString("artist"));
        assertFalse(bridge.snapshot().getBoolean("stateKnown"));
    }

    @Test
    public void absentServiceIsRetriedThreeTimes() {
        shadowOf(app).declareActionUnbindable("com.syu.ms.bt");
        FytMediaBridge bridge = new FytMediaBridge(app, 1);
        int[] binds = new int[5];
        for (int i = 0; i < 5; i++) {
            pass(i == 0 ? 0 : 1000L << (i - 1), 1000L << Math.max(0, i - 1));
            binds[i] = shadowOf(app).getUnboundServiceConnections().size();
        }
        assertEquals("unavailable", bridge.snapshot().getString("status"));
        assertEquals("[1, 2, 3, 4, 4]", java.util.Arrays.toString(binds));
    }

    @Test
    public void everyLostConnectionIsRetried() {
        music(1);
        FytMediaBridge bridge = new FytMediaBridge(app, 1);
        pass(0, 1);
        for (int i = 0; i < 5; i++) {
            // Android's part: the module service's process goes away.
            shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
            pass(1000, 500);
            assertEquals("connected", bridge.snapshot().getString("status"));
        }
    }

    @Test
    public void radioStepsStations() {
        RadioModule module = fyt("com.syu.ms.radio", "app.ModuleService", new RadioModule());
        module.station(87_500, "One", "News");
        module.station(90_100, null, null);
        FytMediaBridge bridge = new FytMediaBridge(app, 2);
        pass(0, 1);
        Bundle s = bridge.snapshot();
        assertEquals(87_500, s.getInt("frequency"));
        assertEquals("One", s.getString("title"));
        assertEquals("News", s.getString("rds"));
        bridge.command(1);
        pass(0, 1);
        s = bridge.snapshot();
        assertEquals(90_100, s.getInt("frequency"));
        assertEquals("", s.getString("title") + s.getString("rds"));
        FytMediaBridge later = new FytMediaBridge(app, 2);
        pass(0, 1);
        s = later.snapshot();
        assertEquals(90_100, s.getInt("frequency"));
        assertEquals("", s.getString("title") + s.getString("rds"));
        later.close(false);
        bridge.command(2);
        bridge.command(3);
        pass(0, 1);
        assertEquals("One", bridge.snapshot().getString("title"));
        assertEquals(87_500, bridge.snapshot().getInt("frequency"));
        try {
            new FytMediaBridge(app, 3);
            throw new AssertionError("kind 3 accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
