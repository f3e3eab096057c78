/*
 * Binds the item_vertical_tab_weibao layout, whose root is a VerticalTabView from the
 * vest.weibao.ui.widget package. Despite sharing a simple name with the class used by
 * ItemVerticalTabBinding, it is a different class, so the two bindings are not interchangeable.
 * rootView and verticalTabView hold the same object.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.vest.weibao.ui.widget.VerticalTabView;

public final class ItemVerticalTabWeibaoBinding implements ViewBinding {
  @NonNull
  private final VerticalTabView rootView;

  @NonNull
  public final VerticalTabView verticalTabView;

  private ItemVerticalTabWeibaoBinding(@NonNull VerticalTabView rootView,
      @NonNull VerticalTabView verticalTabView) {
    this.rootView = rootView;
    this.verticalTabView = verticalTabView;
  }

  @Override
  @NonNull
  public VerticalTabView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemVerticalTabWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates unattached, then adds the view by hand when asked. A null parent with attachToParent
   * true fails at addView.
   */
  @NonNull
  public static ItemVerticalTabWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_vertical_tab_weibao, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVerticalTabWeibaoBinding bind(@NonNull View rootView) {
    // A null root throws here with message rootView. A root that is not this package's
    // VerticalTabView fails the cast below with ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    VerticalTabView verticalTabView = (VerticalTabView) rootView;

    return new ItemVerticalTabWeibaoBinding((VerticalTabView) rootView, verticalTabView);
  }
}
