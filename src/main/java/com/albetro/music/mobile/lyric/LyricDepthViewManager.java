/*
 * Exposes LyricDepthTextView to React Native as the native component "LyricDepthText". Each JS
 * prop is forwarded unchanged to the matching view setter, and the managers substitute defaults
 * when a prop is unset.
 */
package com.albetro.music.mobile.lyric;

import android.graphics.Color;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class LyricDepthViewManager extends SimpleViewManager<LyricDepthTextView> {
  @Override
  public String getName() {
    return "LyricDepthText";
  }

  @Override
  protected LyricDepthTextView createViewInstance(ThemedReactContext context) {
    return new LyricDepthTextView(context);
  }

  @ReactProp(name = "text")
  public void setText(LyricDepthTextView view, String text) {
    view.setText(text);
  }

  /**
   * A null color, as when the prop is removed, falls back to white.
   */
  @ReactProp(customType = "Color", name = "textColor")
  public void setTextColor(LyricDepthTextView view, Integer color) {
    view.setTextColor(color != null ? color : Color.WHITE);
  }

  @ReactProp(name = "fontFamily")
  public void setFontFamily(LyricDepthTextView view, String fontFamily) {
    view.setFontFamily(fontFamily);
  }

  /**
   * The setter receives this default when the prop is unset or removed; lineHeight and blurRadius
   * follow the same rule with 42 and 3.
   */
  @ReactProp(defaultFloat = 28f, name = "fontSize")
  public void setFontSize(LyricDepthTextView view, float fontSize) {
    view.setFontSize(fontSize);
  }

  @ReactProp(defaultFloat = 42f, name = "lineHeight")
  public void setLineHeight(LyricDepthTextView view, float lineHeight) {
    view.setLineHeight(lineHeight);
  }

  @ReactProp(name = "textAlign")
  public void setAlignment(LyricDepthTextView view, String alignment) {
    view.setAlignment(alignment);
  }

  @ReactProp(defaultFloat = 3.0f, name = "blurRadius")
  public void setBlurRadius(LyricDepthTextView view, float radius) {
    view.setBlurRadius(radius);
  }
}
