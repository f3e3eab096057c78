/*
 * Draws the TextView's text with a two-colour gradient from left to right, brightened by a narrow
 * band of shimmer colour that an endlessly repeating animation slides across it. Both gradients
 * are built once the width is known and are combined with ADD into a shader on the text paint. The
 * animator turns progress into mTranslateX, and onDraw converts that into a local matrix on the
 * shimmer gradient before the superclass draws the text. The animator is cancelled on detach and
 * restarted on reattach.
 */
package com.zalberio.nfghddfg.widget;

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

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 一个自定义的 TextView，实现文字的渐变色效果以及背景流光闪烁效果。
 * 渐变色通过 Shader 实现，流光效果通过属性动画驱动一个透明的渐变进行移动实现。
 */
public class GradientShimmerTextView extends AppCompatTextView {

    private Paint mPaint;           // 用于绘制文本和Shader的画笔
    private Matrix mShimmerMatrix;    // 用于控制流光Shader移动的矩阵
    private LinearGradient mTextGradient; // 用于文本本身的渐变色
    private LinearGradient mShimmerGradient; // 用于实现流光效果的渐变

    /**
     * Stays 0 until the first layout. While it is 0 no shaders or animator exist and the text
     * draws with the plain paint.
     */
    private int mViewWidth = 0;     // 当前 View 的宽度，在 onSizeChanged 中获取

    private ValueAnimator mValueAnimator; // 属性动画，用于驱动流光移动
    private float mTranslateX;          // 流光当前在X轴上的位移量

    // --- 可自定义的属性 ---
    private int mStartColor = Color.parseColor("#FF6B6B"); // 默认渐变起始颜色
    private int mEndColor = Color.parseColor("#4D96FF");   // 默认渐变结束颜色
    private int mShimmerColor = 0xFFFFFF00;                // 流光颜色，默认为黄色
    private float mShimmerWidthFraction = 0.5f;            // 流光宽度占整个View宽度的比例
    /**
     * Read only when setupAnimator runs.
     */
    private int mAnimationDuration = 2500;                 // 动画持续时间（毫秒）

    public GradientShimmerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // getPaint returns the TextView's own paint, so a shader set here is used by super.onDraw
        // when it draws the text.
        mPaint = getPaint();
        mShimmerMatrix = new Matrix();
    }

    /**
     * 公共方法，用于动态设置渐变颜色。
     * @param start 渐变起始颜色
     * @param end 渐变结束颜色
     */
    public void setGradientColors(int start, int end) {
        this.mStartColor = start;
        this.mEndColor = end;
        // Before the first layout, updateShaders returns early and the new colours take effect
        // once onSizeChanged runs.
        updateShaders(); // 颜色改变后，需要更新Shader
        invalidate();      // 重绘 View 以应用新颜色
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // 当View的大小发生变化时（尤其是第一次测量后），宽度w会有值
        if (mViewWidth != w) {
            mViewWidth = w;
            if (mViewWidth > 0) {
                updateShaders();    // 更新 Shader 以适应新宽度
                setupAnimator();    // 重新设置动画
            }
        }
    }

    /**
     * 更新文本渐变和流光渐变 Shader。
     */
    private void updateShaders() {
        if (mViewWidth <= 0) return;

        // 1. 创建文本本身的横向渐变 Shader
        mTextGradient = new LinearGradient(0, 0, mViewWidth, 0,
                new int[]{mStartColor, mEndColor},
                null,
                Shader.TileMode.CLAMP);

        // 2. 创建流光 Shader
        // 流光由三段渐变组成：透明 -> 流光颜色 -> 透明，实现光带效果
        int shimmerColorAlpha = Color.argb(0,
                Color.red(mShimmerColor),
                Color.green(mShimmerColor),
                Color.blue(mShimmerColor));
        // The band width is a fraction of the view width: a 400px view gives a 200px band peaking
        // at 100px. Beyond the band, CLAMP repeats the fully transparent end colour.
        mShimmerGradient = new LinearGradient(0, 0, mViewWidth * mShimmerWidthFraction, 0,
                new int[]{shimmerColorAlpha, mShimmerColor, shimmerColorAlpha},
                new float[]{0f, 0.5f, 1f},
                Shader.TileMode.CLAMP);

        // 3. 将两个 Shader 合成：用流光 Shader 去“照亮”原有的文本渐变 Shader
        ComposeShader composeShader = new ComposeShader(mTextGradient, mShimmerGradient, PorterDuff.Mode.ADD);
        // Replaces any shader already on the paint, including the one from an earlier width or
        // colour.
        mPaint.setShader(composeShader);
    }

    /**
     * 初始化并设置属性动画。
     */
    private void setupAnimator() {
        if (mValueAnimator != null) {
            // Cancelling first keeps two animators from both writing mTranslateX after a resize.
            mValueAnimator.cancel();
        }

        // 动画从 0 到 2，动画值乘以宽度，实现从文本左边界移动到完全离开右边界
        mValueAnimator = ValueAnimator.ofFloat(0, 2);
        mValueAnimator.setDuration(mAnimationDuration);
        mValueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mValueAnimator.setInterpolator(new LinearInterpolator());

        mValueAnimator.addUpdateListener(animation -> {
            float progress = (float) animation.getAnimatedValue();
            mTranslateX = progress * mViewWidth;
            // 触发 View 重绘
            invalidate();
        });

        mValueAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 在每次绘制前，更新流光 Shader 的位移矩阵
        if (mShimmerMatrix != null && mShimmerGradient != null) {
            // mTranslateX 是动画实时更新的流光位移
            // mViewWidth * mShimmerWidthFraction 是为了让流光从完全看不见的左侧开始移动
            // 直到完全移出右侧
            mShimmerMatrix.setTranslate(mTranslateX - (mViewWidth * mShimmerWidthFraction), 0);
            // For example, with width 400 and fraction 0.5 the band runs from -200..0 at progress
            // 0 and from 200..400 at progress 1. From progress 1.5 it lies wholly right of the
            // view, so the last quarter of each cycle shows no shimmer.
            mShimmerGradient.setLocalMatrix(mShimmerMatrix);
        }
        // 调用 super.onDraw，系统会使用我们在 mPaint 中设置的最新 Shader 来绘制文字
        super.onDraw(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // 重新附加到窗口时恢复动画
        if (mValueAnimator != null && !mValueAnimator.isStarted()) {
            mValueAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // 在 View 从窗口分离时停止动画
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
        }
    }
}
