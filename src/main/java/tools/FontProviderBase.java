/*
 * Turns crash records into short report text. A process name becomes a label, and a native crash
 * given as protobuf bytes becomes a tombstone-style summary of its process, signal, abort message
 * and crashing thread. An ANR text dump is cut down to its header and the main thread's stack. The
 * byte path runs through Proto, which walks one message's fields in order; nested messages get
 * their own Proto over a slice of the same array, and appendThread writes each thread's frames.
 */
package tools;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The crash-trace helpers of CrashLogger: they turn the trace attached to a process exit record, and
 * the process named in a native exit file, into short text for the report.
 */
public final class FontProviderBase {

    /**
     * Backtrace lines written per thread; later frames are only counted.
     */
    private static final int MAX_FRAMES = 64;
    /**
     * Lines kept from an ANR dump that has no main thread block.
     */
    private static final int MAX_TEXT_LINES = 100;

    private FontProviderBase() {}

    /** Names the part of the app that a process name belongs to ("pkg" or "pkg:suffix"). */
    public static String describeProcess(String origin) {
        if (origin == null)
            return "desconocido";
        int colon = origin.indexOf(':');
        // A colon marks a secondary process, named by what follows it, e.g. "com.x.app:remote"
        // gives "proceso remote".
        if (colon >= 0)
            return "proceso " + origin.substring(colon + 1);
        // With no colon, a dot after the first character counts as a package name and so as the
        // main process; a name with no dot, or one starting with a dot, stays unknown.
        return origin.indexOf('.') > 0 ? "proceso principal" : "desconocido";
    }

    /**
     * Formats a native crash trace, which from API 31 is a tombstone in protobuf form: the
     * process, the signal, the abort message and the crashing thread's backtrace.
     */
    public static String formatTraceBytes(byte[] bytes) {
        long pid = 0, tid = 0;
        var cmdline = new StringBuilder();
        String abort = null;
        byte[] signal = null;
        Map<Long, byte[]> threads = new HashMap<>();
        Proto tombstone = new Proto(bytes, 0, bytes.length);
        // Fields may come in any order and may repeat. Each one is either read once by its reader
        // or skipped by wire type, which keeps the position aligned on the next key.
        while (tombstone.next()) {
            switch (tombstone.field) {
                case 5 -> pid = tombstone.varint();
                case 6 -> tid = tombstone.varint();
                case 9 -> cmdline.append(cmdline.length() > 0 ? " " : "").append(tombstone.string());
                case 10 -> signal = tombstone.bytes();
                case 14 -> abort = tombstone.string();
                case 16 -> {
                    // map<uint32, Thread>: each entry holds the thread id (1) and the thread (2).
                    Proto entry = tombstone.message();
                    long id = 0;
                    byte[] thread = null;
                    while (entry.next()) {
                        if (entry.field == 1) id = entry.varint();
                        else if (entry.field == 2) thread = entry.bytes();
                        else entry.skip();
                    }
                    // An entry with no thread body is dropped, and one with no id is stored under
                    // 0.
                    if (thread != null) threads.put(id, thread);
                }
                default -> tombstone.skip();
            }
        }
        var sb = new StringBuilder(4096);
        // The header is always written, so bytes with none of these fields still give "pid: 0,
        // tid: 0  >>>  <<<".
        sb.append("pid: ").append(pid).append(", tid: ").append(tid).append("  >>> ").append(cmdline).append(" <<<\n");
        if (signal != null) {
            long number = 0, code = 0, faultAddress = 0;
            String name = "", codeName = "";
            boolean hasFault = false;
            Proto s = new Proto(signal, 0, signal.length);
            while (s.next()) {
                switch (s.field) {
                    case 1 -> number = s.varint();
                    case 2 -> name = s.string();
                    case 3 -> code = s.varint();
                    case 4 -> codeName = s.string();
                    case 8 -> hasFault = s.varint() != 0;
                    case 9 -> faultAddress = s.varint();
                    default -> s.skip();
                }
            }
            sb.append("signal ").append((int) number).append(" (").append(name).append("), code ").append((int) code)
                    .append(" (").append(codeName).append(')');
            if (hasFault)
                sb.append(", fault addr 0x").append(Long.toHexString(faultAddress));
            sb.append('\n');
        }
        if (abort != null && !abort.isEmpty())
            sb.append("Abort message: '").append(abort).append("'\n");
        // Only the thread whose id equals the tid field is printed; if no entry matches, the text
        // ends after the header, signal and abort lines.
        byte[] crashed = threads.get(tid);
        if (crashed != null)
            appendThread(sb, crashed);
        return sb.toString();
    }

    // Writes one thread's name and its backtrace frames, in the tombstone's own text layout.
    private static void appendThread(StringBuilder sb, byte[] thread) {
        Proto t = new Proto(thread, 0, thread.length);
        var frames = new StringBuilder();
        String name = "";
        int count = 0;
        while (t.next()) {
            if (t.field == 2) {
                name = t.string();
            } else if (t.field == 4) {
                Proto f = t.message();
                long relPc = 0, offset = 0;
                String function = "", file = "";
                while (f.next()) {
                    switch (f.field) {
                        case 1 -> relPc = f.varint();
                        case 4 -> function = f.string();
                        case 5 -> offset = f.varint();
                        case 6 -> file = f.string();
                        default -> f.skip();
                    }
                }
                // Frames past MAX_FRAMES are still counted so the overflow line can report them,
                // e.g. 70 frames give 64 lines and "... 6 more".
                if (count < MAX_FRAMES) {
                    // The pc is zero-padded to 16 hex digits and the frame number to two digits,
                    // e.g. frame 3 at 0x1a2b prints "#03 pc 0000000000001a2b".
                    frames.append(String.format(Locale.ROOT, "  #%02d pc %016x  %s", count, relPc, file));
                    if (!function.isEmpty())
                        frames.append(" (").append(function).append('+').append(offset).append(')');
                    frames.append('\n');
                }
                count++;
            } else {
                t.skip();
            }
        }
        sb.append("thread: ").append(name).append('\n').append("backtrace:\n").append(frames);
        if (count > MAX_FRAMES)
            sb.append("  ... ").append(count - MAX_FRAMES).append(" more\n");
    }

    /**
     * Formats an ANR trace (the text dump of every thread): the process header and the main
     * thread's stack, which is the one that stopped answering. Without a main thread block, the
     * first lines are kept.
     */
    public static String formatTraceText(String text) {
        String[] lines = text.split("\n");
        var header = new StringBuilder();
        var main = new StringBuilder();
        boolean inMain = false;
        for (String line : lines) {
            // Inside the main block every line is kept until the first blank one, which ends the
            // scan, so header lines after it are never collected.
            if (inMain) {
                if (line.trim().isEmpty())
                    break;
                main.append(line).append('\n');
            } else if (line.startsWith("----- pid ") || line.startsWith("Cmd line:")) {
                header.append(line).append('\n');
            } else if (line.startsWith("\"main\"")) {
                inMain = true;
                main.append(line).append('\n');
            }
        }
        if (main.length() > 0)
            return header.append(main).toString();
        // Fallback when no line starts with a quoted "main": the header gathered so far is dropped
        // and the first 100 lines are returned.
        var first = new StringBuilder();
        for (int i = 0; i < Math.min(MAX_TEXT_LINES, lines.length); i++)
            first.append(lines[i]).append('\n');
        return first.toString();
    }

    // Reads protobuf wire format: next() steps to a field, then one of the readers takes its value.
    private static final class Proto {
        private final byte[] data;
        private int pos;
        private final int end;
        /**
         * Number and wire type of the field that next() last read. Exactly one reader or skip()
         * must follow each next() to move pos past that field's value.
         */
        int field;
        int wire;

        Proto(byte[] data, int start, int end) {
            this.data = data;
            this.pos = start;
            this.end = end;
        }

        boolean next() {
            if (pos >= end)
                return false;
            long key = varint();
            // The key packs both values, e.g. key 42 (0b101010) gives field 5 and wire type 2.
            field = (int) (key >>> 3);
            wire = (int) (key & 7);
            return true;
        }

        long varint() {
            long value = 0;
            for (int shift = 0; shift < 64; shift += 7) {
                if (pos >= end)
                    throw new IllegalArgumentException("truncated varint");
                byte b = data[pos++];
                // Each byte adds its low seven bits at the next shift. A byte whose high bit is
                // clear, which is non-negative as a Java byte, is the last one, e.g. 0x96 0x01
                // gives 22 + 1·128 = 150.
                value |= (long) (b & 0x7f) << shift;
                if (b >= 0)
                    return value;
            }
            throw new IllegalArgumentException("malformed varint");
        }

        private int length() {
            long n = varint();
            // Rejects lengths that run past this reader's end; a negative value comes from a
            // ten-byte varint with its top bit set.
            if (n < 0 || n > end - pos)
                throw new IllegalArgumentException("bad length");
            return (int) n;
        }

        byte[] bytes() {
            int n = length();
            byte[] out = new byte[n];
            System.arraycopy(data, pos, out, 0, n);
            pos += n;
            return out;
        }

        String string() {
            int n = length();
            String s = new String(data, pos, n, StandardCharsets.UTF_8);
            pos += n;
            return s;
        }

        Proto message() {
            int n = length();
            // The sub-reader shares the array but stops at the field's end, while this reader
            // jumps past it, so a nested message cannot read into the fields that follow.
            Proto inner = new Proto(data, pos, pos + n);
            pos += n;
            return inner;
        }

        void skip() {
            switch (wire) {
                case 0 -> varint();
                case 1 -> pos += 8;
                case 2 -> {
                    // The length is read first: pos += length() would add it to the old pos.
                    int n = length();
                    pos += n;
                }
                case 5 -> pos += 4;
                // Wire types 3 and 4 (groups) and unknown types cannot be skipped.
                default -> throw new IllegalArgumentException("wire type " + wire);
            }
            // A fixed-width skip can overshoot the end of a truncated message; this check catches
            // that.
            if (pos > end)
                throw new IllegalArgumentException("truncated field");
        }
    }
}
