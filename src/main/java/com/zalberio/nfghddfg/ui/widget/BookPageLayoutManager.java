/*
 * Horizontal list layout that, on every horizontal scroll and after every layout pass, scales,
 * fades and rotates each visible child about its vertical axis according to its distance from the
 * center. Children left of center get a positive rotationY and those to the right a negative one.
 * pageWidth keeps the width from the first completed layout in which it was nonzero.
 */
package com.zalberio.nfghddfg.ui.widget;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

public class BookPageLayoutManager extends LinearLayoutManager {
    public int pageWidth;

    public BookPageLayoutManager(int orientation) {
        // Passes no Context to the super constructor; the Context constructor instead fixes the
        // orientation to horizontal.
        super(null, orientation, false);
    }

    public BookPageLayoutManager(Context context) {
        super(context, HORIZONTAL, false);
    }

    @Override
    public final void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        Intrinsics.checkNotNullParameter(recycler, "recycler");
        Intrinsics.checkNotNullParameter(state, "state");
        super.onLayoutChildren(recycler, state);
        // A zero scroll moves nothing but still runs the transform loop, so children are already
        // scaled, faded and rotated right after layout.
        scrollHorizontallyBy(0, recycler, state);
    }

    @Override
    public final void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        // While the list still measures 0 wide, pageWidth stays 0 and is tried again on the next
        // completed layout.
        if (this.pageWidth == 0) {
            this.pageWidth = getWidth();
            getHeight();
        }
    }

    @Override
    public final int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        Intrinsics.checkNotNullParameter(recycler, "recycler");
        Intrinsics.checkNotNullParameter(state, "state");
        int scrollBy = super.scrollHorizontallyBy(dx, recycler, state);
        // Example on a 1080-pixel-wide list: a child centered at 810 has offset 270 / 540 = 0.5.
        // That gives scale 0.975 and alpha 0.85, and because the child is right of center,
        // rotationY is -2.5 degrees.
        float center = getWidth() / 2.0f;
        int childCount = getChildCount();

        // scale, fade and tilt each child by its distance from the horizontal center
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child != null) {
                float childCenter = (child.getLeft() + child.getRight()) / 2.0f;
                float offset = Math.abs(childCenter - center) / (getWidth() / 2.0f);
                float scale = 1.0f - (offset * 0.05f);
                child.setScaleX(scale);
                child.setScaleY(scale);
                float alpha = (offset * 0.3f);
                child.setAlpha(1.0f - alpha);
                float rotation = offset * 5.0f;
                boolean isLeft = childCenter < center;
                child.setRotationY(isLeft ? rotation : -rotation);
            }
        }
        return scrollBy;
    }


}
