/*
 * Collapsing toolbar that always animates scrim changes and remembers the last scrim state it was
 * asked for.
 */
package com.zalberio.nfghddfg.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.appbar.CollapsingToolbarLayout;

public final class XCollapsingToolbarLayout extends CollapsingToolbarLayout {

    public boolean scrimsVisible;

    public XCollapsingToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void setScrimsShown(boolean shouldShowScrims, boolean animate) {
        // Always animate the scrim change.
        super.setScrimsShown(shouldShowScrims, true);
        // The super call runs every time, but repeated calls with the same state stop here, so
        // scrimsVisible changes only on a real switch.
        if (scrimsVisible == shouldShowScrims) {
            return;
        }
        scrimsVisible = shouldShowScrims;
    }

    public void setOnScrimsListener(OnScrimsListener listener) {
    }

    /**
     * Callback type that receives the layout and whether its scrims are shown.
     */
    public interface OnScrimsListener {
        void onScrimsStateChange(XCollapsingToolbarLayout layout, boolean shown);
    }
}
