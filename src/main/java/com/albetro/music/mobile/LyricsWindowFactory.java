/*
 * Builds a black React root view running "LXImmersiveLyricsWindow" on the application's shared
 * React instance manager. It returns null when no React context exists or its instance is
 * inactive, so callers must handle null.
 */
package com.albetro.music.mobile;

import android.content.Context;
import android.graphics.Color;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;

abstract class LyricsWindowFactory {
  static ReactRootView createLyricsWindow(Context context) {
    // The application context must be a MainApplication, otherwise the cast throws.
    var application = (MainApplication) context.getApplicationContext();
    ReactInstanceManager holder = application.getReactNativeHost().getReactInstanceManager();
    var reactContext = holder.getCurrentReactContext();
    if (reactContext == null || !reactContext.hasActiveReactInstance()) return null;
    var root = new ReactRootView(context);
    root.setBackgroundColor(Color.BLACK);
    root.startReactApplication(holder, "LXImmersiveLyricsWindow", null);
    return root;
  }
}
