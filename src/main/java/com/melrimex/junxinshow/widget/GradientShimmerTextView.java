/*
 * Text view that builds gradient shaders and a repeating animator sized to its width, and rebuilds
 * them only when the width changes. The animator loops from 0 to 2 and feeds a
 * ShimmerUpdateListener bound to this view. It is cancelled on detach and restarted on attach, so
 * it runs only while the view is in a window.
 */
package com.melrimex.junxinshow.widget;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatTextView;

import unnamed.ShimmerUpdateListener;

public class GradientShimmerTextView extends AppCompatTextView {
    public static final int INITIAL_VALUE = 0;

    public ValueAnimator shimmerAnimator;
    public int viewWidth;
    public LinearGradient baseGradient;
    public LinearGradient shimmerGradient;

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // viewWidth caches the last width, so a pass that keeps the width, or changes only the
        // height, leaves the gradients and animator in place. A width of 0 is recorded but builds
        // nothing.
        if (viewWidth != w) {
            viewWidth = w;
            if (w > 0) {
                if (w > 0) {
                    float width = viewWidth;
                    int[] baseColors = {0, 0};
                    Shader.TileMode mode = Shader.TileMode.CLAMP;
                    baseGradient = new LinearGradient(0.0F, 0.0F, width, 0.0F, baseColors, null, mode);
                    int transparent = Color.argb(0, Color.red(0), Color.green(0), Color.blue(0));
                    int[] shimmerColors = {transparent, 0, transparent};
                    float shimmerWidth = viewWidth * 0.0F;
                    shimmerGradient = new LinearGradient(0.0F, 0.0F, shimmerWidth, 0.0F, shimmerColors,
                            new float[]{0.0F, 0.5F, 1.0F}, mode);
                    new ComposeShader(baseGradient, shimmerGradient, PorterDuff.Mode.ADD);
                }
                // The old animator is cancelled before it is replaced, so only one keeps running
                // after a resize.
                if (shimmerAnimator != null)
                    shimmerAnimator.cancel();
                shimmerAnimator = ValueAnimator.ofFloat(0.0F, 2.0F);
                shimmerAnimator.setDuration(0);
                // A repeat count of -1 is ValueAnimator.INFINITE, so the animator never ends on
                // its own and must be cancelled.
                shimmerAnimator.setRepeatCount(-1);
                shimmerAnimator.setInterpolator(new LinearInterpolator());
                shimmerAnimator.addUpdateListener(new ShimmerUpdateListener(0, this));
                shimmerAnimator.start();
            }
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes the animator that was cancelled on detach when the width did not change.
        if (shimmerAnimator != null && !shimmerAnimator.isStarted())
            shimmerAnimator.start();
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling here stops the endless animator from sending updates while the view is off
        // its window.
        if (shimmerAnimator != null)
            shimmerAnimator.cancel();
    }

    protected GradientShimmerTextView() {
        super(null, null);
    }
}
