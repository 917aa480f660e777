/*
 * Checks TaskCallbackGate, which hands out proxies for a success delegate and a failure delegate.
 * The proxies forward calls until the gate is closed and then go quiet. Success and Failure are
 * local interfaces the proxies must implement, and seen records which delegate ran.
 */
package com.quadero.mediacontrcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskCallbackGateTest {
    public interface Success { String done(String value); }
    public interface Failure { void failed(Exception error) throws Exception; }

    private final List<String> seen = new ArrayList<>();
    private final Success success = value -> { seen.add("done " + value); return "ok " + value; };
    /**
     * Rethrows so the test can see that the proxy passes a delegate's exception through unchanged.
     */
    private final Failure failure = error -> { seen.add("failed"); throw error; };

    @Test
    public void proxiesReachTheirOwnDelegateUntilClosed() throws Exception {
        TaskCallbackGate gate = new TaskCallbackGate(success, failure);
        gate.setContext("route");
        Success ok = (Success) gate.getSuccess();
        Failure bad = (Failure) gate.getFailure();
        // Each proxy implements only its own delegate's interfaces.
        assertFalse(gate.getSuccess() instanceof Failure);
        assertEquals("ok a", ok.done("a"));
        IOException error = new IOException("lost");
        assertSame(error, assertThrows(IOException.class, () -> bad.failed(error)));
        gate.close();
        // After close the success proxy returns null without calling its delegate, and the failure
        // proxy neither calls its delegate nor throws.
        assertNull(ok.done("b"));
        bad.failed(error);
        assertEquals(List.of("done a", "failed"), seen);
        // Object methods stay with the proxy, before and after close.
        assertTrue(ok.equals(ok));
        assertFalse(ok.equals(success));
        assertEquals(System.identityHashCode(ok), ok.hashCode());
        assertTrue(ok.toString().startsWith("Crony task gate "));
        // setContext leaves a TaskGate.context entry in the native lifetime trace.
        assertTrue(NativeLifetimeTrace.snapshot().contains("TaskGate.context route"));
    }

    @Test
    public void missingDelegatesOrInterfacesAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> new TaskCallbackGate(null, failure));
        assertThrows(IllegalArgumentException.class, () -> new TaskCallbackGate(success, null));
        // A delegate that implements no interface gives the gate nothing to proxy, and is refused.
        assertThrows(IllegalArgumentException.class,
            () -> new TaskCallbackGate(success, new Object()));
    }
}
