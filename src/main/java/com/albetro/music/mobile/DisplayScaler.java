/*
 * Rescales the app's display density from the device's smallest screen side and a factor the user
 * picks. scaleConfiguration turns the configuration's dp sizes back into pixels, asks
 * computeDensityDpi for a new density, and re-expresses the sizes in dp at that density.
 * applyConfiguration pushes the result into the activity's and application's resources, and
 * createScaledContext wraps it in a new context. The factor is kept in shared preferences and
 * cached in a static field, and setScale clears the cache so the next getScale reads it again.
 */
package com.albetro.music.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.view.WindowManager;

public abstract class DisplayScaler {
  /**
   * Inclusive bounds that isValidScale enforces for both stored and newly set factors.
   */
  private static final double minimum = .85;
  private static final double maximum = 1.3;
  /**
   * Factor used when nothing valid is stored or the read fails.
   */
  private static final float initialScale = 1f;
  /**
   * NaN marks the factor as not yet read. getScale fills it from preferences, and later calls
   * reuse it until setScale stores a new one.
   */
  private static volatile float scale = Float.NaN;
  static Configuration scaleConfiguration(Context context, Configuration configuration) {
    var next = new Configuration(configuration);
    var oldDensity = configuration.densityDpi;
    var systemDensity = Resources.getSystem().getDisplayMetrics().densityDpi;
    // If either density is unknown (zero), the copy is returned with its original values.
    if (oldDensity > 0 && systemDensity > 0) {
      // Converts dp back to pixels at the old density, for example 411dp at 420 dpi is 411 × 420 /
      // 160 ≈ 1079 px.
      var width = configuration.screenWidthDp * oldDensity / 160f;
      var height = configuration.screenHeightDp * oldDensity / 160f;
      var smallest = configuration.smallestScreenWidthDp * oldDensity / 160f;
      // On API 30 and later, an Activity's window bounds in pixels replace the derived sizes, and
      // the shorter side becomes the smallest width.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && context instanceof Activity) {
        var bounds = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
            .getCurrentWindowMetrics().getBounds();
        width = bounds.width();
        height = bounds.height();
        smallest = Math.min(width, height);
      }
      if (smallest <= 0) smallest = Math.min(width, height);
      // Pixels times 160, so dividing by the new density below yields the smallest width in dp.
      var dp = smallest * 160f;
      var factor = getScale(context);
      var densityDpi = computeDensityDpi(systemDensity, smallest, factor);
      next.densityDpi = densityDpi;
      next.screenWidthDp = Math.round(width * 160f / densityDpi);
      next.screenHeightDp = Math.round(height * 160f / densityDpi);
      next.smallestScreenWidthDp = Math.round(dp / densityDpi);
    }
    return next;
  }
  // Aims at a 720dp smallest width, bounded between the system density and 1.8 times it,
  // then applies the user's scale factor.
  static int computeDensityDpi(int systemDensity, float smallest, float factor) {
    // Worked example: a density of 440 and a smallest side of 1080 px give min(792, 240) = 240,
    // which the max raises back to 440. A 2560 px side gives 569, and a factor of 1.3 turns that
    // into 740.
    var clamped = Math.min(Math.round(systemDensity * 1.8f), Math.round(smallest * 160f / 720f));
    var dual = Math.max(systemDensity, clamped);
    return Math.max(1, Math.round(dual * factor));
  }
  static Configuration applyConfiguration(Activity activity, Configuration configuration) {
    var next = scaleConfiguration(activity, configuration);
    // Both resource objects are updated so that views built from either one see the same density.
    activity.getResources().updateConfiguration(next, null);
    activity.getApplication().getResources().updateConfiguration(next, null);
    return next;
  }
  /**
   * Concurrent first calls may each read preferences, but they store the same value.
   */
  public static float getScale(Context context) {
    var current = scale;
    if (Float.isNaN(current)) {
      current = loadScale(context);
      scale = current;
    }
    return current;
  }
  /**
   * Out-of-range values throw instead of being stored. commit writes synchronously and reports
   * whether the write succeeded; the cached factor is dropped so getScale reads the stored one.
   */
  public static boolean setScale(Context context, double value) {
    if (!isValidScale(value)) throw new IllegalArgumentException("Invalid display scale");
    var saved = context.getSharedPreferences("lx_display", Context.MODE_PRIVATE)
        .edit()
        .putFloat("scale", (float) value)
        .commit();
    scale = Float.NaN;
    return saved;
  }
  public static float loadScale(Context context) {
    try {
      var value = context.getSharedPreferences("lx_display", Context.MODE_PRIVATE)
          .getFloat("scale", initialScale);
      // A stored value outside the range falls back to 1. A key written with a different type
      // makes getFloat throw ClassCastException, which the catch also maps to 1.
      return isValidScale(value) ? value : initialScale;
    } catch (RuntimeException error) {
      return initialScale;
    }
  }
  public static boolean isValidScale(double value) {
    return Double.isFinite(value) && value >= minimum && value <= maximum;
  }
  /**
   * Builds a separate context with the scaled configuration and leaves the given context's
   * resources unchanged.
   */
  static Context createScaledContext(Context context) {
    return context.createConfigurationContext(
      scaleConfiguration(context, context.getResources().getConfiguration())
    );
  }
}
