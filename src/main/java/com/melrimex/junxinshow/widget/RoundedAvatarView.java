/*
 * Image view that clips its drawable to a circle and can draw a ring over it. onSizeChanged works
 * out the circle from the padded content area and stores it in clipPath, centerX, centerY and
 * radius. onDraw uses these for both the clip and the ring. The border setters only update the
 * paint and request a redraw.
 */
package com.melrimex.junxinshow.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import androidx.appcompat.widget.AppCompatImageView;

import unnamed.OnLoadListener;
import unnamed.yw4;

public final class RoundedAvatarView extends AppCompatImageView {

    public float borderWidth;
    public int borderColor;
    public boolean showBorder;

    public int contentWidth;

    private final Path clipPath = new Path();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float centerX;
    private float centerY;
    private float radius;

    public int getBorderColor() {
        return this.borderColor;
    }


    public float getBorderWidth() {
        return this.borderWidth;
    }


    @Override
    public void onDraw(Canvas canvas) {
        // save and restore limit the clip to the image, so the ring is drawn on an unclipped
        // canvas.
        canvas.save();
        canvas.clipPath(this.clipPath);
        super.onDraw(canvas);
        canvas.restore();
        if (this.showBorder && this.borderWidth > 0.0F) {
            // The ring radius is pulled in by half the stroke so the stroke ends at the circle's
            // edge: radius 30 with width 4 strokes from 26 to 30.
            canvas.drawCircle(this.centerX, this.centerY, this.radius - this.borderWidth / 2.0F, this.borderPaint);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.contentWidth = w - this.getPaddingLeft() - this.getPaddingRight();
        int contentHeight = h - this.getPaddingTop() - this.getPaddingBottom();
        // If padding leaves no room, the old path is kept; before the first valid size that path
        // is empty, so the image is clipped away.
        if (this.contentWidth > 0 && contentHeight > 0) {
            // The circle fits the shorter side and sits at the top-left of the content: 100 by 80
            // with padding 10 on each side gives content 80 by 60, radius 30 and center (40, 40).
            float diameter = Math.min(this.contentWidth, contentHeight);
            this.radius = diameter / 2.0F;
            this.centerX = this.getPaddingLeft() + this.radius;
            this.centerY = this.getPaddingTop() + this.radius;
            this.clipPath.reset();
            this.clipPath.addCircle(this.centerX, this.centerY, this.radius, Path.Direction.CW);
        }
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        this.borderPaint.setColor(borderColor);
        this.invalidate();
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
        this.borderPaint.setStrokeWidth(borderWidth);
        this.invalidate();
    }

    public void setOnLoadListener(OnLoadListener listener) {
    }

    /**
     * 是否显示边框
     */
    public void setShowBorder(boolean showBorder) {
        this.showBorder = showBorder;
        this.invalidate();
    }

    protected RoundedAvatarView() {
        super(null);
        // The ring is stroked, not filled, so it outlines the image instead of covering it.
        this.borderPaint.setStyle(Paint.Style.STROKE);
    }
}
