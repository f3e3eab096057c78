/*
 * Draws a horizontal row of rounded bars, one per count, painting the bar at selectedIndex with
 * selectedPaint and the rest with normalPaint. Sizes are converted from dp once in the
 * constructor. onMeasure and onDraw use the same width-plus-spacing step, so the drawn row exactly
 * fills the measured width. With a count of 0 or 1 the view measures to zero, draws nothing and is
 * hidden by setCount.
 */
package com.melrimex.junxinshow.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import unnamed.NullChecks;

public final class CircleIndicatorView extends View {
    public final Paint normalPaint;
    public final Paint selectedPaint;
    public int count = 0;
    public int selectedIndex = 0;

    public final float dotWidth;
    public final float dotHeight;
    public final float dotSpacing;
    public final float cornerRadius;

    public CircleIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Flag 1 is Paint.ANTI_ALIAS_FLAG, which smooths the rounded corners.
        normalPaint = new Paint(1);
        normalPaint.setColor(-2046255);
        normalPaint.setStyle(Paint.Style.FILL);

        selectedPaint = new Paint(1);
        selectedPaint.setColor(-1);
        selectedPaint.setStyle(Paint.Style.FILL);

        this.dotWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24.0f, getResources().getDisplayMetrics());
        this.dotHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, getResources().getDisplayMetrics());
        this.cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0f, getResources().getDisplayMetrics());
        this.dotSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0f, getResources().getDisplayMetrics());

    }

    @Override
    public final void onDraw(Canvas canvas) {
        NullChecks.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        int dotCount = this.count;
        if (dotCount <= 1) {
            return;
        }
        for (int i = 0; i < dotCount; i++) {
            float left = (this.dotSpacing + this.dotWidth) * i;
            float right = left + this.dotWidth;
            float bottom = 0.0f + this.dotHeight;
            RectF rectF = new RectF(left, 0.0f, right, bottom);
            canvas.drawRoundRect(rectF, this.cornerRadius, this.cornerRadius, i == this.selectedIndex ? this.selectedPaint : this.normalPaint);
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dotCount = this.count;
        if (dotCount <= 1) {
            setMeasuredDimension(0, 0);
            return;
        }
        float width = dotCount * this.dotWidth;
        float spacing = (dotCount - 1) * this.dotSpacing;
        float totalWidth = width + spacing;
        float height = this.dotHeight;
        setMeasuredDimension((int) totalWidth, (int) height);
    }

    public final void setCount(int count) {
        this.count = count;
        setVisibility(count <= 1 ? View.GONE : View.VISIBLE);
        requestLayout();
        invalidate();
    }

    /**
     * Only redraws, since the size does not depend on the selection.
     */
    public final void setSelected(int index) {
        this.selectedIndex = index;
        invalidate();
    }
}
