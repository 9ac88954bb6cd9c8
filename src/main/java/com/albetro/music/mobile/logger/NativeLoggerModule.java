/*
 * Logs each line to Logcat at the named level, then appends it with a timestamp to one file shared
 * by all instances, whose path is set by the most recently constructed module. The other React
 * methods pass their arguments to a VisualRecoveryStore that each module creates for itself.
 * Because write is static, any code can call it without a module instance, and a lock on the class
 * serialises the file appends.
 */
package com.albetro.music.mobile.logger;

import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes log lines to Android's log and to files/logs/native.log, and gives JS the visual
 * recovery store's jobs.
 */
public final class NativeLoggerModule extends ReactContextBaseJavaModule {
  /**
   * Static and volatile so that the static write sees the path set by whichever constructor ran
   * last, without taking a lock.
   */
  private static volatile File logFile;

  private final VisualRecoveryStore recovery;

  public NativeLoggerModule(ReactApplicationContext context) {
    super(context);
    // The logs directory is not created here; write creates it with mkdirs before each append.
    logFile = new File(new File(context.getFilesDir(), "logs"), "native.log");
    recovery = new VisualRecoveryStore(context);
  }

  @Override
  public String getName() {
    return "NativeLogger";
  }

  /**
   * Also JS's write. Until a module exists there is no log file yet, and the line goes to
   * Android's log only.
   */
  @ReactMethod
  public static void write(String tag, String level, String message) {
    // A null level falls to the default branch and logs at info, but it still prints as "null" in
    // the file line.
    switch (level == null ? "" : level) {
      case "ERROR":
        Log.e(tag, message);
        break;
      case "WARN":
        Log.w(tag, message);
        break;
      case "DEBUG":
        Log.d(tag, message);
        break;
      default:
        Log.i(tag, message);
    }
    // Read into a local so that the null check and the append use the same path, even if a new
    // module resets the field in between.
    File file = logFile;
    if (file == null) return;
    // A new SimpleDateFormat is built on each call because the class is not thread-safe; it
    // formats in the default time zone.
    String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(new Date())
        + " " + level + " " + tag + ": " + message + "\n";
    // The class lock stops lines from concurrent writes in this process from interleaving in the
    // file.
    synchronized (NativeLoggerModule.class) {
      file.getParentFile().mkdirs();
      // Append mode means the file grows with every line, and nothing in this class trims it.
      try (FileOutputStream output = new FileOutputStream(file, true)) {
        output.write(line.getBytes(StandardCharsets.UTF_8));
      } catch (IOException error) {
        // A write failure is reported to Logcat only, where the line itself was already logged
        // above.
        Log.w("NativeLogger", "Could not write the log file", error);
      }
    }
  }

  /** Resolves false, without recording, when this effect already took the app down twice. */
  @ReactMethod
  public void beginEffectStart(String effectKey, String effectId, String attemptToken, Promise promise) {
    promise.resolve(recovery.beginRecovery(effectKey, effectId, attemptToken));
  }

  @ReactMethod
  public void finishEffectStart(String effectKey, String attemptToken, boolean success) {
    recovery.finishRecovery(effectKey, attemptToken, success);
  }

  @ReactMethod
  public void checkStartupFailures() {
    recovery.checkStartupFailures();
  }

  @ReactMethod
  public void getExitSummary(Promise promise) {
    promise.resolve(recovery.getExitSummary());
  }

  @ReactMethod
  public void clearExitSummary() {
    recovery.clearExitSummary();
  }

  @ReactMethod
  public void clearFailureCount(String effectKey, String effectId) {
    recovery.clearFailureCount(effectKey, effectId);
  }
}
