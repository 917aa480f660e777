/*
 * Checks LauncherCrashDiagnostics end to end in one Robolectric process that plays several.
 * newProcess changes the pid and clears the class's static state. install runs the diagnostics and
 * waits for its background recovery thread. The tests cover three cases: a Java crash report with
 * checkpoints, broadcast and native-lifetime traces; a native crash of an earlier pid, recovered
 * once from ApplicationExitInfo; and which files a read delivers and an acknowledge deletes.
 */
package com.quadero.mediacontrcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class LauncherCrashDiagnosticsTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The directory that holds report files; the third test drops files into it by hand.
   */
  private final File dir = new File(app.getFilesDir(), "launcher-crash-diagnostics");
  /**
   * Throwables that the diagnostics handler passes on to the handler it found installed.
   */
  private final List<Throwable> chained = new ArrayList<>();
  private Thread.UncaughtExceptionHandler original;

  @Before
  public void start() throws Exception {
    original = Thread.getDefaultUncaughtExceptionHandler();
    // Installed before install() so the diagnostics chain to this recorder rather than to the
    // runner's own handler, and chained calls can be counted; restore puts the saved handler back.
    Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> chained.add(throwable));
    newProcess(100);
  }

  @After
  public void restore() {
    Thread.setDefaultUncaughtExceptionHandler(original);
  }

  /** The class's state lives as long as its process; the sandbox keeps it between tests. */
  private static void newProcess(int pid) throws Exception {
    ShadowProcess.setPid(pid);
    // Resetting installed lets install run again as in a fresh process; without it a later install
    // in the same test would return at once.
    Field installed = LauncherCrashDiagnostics.class.getDeclaredField("installed");
    installed.setAccessible(true);
    installed.setBoolean(null, false);
    for (String name : new String[] {"crashing", "checkpoints"}) {
      Field field = LauncherCrashDiagnostics.class.getDeclaredField(name);
      field.setAccessible(true);
      Object value = field.get(null);
      // checkpoints is a Map and crashing an AtomicBoolean, and each is reset in place, keeping
      // the object the class already refers to.
      if (value instanceof Map) ((Map<?, ?>) value).clear();
      else ((AtomicBoolean) value).set(false);
    }
  }

  /** Installs and waits for the background recovery the install starts. */
  private void install() throws Exception {
    LauncherCrashDiagnostics.install(app);
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      // Joining ensures the recovered files exist before the test reads them; if no such thread
      // exists the loop does nothing.
      if (thread.getName().equals("CronyNativeExitRecovery")) thread.join(10_000);
    }
  }

  private static int count(String text, String part) {
    // The limit -1 keeps trailing empty pieces, so "xA" split on "A" gives ["x", ""] and a count
    // of 1, where the default limit would give 0.
    return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
  }

  @Test
  public void uncaughtExceptionWritesOneReportThenRunsEarlierHandler() throws Exception {
    // Events recorded before install must not reach the report, as the last asserts check.
    LauncherCrashDiagnostics.checkpoint("too early");
    LauncherCrashDiagnostics.traceBroadcast("early", "receive", new Intent("early.ACTION"), 1);
    install();
    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    // A second install keeps the same handler instead of wrapping itself again.
    install();
    assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
    long bridge = NativeLifetimeTrace.create("GattBridge");
    NativeLifetimeTrace.event(bridge, "release");
    Thread render = new Thread(() -> LauncherCrashDiagnostics.checkpoint("render frame"), "render");
    render.start();
    render.join();
    LauncherCrashDiagnostics.traceBroadcast("media", "receive", new Intent("car.MEDIA"), 3);
    LauncherCrashDiagnostics.traceBroadcast("media", "done", new Intent(), -1);

    IllegalStateException boom = new IllegalStateException("boom");
    // Both exceptions are chained, but only the first yields a report: there is one file and
    // "later" never appears.
    handler.uncaughtException(Thread.currentThread(), boom);
    handler.uncaughtException(Thread.currentThread(), new RuntimeException("later"));
    assertEquals(2, chained.size());
    assertSame(boom, chained.get(0));

    String reports = LauncherCrashDiagnostics.readPendingReports();
    assertEquals(1, count(reports, "Recovered diagnostic file: "));
    assertEquals(1, count(reports, "===== LauncherCrashDiagnostics launcher-crash-diag-v6 JAVA_FATAL"));
    for (String part : new String[] {
        "\npid=100 package=" + app.getPackageName() + " version=",
        "java.lang.IllegalStateException: boom",
        "action=car.MEDIA waiting=3\n", "phase=done action=<none>\n",
        "id=" + bridge + " ", "GattBridge.create\n", " release\n",
        "stage=diagnostics installed launcher-crash-diag-v6\n",
        " name=render uptime=", "stage=render frame\n",
        "\"" + Thread.currentThread().getName() + "\" javaId=",
        "--- /proc/self/maps ---", "===== End LauncherCrashDiagnostics ====="}) {
      assertTrue(part, reports.contains(part));
    }
    assertFalse(reports.contains("too early") || reports.contains("early.ACTION"));
    assertFalse(reports.contains("later"));
  }

  @Test
  public void nativeCrashOfEarlierProcessIsReportedOnce() throws Exception {
    install();
    // Tombstone fields 5, 6 and 14 become pid 100, faultTid 101 and the abort message in the
    // summary checked below.
    byte[] tombstone = TombstoneSummaryTest.msg(5, 100, 6, 101, 14, "abort");
    long crashed = 4_000_000_000_000L;
    // The crash is recorded against pid 100 while recovery runs as pid 200, so it counts as an
    // earlier process's exit.
    newProcess(200);
    ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
    shadowOf(manager).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
        .setPid(100).setTimestamp(crashed).setReason(ApplicationExitInfo.REASON_CRASH_NATIVE)
        .setTraceInputStream(new ByteArrayInputStream(tombstone)).build());
    // An ANR of another pid, 5 ms later, is not reported but still moves the stored timestamp
    // forward.
    shadowOf(manager).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
        .setPid(150).setTimestamp(crashed + 5).setReason(ApplicationExitInfo.REASON_ANR).build());
    install();

    String reports = LauncherCrashDiagnostics.readPendingReports();
    assertEquals(1, count(reports, "Recovered diagnostic file: "));
    for (String part : new String[] {
        "Recovered diagnostic file: native_exit_" + crashed + "_100.txt\nNATIVE_EXIT",
        "Original crashed process identity ---\npid=100 package=",
        "Recovery process identity (not the crashed build) ---\npid=200 package=",
        "--- Android native tombstone summary ---\npid=100 faultTid=101 ",
        "abortMessage=abort\n",
        "nativeTraceBase64=" + Base64.getEncoder().encodeToString(tombstone) + "\n"}) {
      assertTrue(part, reports.contains(part));
    }
    // The stored timestamp is the newest exit seen, crashed + 5, so later recoveries skip both
    // exits.
    assertEquals(crashed + 5,
        app.getSharedPreferences("crony-native-exits", 0).getLong("timestamp", 0));
    LauncherCrashDiagnostics.acknowledgeReports();

    // A third process after acknowledge finds nothing: the exit is not recovered again and no file
    // is left behind.
    newProcess(300);
    install();
    assertEquals("", LauncherCrashDiagnostics.readPendingReports());
  }

  @Test
  public void deliversOtherProcessesFilesAndAcknowledgesOnlyThose() throws Exception {
    install();
    // a_7_1 carries pid 7 and b.txt no pid, so both are delivered; a_100_1 carries the current pid
    // and is held back, while lifetime_100_1 is delivered despite it.
    for (String name : new String[] {"a_7_1.pending", "a_100_1.pending", "lifetime_100_1.pending", "b.txt"}) {
      Files.writeString(new File(dir, name).toPath(), name);
    }
    String reports = LauncherCrashDiagnostics.readPendingReports();
    assertTrue(reports.contains("file: a_7_1.pending\na_7_1.pending"));
    assertTrue(reports.contains("file: b.txt\nb.txt"));
    assertTrue(reports.contains("file: lifetime_100_1.pending\n"));
    assertFalse(reports.contains("a_100_1"));
    // c.txt appears after the read, so acknowledge leaves it; only files the read delivered are
    // deleted.
    Files.writeString(new File(dir, "c.txt").toPath(), "c");
    LauncherCrashDiagnostics.acknowledgeReports();
    for (String name : new String[] {"a_7_1.pending", "lifetime_100_1.pending", "b.txt"}) {
      assertFalse(name, new File(dir, name).exists());
    }
    assertTrue(new File(dir, "a_100_1.pending").exists() && new File(dir, "c.txt").exists());
  }
}
