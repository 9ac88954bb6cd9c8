/*
 * Works out which radio features the head unit offers from several inputs: installed and enabled
 * system packages, an exact version of one widget package, a vehicle-type lookup through a
 * reflectively loaded class, and whether network radio playback was reported. The public calls
 * refresh detection at most every 15 seconds. writeCapabilities combines the cached results with
 * the caller's flags into tuner, networkRadio and networkRadioBrowser booleans plus an optional
 * vehicle model.
 */
package com.albetro.music.mobile.oneos;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import com.facebook.react.bridge.WritableMap;

import java.lang.reflect.Method;

/**
 * Detects the head unit's radio capabilities from installed system packages, the
 * vehicle SDK and whether network radio playback has been seen.
 */
final class CarCapabilities {
    private final Context context;

    private String vehicleType;
    private boolean radioServiceInstalled;
    private boolean networkRadioInstalled;
    private boolean mediaWidgetCompatible;
    private boolean playerAppAvailable;
    private boolean radioStateLatched;
    private long lastRefreshTime;

    CarCapabilities(Context context) {
        this.context = context;
    }

    /**
     * Returns the first launch intent found among three packages in the order below, or null when
     * none resolves; only the first gets the jumpView extra.
     */
    Intent buildPlayerLaunchIntent() {
        PackageManager packageManager = context.getPackageManager();
        // Prefer WeCarFlow opened at its radio view, then EDOG, then Yunting.
        Intent intent = packageManager.getLaunchIntentForPackage("com.tencent.wecarflow");
        if (intent != null) return intent.putExtra("jumpView", "yunting");

        intent = packageManager.getLaunchIntentForPackage("com.edog.car");
        return intent == null
                ? packageManager.getLaunchIntentForPackage("com.geely.yunting")
                : intent;
    }

    boolean isMediaWidgetCompatible() {
        refreshDetection();
        return mediaWidgetCompatible;
    }

    void writeCapabilities(WritableMap result, boolean tunerPlaybackActive,
                           boolean networkRadioPlaybackSeen) {
        refreshDetection();
        // Once any call reports network radio playback, the latch stays set for this object's
        // lifetime.
        radioStateLatched |= networkRadioPlaybackSeen;
        // A compatible media widget turns the tuner off and forces networkRadio on. For example,
        // with the radio service and a network radio package both present, an incompatible widget
        // and no latch, tuner is true and networkRadio false, because the installed package only
        // counts when no tuner is reported.
        boolean tuner = (radioServiceInstalled || tunerPlaybackActive) && !mediaWidgetCompatible;
        boolean networkRadio = mediaWidgetCompatible
                || radioStateLatched
                || (networkRadioInstalled && !tuner);
        result.putBoolean("tuner", tuner);
        result.putBoolean("networkRadio", networkRadio);
        // The browser flag also needs a launch intent from buildPlayerLaunchIntent.
        result.putBoolean("networkRadioBrowser", networkRadio && playerAppAvailable);
        if (vehicleType != null) result.putString("vehicleModel", vehicleType);
    }

    private void refreshDetection() {
        long now = SystemClock.elapsedRealtime();
        // lastRefreshTime holds the earliest next detection time; its initial 0 lets the first
        // call detect at once, and elapsedRealtime never goes backwards.
        if (now < lastRefreshTime) return;
        // Re-detect at most every 15 seconds.
        lastRefreshTime = now + 15_000L;

        radioServiceInstalled = isPackageEnabled("com.geely.radio.service");
        networkRadioInstalled = isPackageEnabled("com.geely.yunting") || isPackageEnabled("com.edog.car");
        // Reset first, so a missing package or failed lookup leaves it false; only an exact
        // versionName match sets it.
        mediaWidgetCompatible = false;
        if (isPackageEnabled("com.geely.mediawidget")) {
            try {
                mediaWidgetCompatible = "1.0.20260509G(5d)".equals(context.getPackageManager()
                        .getPackageInfo("com.geely.mediawidget", 0).versionName);
            } catch (PackageManager.NameNotFoundException | SecurityException ignored) {}
        }
        playerAppAvailable = buildPlayerLaunchIntent() != null;
        detectVehicleType();
    }

    private boolean isPackageEnabled(String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            // Only enabled packages that are system apps or updated system apps count, and a
            // missing or unreadable package counts as not enabled.
            return info.enabled && (info.flags & (ApplicationInfo.FLAG_SYSTEM
                    | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        } catch (PackageManager.NameNotFoundException | SecurityException ignored) {
            return false;
        }
    }

    private void detectVehicleType() {
        try {
            Class<?> deviceClass = CarJarLoader.loadClass(context,
                    "com.ecarx.xui.adaptapi.device.Device");
            Method create = deviceClass.getMethod("create", Context.class);
            Object device = CarJarLoader.invokeMethod(create, null, context);
            // A successful call can set vehicleType back to null, while a thrown error keeps the
            // previous value.
            vehicleType = readStringResult(deviceClass, device, "getVehicleType");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // The vehicle adaptation library is not available on this device.
        }
        // Falls back to Build.MODEL on devices declaring the automotive feature, unless the model
        // reads unknown.
        if (vehicleType == null && context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_AUTOMOTIVE) && !"unknown".equals(Build.MODEL)) {
            vehicleType = Build.MODEL;
        }
    }

    private static String readStringResult(Class<?> targetClass, Object instance,
                                           String methodName) {
        try {
            Method method = targetClass.getMethod(methodName);
            Object result = CarJarLoader.invokeMethod(method, instance);
            if (!(result instanceof String)) return null;
            String text = ((String) result).trim();
            // Empty text, "-1" and any casing of unknown all count as no answer.
            if (text.isEmpty() || "-1".equals(text) || "unknown".equalsIgnoreCase(text)) return null;
            return text;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }
}
