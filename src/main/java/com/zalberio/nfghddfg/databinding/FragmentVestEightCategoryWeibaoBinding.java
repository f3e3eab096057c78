/*
 * Wraps the fragment_vest_eight_category_weibao layout, which needs exactly one child: a
 * RecyclerView with id rv_gallery. The inflate overloads inflate the layout, attach it by hand if
 * asked, and then call bind. bind either returns a binding holding the root and that RecyclerView
 * or throws a NullPointerException naming the missing id.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

public final class FragmentVestEightCategoryWeibaoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Looked up under R.id.rv_gallery. The snake_case id becomes this camelCase field.
   */
  @NonNull
  public final RecyclerView rvGallery;

  private FragmentVestEightCategoryWeibaoBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView rvGallery) {
    this.rootView = rootView;
    this.rvGallery = rvGallery;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVestEightCategoryWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the root gets no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVestEightCategoryWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is always inflated unattached. When attachToParent is true, it is added with
    // addView, so a null parent in that case throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_vest_eight_category_weibao, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVestEightCategoryWeibaoBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a missing one can be reported by name.
    int id;
    missingId: {
      id = R.id.rv_gallery;
      RecyclerView rvGallery = ViewBindings.findChildViewById(rootView, id);
      if (rvGallery == null) {
        break missingId;
      }

      // The cast of the root to ConstraintLayout runs only after the lookup succeeds, and it fails
      // with ClassCastException for any other root type.
      return new FragmentVestEightCategoryWeibaoBinding((ConstraintLayout) rootView, rvGallery);
    }
    // id still equals R.id.rv_gallery here, the only lookup that can break out. getResourceName
    // gives its package:id/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
