/*
 * Wraps the item_tab_all_weibao layout, a single TextView root that also serves as tvTab, so both
 * fields point to one view. Both inflate overloads funnel into bind, which does a null check and a
 * cast and never searches child views.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zalberio.nfghddfg.R;

public final class ItemTabAllWeibaoBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView tvTab;

  private ItemTabAllWeibaoBinding(@NonNull TextView rootView, @NonNull TextView tvTab) {
    this.rootView = rootView;
    this.tvTab = tvTab;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTabAllWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTabAllWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false lets the inflater apply layout params suited to
    // that parent without attaching the view. addView below does the attaching and needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.item_tab_all_weibao, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTabAllWeibaoBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any type other than TextView fails this cast with ClassCastException.
    TextView tvTab = (TextView) rootView;

    return new ItemTabAllWeibaoBinding((TextView) rootView, tvTab);
  }
}
