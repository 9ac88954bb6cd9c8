/*
 * Registers the media and equalizer native modules with React Native and contributes no view
 * managers.
 */
package com.albetro.music.mobile.oneos;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class OneOsReactPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each request from React builds a new instance of both modules, bound to the given
        // context.
        return Arrays.<NativeModule>asList(
                new OneOsMediaModule(reactContext),
                new OemEqualizerModule(reactContext)
        );
    }

    @Override
    public List<com.facebook.react.uimanager.ViewManager> createViewManagers(
            ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
