/*
 * Each island setter called from JS is posted to a main-thread Handler rather than run on the
 * calling thread, and MiniPlayerService state changes and app resumes likewise post refreshIsland.
 * The island reports the user's actions by calling emit, which forwards them as device events only
 * while a React instance is active. invalidate undoes the constructor's registrations and posts a
 * final inactive state to the island. addListener and removeListeners are empty.
 */
package com.albetro.music.mobile.miniplayer;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Drives the playback island and the mini player service from JS, and sends the island's actions
 * back as device events. The island is touched on the main thread only.
 */
public final class MiniPlayerModule extends ReactContextBaseJavaModule
        implements MiniPlayerEmitter, LifecycleEventListener {
    private final ReactApplicationContext context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final PlaybackIsland island;

    public MiniPlayerModule(ReactApplicationContext context) {
        super(context);
        this.context = context;
        island = new PlaybackIsland(context, this);
        // The service keeps only one listener, so the newest module replaces any earlier one; the
        // post keeps the refresh on the main thread wherever the callback runs.
        MiniPlayerService.setStateListener(() -> main.post(island::refreshIsland));
        context.addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
        return "MiniPlayer";
    }

    @Override
    public void emit(String eventName, WritableMap event) {
        // With no active React instance, the event is dropped rather than queued.
        if (!context.hasActiveReactInstance()) return;
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, event);
    }

    @ReactMethod
    public void setTrackInfo(String title, String subtitle, String coverUrl) {
        main.post(() -> island.setTrackInfo(title, subtitle, coverUrl));
    }

    @ReactMethod
    public void setActiveState(boolean active, boolean overlayEnabled) {
        main.post(() -> island.setActiveState(active, overlayEnabled));
    }

    @ReactMethod
    public void setOverlayEnabled(boolean enabled) {
        main.post(() -> island.setOverlayEnabled(enabled));
    }

    @ReactMethod
    public void setMediaReady(boolean ready) {
        main.post(() -> island.setMediaReady(ready));
    }

    @ReactMethod
    public void startService() {
        // The first start creates the service, whose onCreate marks it as running and fires the
        // listener set in the constructor.
        context.startService(new Intent(context, MiniPlayerService.class));
    }

    @ReactMethod
    public void stopService() {
        context.stopService(new Intent(context, MiniPlayerService.class));
    }

    /** Back in the app, the overlay permission may have been granted or revoked. */
    @Override
    public void onHostResume() {
        main.post(island::refreshIsland);
    }

    @Override
    public void onHostPause() {}

    @Override
    public void onHostDestroy() {}

    @Override
    public void invalidate() {
        // Both registrations are removed before the island is reset, so later service changes no
        // longer post refreshes for this module.
        context.removeLifecycleEventListener(this);
        MiniPlayerService.setStateListener(null);
        // Posted like the other island calls, so it reaches the island on the main thread,
        // possibly after invalidate returns.
        main.post(() -> island.setActiveState(false, false));
        super.invalidate();
    }

    @ReactMethod
    public void addListener(String eventName) {}

    @ReactMethod
    public void removeListeners(double count) {}
}
