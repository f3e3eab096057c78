/*
 * Inflates the item_book_page layout, or wraps a view already inflated from it, and exposes its
 * ConstraintLayout root with two CardViews and two ImageViews found by id. Both inflate overloads
 * end in bind, which builds an instance only after all four children have been located. Otherwise
 * bind throws NullPointerException naming the first view that was not found. Callers reach the
 * children through the final fields and the whole item through getRoot.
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

public final class ItemBookPageBinding implements ViewBinding {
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

  private ItemBookPageBinding(@NonNull ConstraintLayout rootView, @NonNull CardView cvLeftPage,
      @NonNull CardView cvRightPage, @NonNull ImageView ivLeftImage,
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
  public static ItemBookPageBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and attaches nothing; the caller adds getRoot to a container
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBookPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false so that inflate returns this item's root rather than the parent; the parent,
    // if any, still supplies layout params.
    View root = inflater.inflate(R.layout.item_book_page, parent, false);
    if (attachToParent) {
      // A true attachToParent requires a non-null parent, or NullPointerException is thrown.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBookPageBinding bind(@NonNull View rootView) {
    // Look up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      // Lookups run in the order card, card, image, image. If cvRightPage and ivLeftImage are both
      // missing, only cvRightPage is reported, because the first failure breaks out.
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

      // The cast needs the layout root to be a ConstraintLayout; any other type throws
      // ClassCastException.
      return new ItemBookPageBinding((ConstraintLayout) rootView, cvLeftPage, cvRightPage,
          ivLeftImage, ivRightImage);
    }
    // id holds the lookup that failed, and getResourceName turns it into a package:id/entry string
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
