/*
 * Inflates the item_book_page_weibao layout, or wraps an existing view of it, and exposes its
 * ConstraintLayout root with two CardViews and two ImageViews resolved by id. inflate always
 * passes the new root to bind, and bind is the only caller of the private constructor, so every
 * instance has all four children present. A missing child makes bind throw NullPointerException
 * naming that view rather than returning a binding.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

public final class ItemBookPageWeibaoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CardView cvLeftPage;

  @NonNull
  public final CardView cvRightPage;

  @NonNull
  public final ImageView ivLeftImage;

  @NonNull
  public final ImageView ivRightImage;

  private ItemBookPageWeibaoBinding(@NonNull ConstraintLayout rootView,
      @NonNull CardView cvLeftPage, @NonNull CardView cvRightPage, @NonNull ImageView ivLeftImage,
      @NonNull ImageView ivRightImage) {
    this.rootView = rootView;
    this.cvLeftPage = cvLeftPage;
    this.cvRightPage = cvRightPage;
    this.ivLeftImage = ivLeftImage;
    this.ivRightImage = ivRightImage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBookPageWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so placing getRoot in a container is left to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBookPageWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag stays false so that inflate returns the item's own root; attaching here
    // would return the parent instead.
    View root = inflater.inflate(R.layout.item_book_page_weibao, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException on this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBookPageWeibaoBinding bind(@NonNull View rootView) {
    // Look up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      // Each lookup searches the subtree below rootView and yields null if the id is absent.
      // Example: if only ivRightImage is missing, three lookups succeed, id becomes
      // R.id.ivRightImage, and the break reaches the throw.
      id = R.id.cvLeftPage;
      CardView cvLeftPage = ViewBindings.findChildViewById(rootView, id);
      if (cvLeftPage == null) {
        break missingId;
      }

      id = R.id.cvRightPage;
      CardView cvRightPage = ViewBindings.findChildViewById(rootView, id);
      if (cvRightPage == null) {
        break missingId;
      }

      id = R.id.ivLeftImage;
      ImageView ivLeftImage = ViewBindings.findChildViewById(rootView, id);
      if (ivLeftImage == null) {
        break missingId;
      }

      id = R.id.ivRightImage;
      ImageView ivRightImage = ViewBindings.findChildViewById(rootView, id);
      if (ivRightImage == null) {
        break missingId;
      }

      // The layout root has to be a ConstraintLayout, or this cast throws ClassCastException.
      return new ItemBookPageWeibaoBinding((ConstraintLayout) rootView, cvLeftPage, cvRightPage,
          ivLeftImage, ivRightImage);
    }
    // Reached only through a break, so id names the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
