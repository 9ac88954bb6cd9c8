/*
 * Registers CryptoModule as the only native module of this package and supplies no view managers.
 * Each call to createNativeModules builds a new module, which also registers a new Apple Music
 * activity listener.
 */
package com.albetro.music.mobile.crypto;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CryptoReactPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = Arrays.asList(
                new CryptoModule(reactContext)
        );

        return modules;
    }

    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

}
