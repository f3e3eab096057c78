package com.zalberio.nfghddfg.vest.weibao.ui.widget;

import android.content.Context;

/** The weibao skin's name for the app's book page layout manager. */
public class BookPageLayoutManager extends com.zalberio.nfghddfg.ui.widget.BookPageLayoutManager {
    public BookPageLayoutManager(Context context) {
        super(context);
    }
}
