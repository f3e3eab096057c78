/*
 * Horizontal list layout that, after every layout pass and every horizontal scroll, shrinks and
 * fades each visible child by its distance from the center, so the middle item stands out.
 */
package com.melrimex.junxinshow.ui.widget;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import unnamed.NullChecks;

public final class FunctionBookLayoutManager extends LinearLayoutManager {

    protected FunctionBookLayoutManager() {
        super(0);
    }

    @Override
    public final void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        NullChecks.checkNotNullParameter(recycler, "recycler");
        NullChecks.checkNotNullParameter(state, "state");
        super.onLayoutChildren(recycler, state);
        scaleChildren();
    }

    @Override
    public final int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        NullChecks.checkNotNullParameter(recycler, "recycler");
        NullChecks.checkNotNullParameter(state, "state");
        int scrollBy = super.scrollHorizontallyBy(dx, recycler, state);
        scaleChildren();
        return scrollBy;
    }

    // scale and fade each child by its distance from the horizontal center
    public final void scaleChildren() {
        // offset is 0 at the center and 1 when a child's center sits at either edge, and it grows
        // past 1 for children further out. At offset 1 a child is drawn at 0.9 scale and 0.7
        // alpha; at offset 0.5 it is drawn at 0.95 and 0.85.
        float center = getWidth() / 2.0f;
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child != null) {
                float childCenter = (child.getLeft() + child.getRight()) / 2.0f;
                float offset = Math.abs(childCenter - center) / (getWidth() / 2.0f);
                float scale = 1.0f - (offset * 0.1f);
                child.setScaleX(scale);
                child.setScaleY(scale);
                float alpha = (offset * 0.3f);
                child.setAlpha(1.0f - alpha);
            }
        }
    }

}
