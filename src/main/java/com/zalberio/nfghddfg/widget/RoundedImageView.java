/*
 * Image view that clips its content to a rounded rectangle and shrinks bitmaps or drawables larger
 * than 1024 px on a side. The outline is a Path over the whole view, built by updatePath from one
 * radius or from four per-corner radii. onSizeChanged rebuilds the path on resize. The radius
 * setters only set cornerRadiusChanged, and onDraw rebuilds the path on the next draw. onDraw
 * clips only when cornerRadius is positive and falls back to a plain draw on error.
 */
package com.zalberio.nfghddfg.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zalberio.nfghddfg.R;

public class RoundedImageView extends ImageView {

    private final Path path = new Path();
    /**
     * Holds an x and y radius for each corner, in the order Path.addRoundRect expects; null means
     * every corner uses cornerRadius.
     */
    private float[] radii;

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView);
        cornerRadius = a.getDimension(R.styleable.RoundedImageView_cornerRadius, 0f);
        a.recycle();
    }

    private void updatePath(int w, int h) {
        float r = cornerRadius;
        // A single radius fills all eight slots, so every corner is circular.
        float[] rs = radii != null ? radii : new float[]{r, r, r, r, r, r, r, r};
        path.reset();
        // The rectangle spans the full view and ignores padding.
        path.addRoundRect(new RectF(0, 0, w, h), rs, Path.Direction.CW);
        cornerRadiusChanged = false;
    }

    @Override
    public final void finalize() throws Throwable {
        super.finalize();
    }

    public final void reset() {
    }

    public float cornerRadius;
    public boolean cornerRadiusChanged;

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            updatePath(w, h);
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // detached is true while the view is off its window, so it draws nothing until it is
        // attached again.
        if (detached || canvas == null) {
            return;
        }
        try {
            if (cornerRadius > 0) {
                if (cornerRadiusChanged) {
                    // The path is rebuilt with the current size because a setter may run before
                    // layout or after the last resize.
                    updatePath(getWidth(), getHeight());
                }
                canvas.save();
                // Sets anti-aliasing on the paints used while drawing and clears no flags.
                canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG));
                canvas.clipPath(path);
                super.onDraw(canvas);
                canvas.restore();
            } else {
                super.onDraw(canvas);
            }
        } catch (Exception e) {
            // Any exception in the clipped path falls back to an unclipped draw, so the image
            // still appears.
            super.onDraw(canvas);
        }
    }


    public float getCornerRadius() {
        return cornerRadius;
    }

    /**
     * 设置圆角弧度
     *
     * @param cornerRadius 圆角弧度
     */
    public void setCornerRadius(float cornerRadius) {
        if (this.cornerRadius != cornerRadius) {
            this.cornerRadius = cornerRadius;
            radii = null;
            cornerRadiusChanged = true;
            this.invalidate();
        }
    }

    /** Radii in px of the top-left, top-right, bottom-right and bottom-left corners. */
    public void setCornerRadius(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        radii = new float[]{topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft};
        // cornerRadius takes the largest corner so onDraw's positive check passes when any corner
        // is rounded: (0, 8, 0, 0) gives 8.
        cornerRadius = Math.max(Math.max(topLeft, topRight), Math.max(bottomRight, bottomLeft));
        cornerRadiusChanged = true;
        invalidate();
    }

    public void setCornerRadiusDp(float cornerRadius) {
        // Converts dp to px using the screen density: 8 dp at density 3 becomes 24 px.
        setCornerRadius(cornerRadius * getResources().getDisplayMetrics().density);

    }

    public boolean detached;

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        detached = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clearing the flag on attach lets onDraw resume.
        detached = false;
    }

    public void setMaxImageSize(int size) {
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        this.invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            // 优化大图片处理
            if (bitmap.getWidth() > 1024 || bitmap.getHeight() > 1024) {
                try {
                    float bitmapScale = Math.min(
                            (float) 1024 / bitmap.getWidth(),
                            (float) 1024 / bitmap.getHeight()
                    );
                    int scaledWidth = (int) (bitmap.getWidth() * bitmapScale);
                    int scaledHeight = (int) (bitmap.getHeight() * bitmapScale);
                    // If scaling runs out of memory, the catch leaves bitmap as the original,
                    // which is then shown at full size.
                    bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
                } catch (OutOfMemoryError e) {
                    // 内存不足时使用原始大小
                }
            }
        }

        super.setImageBitmap(bitmap);
        this.invalidate();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (drawable != null && (drawable.getIntrinsicWidth() > 1024
                || drawable.getIntrinsicHeight() > 1024)) {

            float bitmapScale = Math.min(
                    (float) 1024 / drawable.getIntrinsicWidth(),
                    (float) 1024 / drawable.getIntrinsicHeight()
            );
            int scaledWidth = (int) (drawable.getIntrinsicWidth() * bitmapScale);
            int scaledHeight = (int) (drawable.getIntrinsicHeight() * bitmapScale);
            // Only the drawable's bounds shrink and its pixels are not resampled: bounds of 2048
            // by 512 become 1024 by 256.
            drawable.setBounds(0, 0, scaledWidth, scaledHeight);
        }
        this.invalidate();

    }
}
