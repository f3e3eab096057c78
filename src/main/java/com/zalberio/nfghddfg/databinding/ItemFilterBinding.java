/*
 * Gives typed access to the preview image, name label and selection border of the item_filter
 * layout, whose root is a LinearLayout. Both inflate methods pass the inflated root to bind, which
 * also works on a root inflated elsewhere. bind looks up the three children in the order preview,
 * name, border and throws on the first missing one, so the returned binding has every field set.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

public final class ItemFilterBinding implements ViewBinding {
  /**
   * View given to bind, returned by getRoot as a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivFilterPreview;

  @NonNull
  public final TextView tvFilterName;

  /**
   * Typed as a plain View, so any kind of view with this id is accepted.
   */
  @NonNull
  public final View viewSelectedBorder;

  private ItemFilterBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivFilterPreview,
      @NonNull TextView tvFilterName, @NonNull View viewSelectedBorder) {
    this.rootView = rootView;
    this.ivFilterPreview = ivFilterPreview;
    this.tvFilterName = tvFilterName;
    this.viewSelectedBorder = viewSelectedBorder;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFilterBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root gets no container layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; parent only supplies layout params, and attachToParent true with a
    // null parent fails at addView below.
    View root = inflater.inflate(R.layout.item_filter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFilterBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.ivFilterPreview;
      ImageView ivFilterPreview = ViewBindings.findChildViewById(rootView, id);
      if (ivFilterPreview == null) {
        break missingId;
      }

      id = R.id.tvFilterName;
      TextView tvFilterName = ViewBindings.findChildViewById(rootView, id);
      if (tvFilterName == null) {
        break missingId;
      }

      id = R.id.viewSelectedBorder;
      View viewSelectedBorder = ViewBindings.findChildViewById(rootView, id);
      if (viewSelectedBorder == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root of this layout is not a LinearLayout.
      return new ItemFilterBinding((LinearLayout) rootView, ivFilterPreview, tvFilterName,
          viewSelectedBorder);
    }
    // Example: preview and name are found but viewSelectedBorder is not, so id holds
    // R.id.viewSelectedBorder and the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
