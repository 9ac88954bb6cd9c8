/*
 * Draws text with two Paints kept in step, since every setter applies font, size, colour and
 * alignment to both. onDraw paints each line twice at the same point: the half-alpha, blurred
 * depth copy first, then the sharp text over it. Setters only store state and call invalidate, so
 * each change shows on the next draw.
 */
package com.albetro.music.mobile.lyric;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

/**
 * Draws lyric lines with a blurred copy of them behind (the "depth"). Sizes arrive in dp.
 */
public class LyricDepthTextView extends View {
  private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint depthPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private String[] lines = new String[0];
  /**
   * Stored in dp and converted in onDraw, whereas setFontSize converts the font size to pixels
   * once, when it is called.
   */
  private float lineHeight = 42f;
  /**
   * Kept so that onDraw can skip the depth pass when the radius is zero or negative.
   */
  private float blurRadius = 3f;
  private String alignment = "center";

  public LyricDepthTextView(Context context) {
    super(context);
    // Going through the setters gives both Paints the dp-scaled size and the matching depth alpha.
    setFontSize(28f);
    setTextColor(Color.WHITE);
  }

  private float dp(float value) {
    return value * getResources().getDisplayMetrics().density;
  }

  public void setText(String text) {
    // split drops trailing empty strings, so "a\n\n" gives one line, while "a\n\nb" keeps its
    // blank middle line and leaves a gap.
    lines = text == null || text.isEmpty() ? new String[0] : text.split("\n");
    invalidate();
  }

  public void setTextColor(int color) {
    textPaint.setColor(color);
    depthPaint.setColor(color);
    // The blurred copy sits behind at half the text's opacity.
    depthPaint.setAlpha(Color.alpha(color) / 2);
    invalidate();
  }

  public void setFontFamily(String fontFamily) {
    Typeface typeface = fontFamily == null ? Typeface.DEFAULT : Typeface.create(fontFamily, Typeface.NORMAL);
    textPaint.setTypeface(typeface);
    depthPaint.setTypeface(typeface);
    invalidate();
  }

  public void setFontSize(float fontSize) {
    textPaint.setTextSize(dp(fontSize));
    depthPaint.setTextSize(dp(fontSize));
    invalidate();
  }

  public void setLineHeight(float value) {
    lineHeight = value;
    invalidate();
  }

  /** "left", "center" or "right"; anything else centres. */
  public void setAlignment(String value) {
    alignment = value == null ? "center" : value;
    Paint.Align align = "left".equals(alignment) ? Paint.Align.LEFT
        : "right".equals(alignment) ? Paint.Align.RIGHT : Paint.Align.CENTER;
    textPaint.setTextAlign(align);
    depthPaint.setTextAlign(align);
    invalidate();
  }

  public void setBlurRadius(float radius) {
    blurRadius = radius;
    // A 3 dp radius on a density-2 screen gives a 6 px blur. A zero or negative radius removes the
    // filter, and onDraw then skips the depth pass.
    depthPaint.setMaskFilter(radius > 0 ? new BlurMaskFilter(dp(radius), BlurMaskFilter.Blur.NORMAL) : null);
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Left and right alignment anchor at the padded edge, while centre alignment uses half the
    // full width and ignores horizontal padding.
    float x = textPaint.getTextAlign() == Paint.Align.LEFT ? getPaddingLeft()
        : textPaint.getTextAlign() == Paint.Align.RIGHT ? getWidth() - getPaddingRight()
        : getWidth() / 2f;
    float step = dp(lineHeight);
    // Each line's baseline sits where the text is centred vertically in its line box.
    float baselineOffset = (step - textPaint.descent() - textPaint.ascent()) / 2f;
    for (int i = 0; i < lines.length; i++) {
      // Example: a lineHeight of 42 dp at density 2 gives a step of 84 px, so the third line's box
      // starts 168 px below the top padding.
      float y = getPaddingTop() + i * step + baselineOffset;
      if (blurRadius > 0) canvas.drawText(lines[i], x, y, depthPaint);
      canvas.drawText(lines[i], x, y, textPaint);
    }
  }
}
