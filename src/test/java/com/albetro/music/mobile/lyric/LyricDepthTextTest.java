/*
 * Verifies that props sent through the LyricDepthText view manager reach LyricDepthTextView and
 * shape how it draws. RecordingCanvas overrides drawText to log each call's text, paint state and
 * position. One draw pass therefore shows how many times each line is drawn and with what paint.
 * The first pass uses a blur radius and right alignment; the second clears the color, drops the
 * blur and aligns left to check the defaults.
 */
package com.albetro.music.mobile.lyric;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.albetro.music.mobile.MainApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LyricDepthTextTest {
    /** Keeps each drawn line with the paint it was drawn with. */
    private static final class RecordingCanvas extends Canvas {
        /**
         * The seven lists stay index-aligned: entry i of each belongs to the i-th drawText call.
         */
        final List<String> texts = new ArrayList<>();
        final List<Boolean> blurred = new ArrayList<>();
        final List<Integer> colors = new ArrayList<>();
        final List<Float> sizes = new ArrayList<>();
        final List<Paint.Align> aligns = new ArrayList<>();
        final List<Float> xs = new ArrayList<>();
        final List<Float> ys = new ArrayList<>();

        @Override public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            // A mask filter on the paint is taken as the mark of a blurred pass.
            blurred.add(paint.getMaskFilter() != null);
            colors.add(paint.getColor());
            sizes.add(paint.getTextSize());
            aligns.add(paint.getTextAlign());
            xs.add(x);
            ys.add(y);
        }
    }

    @Test
    public void propsFromJsReachTheViewThatDrawsThemWithDepth() {
        ReactInstanceManager manager = ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
        manager.createReactContextInBackground();
        ViewManager<LyricDepthTextView> lyrics = manager.getViewManager("LyricDepthText");
        LyricDepthTextView view = lyrics.createView(manager.createThemedContext(RuntimeEnvironment.getApplication()));
        // Font size and line height are given in dp, so expected pixels scale by this density; at
        // density 2, fontSize 20 becomes a text size of 40.
        float density = view.getResources().getDisplayMetrics().density;
        lyrics.updateProperties(view, JavaOnlyMap.of("text", "first\nsecond", "textColor", 0xFF00FF00, "fontSize", 20.0,
                "lineHeight", 30.0, "textAlign", "right", "blurRadius", 4.0));
        view.layout(0, 0, 400, 200);

        RecordingCanvas blurred = new RecordingCanvas();
        view.draw(blurred);
        // With a blur radius each line is drawn twice, blurred first and then sharp, so two lines
        // give four calls.
        assertEquals(List.of("first", "first", "second", "second"), blurred.texts);
        assertEquals(List.of(true, false, true, false), blurred.blurred);
        assertEquals(0xFF00FF00, (int) blurred.colors.get(1));
        assertEquals(20f * density, blurred.sizes.get(1), 0.01f);
        assertEquals(Paint.Align.RIGHT, blurred.aligns.get(1));
        // Right-aligned text is anchored at the view's right edge, x 400 for the 400-pixel-wide
        // layout.
        assertEquals(400f, blurred.xs.get(1), 0.01f);
        // Calls 0 and 2 are the blurred passes of the first and second line, so the gap between
        // their baselines is one line height.
        assertEquals(30f * density, blurred.ys.get(2) - blurred.ys.get(0), 0.01f);

        // A null textColor falls back to white, a zero blur radius drops the blurred pass, and
        // left alignment anchors at x 0.
        lyrics.updateProperties(view, JavaOnlyMap.of("textColor", null, "blurRadius", 0.0, "textAlign", "left"));
        RecordingCanvas sharp = new RecordingCanvas();
        view.draw(sharp);
        assertEquals(List.of("first", "second"), sharp.texts);
        assertEquals(List.of(false, false), sharp.blurred);
        assertEquals(Color.WHITE, (int) sharp.colors.get(0));
        assertEquals(0f, sharp.xs.get(0), 0.01f);
    }
}
