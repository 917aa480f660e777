/*
 * Keeps a process-wide ring of the latest 64 lifetime events, each tagged with an object ID,
 * thread ID and uptime, and renders them as text. create hands out increasing IDs starting at 1
 * and logs a creation event. event and snapshot share the class lock.
 */
package com.quadero.mediacontrcall;

import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicLong;

public final class NativeLifetimeTrace {
    private static final AtomicLong next = new AtomicLong();
    private static final ArrayDeque<String> events = new ArrayDeque<>();

    private NativeLifetimeTrace() {}
    public static long create(String kind) {
        long id = next.incrementAndGet();
        event(id, kind + ".create");
        return id;
    }
    public static synchronized void event(long id, String action) {
        if (action == null) action = "null";
        // Longer actions are cut to 512 characters and marked as truncated.
        if (action.length() > 512) action = action.substring(0, 512) + "[truncated]";
        // Drops the oldest entry, so at most 64 are kept.
        if (events.size() == 64) events.removeFirst();
        events.addLast("id=" + id + " tid=" + android.os.Process.myTid() +
            " uptime=" + SystemClock.uptimeMillis() + " " + action);
    }
    public static synchronized String snapshot() {
        StringBuilder out = new StringBuilder("Native bridge lifetime history (IDs are unique in this process):\n");
        for (String event : events) out.append(event).append('\n');
        return out.toString();
    }
}
