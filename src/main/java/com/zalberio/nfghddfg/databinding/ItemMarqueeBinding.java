/*
 * Binds the item_marquee layout, whose root is itself a TextView, so the binding's root and
 * tvMarqueeItem are the same object. The inflate overloads create that view, optionally attach it,
 * and call bind, which casts rather than searching for children.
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

public final class ItemMarqueeBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView tvMarqueeItem;

  private ItemMarqueeBinding(@NonNull TextView rootView, @NonNull TextView tvMarqueeItem) {
    this.rootView = rootView;
    this.tvMarqueeItem = tvMarqueeItem;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMarqueeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent or attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMarqueeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToRoot) {
    // The parent is used only for layout params; attachToRoot true with a null parent throws at
    // addView.
    View root = inflater.inflate(R.layout.item_marquee, parent, false);
    if (attachToRoot) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMarqueeBinding bind(@NonNull View rootView) {
    // A null root fails at once with the message rootView rather than at a later dereference.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No child lookup is needed because the marquee text is the root; the cast throws
    // ClassCastException if the root is not a TextView.
    TextView tvMarqueeItem = (TextView) rootView;

    return new ItemMarqueeBinding((TextView) rootView, tvMarqueeItem);
  }
}
