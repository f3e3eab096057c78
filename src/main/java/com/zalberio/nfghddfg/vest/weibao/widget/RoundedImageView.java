package com.zalberio.nfghddfg.vest.weibao.widget;

import android.content.Context;
import android.util.AttributeSet;

/** The weibao skin's name for the app's rounded image view. */
public class RoundedImageView extends com.zalberio.nfghddfg.widget.RoundedImageView {
    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
