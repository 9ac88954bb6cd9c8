/*
 * Registers one native module, VinActivationModule, and no view managers with the React Native
 * bridge. The host app has to list this package for the module to be reachable from JavaScript.
 */
package com.albetro.music.mobile;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

public final class VinActivationPackage implements ReactPackage {
    @Override
    public List createNativeModules(ReactApplicationContext reactContext) {
        // Each call creates a new module instance bound to the given React context.
        return Collections.singletonList(new VinActivationModule(reactContext));
    }

    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
