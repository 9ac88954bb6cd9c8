/*
 * Gives React Native one new TrackPlayerModule, built on the given context, and an empty list of
 * view managers.
 */
package com.obdanor.trackplayer.service;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Registers the track player module with React Native. It provides no view managers.
 */
public final class TrackPlayerPackage implements ReactPackage {
    @Override
    public List createNativeModules(ReactApplicationContext reactContext) {
        // A fresh module on each call, tied to the context passed in.
        return Collections.<NativeModule>singletonList(new TrackPlayerModule(reactContext));
    }

    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
