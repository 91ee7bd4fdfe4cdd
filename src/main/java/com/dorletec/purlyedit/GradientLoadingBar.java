/*
 * Draws a horizontal progress bar: a faint full-width track, a gradient fill sized to progress
 * from 0 to 100, and a translucent band that sweeps across the fill. The constructor hides the
 * view and starts a repeating animator, which moves shimmerOffset from 0 to 1 every 1100 ms. The
 * animator redraws only while the bar is visible and partly filled. setProgress clamps and
 * redraws, and detach cancels the animator.
 */
package com.dorletec.purlyedit;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class GradientLoadingBar extends View {
    private int progress = 0;
    private float shimmerOffset = 0f;
    private android.animation.ValueAnimator shimmerAnimator;

    private final android.graphics.Paint trackPaint = new android.graphics.Paint();
    private final android.graphics.Paint barPaint = new android.graphics.Paint();

    private final android.graphics.Paint highlightPaint = new android.graphics.Paint();

    public GradientLoadingBar(Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0x1AFFFFFF);
        setVisibility(GONE);
        startShimmer();
    }

    private void startShimmer() {
        shimmerAnimator = android.animation.ValueAnimator.ofFloat(0f, 1f);
        shimmerAnimator.setDuration(1100);
        shimmerAnimator.setRepeatCount(android.animation.ValueAnimator.INFINITE);
        shimmerAnimator.setInterpolator(new android.view.animation.LinearInterpolator());
        shimmerAnimator.addUpdateListener(a -> {
            shimmerOffset = (float) a.getAnimatedValue();
            // At 0 or 100 the animator stops redrawing, so a full bar keeps its band at the last
            // offset until something else invalidates it.
            if (progress > 0 && progress < 100 && getVisibility() == VISIBLE) invalidate();
        });
        shimmerAnimator.start();
    }

    public void setProgress(int p) {
        // Clamps input into 0..100, so 150 becomes 100 and -5 becomes 0.
        progress = Math.max(0, Math.min(100, p));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;

        canvas.drawRect(0, 0, w, h, trackPaint);

        if (progress <= 0) return;

        // Fill width scales with progress: a 400 px wide view at 25 gives 100 px.
        float fill = w * (progress / 100f);
        android.graphics.LinearGradient grad = new android.graphics.LinearGradient(
                0, 0, fill, 0,
                new int[]{0xFF870106, 0xFFFF010E, 0xFFF5010A},
                new float[]{0f, 0.5f, 1f},
                android.graphics.Shader.TileMode.CLAMP);
        barPaint.setShader(grad);
        canvas.drawRect(0, 0, fill, h, barPaint);

        // Highlight streak sweeps from just left of the bar to its right end
        float beamWidth = Math.max(fill * 0.3f, 1f);
        // With fill 100 and beam 30, offset 0 gives startX -30 and offset 1 gives 100, so the band
        // is off the bar at both ends and each repeat restarts unseen.
        float startX = shimmerOffset * (fill + beamWidth) - beamWidth;
        android.graphics.LinearGradient shimmer = new android.graphics.LinearGradient(
                startX,
                0,
                startX + beamWidth,
                0,
                new int[]{0x00FFFFFF, 0x70FFFFFF, 0x00FFFFFF},
                null,
                android.graphics.Shader.TileMode.CLAMP);
        highlightPaint.setShader(shimmer);
        canvas.save();
        canvas.clipRect(0, 0, fill, h);
        canvas.drawRect(0, 0, fill, h, highlightPaint);
        canvas.restore();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the shimmer that a detach cancelled.
        if (shimmerAnimator != null && !shimmerAnimator.isStarted()) shimmerAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (shimmerAnimator != null) shimmerAnimator.cancel();
    }
}
