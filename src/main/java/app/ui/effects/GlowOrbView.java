/*
 * Paints four soft, colored radial-gradient orbs that drift and pulse in a loop lasting 14
 * seconds. The animator runs only while the view is attached to a window. On each tick it stores
 * the progress and requests a redraw. onDraw then builds each orb's center, radius and alpha from
 * fixed per-orb constants and the last measured size. setColors and setIntensity change the
 * palette and the drift amplitude between frames.
 */
package app.ui.effects;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

public class GlowOrbView extends View {

    private final Paint[] paints = new Paint[4];
    private final float[] baseX = new float[4];
    private final float[] baseY = new float[4];
    private final float[] radii = new float[4];
    private final float[] phases = new float[4];
    private final float[] amplitudes = new float[4];
    private final float[] brightness = new float[4];

    private int[] colors = new int[] {
            0xFF00E676,
            0xFF00B0FF,
            0xFFD500F9,
            0xFF00E676
    };

    private float progress = 0f;
    private final ValueAnimator animator;
    private float width = 1f;
    private float height = 1f;

    public GlowOrbView(Context context) {
        super(context);
        for (int i = 0; i < 4; i++) {
            paints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
            // For orbs 0 to 3 this gives x = 0.25, 0.75, 0.25, 0.75; y = 0.3, 0.5, 0.7, 0.3;
            // radius factors 0.6, 0.75, 0.9, 0.6; and phases a quarter turn apart.
            baseX[i] = 0.25f + (0.5f * (i % 2));
            baseY[i] = 0.3f + (0.2f * (i % 3));
            radii[i] = 0.6f + (0.15f * (i % 3));
            phases[i] = i * 1.57f;
            amplitudes[i] = 0.12f + (0.06f * (i % 2));
            brightness[i] = 0.5f + (0.1f * (i % 3));
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(14000L);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(animation -> updateProgress(animation));
    }

    private void updateProgress(ValueAnimator animation) {
        progress = (float) animation.getAnimatedValue();
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starting on attach and cancelling on detach keeps the infinite animator from
        // invalidating a view that is off screen.
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Progress from 0 to 1 becomes a full turn of 0 to 2π radians. y moves at 0.7 of that
        // rate, so the x and y paths do not line up with each other at the loop restart.
        float cycle = progress * 3.1415927f * 2.0f;

        for (int i = 0; i < 4; i++) {
            float xPhase = (float) Math.sin(phases[i] + cycle);
            float yPhase = (float) Math.sin(phases[i] * 1.3f + cycle * 0.7f);
            float cx = (baseX[i] + amplitudes[i] * xPhase) * width;
            float cy = (baseY[i] + amplitudes[i] * yPhase * 0.8f) * height;
            // The radius follows the larger side, so on a 1000×500 view orb 0 gets 0.6 × 1000 ×
            // 0.55 = 330 px.
            float r = radii[i] * Math.max(width, height) * 0.55f;

            // With brightness 0.5 the factor swings between 0.425 and 0.5, so alpha runs from 108
            // to 127. The clamp to 0.08–1 keeps every orb faintly visible.
            float alphaFactor = Math.max(0.08f, Math.min(1f, brightness[i] * (0.85f + 0.15f * (float) Math.sin(cycle * 0.5f + phases[i]))));
            // The gradient runs from the pulsing alpha at the center to the same color with zero
            // alpha at the edge, so the orb has no hard rim.
            RadialGradient gradient = new RadialGradient(
                    cx,
                    cy,
                    r,
                    applyAlpha(colors[i], (int) (255 * alphaFactor)),
                    applyAlpha(colors[i], 0),
                    Shader.TileMode.CLAMP
            );
            paints[i].setShader(gradient);
            canvas.drawCircle(cx, cy, r, paints[i]);
        }
    }

    // Replaces the alpha channel of the color.
    private int applyAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A floor of 1 keeps the position and radius math meaningful before the first layout, when
        // the size can be zero.
        width = Math.max(w, 1);
        height = Math.max(h, 1);
    }

    public void setColors(int[] nextColors) {
        // Null input or fewer than two colors is ignored. Shorter lists wrap around, so [a, b, c]
        // becomes [a, b, c, a].
        if (nextColors != null && nextColors.length >= 2) {
            int[] repeated = new int[4];
            for (int i = 0; i < 4; i++) {
                repeated[i] = nextColors[i % nextColors.length];
            }
            this.colors = repeated;
        }
    }

    public void setIntensity(float intensity) {
        for (int i = 0; i < 4; i++) {
            // Each call recomputes from the base amplitudes, so calls do not compound. The value
            // is clamped to 0.1–2.0, so intensity 1.5 gives 0.18 and 0.27.
            amplitudes[i] = (0.12f + (0.06f * (i % 2))) * Math.max(0.1f, Math.min(2.0f, intensity));
        }
    }
}
