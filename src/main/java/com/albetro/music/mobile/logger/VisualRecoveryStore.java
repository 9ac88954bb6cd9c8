/*
 * Guards startup of the "player" and "immersive" visual effects against repeated process deaths. A
 * caller opens an attempt with beginRecovery, which stores the effect id, token, start time and
 * pid under the effect key, and closes it with finishRecovery. An attempt still pending when its
 * process dies within 20 seconds counts as a failure. That is detected later from the system exit
 * history, or in the live process through checkStartupFailures. Once an effect id has two counted
 * failures it is refused until a success or clearFailureCount resets it.
 */
package com.albetro.music.mobile.logger;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import java.util.Date;
import java.util.List;

/**
 * Tracks visual effect startups and counts the ones that take the process down
 * shortly after they were started.
 */
final class VisualRecoveryStore {
  /**
   * Key prefixes scanned for pending attempts; an effect key outside this list can be begun but is
   * never counted as failed.
   */
  private static final String[] effectNames = {"player", "immersive"};

  private final SharedPreferences prefs;
  private final Context context;
  /**
   * Per-instance flag so the exit history is read at most once; it is set before the SDK check, so
   * older devices skip later calls too.
   */
  private boolean historyChecked;

  VisualRecoveryStore(Context context) {
    this.context = context;
    prefs = context.getSharedPreferences("visual-recovery", Context.MODE_PRIVATE);
  }

  /**
   * Returns false without recording anything once the id has two counted failures. Otherwise it
   * returns whether the synchronous commit succeeded, so the record is on disk before the effect
   * can take the process down. Reading exit history first lets failures from the previous run
   * count toward the limit.
   */
  synchronized boolean beginRecovery(String effectKey, String effectId, String attemptToken) {
    checkExitHistory();
    int failures = prefs.getInt(failureKey(effectKey, effectId), 0);
    if (failures >= 2) return false;
    return prefs
        .edit()
        .putString(effectKey + ".effect", effectId)
        .putString(effectKey + ".token", attemptToken)
        .putLong(effectKey + ".started", System.currentTimeMillis())
        .putInt(effectKey + ".pid", Process.myPid())
        .commit();
  }

  synchronized void checkExitHistory() {
    if (historyChecked) return;
    historyChecked = true;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
    try {
      ActivityManager am = context.getSystemService(ActivityManager.class);
      if (am == null) return;
      long lastTimestamp = prefs.getLong("exit.timestamp", 0L);
      // Exit records come newest first, at most 16; the stored timestamp marks the newest one
      // already handled.
      List<ApplicationExitInfo> items =
          am.getHistoricalProcessExitReasons(null, 0, 16);
      Editor editor = prefs.edit();
      // Only the first exit of this app newer than the last one seen is handled.
      for (ApplicationExitInfo item : items) {
        if (!context.getPackageName().equals(item.getProcessName())) continue;
        if (item.getTimestamp() <= lastTimestamp) continue;
        String reason = describeExitReason(item.getReason());
        // The timestamp advances even for reasons describeExitReason ignores, so an ordinary exit
        // is not reread as new next time.
        editor.putLong("exit.timestamp", item.getTimestamp());
        if (reason != null) {
          String summary =
              "上次异常退出："
                  + reason
                  + "，PID "
                  + item.getPid()
                  + "，"
                  + new Date(item.getTimestamp());
          NativeLoggerModule.write("recovery", "ERROR", summary);
          editor.putString("exit.summary", summary);
          for (String effectKey : effectNames) {
            String effectId = prefs.getString(effectKey + ".effect", "");
            long started = prefs.getLong(effectKey + ".started", 0L);
            // Counts only when the exit hit the same pid that began the attempt, 0 to 20 000 ms
            // after it started; e.g. started at t, an exit at t+15 s counts and one at t+25 s does
            // not.
            if (!effectId.isEmpty()
                && item.getPid() == prefs.getInt(effectKey + ".pid", 0)
                && item.getTimestamp() >= started
                && item.getTimestamp() - started <= 20_000L) {
              recordStartupFailure(editor, effectKey, effectId);
              editor.remove(effectKey + ".token").remove(effectKey + ".effect");
            }
          }
        }
        editor.apply();
        break;
      }
    } catch (RuntimeException error) {
      Log.w("VisualRecovery", "Unable to read process exit history", error);
    }
  }

  synchronized void clearExitSummary() {
    checkExitHistory();
    prefs.edit().remove("exit.summary").apply();
  }

  synchronized void finishRecovery(String effectKey, String attemptToken, boolean success) {
    String token = prefs.getString(effectKey + ".token", "");
    // A stale or mismatched token leaves the newer pending attempt untouched.
    if (!attemptToken.equals(token)) return;
    String effectId = prefs.getString(effectKey + ".effect", "");
    Editor editor = prefs.edit().remove(effectKey + ".token").remove(effectKey + ".effect");
    // Only success resets the count; a failed finish clears the pending attempt without adding a
    // failure.
    if (success) editor.remove(failureKey(effectKey, effectId));
    editor.apply();
  }

  /**
   * Same 20-second window as the exit check, applied to the live process; elapsed >= 0 skips start
   * times later than now. Commits synchronously so the new counts persist even if the process dies
   * right after.
   */
  synchronized void checkStartupFailures() {
    Editor editor = prefs.edit();
    for (String effectKey : effectNames) {
      String effectId = prefs.getString(effectKey + ".effect", "");
      long elapsed = System.currentTimeMillis() - prefs.getLong(effectKey + ".started", 0L);
      if (!effectId.isEmpty()
          && elapsed >= 0
          && elapsed <= 20_000L
          && prefs.getInt(effectKey + ".pid", 0) == Process.myPid()) {
        recordStartupFailure(editor, effectKey, effectId);
        editor.remove(effectKey + ".token").remove(effectKey + ".effect");
      }
    }
    editor.commit();
  }

  synchronized String getExitSummary() {
    checkExitHistory();
    return prefs.getString("exit.summary", "");
  }

  synchronized void clearFailureCount(String effectKey, String effectId) {
    prefs.edit().remove(failureKey(effectKey, effectId)).apply();
  }

  private String failureKey(String effectKey, String effectId) {
    return effectKey + ".failure." + effectId;
  }

  private void recordStartupFailure(Editor editor, String effectKey, String effectId) {
    String key = failureKey(effectKey, effectId);
    // Increments from the stored count; the caller's editor decides when the new value is written.
    int failures = prefs.getInt(key, 0) + 1;
    editor.putInt(key, failures);
    NativeLoggerModule.write(
        "recovery",
        "WARN",
        effectKey + " effect=" + effectId + " startup failures=" + failures);
  }

  /**
   * Returns null for any other reason, which leaves no summary and counts no failure.
   */
  private static String describeExitReason(int reason) {
    switch (reason) {
      case ApplicationExitInfo.REASON_ANR:
        return "应用无响应（ANR）";
      case ApplicationExitInfo.REASON_CRASH:
        return "Java 崩溃";
      case ApplicationExitInfo.REASON_CRASH_NATIVE:
        return "Native 崩溃";
      case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
        return "启动失败";
      default:
        return null;
    }
  }
}
