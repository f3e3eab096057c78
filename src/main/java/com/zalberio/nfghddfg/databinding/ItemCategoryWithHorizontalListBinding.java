/*
 * Inflates the item_category_with_horizontal_list layout, or wraps a view already inflated from
 * it, and exposes its LinearLayout root with a RecyclerView and two TextViews found by id. Both
 * inflate overloads finish in bind, which creates an instance only once all three children are
 * found. Otherwise bind throws NullPointerException naming the first missing view. Callers fill
 * the text views and hand rvHorizontalList its adapter through the final fields.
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

public final class ItemCategoryWithHorizontalListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView rvHorizontalList;

  @NonNull
  public final TextView tvCategoryName;

  @NonNull
  public final TextView tvMore;

  private ItemCategoryWithHorizontalListBinding(@NonNull LinearLayout rootView,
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
  public static ItemCategoryWithHorizontalListBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching; the caller adds getRoot to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCategoryWithHorizontalListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false so that inflate returns the item root, not the parent; a given parent still
    // supplies layout params.
    View root = inflater.inflate(R.layout.item_category_with_horizontal_list, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent, or NullPointerException is thrown.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCategoryWithHorizontalListBinding bind(@NonNull View rootView) {
    // Look up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      // Lookups run list first, then category name, then tvMore. If both text views are missing,
      // only tvCategoryName is reported.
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

      // The cast requires the layout root to be a LinearLayout; any other type throws
      // ClassCastException.
      return new ItemCategoryWithHorizontalListBinding((LinearLayout) rootView, rvHorizontalList,
          tvCategoryName, tvMore);
    }
    // id still holds the failed lookup, so the message names that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
