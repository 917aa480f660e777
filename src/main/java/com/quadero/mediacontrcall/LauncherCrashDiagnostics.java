/*
 * Collects crash evidence in a private directory under the app's files directory. install must run
 * first; until it does, checkpoint and traceBroadcast record nothing and writeReport finds no
 * directory. Once installed, checkpoint keeps each thread's latest stage and traceBroadcast fills
 * a ring of recent broadcasts, and the uncaught-exception handler reads both into a report that is
 * built as a .pending file and renamed to .txt. A daemon thread started by install turns earlier
 * native-crash exits reported by ActivityManager into native_exit_*.txt reports, matching each to
 * the session file of the process that died. readPendingReports gathers the stored files and
 * acknowledgeReports then deletes exactly those it returned, so the two are called in that order.
 */
package com.quadero.mediacontrcall;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Writes Java, native-lifetime and process evidence for launcher crashes. */
public final class LauncherCrashDiagnostics {
  /**
   * Written into each report header and into the install checkpoint.
   */
  private static final String VERSION = "launcher-crash-diag-v6";
  /**
   * Number of ring slots; event id N lands in slot N % 192, so newer events overwrite older ones.
   */
  private static final int BROADCAST_HISTORY_LIMIT = 192;
  /**
   * 512 KiB (524288); caps the report body, and fractions of it bound the thread dump (5/16) and
   * each recovered file read (3/2).
   */
  private static final int MAX_REPORT = 512 * 1024;
  /**
   * Suffix that keeps report names unique when two reports share a millisecond timestamp.
   */
  private static final AtomicInteger sequence = new AtomicInteger();
  /**
   * Set once by the first fatal exception and never reset, so later crashes in this process write
   * no second report.
   */
  private static final AtomicBoolean crashing = new AtomicBoolean();
  private static final AtomicLong broadcastSequence = new AtomicLong();
  private static final AtomicReferenceArray<BroadcastEvent> broadcasts =
      new AtomicReferenceArray<>(BROADCAST_HISTORY_LIMIT);
  /**
   * Keyed by Java thread id, so each thread keeps only its most recent stage.
   */
  private static final Map<Long, String> checkpoints = new ConcurrentHashMap<>();
  /**
   * Files returned by the last readPendingReports; guarded by the class lock shared with
   * acknowledgeReports.
   */
  private static final List<File> delivered = new ArrayList<>();
  /**
   * Finds hex addresses written as "freeFunction = 0x..." in report text, for lookup in
   * /proc/self/maps.
   */
  private static final Pattern FREE_FUNCTION =
      Pattern.compile("freeFunction = 0x([0-9a-fA-F]+)");
  /**
   * Null until install succeeds; writeReport and readPendingReports return early while it is null.
   */
  private static volatile File directory;
  private static volatile String processIdentity = "";
  private static volatile boolean installed;
  private static File sessionIdentityFile;

  private LauncherCrashDiagnostics() {}

  /**
   * Idempotent once installed; if the directory cannot be created the IOException leaves installed
   * false, so a later call can retry.
   */
  public static synchronized void install(Context context) throws IOException {
    if (installed) return;
    directory = new File(context.getFilesDir(), "launcher-crash-diagnostics");
    if (!directory.isDirectory() && !directory.mkdirs()) {
      throw new IOException("Cannot create launcher diagnostic directory");
    }
    try {
      // Package lookup may throw; the fallback identity still records the pid.
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      processIdentity =
          "pid="
              + android.os.Process.myPid()
              + " package="
              + context.getPackageName()
              + " version="
              + info.versionName
              + " code="
              + info.versionCode
              + " updated="
              + info.lastUpdateTime
              + " ABI="
              + Arrays.toString(Build.SUPPORTED_ABIS)
              + "\n";
    } catch (Exception unavailable) {
      processIdentity =
          "pid="
              + android.os.Process.myPid()
              + " package identity unavailable\n";
    }
    // The same start time goes into the identity text and the session file name, letting
    // findSessionIdentity match a later exit timestamp to this session.
    long sessionStart = System.currentTimeMillis();
    processIdentity +=
        "sessionStart="
            + sessionStart
            + " elapsedRealtime="
            + SystemClock.elapsedRealtime()
            + " process64Bit="
            + android.os.Process.is64Bit()
            + "\n";
    sessionIdentityFile =
        new File(
            directory,
            "session_"
                + android.os.Process.myPid()
                + "_"
                + sessionStart
                + ".session");
    // A failed save is ignored so crash handling is still installed.
    try {
      saveSessionIdentity(sessionIdentityFile, processIdentity);
    } catch (IOException | RuntimeException ignored) {
    }
    // Captured before replacement so the platform or earlier handler still runs after the report.
    Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(
        (thread, throwable) -> {
          try {
            if (crashing.compareAndSet(false, true)) {
              // The trace map holds only the crashing thread's stack; no other threads are
              // sampled.
              writeReport(
                  "JAVA_FATAL",
                  thread,
                  throwable,
                  Collections.singletonMap(thread, throwable.getStackTrace()));
            }
          } catch (Throwable ignored) {
          }
          // With no earlier handler the process is ended directly, with exit status 10 after
          // killProcess.
          if (previous != null) previous.uncaughtException(thread, throwable);
          else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
          }
        });
    // Set after the handler is in place so the following checkpoint is recorded.
    installed = true;
    checkpoint("diagnostics installed " + VERSION);
    Context appContext = context.getApplicationContext();
    // Hashing the native library and reading tombstones is file I/O, so it runs off the caller's
    // thread. The second saveSessionIdentity call finds the first file present and writes the
    // richer identity to its ".build" sibling.
    Thread recovery =
        new Thread(
            () -> {
              try {
                saveSessionIdentity(
                    sessionIdentityFile,
                    processIdentity + nativeLibraryIdentity(appContext));
              } catch (IOException | RuntimeException ignored) {
              }
              try {
                recoverNativeExits(appContext);
              } catch (Throwable unavailable) {
                try {
                  checkpoint("native exit recovery unavailable: " + unavailable);
                } catch (Throwable ignored) {
                }
              }
            },
            "CronyNativeExitRecovery");
    // Daemon, so this thread never keeps the process alive.
    recovery.setDaemon(true);
    recovery.start();
  }

  public static void checkpoint(String stage) {
    if (!installed) return;
    Thread thread = Thread.currentThread();
    checkpoints.put(
        thread.getId(),
        "tid="
            + android.os.Process.myTid()
            + " javaId="
            + thread.getId()
            + " name="
            + thread.getName()
            + " uptime="
            + SystemClock.uptimeMillis()
            + " stage="
            + stage);
    // Caps the map near 96 entries by dropping one other thread's entry; which one depends on
    // ConcurrentHashMap iteration order, not age.
    if (checkpoints.size() > 96) {
      for (Long id : checkpoints.keySet()) {
        if (id != thread.getId()) {
          checkpoints.remove(id);
          break;
        }
      }
    }
  }

  public static void traceBroadcast(
      String source, String phase, Intent intent, int queueDepth) {
    if (!installed || intent == null) return;
    try {
      // Ids start at 1; for example id 193 maps to slot 1 and replaces id 1.
      long id = broadcastSequence.incrementAndGet();
      int slot = (int) (id % BROADCAST_HISTORY_LIMIT);
      BroadcastEvent next = new BroadcastEvent(id, source, phase, intent, queueDepth);
      // Ring buffer: a slot only ever moves forward to a newer event.
      while (true) {
        BroadcastEvent previous = broadcasts.get(slot);
        if ((previous != null && previous.sequence >= id)
            || broadcasts.compareAndSet(slot, previous, next)) return;
      }
    } catch (RuntimeException ignored) {
    }
  }

  private static String broadcastSnapshot() {
    StringBuilder builder =
        new StringBuilder(
            "--- Recent app broadcast activity ---\n"
                + "Local observations only. Intent identities may change across Android delivery.\n");
    long next = broadcastSequence.get();
    // Window of the last 192 ids: with next = 300, first = 109 and ids 109..300 are visited; with
    // next = 0 the loop does not run.
    long first = Math.max(1L, next - BROADCAST_HISTORY_LIMIT + 1L);
    for (long id = first; id <= next; id++) {
      BroadcastEvent event = broadcasts.get((int) (id % BROADCAST_HISTORY_LIMIT));
      // Skips slots that were overwritten by a newer id or whose id was reserved but not yet
      // stored.
      if (event == null || event.sequence != id) continue;
      builder
          .append("seq=")
          .append(id)
          .append(" uptime=")
          .append(event.uptime)
          .append(" tid=")
          .append(event.tid)
          .append(" intent=0x")
          .append(Integer.toHexString(event.intentIdentity))
          .append(" source=")
          .append(event.source)
          .append(" phase=")
          .append(event.phase)
          .append(" action=")
          .append(event.action);
      // A negative depth means the caller gave none, so the field is omitted.
      if (event.queueDepth >= 0) builder.append(" waiting=").append(event.queueDepth);
      builder.append('\n');
    }
    return builder.toString();
  }

  private static void saveSessionIdentity(File fixed, String identity)
      throws IOException {
    // The first call writes the base file and the second writes the ".build" sibling; once the
    // target exists, later calls return without writing.
    File target = fixed.exists() ? new File(fixed.getPath() + ".build") : fixed;
    if (target.exists()) return;
    // Written under a temporary name and renamed so a reader never sees a half-written session
    // file.
    File temporary = new File(target.getPath() + ".writing");
    persist(temporary, identity, false);
    if (!temporary.renameTo(target)) {
      temporary.delete();
      throw new IOException("Cannot finalize native session identity");
    }
    // Keeps the 32 most recently modified session files; with 35 present, the 3 oldest and their
    // ".build" siblings are deleted, never the current session's.
    File[] sessions =
        directory.listFiles(
            (ignored, name) -> name.matches("session_[0-9]+_[0-9]+\\.session"));
    if (sessions != null && sessions.length > 32) {
      Arrays.sort(sessions, Comparator.comparingLong(File::lastModified));
      for (int index = 0; index < sessions.length - 32; index++) {
        if (!sessions[index].equals(fixed)) {
          new File(sessions[index].getPath() + ".build").delete();
          sessions[index].delete();
        }
      }
    }
  }

  private static String nativeLibraryIdentity(Context context) {
    // A missing file gives length 0 and modified 0; the hash step then records the open failure
    // instead.
    File library = new File(context.getApplicationInfo().nativeLibraryDir, "libCronyAuto.so");
    StringBuilder builder = new StringBuilder();
    builder.append("nativeLibrary=")
        .append(library)
        .append(" length=")
        .append(library.length())
        .append(" modified=")
        .append(library.lastModified())
        .append('\n');
    try (InputStream input = new FileInputStream(library)) {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      // Hashes in 64 KiB chunks; each digest byte becomes two lower-case hex digits, 64 characters
      // in all.
      byte[] buffer = new byte[64 * 1024];
      int read;
      while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
      StringBuilder hash = new StringBuilder(64);
      for (byte value : digest.digest()) {
        hash.append(String.format(Locale.ROOT, "%02x", value & 0xff));
      }
      builder.append("nativeLibrarySha256=").append(hash).append('\n');
    } catch (IOException | NoSuchAlgorithmException | SecurityException unavailable) {
      builder.append("nativeLibrarySha256=unavailable; reason=")
          .append(unavailable)
          .append('\n');
    }
    return builder.toString();
  }

  /**
   * Pids are reused, so this picks the newest session for the pid that started no later than the
   * exit. Sessions at 1000 and 5000 with an exit at 4000 select 1000.
   */
  private static String findSessionIdentity(int pid, long beforeTimestamp) {
    File[] files =
        directory.listFiles((ignored, name) -> name.startsWith("session_" + pid + "_")
            && name.endsWith(".session"));
    File selected = null;
    long selectedTime = -1L;
    if (files != null) {
      for (File file : files) {
        String name = file.getName();
        try {
          // Extracts the start time between the last underscore and ".session"; names that fail to
          // parse are skipped.
          String raw =
              name.substring(name.lastIndexOf('_') + 1, name.length() - ".session".length());
          long timestamp = Long.parseLong(raw);
          if (timestamp <= beforeTimestamp && timestamp > selectedTime) {
            selected = file;
            selectedTime = timestamp;
          }
        } catch (NumberFormatException ignored) {
        }
      }
    }
    if (selected == null) {
      return "unavailable; no matching original process session\n";
    }
    File build = new File(selected.getPath() + ".build");
    // Prefers the ".build" sibling because it also carries the library hash; reads at most 8192
    // bytes.
    return readLimited(build.isFile() ? build : selected, 8192);
  }

  private static void recoverNativeExits(Context context) throws IOException {
    // ApplicationExitInfo needs API 30, so older devices recover nothing.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
    ActivityManager manager =
        (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    if (manager == null) return;
    SharedPreferences state = context.getSharedPreferences("crony-native-exits", Context.MODE_PRIVATE);
    // Stored high-water mark so each exit is reported once across launches.
    long lastSeen = state.getLong("timestamp", 0L);
    long newest = lastSeen;
    // At most 16 recent exits, sorted oldest first so the saved mark advances in order.
    List<ApplicationExitInfo> events =
        new ArrayList<>(manager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 16));
    Collections.sort(
        events,
        Comparator.comparingLong(ApplicationExitInfo::getTimestamp));
    for (ApplicationExitInfo event : events) {
      // Only native crashes produce reports, but every newer exit of any reason still advances the
      // mark.
      if (event.getTimestamp() <= lastSeen) continue;
      if (event.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE) {
        StringBuilder report = new StringBuilder("NATIVE_EXIT recovered from Android\n");
        report.append("--- Original crashed process identity ---\n");
        report.append(
            findSessionIdentity(event.getPid(), event.getTimestamp()));
        report.append("--- Recovery process identity (not the crashed build) ---\n");
        report.append(processIdentity);
        report.append("timestamp=").append(event.getTimestamp());
        report.append(" pid=").append(event.getPid());
        report.append(" process=").append(event.getProcessName());
        report.append(" status=").append(event.getStatus());
        report.append(" description=").append(event.getDescription()).append('\n');
        // The trace stream needs API 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          try (InputStream trace = event.getTraceInputStream()) {
            if (trace != null) {
              ByteArrayOutputStream output = new ByteArrayOutputStream();
              byte[] buffer = new byte[8192];
              int read;
              // The size check comes before each read, so the buffer can pass 4 MiB by up to one
              // 8192-byte chunk, which is then reported as too_large.
              while (output.size() <= 4 * 1024 * 1024
                  && (read = trace.read(buffer)) != -1) {
                output.write(buffer, 0, read);
              }
              byte[] tombstone = output.toByteArray();
              if (tombstone.length > 4 * 1024 * 1024) {
                report.append(
                    "nativeTrace=too_large; limit=")
                    .append(4 * 1024 * 1024)
                    .append("; obtain full bugreport\n");
              } else {
                try {
                  report.append(TombstoneSummary.describe(tombstone));
                } catch (RuntimeException unavailable) {
                  report.append("native summary unavailable: ")
                      .append(unavailable)
                      .append('\n');
                }
                // Base64 grows data by 4/3, so a 256 KiB tombstone embeds as about 350,000
                // characters.
                if (tombstone.length <= 256 * 1024) {
                  report.append("nativeTraceEncoding=base64 protobuf tombstone\n");
                  report.append("nativeTraceBase64=")
                      .append(Base64.encodeToString(tombstone, Base64.NO_WRAP))
                      .append('\n');
                } else {
                  report.append("nativeTraceEncoding=summary_only; protobuf exceeds log attachment limit\n");
                }
              }
            } else {
              report.append("nativeTrace=unavailable\n");
            }
          } catch (IOException | RuntimeException unavailable) {
            report.append("nativeTrace=unavailable; reason=")
                .append(unavailable)
                .append('\n');
          }
        } else {
          report.append("nativeTrace=unavailable; requires API31\n");
        }
        // Named by exit timestamp and pid, so the same exit always maps to the same report file.
        File draft = new File(directory, "native_exit_" + event.getTimestamp() + "_" + event.getPid() + ".writing");
        persist(draft, report.toString(), false);
        // Throwing here skips the mark update below, so this exit is retried on the next launch.
        if (!draft.renameTo(new File(directory, "native_exit_" + event.getTimestamp() + "_" + event.getPid() + ".txt"))) {
          throw new IOException("Cannot finalize native exit report");
        }
      }
      newest = Math.max(newest, event.getTimestamp());
    }
    if (newest > lastSeen) {
      // commit writes synchronously, so the mark is stored before the thread ends.
      state.edit().putLong("timestamp", newest).commit();
    }
    trimOldReports(directory);
  }

  private static String timestamp() {
    // A new formatter per call because SimpleDateFormat is not thread-safe; UTC makes the name
    // prefix sort chronologically.
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.ROOT);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date());
  }

  private static void persist(File target, String report, boolean append) throws IOException {
    try (FileOutputStream output = new FileOutputStream(target, append)) {
      output.write(report.getBytes(StandardCharsets.UTF_8));
      // Forces the bytes to storage before returning, so the file survives the process dying right
      // after.
      output.getFD().sync();
    }
  }

  private static void writeReport(
      String kind, Thread thread, Throwable throwable, Map<Thread, StackTraceElement[]> traces) throws IOException {
    File root = directory;
    if (root == null) return;
    // Name base is UTC time, pid and sequence number.
    String base = timestamp() + "_" + android.os.Process.myPid() + "_" + sequence.incrementAndGet();
    // Kept as .pending while being built; a later process's readPendingReports also collects
    // .pending files left by other pids.
    File pending = new File(root, base + ".pending");
    StringBuilder report = new StringBuilder();
    report.append("\n===== LauncherCrashDiagnostics ").append(VERSION);
    report.append(' ').append(kind).append(" =====\n");
    report.append("UTC=").append(timestamp());
    report.append(" pid=").append(android.os.Process.myPid());
    report.append(" target=").append(thread.getName());
    report.append(" javaId=").append(thread.getId());
    report.append(" state=").append(thread.getState());
    report.append(" uptime=").append(SystemClock.uptimeMillis()).append('\n');
    report.append("sdk=").append(Build.VERSION.SDK_INT);
    report.append(" process64Bit=").append(android.os.Process.is64Bit());
    report.append(" fingerprint=").append(Build.FINGERPRINT);
    report.append(" ABIs=").append(Arrays.toString(Build.SUPPORTED_ABIS)).append('\n');
    report.append(processIdentity);
    if (throwable != null) {
      StringWriter writer = new StringWriter();
      throwable.printStackTrace(new PrintWriter(writer));
      report.append(writer);
    }
    // The header and stack trace are stored first, so a failure in the later steps still leaves
    // them on disk.
    persist(pending, report.toString(), false);
    try {
      persist(pending, broadcastSnapshot(), true);
    } catch (IOException | RuntimeException unavailable) {
    }

    StringBuilder body = new StringBuilder();
    try {
      body.append("--- Native caller checkpoints ---\n");
      body.append(NativeLifetimeTrace.snapshot());
      for (String checkpoint : checkpoints.values()) {
        body.append(checkpoint).append('\n');
      }
      body.append("--- Java thread stacks (native frames are labelled Native Method) ---\n");
      if (traces == null) traces = Collections.emptyMap();
      body.append("Exception stack only; cross-thread sampling disabled.\n");
      List<Thread> ordered = new ArrayList<>(traces.keySet());
      // Orders the crashing thread first, then threads named "main", then the rest by ascending
      // id.
      Collections.sort(
          ordered,
          (left, right) -> {
            if (left == right) return 0;
            if (left == thread) return -1;
            if (right == thread) return 1;
            if (left.getName().equals("main")) return -1;
            if (right.getName().equals("main")) return 1;
            return Long.compare(left.getId(), right.getId());
          });
      for (Thread candidate : ordered) {
        // Stops once the body passes 163840 characters (5/16 of MAX_REPORT), leaving room for the
        // maps text.
        if (body.length() > MAX_REPORT * 5 / 16) {
          body.append("thread dump truncated\n");
          break;
        }
        body.append('"').append(candidate.getName()).append("\" javaId=");
        body.append(candidate.getId()).append(" state=").append(candidate.getState()).append('\n');
        StackTraceElement[] frames = traces.get(candidate);
        // At most 64 frames per thread.
        for (int i = 0; frames != null && i < Math.min(frames.length, 64); i++) {
          body.append("  at ").append(frames[i]).append('\n');
        }
      }
    } catch (Throwable unavailable) {
      body.append("stack dump unavailable: ").append(unavailable).append('\n');
    }
    String maps = readLimited(new File("/proc/self/maps"), 1024 * 1024);
    body.append("--- Native cleaner function mapping ---\n");
    // Scans only the header and exception text for freeFunction addresses.
    body.append(resolveFunctions(report.toString(), maps));
    body.append("--- /proc/self/maps ---\n").append(maps);
    // The body is cut to MAX_REPORT characters before the closing marker is added.
    persist(pending, body.substring(0, Math.min(body.length(), MAX_REPORT)), true);
    persist(pending, "\n===== End LauncherCrashDiagnostics =====\n", true);
    // The rename result is not checked; on failure the file keeps its .pending name.
    pending.renameTo(new File(root, base + ".txt"));
    trimOldReports(root);
  }

  /**
   * Reads at most limit bytes; bytes cut mid-character decode as replacement characters. Failures
   * return text starting with "unavailable: ", which readPendingReports checks for.
   */
  private static String readLimited(File file, int limit) {
    try (InputStream input = new FileInputStream(file)) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      while (output.size() < limit) {
        int read = input.read(buffer, 0, Math.min(buffer.length, limit - output.size()));
        if (read < 0) break;
        output.write(buffer, 0, read);
      }
      return new String(output.toByteArray(), StandardCharsets.UTF_8)
          + (file.length() > limit ? "\n[truncated]\n" : "");
    } catch (IOException | SecurityException unavailable) {
      return "unavailable: " + unavailable + "\n";
    }
  }

  private static String resolveFunctions(String event, String maps) {
    StringBuilder resolved = new StringBuilder();
    Matcher matcher = FREE_FUNCTION.matcher(event);
    while (matcher.find()) {
      try {
        // Clears the lowest bit, so 0x1001 is looked up as 0x1000.
        long pointer = Long.parseLong(matcher.group(1), 16) & ~1L;
        for (String line : maps.split("\n")) {
          // A maps line has range, permissions, offset, device, inode and path; the split stops at
          // six parts so paths with spaces stay whole, and lines without a path are skipped.
          String[] part = line.trim().split("\\s+", 6);
          if (part.length < 6) continue;
          String[] range = part[0].split("-");
          long start = Long.parseLong(range[0], 16);
          long end = Long.parseLong(range[1], 16);
          if (pointer < start || pointer >= end) continue;
          // Pointer 0x7000 in mapping 0x5000-0x9000 with offset 0x1000 gives file offset 0x3000.
          long fileOffset = pointer - start + Long.parseLong(part[2], 16);
          resolved
              .append("freeFunction=0x")
              .append(matcher.group(1))
              .append(" library=")
              .append(part[5])
              .append(" fileOffset=0x")
              .append(Long.toHexString(fileOffset))
              .append('\n');
          break;
        }
      } catch (RuntimeException unavailable) {
        resolved.append("function mapping unavailable: ").append(unavailable).append('\n');
      }
    }
    if (resolved.length() == 0) {
      resolved.append("No resolved freeFunction in this event; see fatal event and maps.\n");
    }
    return resolved.toString();
  }

  /**
   * Keeps the 16 .txt files with the greatest names; with 20 present, the first 4 by name are
   * deleted.
   */
  private static void trimOldReports(File root) {
    File[] reports = root.listFiles((ignored, name) -> name.endsWith(".txt"));
    if (reports == null || reports.length <= 16) return;
    Arrays.sort(reports, Comparator.comparing(File::getName));
    for (int i = 0; i < reports.length - 16; i++) reports[i].delete();
  }

  public static synchronized String readPendingReports() {
    // Cleared first so acknowledgeReports deletes only files returned by this call.
    delivered.clear();
    File root = directory;
    if (root == null) return "";
    // Leaves out this process's own .pending files, which may still be in progress, except those
    // named lifetime_*.
    String currentMarker = "_" + android.os.Process.myPid() + "_";
    File[] reports =
        root.listFiles(
            (ignored, name) ->
                name.endsWith(".txt")
                    || (name.endsWith(".pending")
                        && (name.startsWith("lifetime_") || !name.contains(currentMarker))));
    if (reports == null) return "";
    Arrays.sort(reports, Comparator.comparing(File::getName));
    StringBuilder combined = new StringBuilder();
    for (File report : reports) {
      // Once more than 1 MiB has been gathered, remaining files are left for a later read.
      if (combined.length() > 1024 * 1024) break;
      String text = readLimited(report, MAX_REPORT * 3 / 2);
      combined.append("\nRecovered diagnostic file: ").append(report.getName()).append('\n');
      combined.append(text);
      // Unreadable files are not marked, so acknowledgeReports will not delete them.
      if (!text.startsWith("unavailable: ")) delivered.add(report);
    }
    return combined.toString();
  }

  /**
   * Deletes only what the last readPendingReports returned; a second call in a row deletes
   * nothing.
   */
  public static synchronized void acknowledgeReports() {
    for (File report : delivered) report.delete();
    delivered.clear();
  }

  private static final class BroadcastEvent {
    final long sequence;
    /**
     * Uptime and thread id are taken on the tracing thread when the event is built.
     */
    final long uptime = SystemClock.uptimeMillis();
    final int tid = android.os.Process.myTid();
    final String source;
    final String phase;
    final int intentIdentity;
    final int queueDepth;
    final String action;

    BroadcastEvent(
        long sequence, String source, String phase, Intent intent, int queueDepth) {
      this.sequence = sequence;
      this.source = source;
      this.phase = phase;
      // Identity of the Intent object, not its contents; equal intents in different objects get
      // different values.
      intentIdentity = System.identityHashCode(intent);
      this.queueDepth = queueDepth;
      String value = intent.getAction();
      // Truncated to 160 characters, with CR and LF replaced, so each event stays on one snapshot
      // line.
      action =
          value == null
              ? "<none>"
              : value.substring(0, Math.min(value.length(), 160))
                  .replace('\r', ' ')
                  .replace('\n', ' ');
    }
  }
}
