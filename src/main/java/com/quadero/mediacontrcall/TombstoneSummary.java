/*
 * Turns a protobuf-encoded Android native tombstone into a text summary: process and faulting
 * thread IDs, the signal, the abort message, causes, then each thread's frames. parse is a small
 * protobuf reader that keeps varint and length-delimited fields by field number and skips
 * fixed-width ones. describe parses the top message, then parses nested byte fields (signal,
 * causes, threads, frames) with the same reader. Input is capped at 4 MiB. Output stops past about
 * 160 KiB, 128 threads or 128 frames per thread. Malformed input throws IllegalArgumentException.
 */
package com.quadero.mediacontrcall;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TombstoneSummary {
    private TombstoneSummary() {}

    /**
     * Reads a base-128 varint, low group first, and advances position[0], which the caller shares.
     * Example: bytes 0xAC 0x02 give 0x2C | (0x02 << 7) = 300 and move the position by two.
     */
    private static long varint(byte[] data, int[] position) {
        long value = 0;
        for (int shift = 0; shift < Long.SIZE; shift += 7) {
            if (position[0] >= data.length) throw new IllegalArgumentException("truncated varint");
            byte current = data[position[0]++];
            // The tenth byte may only carry the top bit of the value.
            if (shift == 63 && (current & 0xfe) != 0) {
                throw new IllegalArgumentException("varint overflow");
            }
            value |= (long) (current & 0x7f) << shift;
            if ((current & 0x80) == 0) return value;
        }
        throw new IllegalArgumentException("invalid varint");
    }
    /**
     * Holds each value seen for a field number, in encoding order: Long for varints, byte[] for
     * length-delimited fields. Accessors use the first value and fall back to 0 or an empty array
     * when the field is missing or holds the other kind.
     */
    private static final class Message {
        final Map<Integer, List<Object>> fields = new HashMap<>();

        Object first(int field) {
            List<Object> values = fields.get(field);
            return values == null ? null : values.get(0);
        }
        long number(int field) {
            Object value = first(field);
            return value instanceof Long ? (Long) value : 0;
        }
        byte[] bytes(int field) {
            Object value = first(field);
            return value instanceof byte[] ? (byte[]) value : new byte[0];
        }
        String text(int field) {
            byte[] bytes = bytes(field);
            // Decodes at most 4096 bytes as UTF-8. A cut through a multibyte character decodes as
            // a replacement character.
            return new String(bytes, 0, Math.min(bytes.length, 4096), StandardCharsets.UTF_8);
        }
        List<Object> values(int field) {
            List<Object> values = fields.get(field);
            return values == null ? Collections.emptyList() : values;
        }
    }
    private static Message parse(byte[] data) {
        Message message = new Message();
        int[] position = new int[] { 0 };
        int fields = 0;
        while (position[0] < data.length) {
            // Bounds the work per message at 32768 fields.
            if (++fields > 32_768) throw new IllegalArgumentException("too many fields");
            long key = varint(data, position);
            // The key packs the field number above three wire-type bits; for example, key 0x52 is
            // field 10, wire type 2. The int cast keeps only the low 32 bits, so very large
            // numbers can turn negative and are rejected below.
            int field = (int) (key >>> 3);
            int wire = (int) (key & 7);
            if (field <= 0) throw new IllegalArgumentException("invalid field");
            Object value;
            if (wire == 0) {
                value = varint(data, position);
            } else if (wire == 2) {
                long length = varint(data, position);
                // The length is a 64-bit varint, so it is checked against the remaining bytes
                // before the int cast.
                if (length < 0 || length > data.length - position[0]) {
                    throw new IllegalArgumentException("invalid field length");
                }
                value = Arrays.copyOfRange(data, position[0], position[0] + (int) length);
                position[0] += (int) length;
            } else if (wire == 1 || wire == 5) {
                // Fixed64 and fixed32 fields are skipped without being stored, so number() reports
                // 0 for them.
                int skip = wire == 1 ? Long.BYTES : Integer.BYTES;
                if (skip > data.length - position[0]) {
                    throw new IllegalArgumentException("truncated fixed field");
                }
                position[0] += skip;
                continue;
            } else {
                throw new IllegalArgumentException("unsupported protobuf wire type");
            }
            // Repeated fields accumulate in order.
            message.fields.computeIfAbsent(field, key0 -> new ArrayList<>()).add(value);
        }
        return message;
    }

    public static String describe(byte[] data) {
        if (data.length > 4 * 1024 * 1024) throw new IllegalArgumentException("tombstone too large");
        Message tombstone = parse(data);
        // A missing signal field parses as an empty message, so its entries print as empty text
        // and 0.
        Message signal = parse(tombstone.bytes(10));
        StringBuilder summary = new StringBuilder("--- Android native tombstone summary ---\n");
        summary.append("pid=").append(tombstone.number(5))
               .append(" faultTid=").append(tombstone.number(6))
               .append(" arch=").append(tombstone.number(1))
               .append(" timestamp=").append(tombstone.text(4)).append('\n');
        summary.append("signal=").append(signal.text(2)).append('(').append(signal.number(1)).append(')')
               .append(" code=").append(signal.text(4)).append('(').append(signal.number(3)).append(')');
        if (signal.number(8) != 0) {
            summary.append(" faultAddress=0x").append(Long.toHexString(signal.number(9)));
        }
        summary.append('\n');
        summary.append("abortMessage=").append(tombstone.text(14)).append('\n');
        for (Object causeBytes : tombstone.values(15)) {
            // The size check runs before each entry, so the summary can exceed 160 KiB by one
            // cause.
            if (summary.length() > 160 * 1024) break;
            Message cause = parse((byte[]) causeBytes);
            summary.append("cause=").append(cause.text(1)).append('\n');
        }

        List<Message> threads = new ArrayList<>();
        for (Object threadMapBytes : tombstone.values(16)) {
            Message map = parse((byte[]) threadMapBytes);
            // Each entry is a map entry whose value, field 2, holds the thread message; the key is
            // ignored.
            threads.add(parse(map.bytes(2)));
        }
        // Sort keys map the faulting tid to -1, so it comes before every nonnegative tid. For
        // example, fault tid 7 with tids 3, 7, 5 orders as 7, 3, 5.
        long faultThread = tombstone.number(6);
        // The faulting thread sorts first.
        threads.sort((a, b) -> Long.compare(a.number(1) == faultThread ? -1 : a.number(1),
                b.number(1) == faultThread ? -1 : b.number(1)));
        int emittedThreads = 0;
        for (Message thread : threads) {
            // The increment comes before the test, so exactly 128 threads print. The marker
            // appears only when more remain.
            if (++emittedThreads > 128 || summary.length() > 160 * 1024) {
                summary.append("[thread summary truncated]\n");
                break;
            }
            summary.append("thread tid=").append(thread.number(1))
                   .append(" name=").append(thread.text(2)).append('\n');
            int emittedFrames = 0;
            for (Object frameBytes : thread.values(4)) {
                // The post-increment lets frames #0 to #127 print. The number shown is the frame's
                // index counted from zero.
                if (emittedFrames++ >= 128 || summary.length() > 160 * 1024) {
                    summary.append("[frames truncated]\n");
                    break;
                }
                Message frame = parse((byte[]) frameBytes);
                summary.append('#').append(emittedFrames - 1)
                       .append(" relPc=0x").append(Long.toHexString(frame.number(1)))
                       .append(" pc=0x").append(Long.toHexString(frame.number(2)))
                       .append(' ').append(frame.text(6))
                       .append(" (").append(frame.text(4)).append('+').append(frame.number(5)).append(')')
                       .append(" buildId=").append(frame.text(8)).append('\n');
            }
        }
        return summary.toString();
    }
}
