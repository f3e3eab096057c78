/*
 * Draws its text as a column of single characters, one per line, centered in the view. setSelected
 * swaps the text color and the background drawable between a selected and a normal pair of
 * resources, and setText replaces the string; both redraw. No background is set until setSelected
 * is first called.
 */
package com.melrimex.junxinshow.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.tortefen.xjhz.R;

import unnamed.q20;
import unnamed.r20;
import unnamed.NullChecks;

public final class VerticalTabView extends View {
    public final Paint textPaint;
    public boolean selected;
    public String text;

    public VerticalTabView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        this.text = "";
        this.textPaint = new Paint(1);
        Rect bounds = new Rect();
        // Multiplying by scaledDensity makes the 14 follow the user's font-size setting as well as
        // the screen density.
        this.textPaint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 14.0f);
        this.textPaint.setColor(r20.a(context, R.color.white));
        this.textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        NullChecks.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        if (this.text.length() == 0) {
            return;
        }

        float cx = getWidth() / 2.0f;
        float cy = getHeight() / 2.0f;
        Paint paint = this.textPaint;
        // The text size doubles as the line height. drawText takes a baseline y, so startY adds
        // one line to put the first baseline at the bottom of the first row. With height 100, text
        // size 14 and three characters, this gives 50 - 21 + 14 = 43, then 57 and 71.
        float lineHeight = paint.getTextSize();

        // draw the characters one below another, centered vertically
        float startY = (cy - ((this.text.length() * lineHeight) / 2.0f)) + lineHeight;

        for (int i = 0; i < this.text.length(); i++) {
            String char_str = String.valueOf(this.text.charAt(i));
            float textY = startY + (i * lineHeight);
            canvas.drawText(char_str, cx, textY, this.textPaint);

        }
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        this.textPaint.setColor(this.selected ? r20.a(getContext(), R.color.gold) : r20.a(getContext(), R.color.white));
        setBackground(this.selected ? q20.b(getContext(), R.mipmap.icon_tab_ver_sel) : q20.b(getContext(), R.mipmap.icon_tab_ver_nor));
        invalidate();
    }

    public final void setText(String text) {
        NullChecks.checkNotNullParameter(text, "text");
        this.text = text;
        invalidate();
    }
}
