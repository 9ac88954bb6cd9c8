/*
 * Each createNativeModules call creates a new SourceTransferModule and a new NativeLoggerModule
 * and returns them in a fixed-size list.
 */
package com.albetro.music.mobile.utils;

import com.albetro.music.mobile.logger.NativeLoggerModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the utility native modules with React Native. It provides no view managers.
 */
public final class UtilsPackage implements ReactPackage {
    @Override
    public List createNativeModules(ReactApplicationContext reactContext) {
        // Constructing NativeLoggerModule also sets its static log file path, so
        // NativeLoggerModule.write appends to the file only after this has run.
        return Arrays.<NativeModule>asList(new SourceTransferModule(reactContext), new NativeLoggerModule(reactContext));
    }

    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
