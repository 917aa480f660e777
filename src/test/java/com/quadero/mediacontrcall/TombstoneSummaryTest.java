/*
 * Builds tombstones byte by byte and checks the text TombstoneSummary.describe makes of them. msg
 * writes messages from field-number and value pairs, and varint writes the base-128 integers they
 * need. The tests cover a full summary, the caps of 128 frames and 128 threads, and the error
 * message for each kind of malformed input.
 */
package com.quadero.mediacontrcall;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** Tombstones are encoded here in protobuf wire format, as Android's debuggerd writes them. */
public class TombstoneSummaryTest {
  /** Pairs of field number and value: a Number is a varint, a Double a fixed64, else bytes. */
  static byte[] msg(Object... pairs) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < pairs.length; i += 2) {
      // Each tag is field << 3 | wire type, with 0 for varint, 1 for fixed64 and 2 for
      // length-delimited; field 4 holding a string gets 4 << 3 | 2 = 34.
      int field = (Integer) pairs[i];
      Object value = pairs[i + 1];
      if (value instanceof Double) {
        varint(out, field << 3 | 1);
        // The Double's value is not written; eight zero bytes stand in its place.
        out.write(new byte[8], 0, 8);
      } else if (value instanceof Number) {
        varint(out, field << 3);
        varint(out, ((Number) value).longValue());
      } else {
        // Nested messages arrive as byte arrays from inner msg calls, so a message nests by being
        // encoded first.
        byte[] bytes = value instanceof String ? ((String) value).getBytes(UTF_8) : (byte[]) value;
        varint(out, field << 3 | 2);
        varint(out, bytes.length);
        out.write(bytes, 0, bytes.length);
      }
    }
    return out.toByteArray();
  }

  private static void varint(ByteArrayOutputStream out, long value) {
    // Seven bits at a time, low bits first, with the high bit set on every byte but the last: 300
    // becomes 0xAC 0x02. The unsigned shift makes a negative value end after ten bytes.
    for (; (value & ~0x7fL) != 0; value >>>= 7) out.write((int) (value & 0x7f) | 0x80);
    out.write((int) value);
  }

  @Test
  public void describesSignalCausesAndFaultingThreadFirst() {
    // A thread with a name and two frames; the second frame has no build id and no offset, so it
    // prints an empty buildId and +0.
    byte[] faulting = msg(1, 42, 2, "RenderThread",
        4, msg(1, 0x1234L, 2, 0x7f001234L, 3, 0.0, 4, "crash_here", 5, 16,
            6, "/system/lib64/libCronyAuto.so", 8, "abc123"),
        4, msg(1, 0x10, 2, 0x20, 4, "caller", 6, "libc.so"));
    byte[] tombstone = msg(1, 3, 4, "2026-12-15 22:00:00", 5, 1234, 6, 42, 7, 0.0,
        10, msg(1, 11, 2, "SIGSEGV", 3, 1, 4, "SEGV_MAPERR", 8, 1, 9, 0xdeadL),
        14, "abort here", 15, msg(1, "null pointer dereference"), 15, msg(1, "second cause"),
        16, msg(1, 100, 2, msg(1, 100, 2, "binder")),
        16, msg(1, 42, 2, faulting),
        16, msg(1, 7, 2, msg(1, 7, 2, "main")));
    // The faulting tid 42 comes out first and the rest follow by ascending tid, 7 before 100, even
    // though the input lists 100 first.
    assertEquals("--- Android native tombstone summary ---\n"
        + "pid=1234 faultTid=42 arch=3 timestamp=2026-12-15 22:00:00\n"
        + "signal=SIGSEGV(11) code=SEGV_MAPERR(1) faultAddress=0xdead\n"
        + "abortMessage=abort here\n"
        + "cause=null pointer dereference\ncause=second cause\n"
        + "thread tid=42 name=RenderThread\n"
        + "#0 relPc=0x1234 pc=0x7f001234 /system/lib64/libCronyAuto.so (crash_here+16) buildId=abc123\n"
        + "#1 relPc=0x10 pc=0x20 libc.so (caller+0) buildId=\n"
        + "thread tid=7 name=main\nthread tid=100 name=binder\n",
        TombstoneSummary.describe(tombstone));
    // Without has_fault_address the address is left out.
    assertTrue(TombstoneSummary.describe(msg(10, msg(1, 6, 9, 0xdeadL)))
        .contains("\nsignal=(6) code=(0)\nabortMessage=\n"));
  }

  @Test
  public void truncatesFramesAndThreadsAt128() {
    ByteArrayOutputStream frames = new ByteArrayOutputStream();
    // Frame i has relPc i, so 129 frames end on #127, printed as 0x7f, once the cap of 128 drops
    // the last frame.
    for (int i = 0; i < 129; i++) frames.writeBytes(msg(4, msg(1, i)));
    ByteArrayOutputStream tombstone = new ByteArrayOutputStream();
    // Field 6 makes tid 1 the faulting thread, so its frames come first.
    tombstone.writeBytes(msg(6, 1));
    for (int tid = 1; tid <= 130; tid++) {
      byte[] thread = tid == 1 ? concat(msg(1, 1), frames.toByteArray()) : msg(1, tid);
      tombstone.writeBytes(msg(16, msg(1, tid, 2, thread)));
    }
    String summary = TombstoneSummary.describe(tombstone.toByteArray());
    assertTrue(summary.contains("#127 relPc=0x7f ") && !summary.contains("#128 "));
    assertTrue(summary.contains("\n[frames truncated]\nthread tid=2 "));
    assertEquals(128, summary.split("thread tid=").length - 1);
    assertTrue(summary.endsWith("thread tid=128 name=\n[thread summary truncated]\n"));
  }

  private static byte[] concat(byte[] a, byte[] b) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes(a);
    out.writeBytes(b);
    return out.toByteArray();
  }

  @Test
  public void rejectsMalformedInput() {
    // A tag for field 5, then nine continuation bytes carrying 63 bits, then 0x02, which sets bit
    // 64.
    byte[] overflow = {0x28, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0x02};
    // In order: a varint cut off after a continuation byte, a length of 5 with one byte left, wire
    // type 3, field number 0, a fixed64 with two bytes, the overflow above, a bad length inside a
    // nested thread message, and one byte over 4 MiB.
    byte[][] inputs = {
      {0x28, (byte) 0x80}, {0x22, 5, 1}, {0x2b}, {0x00, 0}, {0x19, 1, 2}, overflow,
      msg(16, new byte[] {0x12, 3}), new byte[4 * 1024 * 1024 + 1]
    };
    List<String> errors = new ArrayList<>();
    for (byte[] input : inputs) {
      try {
        TombstoneSummary.describe(input);
        fail();
      } catch (IllegalArgumentException expected) {
        errors.add(expected.getMessage());
      }
    }
    // The last input starts with field 0 yet fails on size, so the size check comes before
    // parsing.
    assertEquals(List.of("truncated varint", "invalid field length",
        "unsupported protobuf wire type", "invalid field", "truncated fixed field",
        "varint overflow", "invalid field length", "tombstone too large"), errors);
  }
}
