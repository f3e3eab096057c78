/*
 * Text drawn with a left-to-right two-colour gradient, over which a band of shimmer colour sweeps
 * repeatedly. Both gradients are combined with ADD into one shader on the TextView's own paint, so
 * super.onDraw paints the glyphs with it. onSizeChanged builds the shaders and starts the animator
 * once the width is known, and the animator moves mTranslateX. Before each frame onDraw shifts the
 * shimmer gradient by a matrix. Detaching cancels the animator and attaching starts it again.
 */
package com.zalberio.nfghddfg.vest.weibao.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

public class GradientShimmerTextView extends AppCompatTextView {
    private Paint mPaint;
    private ValueAnimator mValueAnimator;
    private LinearGradient mTextGradient;
    private LinearGradient mShimmerGradient;
    private Matrix mShimmerMatrix;
    /**
     * Stays 0 until the first layout. While it is 0 the shaders are not built and nothing
     * animates.
     */
    private int mViewWidth = 0;
    private float mTranslateX;

    // 本地维护的属性
    private int mStartColor = Color.parseColor("#FF6B6B");
    private int mEndColor = Color.parseColor("#4D96FF");
    private int mShimmerColor = Color.YELLOW;
    /**
     * The shimmer band's width as a share of the view width.
     */
    private float mShimmerWidthFraction = 0.5f;
    private int mAnimationDuration = 2500;

    public GradientShimmerTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPaint = getPaint();
        mShimmerMatrix = new Matrix();
    }

    /**
     * Before layout updateShaders returns early. The new colours are still stored and used when
     * onSizeChanged builds the shaders.
     */
    public void setGradientColors(int startColor, int endColor) {
        this.mStartColor = startColor;
        this.mEndColor = endColor;
        updateShaders();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Work is redone only on a real width change. A height-only change keeps the running
        // animator.
        if (mViewWidth != w) {
            mViewWidth = w;
            if (mViewWidth > 0) {
                updateShaders();
                setupAnimator();
            }
        }
    }

    private void updateShaders() {
        if (mViewWidth <= 0) return;

        // 基础文字渐变
        mTextGradient = new LinearGradient(0, 0, mViewWidth, 0,
                new int[]{mStartColor, mEndColor},
                null,
                Shader.TileMode.CLAMP);

        // 流光渐变
        int transparent = Color.argb(0,
                Color.red(mShimmerColor),
                Color.green(mShimmerColor),
                Color.blue(mShimmerColor));

        // 计算流光的宽度
        float shimmerWidth = mViewWidth * mShimmerWidthFraction;

        mShimmerGradient = new LinearGradient(0, 0, shimmerWidth, 0,
                new int[]{
                        transparent,        // 开始位置透明
                        mShimmerColor,      // 中间部分是流光
                        transparent         // 结束位置透明
                },
                new float[]{0f, 0.5f, 1f},
                Shader.TileMode.CLAMP);

        // 组合两个渐变
        ComposeShader composeShader = new ComposeShader(
                mTextGradient,
                mShimmerGradient,
                PorterDuff.Mode.ADD
        );
        // getPaint returns the TextView's paint, so the shader applies to the normal text drawing.
        mPaint.setShader(composeShader);
    }

    private void setupAnimator() {
        // Only one animator runs, because the old one is cancelled before it is replaced.
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
        }

        // Runs from 0 to 2 widths. With a width of 400 and a fraction of 0.5, the band is 200 px
        // wide and onDraw offsets it by 400·v − 200. It starts fully off-screen on the left at v =
        // 0 and leaves the right edge at v = 1.5, which is 1875 ms of the 2500 ms cycle; the
        // remaining time is a pause before the next sweep.
        mValueAnimator = ValueAnimator.ofFloat(0, 2);
        mValueAnimator.setDuration(mAnimationDuration);
        mValueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mValueAnimator.setInterpolator(new LinearInterpolator());
        mValueAnimator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            mTranslateX = mViewWidth * value;
            invalidate();
        });
        mValueAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mShimmerMatrix != null && mShimmerGradient != null) {
            // The matrix is set before super.onDraw so the glyphs in this frame use the current
            // offset.
            mShimmerMatrix.setTranslate(mTranslateX - mViewWidth * mShimmerWidthFraction, 0);
            mShimmerGradient.setLocalMatrix(mShimmerMatrix);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes the animator that was cancelled on detach when the width did not change.
        if (mValueAnimator != null && !mValueAnimator.isStarted()) {
            mValueAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
        }
    }
}
