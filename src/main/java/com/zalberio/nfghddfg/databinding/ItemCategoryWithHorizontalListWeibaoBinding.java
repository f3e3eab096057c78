/*
 * Inflates the item_category_with_horizontal_list_weibao layout, or wraps an existing view of it,
 * and exposes its LinearLayout root with a RecyclerView and two TextViews resolved by id. inflate
 * hands the root to bind, and bind is the only path to the private constructor, so an instance
 * exists only once all three children are found. When one is absent, bind throws
 * NullPointerException with that view's resource name. The fields are final, so each binding stays
 * tied to the views it was built from.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

public final class ItemCategoryWithHorizontalListWeibaoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView rvHorizontalList;

  @NonNull
  public final TextView tvCategoryName;

  @NonNull
  public final TextView tvMore;

  private ItemCategoryWithHorizontalListWeibaoBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView rvHorizontalList, @NonNull TextView tvCategoryName,
      @NonNull TextView tvMore) {
    this.rootView = rootView;
    this.rvHorizontalList = rvHorizontalList;
    this.tvCategoryName = tvCategoryName;
    this.tvMore = tvMore;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCategoryWithHorizontalListWeibaoBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Passes no parent and does not attach, so adding getRoot to a container is left to the
    // caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCategoryWithHorizontalListWeibaoBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag is false so that the returned view is this item's own root; attaching here
    // would return the parent instead.
    View root = inflater.inflate(R.layout.item_category_with_horizontal_list_weibao, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCategoryWithHorizontalListWeibaoBinding bind(@NonNull View rootView) {
    // Look up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      // Example: if only tvMore is missing, the list and category name are found, id becomes
      // R.id.tvMore, and the break skips the return.
      id = R.id.rvHorizontalList;
      RecyclerView rvHorizontalList = ViewBindings.findChildViewById(rootView, id);
      if (rvHorizontalList == null) {
        break missingId;
      }

      id = R.id.tvCategoryName;
      TextView tvCategoryName = ViewBindings.findChildViewById(rootView, id);
      if (tvCategoryName == null) {
        break missingId;
      }

      id = R.id.tvMore;
      TextView tvMore = ViewBindings.findChildViewById(rootView, id);
      if (tvMore == null) {
        break missingId;
      }

      // The layout root must be a LinearLayout, or this cast throws ClassCastException.
      return new ItemCategoryWithHorizontalListWeibaoBinding((LinearLayout) rootView,
          rvHorizontalList, tvCategoryName, tvMore);
    }
    // Reached only by a break, with id set to the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
