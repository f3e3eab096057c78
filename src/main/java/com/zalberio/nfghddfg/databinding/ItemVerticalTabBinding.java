/*
 * Binds the item_vertical_tab layout, whose top-level view is itself a VerticalTabView from the
 * ui.widget package. No child lookup is needed, so rootView and verticalTabView refer to the same
 * object. inflate builds the view and bind wraps it.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.ui.widget.VerticalTabView;

public final class ItemVerticalTabBinding implements ViewBinding {
  @NonNull
  private final VerticalTabView rootView;

  @NonNull
  public final VerticalTabView verticalTabView;

  private ItemVerticalTabBinding(@NonNull VerticalTabView rootView,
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
  public static ItemVerticalTabBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent supplies layout parameters only. When attachToParent is true, it must be non-null
   * because addView is called on it.
   */
  @NonNull
  public static ItemVerticalTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_vertical_tab, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVerticalTabBinding bind(@NonNull View rootView) {
    // The explicit check throws NullPointerException with message rootView before any cast. A
    // non-null root of another type fails the cast instead, with ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    VerticalTabView verticalTabView = (VerticalTabView) rootView;

    return new ItemVerticalTabBinding((VerticalTabView) rootView, verticalTabView);
  }
}
