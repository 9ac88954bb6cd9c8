/*
 * Exposes ImmersiveEffectView to React Native as the native component "ImmersiveEffectsView". Each
 * JS prop is passed straight to one setter on the view, and two imperative commands carry spectrum
 * and pointer data. The view's "topImmersiveEffectState" events reach JS as the onEffectState
 * callback. React Native gets a view from createViewInstance for each mounted component and passes
 * it back to onDropViewInstance on unmount.
 */
package com.albetro.music.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public final class ImmersiveEffectsManager extends SimpleViewManager<ImmersiveEffectView> {
    /**
     * These ids must match the values in getCommandsMap, because that map is how JS command names
     * turn into these numbers.
     */
    private static final int COMMAND_SPECTRUM = 1;
    private static final int COMMAND_POINTER = 2;

    @NonNull @Override public String getName() { return "ImmersiveEffectsView"; }

    @NonNull @Override
    protected ImmersiveEffectView createViewInstance(@NonNull ThemedReactContext context) {
        return new ImmersiveEffectView(context);
    }

    @Override
    public void onDropViewInstance(@NonNull ImmersiveEffectView view) {
        // Releases the view's own resources before the base class drops it, so nothing the view
        // holds outlives the unmounted component.
        view.release();
        super.onDropViewInstance(view);
    }

    @ReactProp(name = "active")
    public void setActive(@NonNull ImmersiveEffectView view, boolean active) {
        view.setActive(active);
    }

    @ReactProp(name = "artwork")
    public void setArtwork(@NonNull ImmersiveEffectView view, @Nullable String url) {
        view.setArtworkUrl(url);
    }

    @ReactProp(name = "externalBackground")
    public void setExternalBackground(@NonNull ImmersiveEffectView view, boolean externalBackground) {
        view.setExternalBackground(externalBackground);
    }

    @ReactProp(name = "reduced")
    public void setReduced(@NonNull ImmersiveEffectView view, boolean reduced) {
        view.setReducedMotion(reduced);
    }

    @ReactProp(name = "scene")
    public void setScene(@NonNull ImmersiveEffectView view, @Nullable String effect) {
        view.setEffect(effect);
    }

    @ReactProp(name = "snapshot")
    public void setSnapshot(@NonNull ImmersiveEffectView view, @Nullable String json) {
        view.setTrackState(json);
    }

    @Override
    public void receiveCommand(@NonNull ImmersiveEffectView view, int commandId,
                               @Nullable ReadableArray args) {
        // A command whose argument list is null or the wrong size is ignored. Spectrum needs
        // exactly one string, and pointer needs a string followed by two numbers. The two ids
        // differ, so at most one branch runs.
        if (commandId == COMMAND_SPECTRUM && args != null && args.size() == 1)
            view.sendSpectrum(args.getString(0));
        if (commandId == COMMAND_POINTER && args != null && args.size() == 3)
            view.sendPointer(args.getString(0), args.getDouble(1), args.getDouble(2));
    }

    @Nullable @Override
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.of("spectrum", COMMAND_SPECTRUM, "pointer", COMMAND_POINTER);
    }

    @Nullable @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // Maps the native event name to the JS prop name, so an event dispatched as
        // "topImmersiveEffectState" reaches the component's onEffectState handler.
        return MapBuilder.of("topImmersiveEffectState",
                MapBuilder.of("registrationName", "onEffectState"));
    }
}
