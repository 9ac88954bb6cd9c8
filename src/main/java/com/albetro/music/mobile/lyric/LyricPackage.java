/*
 * Gives React Native one native module, ImmersiveLyricsModule, and one view manager,
 * LyricDepthViewManager. Each call creates a fresh instance and returns it in an immutable
 * single-element list.
 */
package com.albetro.music.mobile.lyric;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Registers the lyric depth text view and the immersive lyrics settings module.
 */
public final class LyricPackage implements ReactPackage {
  @Override
  public List createNativeModules(ReactApplicationContext reactContext) {
    // The explicit type argument makes the list's element type NativeModule.
    return Collections.<NativeModule>singletonList(new ImmersiveLyricsModule(reactContext));
  }

  @Override
  public List createViewManagers(ReactApplicationContext reactContext) {
    return Collections.singletonList(new LyricDepthViewManager());
  }
}
