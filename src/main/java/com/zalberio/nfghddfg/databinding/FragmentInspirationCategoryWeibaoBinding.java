/*
 * Binds the fragment_inspiration_category_weibao layout to a typed reference to its
 * ByRecyclerView. inflate produces the tree and forwards its root to bind. bind either returns a
 * binding holding the root ConstraintLayout and the list, or throws a NullPointerException naming
 * the id it could not find.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

import me.jingbin.library.ByRecyclerView;

public final class FragmentInspirationCategoryWeibaoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Must be a ByRecyclerView or a subclass in the layout, since the lookup result is cast to this
   * type.
   */
  @NonNull
  public final ByRecyclerView recyclerView;

  private FragmentInspirationCategoryWeibaoBinding(@NonNull ConstraintLayout rootView,
      @NonNull ByRecyclerView recyclerView) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentInspirationCategoryWeibaoBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentInspirationCategoryWeibaoBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so bind receives the inflated root, with the parent used only for
    // LayoutParams.
    View root = inflater.inflate(R.layout.fragment_inspiration_category_weibao, parent, false);
    // Needs a non-null parent when true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentInspirationCategoryWeibaoBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    missingId: {
      id = R.id.recyclerView;
      // This id is also used by the non-weibao category layout, so the resource name alone does
      // not show which layout failed.
      ByRecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // Throws ClassCastException if bind is handed a root that is not a ConstraintLayout.
      return new FragmentInspirationCategoryWeibaoBinding((ConstraintLayout) rootView,
          recyclerView);
    }
    // Only the recyclerView lookup can fail, so the message always ends in ":id/recyclerView".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
