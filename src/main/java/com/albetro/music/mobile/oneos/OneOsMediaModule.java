/*
 * Connects a MediaSessionController and a CarCapabilities to JS. updateSource turns the JS map
 * into a Bundle for the controller, and the controller's commands come back through onCommand as
 * onOneOsMediaCommand device events. The capability methods resolve promises with what
 * CarCapabilities reports. The controller is built in the constructor and closed in invalidate.
 */
package com.albetro.music.mobile.oneos;

import android.content.Intent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Hands the vehicle sources' state from JS to the media session, sends the session's commands for
 * them back to JS, and reports what the head unit can play.
 */
final class OneOsMediaModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext context;
    private final MediaSessionController controller;
    private final CarCapabilities capabilities;

    OneOsMediaModule(ReactApplicationContext context) {
        super(context);
        this.context = context;
        // Passing onCommand lets the controller's session commands reach JS through this module's
        // React context.
        controller = new MediaSessionController(context, this::onCommand);
        capabilities = new CarCapabilities(context.getApplicationContext());
    }

    @Override
    public String getName() {
        return "OneOsMedia";
    }

    private void onCommand(int source, String action) {
        // Commands that arrive while no React instance is active are dropped, not queued.
        if (!context.hasActiveReactInstance()) return;
        WritableMap event = Arguments.createMap();
        event.putInt("source", source);
        event.putString("action", action);
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onOneOsMediaCommand", event);
    }

    /** The current vehicle source (source, connected, playing, title...), or null when none. */
    @ReactMethod
    public void updateSource(ReadableMap state) {
        // A null state reaches the controller as a null Bundle; otherwise Arguments.toBundle
        // copies the map's entries.
        controller.updateBundle(state == null ? null : Arguments.toBundle(state));
    }

    @ReactMethod
    public void getCapabilities(boolean tunerPlaybackActive, boolean networkRadioPlaybackSeen, Promise promise) {
        WritableMap result = Arguments.createMap();
        // writeCapabilities fills result in place, given both flags, and the map is resolved only
        // after it returns.
        capabilities.writeCapabilities(result, tunerPlaybackActive, networkRadioPlaybackSeen);
        promise.resolve(result);
    }

    @ReactMethod
    public void isMediaWidgetCompatible(Promise promise) {
        promise.resolve(capabilities.isMediaWidgetCompatible());
    }

    /** Opens the head unit's radio player; false when none is installed. */
    @ReactMethod
    public void openPlayer(Promise promise) {
        Intent intent = capabilities.buildPlayerLaunchIntent();
        // A missing player resolves false instead of rejecting, so JS can tell it apart from a
        // launch failure, which rejects.
        if (intent == null) {
            promise.resolve(false);
            return;
        }
        try {
            // NEW_TASK is needed because the React context is not an Activity context.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            promise.resolve(true);
        } catch (RuntimeException error) {
            // Rejects with the code ONEOS_PLAYER; the caught exception itself is not passed on.
            promise.reject("ONEOS_PLAYER", "无法打开原车播放器");
        }
    }

    @Override
    public void invalidate() {
        // The controller made in the constructor is closed here and never recreated.
        controller.close();
        super.invalidate();
    }

    /**
     * Both listener methods are empty, and onCommand emits events whether or not JS has registered
     * anything.
     */
    @ReactMethod
    public void addListener(String eventName) {}

    @ReactMethod
    public void removeListeners(double count) {}
}
