/*
 * Drives McuVolumeBridge against fake head-unit services. Each test builds the fake a mode looks
 * for, constructs a bridge in that mode, lets simulated time pass, then checks the bridge's volume
 * ratio and its error key. roundTrip covers the read-write cycle shared by every device path. The
 * other tests cover the FYT module's held-back writes, knob changes and unbinding, and the
 * fallback, timeout, permission and root error cases.
 */
package com.quadero.mcuvolume;

import static com.quadero.mcuvolume.HeadUnit.fyt;
import static com.quadero.mcuvolume.HeadUnit.pass;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.microntek.MicrontekMcu;
import android.tw.john.TWUtil;
import com.hzbhd.midwareproxy.binder.service.Kc6Mcu;
import com.my.out.CarService;
import com.syu.ms.SoundModule;
import com.syu.ms.ToolkitService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;
import xy.android.MtkMcu;

@RunWith(RobolectricTestRunner.class)
public class McuVolumeBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private McuVolumeBridge bridge;

    /**
     * Reads after 1 s in 100 ms steps, writes, waits 1 s in 50 ms steps, then expects the new
     * ratio with no error, and closes the bridge so the next mode runs alone.
     */
    private void roundTrip(int mode, float start, float set, float end) {
        bridge = new McuVolumeBridge(app, mode);
        pass(1000, 100);
        assertEquals("mode " + mode, start, bridge.ratio(), 0.001f);
        bridge.setRatio(set);
        pass(1000, 50);
        assertEquals("mode " + mode, end, bridge.ratio(), 0.001f);
        assertEquals("mode " + mode, "", bridge.errorKey());
        bridge.close();
    }

    @Test
    public void fytModuleVolume() {
        SoundModule module = fyt("com.syu.ms.sound", "app.ModuleService", new SoundModule(15, 30));
        // The module fake reports 15 of 30, hence the ratio 0.5 once the bind completes.
        bridge = new McuVolumeBridge(app, McuVolumeBridge.FYT);
        pass(0, 1);
        assertEquals(0.5f, bridge.ratio(), 0f);
        // Two quick writes: the ratio still reads 0.5 after 50 ms and reads the later value, 0.8,
        // by 70 ms, so writes are held back and the last one is what shows.
        bridge.setRatio(0.2f);
        bridge.setRatio(0.8f);
        pass(50, 50);
        assertEquals(0.5f, bridge.ratio(), 0f);
        pass(20, 20);
        assertEquals(0.8f, bridge.ratio(), 0f);
        // A knob change on the module reaches the bridge without a write: 6 of 30 reads as 0.2.
        module.knob(6);
        pass(0, 1);
        assertEquals(0.2f, bridge.ratio(), 0f);
        bridge.close();
        pass(0, 1);
        // After close the module has no listeners left on either key, and the one service
        // connection has been unbound.
        assertEquals(0, module.listeners(2) + module.listeners(51));
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    @Config(shadows = { HeadUnit.Services.class, HeadUnit.Audio.class })
    public void everyDevicePath() {
        // Setting Audio.hal routes AudioManager parameters to the MTCB fake; it is cleared before
        // MTCD, so that round trip cannot be served through AudioManager's parameters.
        MicrontekMcu mtcb = HeadUnit.Audio.hal = new MicrontekMcu(app, "MTCB 2.1", 30, 15);
        roundTrip(McuVolumeBridge.MTCB, 0.5f, 0.8f, 0.8f);
        assertEquals("84", mtcb.getParameters("av_volume="));
        assertEquals(24, (int) mtcb.shown.get("com.microntek.VOLUME_CHANGED"));
        HeadUnit.Audio.hal = null;
        MicrontekMcu mtcd = new MicrontekMcu(app, "MTCD 3.0", 30, 15);
        roundTrip(McuVolumeBridge.MTCD, 0.5f, 0.8f, 0.8f);
        assertEquals("84", mtcd.getParameters("av_volume="));
        assertEquals(80, (int) mtcd.shown.get("com.microntek.VOLUME_SET"));
        // Each fake is created before its roundTrip so the bridge finds it at construction; the
        // MTK fake also starts at 0.5 but is set to 0.25 instead.
        TWUtil.mcu(15, 30);
        roundTrip(McuVolumeBridge.TW, 0.5f, 0.8f, 0.8f);
        new CarService(app, 15);
        roundTrip(McuVolumeBridge.CSN2, 0.5f, 0.8f, 0.8f);
        new MtkMcu(app, 20);
        roundTrip(McuVolumeBridge.MTK, 0.5f, 0.25f, 0.25f);
        new Kc6Mcu(app, true, 15);
        roundTrip(McuVolumeBridge.STM32_KC6, 0.5f, 0.8f, 0.8f);
    }

    @Test
    public void otherRoutesAndErrors() {
        // With the sound action unbindable, FYT mode must reach module 4 of the toolkit service,
        // whose 10 of 20 gives 0.5.
        shadowOf(app).declareActionUnbindable("com.syu.ms.sound");
        fyt("com.syu.ms.toolkit", "app.ToolkitService",
                new ToolkitService().module(4, new SoundModule(10, 20)));
        bridge = new McuVolumeBridge(app, McuVolumeBridge.FYT);
        // The CSN2 bridge has no car service to find; it shows no error at 7.5 s and reports
        // unavailable by 8.5 s, since the second pass adds another 1000 ms.
        McuVolumeBridge quiet = new McuVolumeBridge(app, McuVolumeBridge.CSN2);
        pass(7500, 500);
        assertEquals(0.5f, bridge.ratio(), 0f);
        assertEquals("", quiet.errorKey());
        pass(1000, 500);
        assertEquals("cnstMCUVolumeUnavailable", quiet.errorKey());

        // A bind that throws SecurityException maps to the permission error key without any time
        // passing.
        shadowOf(app).setThrowInBindService(new SecurityException("denied"));
        bridge = new McuVolumeBridge(app, McuVolumeBridge.FYT);
        pass(0, 1);
        assertEquals("cnstMCUVolumePermission", bridge.errorKey());

        ShadowSystemProperties.override("sys.current.vol.type", "media_type");
        ShadowSystemProperties.override("sys.media.vol", "16");
        // QF_ROOT reads the volume from system properties for the volume type currently named; a
        // write after the type changes to nav_type ends in the root error key.
        bridge = new McuVolumeBridge(app, McuVolumeBridge.QF_ROOT);
        pass(500, 500);
        assertEquals(0.5f, bridge.ratio(), 0f);
        ShadowSystemProperties.override("sys.current.vol.type", "nav_type");
        bridge.setRatio(1f);
        pass(100, 50);
        assertEquals("cnstMCUVolumeRoot", bridge.errorKey());

        // Modes 0 and 9 are outside the accepted modes, and the constructor refuses them.
        for (int mode : new int[] { 0, 9 }) {
            try {
                new McuVolumeBridge(app, mode);
                throw new AssertionError("mode " + mode + " accepted");
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
