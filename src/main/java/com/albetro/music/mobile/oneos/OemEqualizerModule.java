/*
 * Exposes the head unit's own equalizer to React Native as the OemEqualizer module, and reaches
 * the vendor audio classes only by reflection. Each bridge method queues its work on one
 * background thread, and run turns the task's result or exception into a promise resolution or a
 * coded rejection. Writes go through change. It saves the pre-takeover state once per firmware
 * fingerprint in private SharedPreferences, sends the command, and polls until a read-back
 * confirms it, rolling back if that fails. OemEqualizerBackend wraps whichever interface create
 * picks, and restore later replays the saved record through the same kind of backend.
 */
package com.albetro.music.mobile.oneos;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

// 原车音效接口通过反射访问。
final class OemEqualizerModule extends ReactContextBaseJavaModule {
  /**
   * Package prefix that simple class names such as Audio, IEqualizer and IHarmanEqualizer are
   * appended to before loading.
   */
  private static final String AUDIO = "com.ecarx.xui.adaptapi.audio.audiofx.";
  /**
   * Backend tags are written into the recovery record and compared in change and restore, so
   * renaming them orphans records that are already stored.
   */
  private static final String GRAPHIC = "graphic";
  private static final String HARMAN = "harman";
  /**
   * The three-band interface is never asked for a band count, so the backend sizes its arrays from
   * this constant.
   */
  private static final int HARMAN_BAND_COUNT = 3;
  private static final int HARMAN_BAND_LOW = 1;
  /**
   * Setting id passed when probing band-level support on the three-band interface, used only when
   * the surround-level query is missing.
   */
  private static final int HARMAN_SETTING_BAND_LEVEL = 8195;
  // 原车 EQ 调用都在这个串行线程上执行。
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Application context that is handed to every OemEqualizerBackend.create call.
   */
  private final Context context;
  // 保存接管前的原车状态，供恢复使用。
  private final SharedPreferences saved;
  /**
   * Cached backend, created lazily by equalizer() and cleared by run after security or unexpected
   * failures so the next call rebuilds it; it is read and written only inside tasks on the worker
   * thread.
   */
  private OemEqualizerBackend equalizer;

  OemEqualizerModule(@NonNull ReactApplicationContext context) {
    super(context);
    this.context = context.getApplicationContext();
    // Holds two keys: original, a JSON record of backend, levels, preset and optional bass, and
    // firmware, the Build.FINGERPRINT at save time.
    saved = this.context.getSharedPreferences("lx_oem_equalizer", Context.MODE_PRIVATE);
  }

  @NonNull
  @Override
  public String getName() {
    return "OemEqualizer";
  }

  @Override
  public void invalidate() {
    // shutdown lets queued tasks finish, but any later run call gets RejectedExecutionException,
    // which rejects its promise.
    worker.shutdown();
    super.invalidate();
  }

  @ReactMethod
  public void snapshot(@NonNull Promise promise) {
    // 每次都从车机读取最新状态。
    run(promise, () -> {
      OemEqualizerBackend output = equalizer();
      return output.toWritableMap(output.readState());
    });
  }

  @ReactMethod
  public void setBand(final int index, final int level, @NonNull Promise promise) {
    run(promise, () -> {
      OemEqualizerBackend output = equalizer();
      // Range checks happen before change, so an invalid request never creates a recovery record;
      // with range {-12, 12} and 10 bands, index 10 or level 13 is rejected.
      if (index < 0 || index >= output.bandFrequencies.length
        || level < output.minLevel || level > output.maxLevel) {
        throw new IllegalArgumentException("超出原车 EQ 调节范围");
      }
      // The predicate holds only when the read-back shows exactly the requested level on that
      // band; change also tests it first to skip a write that is already in effect.
      return change(
        output,
        () -> output.setBandLevel(index, level),
        state -> state.bandLevels[index] == level
      );
    });
  }

  @ReactMethod
  public void usePreset(final int index, @NonNull Promise promise) {
    run(promise, () -> {
      OemEqualizerBackend output = equalizer();
      // The three-band backend has an empty preset list, so every index is rejected here for it.
      if (index < 0 || index >= output.presetNames.length) {
        throw new IllegalArgumentException("原车未提供此预设");
      }
      return change(
        output,
        () -> output.usePreset(index),
        state -> state.preset == index
      );
    });
  }

  @ReactMethod
  public void setBass(boolean enabled, @NonNull Promise promise) {
    run(promise, () -> {
      OemEqualizerBackend output = equalizer();
      if (!output.bassSupported) {
        throw new UnsupportedOperationException("当前车型未提供重低音开关");
      }
      // A null bassOn never equals the requested Boolean, so the predicate passes only on a real
      // read-back of the switch.
      return change(
        output,
        () -> output.setMaxBassOn(enabled),
        state -> Boolean.valueOf(enabled).equals(state.bassOn)
      );
    });
  }

  @ReactMethod
  public void restore(@NonNull Promise promise) {
    // Resolves null in every successful path, whether or not anything was restored.
    run(promise, () -> {
      String encoded = saved.getString("original", null);
      // With no record there is nothing to undo.
      if (encoded == null) return null;
      // 固件指纹变化后不再恢复旧数值，只清除记录。
      if (!Build.FINGERPRINT.equals(saved.getString("firmware", ""))) {
        if (!saved.edit().clear().commit()) {
          throw new IllegalStateException("无法清除原车 EQ 恢复记录");
        }
        return null;
      }

      JSONObject original = new JSONObject(encoded);
      // 恢复必须沿用接管时的接口。
      String backend = original.optString("backend", "graphic");
      // The cached backend is reused only when its tag matches; otherwise create gets the stored
      // tag, tries only that interface, and throws UnsupportedOperationException if it is
      // unavailable.
      OemEqualizerBackend output = equalizer != null && equalizer.backend.equals(backend)
        ? equalizer : OemEqualizerBackend.create(context, backend);
      JSONArray stored = original.getJSONArray("levels");
      // For example, a record of 10 levels against a 3-band backend fails here, and the record is
      // left in place for a later attempt.
      if (stored.length() != output.bandFrequencies.length) {
        throw new IllegalStateException("原车频段已变化，无法自动恢复");
      }

      int[] levels = new int[stored.length()];
      for (int i = 0; i < levels.length; i++) {
        // 清掉接管设置前确认这些数值仍在当前原车的可用范围内。
        int level = stored.getInt(i);
        if (level < output.minLevel || level > output.maxLevel) {
          throw new IllegalStateException("原车增益范围已变化，无法自动恢复");
        }
        levels[i] = level;
      }
      // applyState skips a stored preset that is outside the current list, and bass stays null
      // when the record had none, so only band levels are then confirmed.
      output.applyState(new EqualizerState(
        levels,
        original.getInt("preset"),
        original.has("bass") ? original.getBoolean("bass") : null
      ));
      // The record is cleared only after applyState confirmed the read-back; any exception above
      // leaves it stored.
      if (!saved.edit().clear().commit()) {
        throw new IllegalStateException("无法清除原车 EQ 恢复记录");
      }
      return null;
    });
  }

  /**
   * Catch order matters: ClassNotFoundException and SecurityException are matched before the broad
   * clause. Argument, state and unsupported errors pass their messages through, while anything
   * else gets a generic message and drops the cached backend.
   */
  private void run(@NonNull Promise promise, @NonNull Callable<?> task) {
    try {
      worker.execute(() -> {
        try {
          // EQ 调用在后台串行线程执行。
          promise.resolve(task.call());
        } catch (ClassNotFoundException ignored) {
          // 缺少厂商音效类时视为没有原车接口。
          promise.reject("OEM_EQ_UNAVAILABLE", "此设备没有原车音效接口");
        } catch (SecurityException ignored) {
          // 下次调用时重新创建原车接口。
          equalizer = null;
          promise.reject("OEM_EQ_PERMISSION", "原车系统未授予 LX 音效控制权限");
        } catch (IllegalArgumentException | IllegalStateException | UnsupportedOperationException error) {
          // 频段、厂商通道或重低音能力不匹配时给出明确提示。
          promise.reject("OEM_EQ_UNAVAILABLE", error.getMessage());
        } catch (Exception | LinkageError error) {
          // LinkageError is caught together with Exception, so a failure to link a reflectively
          // loaded class also rejects the promise instead of escaping the worker.
          equalizer = null;
          Log.w("LxOemEqualizer", "Vehicle audio interface unavailable", error);
          // 不把厂商内部异常直接暴露给用户，日志保留完整原因。
          promise.reject("OEM_EQ_UNAVAILABLE", "暂时无法读取原车音效，请重试");
        }
      });
    } catch (RejectedExecutionException ignored) {
      // Reached once invalidate has shut the executor down.
      promise.reject("OEM_EQ_UNAVAILABLE", "原车音效连接已关闭");
    }
  }

  @NonNull
  private OemEqualizerBackend equalizer() throws ClassNotFoundException, IllegalAccessException,
    NoSuchMethodException, InvocationTargetException {
    if (equalizer == null) {
      // A null preference tries graphic first, then the three-band interface; if create throws,
      // nothing is cached and the exception reaches run.
      equalizer = OemEqualizerBackend.create(context, null);
    }
    return equalizer;
  }

  @NonNull
  private WritableMap change(
    @NonNull OemEqualizerBackend output,
    @NonNull Callable<?> command,
    @NonNull Predicate<EqualizerState> complete
  ) throws Exception {
    // 修改前读取末次状态；后续步骤失败时保留恢复依据。
    EqualizerState before = output.readState();
    // Returns before saving or commanding, so a request that is already satisfied never creates a
    // recovery record.
    if (complete.test(before)) {
      return output.toWritableMap(before);
    }
    String current = saved.getString("original", null);
    // A record from the same firmware is kept unchanged; a record with a different fingerprint, or
    // no record, is replaced by the current pre-change state.
    if (current != null && Build.FINGERPRINT.equals(saved.getString("firmware", ""))) {
      String recorded = new JSONObject(current).optString("backend", "graphic");
      // The stored levels belong to the recorded backend, so changes on another backend are
      // refused until restore clears the record.
      if (!output.backend.equals(recorded)) {
        throw new IllegalStateException("请先切回 LX 均衡器，恢复此前的原车音效设置");
      }
    } else {
      JSONArray levels = new JSONArray();
      for (int level : before.bandLevels) levels.put(level);
      JSONObject record = new JSONObject()
        .put("backend", output.backend)
        .put("levels", levels)
        .put("preset", before.preset);
      // The bass key is omitted when unsupported, and restore then passes null.
      if (before.bassOn != null) record.put("bass", before.bassOn);
      // 同一固件只保存第一次接管前的真实状态，避免连续调节后覆盖原始值。
      if (!saved.edit()
        .putString("original", record.toString())
        .putString("firmware", Build.FINGERPRINT)
        .commit()) {
        throw new IllegalStateException("无法保存原车 EQ 设置");
      }
    }
    try {
      // 调用只表示命令已送达，等车机回读后再告诉界面同步成功。
      command.call();
      // waitForState throws IllegalStateException after seven unconfirmed reads, which enters the
      // rollback below.
      return output.toWritableMap(output.waitForState(complete));
    } catch (Exception | LinkageError error) {
      try {
        // 命令或回读失败时恢复接管前的状态。
        output.applyState(before);
      } catch (Exception | LinkageError restoreError) {
        Log.w("LxOemEqualizer", "Original equalizer state saved for recovery", restoreError);
        // The saved record still holds the original state, so restore can be retried; the first
        // error is replaced by this message.
        throw new IllegalStateException("原车未确认修改，切回 LX 前请重试恢复");
      }
      // After a successful rollback the first error is rethrown, so run reports the real cause.
      throw error;
    }
  }

  /**
   * Band count, level range, frequencies, presets and bass support are read once at construction
   * and reused until run clears the cached instance.
   */
  private static final class OemEqualizerBackend {
    /**
     * Interface class used for method lookup; target is the instance those methods are invoked on.
     */
    final Class<?> backendClass;
    final Object target;
    final String backend;
    final int minLevel;
    final int maxLevel;
    /**
     * Stays all zeros for the three-band backend, so toWritableMap sends each frequency as 0.
     */
    final int[] bandFrequencies;
    final String[] presetNames;
    final boolean bassSupported;

    private OemEqualizerBackend(
      @NonNull Object target,
      @NonNull Class<?> backendClass,
      @NonNull String backend
    ) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
      this.target = target;
      this.backendClass = backendClass;
      this.backend = backend;
      // 两条通道都从 getBandLevelRange 读取增益范围。
      boolean harman = HARMAN.equals(backend);
      int bands = harman ? HARMAN_BAND_COUNT
        : ((Number) invokeNoArg("getNumberOfBands")).intValue();
      short[] range = (short[]) invokeNoArg("getBandLevelRange");
      // Accepts 1 to 32 bands and a strictly increasing range that fits in a byte: {-12, 12}
      // passes, while {-1500, 1500} or {5, 5} throws.
      if (bands < 1 || bands > 32 || range == null || range.length < 2
        || range[0] < Byte.MIN_VALUE || range[1] > Byte.MAX_VALUE
        || range[0] >= range[1]) {
        throw new IllegalStateException("原车未返回有效的 EQ 频段或增益范围");
      }
      minLevel = range[0];
      maxLevel = range[1];
      bandFrequencies = new int[bands];
      if (harman) {
        // 三段接口只有段号和整数档位，不读取频点或预设。
        presetNames = new String[0];
        bassSupported = false;
        return;
      }

      for (short i = 0; i < bands; i++) {
        // 原车可能以毫赫兹返回中心频率。
        bandFrequencies[i] = ((Number) CarJarLoader.invokeMethod(
          backendClass.getMethod("getCenterFreq", short.class),
          target,
          i
        )).intValue();
      }
      // 预设数量按原车返回值减一计算，最多 32 个。
      presetNames = new String[Math.max(0, Math.min(
        32,
        ((Number) invokeNoArg("getNumberOfPresets")).intValue() - 1
      ))];
      // If getNumberOfPresets returns 11, the array holds 10 names at indices 0 to 9; a return of
      // 0 gives an empty list.
      for (short i = 0; i < presetNames.length; i++) {
        presetNames[i] = (String) CarJarLoader.invokeMethod(
          backendClass.getMethod("getPresetName", short.class),
          target,
          i
        );
      }

      // 探测重低音开关能力。
      boolean bass = false;
      try {
        // Any result other than Boolean.TRUE, including null, counts as unsupported.
        bass = Boolean.TRUE.equals(invokeNoArg("isMaxBassSupported"));
      } catch (NoSuchMethodException | UnsupportedOperationException ignored) {
        // 接口不提供时视为不支持重低音开关。
      }
      bassSupported = bass;
    }

    /**
     * A null preference tries both interfaces in order; a tag restricts the search to that one
     * interface and yields the shorter error message.
     */
    @NonNull
    static OemEqualizerBackend create(@NonNull Context context, String preferred)
      throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException,
      InvocationTargetException {
      // 通过反射加载原车音效类型。
      Class<?> audioClass = CarJarLoader.loadClass(context, AUDIO + "Audio");
      Object audio = CarJarLoader.invokeMethod(audioClass.getMethod("create", Context.class), null, context);
      // Thrown as IllegalStateException, so run passes this message to the caller.
      if (audio == null) throw new IllegalStateException("原车音效服务尚未就绪");

      // 优先使用图形均衡器，不可用时再尝试三段调节接口。
      String graphicError = "未提供";
      if (preferred == null || GRAPHIC.equals(preferred)) {
        try {
          Object eq = CarJarLoader.invokeMethod(audioClass.getMethod("getEqualizer"), audio);
          if (eq != null) {
            Class<?> interfaceClass = CarJarLoader.loadClass(context, AUDIO + "IEqualizer");
            Object status = CarJarLoader.invokeMethod(interfaceClass.getMethod("isEqualizerSupported"), eq);
            if (isActive(status)) {
              return new OemEqualizerBackend(eq, interfaceClass, GRAPHIC);
            }
            graphicError = describeStatus(status);
          }
        } catch (ClassNotFoundException | NoSuchMethodException | UnsupportedOperationException ignored) {
          // 缺少图形通道时继续访问第二条车机音效接口。
        }
      }

      String harmanError = "未提供";
      if (preferred == null || HARMAN.equals(preferred)) {
        try {
          Object harman = CarJarLoader.invokeMethod(audioClass.getMethod("getHarmanEqualizer"), audio);
          if (harman != null) {
            Class<?> interfaceClass = CarJarLoader.loadClass(context, AUDIO + "IHarmanEqualizer");
            // Null means supported; otherwise it holds the reason for the combined message.
            harmanError = probeHarmanSupport(audioClass, audio, interfaceClass, harman);
            if (harmanError == null) {
              return new OemEqualizerBackend(harman, interfaceClass, HARMAN);
            }
          }
        } catch (ClassNotFoundException | NoSuchMethodException | UnsupportedOperationException ignored) {
          // 两条通道都不可用时由下方返回合并后的不可用原因。
        }
      }
      // With a preferred tag, the per-interface reasons are not reported.
      if (preferred != null) {
        throw new UnsupportedOperationException("此前使用的原车音效接口暂不可用，请重新检测后恢复");
      }
      // The message carries both reasons, for example the describeStatus text for an inactive
      // graphic interface and the default text for a missing three-band getter.
      throw new UnsupportedOperationException("原车音效暂不可用（标准均衡器："
        + graphicError + "，三段调节：" + harmanError + "）");
    }

    @NonNull
    private static String describeStatus(Object status) {
      // Matches lowercase enum constant names; a non-enum status or an unknown name maps to the
      // no-status text.
      if (status instanceof Enum && ((Enum<?>) status).name() != null) {
        switch (((Enum<?>) status).name()) {
          case "notactive":
            return "未启用";
          case "notavailable":
            return "不支持";
          case "error":
            return "服务异常";
          default:
            return "无状态";
        }
      }
      return "无状态";
    }

    // 只有 active 状态视为可用。
    private static boolean isActive(Object status) {
      return status instanceof Enum && "active".equals(((Enum<?>) status).name());
    }

    // 先查询环绕声级别支持，缺少该接口时再查询 Harman 频段设置支持。
    private static String probeHarmanSupport(
      @NonNull Class<?> audioClass,
      @NonNull Object audio,
      @NonNull Class<?> harmanClass,
      @NonNull Object harman
    ) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
      try {
        // Only a failed method lookup or UnsupportedOperationException falls through to the second
        // query; if the method exists and returns anything but TRUE, the probe ends as
        // unsupported.
        Object support = CarJarLoader.invokeMethod(audioClass.getMethod("isSurroundSoundLevelSupported"), audio);
        return Boolean.TRUE.equals(support) ? null : "不支持";
      } catch (NoSuchMethodException | UnsupportedOperationException ignored) {
        // 缺少环绕声接口时改查 Harman 设置支持状态。
      }
      Object status = CarJarLoader.invokeMethod(
        harmanClass.getMethod("isHarmanSettingSupported", int.class),
        harman,
        HARMAN_SETTING_BAND_LEVEL
      );
      // Null signals support to create, and any other status becomes a reason string.
      return isActive(status) ? null : describeStatus(status);
    }

    // 调用目标接口上的无参方法。
    @NonNull
    private Object invokeNoArg(String method) throws IllegalAccessException,
      NoSuchMethodException, InvocationTargetException {
      return CarJarLoader.invokeMethod(backendClass.getMethod(method), target);
    }

    // 读取原车当前的频段、预设和重低音状态。
    @NonNull
    EqualizerState readState() throws IllegalAccessException, NoSuchMethodException,
      InvocationTargetException {
      // The three-band interface takes 1-based int band numbers and the graphic one 0-based
      // shorts, so band i is read as i + 1 or as i.
      boolean harman = HARMAN.equals(backend);
      int[] levels = new int[bandFrequencies.length];
      for (short i = 0; i < levels.length; i++) {
        // 车机给出的数值仍需要在这里再守一次，避免异常数据进入界面状态。
        int level = ((Number) (harman
          ? CarJarLoader.invokeMethod(
            backendClass.getMethod("getBandLevel", int.class),
            target,
            i + 1
          )
          : CarJarLoader.invokeMethod(
            backendClass.getMethod("getBandLevel", short.class),
            target,
            i
          ))).intValue();
        // Throws IllegalStateException, which also aborts any waitForState loop that is polling.
        if (level < minLevel || level > maxLevel) {
          throw new IllegalStateException("原车返回的 EQ 值超出范围");
        }
        levels[i] = level;
      }
      // 三段接口没有预设，用 -1 表示。
      int preset = harman
        ? -1
        : ((Number) invokeNoArg("getCurrentPreset")).intValue();
      return new EqualizerState(
        levels,
        preset,
        bassSupported ? (Boolean) invokeNoArg("isMaxBassOn") : null
      );
    }

    // 恢复到给定状态，切换预设后重新回读段值。
    void applyState(@NonNull EqualizerState target)
      throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
      // Band writes are compared against the read-back taken after any preset switch, so bands the
      // preset already set are not written again.
      EqualizerState current = readState();
      // 先切换预设并等待车机确认。
      if (target.preset >= 0 && target.preset < presetNames.length
        && current.preset != target.preset) {
        usePreset(target.preset);
        current = waitForState(state -> isSamePreset(target, state));
      }
      for (int band = 0; band < target.bandLevels.length; band++) {
        // 只写回有变化的频段。
        if (current.bandLevels[band] != target.bandLevels[band]) {
          setBandLevel(band, target.bandLevels[band]);
        }
      }
      // A null target leaves the bass switch untouched.
      if (target.bassOn != null && !target.bassOn.equals(current.bassOn)) {
        setMaxBassOn(target.bassOn);
      }
      // The final confirmation ignores the preset, which was confirmed separately above.
      waitForState(state -> isSameState(target, state));
    }

    // 命令只是投递给车机；界面需要根据回读结果更新，不能直接假设成功。
    Object setBandLevel(int band, int level)
      throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
      // Levels arrive range-checked within byte bounds, so the short cast keeps their value; the
      // three-band band number is shifted to 1-based to match readState.
      return HARMAN.equals(backend)
        ? CarJarLoader.invokeMethod(
          backendClass.getMethod("setBandLevel", int.class, short.class),
          target,
          band + 1,
          (short) level
        ) : CarJarLoader.invokeMethod(
          backendClass.getMethod("setBandLevel", short.class, short.class),
          target,
          (short) band,
          (short) level
        );
    }

    Object usePreset(int preset) throws IllegalAccessException, NoSuchMethodException,
      InvocationTargetException {
      // Only the graphic backend reaches this, because both callers require an index below
      // presetNames.length, which is 0 for the three-band backend.
      return CarJarLoader.invokeMethod(
        backendClass.getMethod("usePreset", short.class),
        target,
        (short) preset
      );
    }

    Object setMaxBassOn(boolean enabled)
      throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
      return CarJarLoader.invokeMethod(backendClass.getMethod("setMaxBassOn", boolean.class), target, enabled);
    }

    // 把状态转换成传给 JS 的结构。
    WritableMap toWritableMap(@NonNull EqualizerState state) {
      WritableArray bands = Arguments.createArray();
      // Values above 192000 are treated as millihertz: a maximum of 16000000 gives divisor 1000
      // and 16000.0, while 16000 keeps divisor 1; an empty array gives 0 and divisor 1.
      int frequencyDivisor = Arrays.stream(bandFrequencies).max().orElse(0) > 192000 ? 1000 : 1;
      for (int i = 0; i < bandFrequencies.length; i++) {
        WritableMap item = Arguments.createMap();
        item.putDouble("frequency", bandFrequencies[i] / (double) frequencyDivisor);
        item.putInt("level", state.bandLevels[i]);
        bands.pushMap(item);
      }
      WritableArray presets = Arguments.createArray();
      for (String preset : presetNames) presets.pushString(preset);

      WritableMap result = Arguments.createMap();
      result.putString("backend", backend);
      result.putArray("bands", bands);
      result.putInt("minimum", minLevel);
      result.putInt("maximum", maxLevel);
      result.putArray("presets", presets);
      // The three-band backend always reports -1 here.
      result.putInt("preset", state.preset);
      // The bass key is absent when the switch is unsupported.
      if (state.bassOn != null) result.putBoolean("bass", state.bassOn);
      return result;
    }

    private static boolean isSamePreset(EqualizerState target, EqualizerState current) {
      return current.preset == target.preset;
    }

    private static boolean isSameState(EqualizerState target, EqualizerState current) {
      // Preset is deliberately left out; applyState confirms it separately through isSamePreset.
      return Arrays.equals(current.bandLevels, target.bandLevels)
        && Objects.equals(current.bassOn, target.bassOn);
    }

    // 原车可能稍后才生效，短时间内多次回读避免误报修改失败。
    @NonNull
    EqualizerState waitForState(@NonNull Predicate<EqualizerState> accepted)
      throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
      // Up to seven reads with six 75 ms sleeps between them, so a failure comes after at least
      // 450 ms of waiting plus read time.
      for (int attempt = 0; attempt < 7; attempt += 1) {
        EqualizerState state = readState();
        if (accepted.test(state)) return state;
        if (attempt < 6) SystemClock.sleep(75L);
      }
      throw new IllegalStateException("原车音效服务未确认修改");
    }
  }

  // 一次原车回读得到的完整状态。
  private static final class EqualizerState {
    /**
     * bassOn null means the backend reported no bass switch; the levels array is kept as passed,
     * not copied.
     */
    final int[] bandLevels;
    final int preset;
    final Boolean bassOn;

    EqualizerState(@NonNull int[] bandLevels, int preset, Boolean bassOn) {
      this.bandLevels = bandLevels;
      this.preset = preset;
      this.bassOn = bassOn;
    }
  }
}
