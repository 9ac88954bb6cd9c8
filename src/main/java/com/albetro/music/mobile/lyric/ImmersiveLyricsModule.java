/*
 * Exposes three React methods under the name ImmersiveLyrics. Each passes its arguments and the
 * React context straight to a static ImmersiveLyricsService setter, without switching threads.
 */
package com.albetro.music.mobile.lyric;

import com.albetro.music.mobile.ImmersiveLyricsService;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Lets JS switch the immersive lyrics screensaver and its automatic modes.
 */
final class ImmersiveLyricsModule extends ReactContextBaseJavaModule {
  private final ReactApplicationContext context;

  ImmersiveLyricsModule(ReactApplicationContext context) {
    super(context);
    this.context = context;
  }

  @Override
  public String getName() {
    return "ImmersiveLyrics";
  }

  @ReactMethod
  public void setLyricsEnabled(boolean enabled) {
    ImmersiveLyricsService.setLyricsEnabled(context, enabled);
  }

  @ReactMethod
  public void setAutoEntry(boolean enabled, int delayMs) {
    // delayMs arrives as a JS number converted to int and is passed on with no range check.
    ImmersiveLyricsService.setAutoEntry(context, enabled, delayMs);
  }

  @ReactMethod
  public void setIdleAutoShow(boolean enabled, int delayMs) {
    ImmersiveLyricsService.setIdleAutoShow(context, enabled, delayMs);
  }
}
