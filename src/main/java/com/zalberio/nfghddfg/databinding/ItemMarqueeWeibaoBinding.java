/*
 * Binds the item_marquee_weibao layout, whose root is a TextView and is also exposed as
 * tvMarqueeItem, so both fields refer to one view. Both inflate overloads inflate detached, attach
 * only on request, and pass the view to bind, which validates and casts it.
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

public final class ItemMarqueeWeibaoBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView tvMarqueeItem;

  private ItemMarqueeWeibaoBinding(@NonNull TextView rootView, @NonNull TextView tvMarqueeItem) {
    this.rootView = rootView;
    this.tvMarqueeItem = tvMarqueeItem;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMarqueeWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with a null parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMarqueeWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToRoot) {
    // The inflater receives the parent for layout params only; addView attaches afterwards and
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.item_marquee_weibao, parent, false);
    if (attachToRoot) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMarqueeWeibaoBinding bind(@NonNull View rootView) {
    // Fails at once with the message rootView when no view is given.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root itself is the text view, so no search runs; any other root type throws
    // ClassCastException.
    TextView tvMarqueeItem = (TextView) rootView;

    return new ItemMarqueeWeibaoBinding((TextView) rootView, tvMarqueeItem);
  }
}
