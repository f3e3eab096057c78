/*
 * Inflates the item_banner_with_title layout, or wraps a view already inflated from it, and
 * exposes its ConstraintLayout root with a CardView, two ImageViews and two TextViews beneath it.
 * Both inflate overloads pass the new root to bind, which looks up each child by id under that
 * root and calls the private constructor only after all five are found. Any missing child makes
 * bind throw NullPointerException naming it, so no partly filled binding can exist. Callers reach
 * the views through the final fields and the whole item through getRoot.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

public final class ItemBannerWithTitleBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CardView cardInfoContainer;

  @NonNull
  public final ImageView ivArrow;

  @NonNull
  public final ImageView ivBanner;

  @NonNull
  public final TextView tvDescription;

  @NonNull
  public final TextView tvTitle;

  private ItemBannerWithTitleBinding(@NonNull ConstraintLayout rootView,
      @NonNull CardView cardInfoContainer, @NonNull ImageView ivArrow, @NonNull ImageView ivBanner,
      @NonNull TextView tvDescription, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.cardInfoContainer = cardInfoContainer;
    this.ivArrow = ivArrow;
    this.ivBanner = ivBanner;
    this.tvDescription = tvDescription;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBannerWithTitleBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and attaches nothing, so the returned root still needs to be added
    // to a container by the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBannerWithTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is passed as false so that inflate returns this item's own root, not the parent; a
    // given parent still supplies the root's layout params.
    View root = inflater.inflate(R.layout.item_banner_with_title, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true; a null parent throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBannerWithTitleBinding bind(@NonNull View rootView) {
    // Look up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      // findChildViewById searches the subtree below rootView and yields null when no view there
      // has the id. Checks run in this order, so if both ivArrow and tvTitle are missing, only
      // ivArrow is reported.
      id = R.id.cardInfoContainer;
      CardView cardInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (cardInfoContainer == null) {
        break missingId;
      }

      id = R.id.ivArrow;
      ImageView ivArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivArrow == null) {
        break missingId;
      }

      id = R.id.ivBanner;
      ImageView ivBanner = ViewBindings.findChildViewById(rootView, id);
      if (ivBanner == null) {
        break missingId;
      }

      id = R.id.tvDescription;
      TextView tvDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvDescription == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ConstraintLayout; any other type throws
      // ClassCastException.
      return new ItemBannerWithTitleBinding((ConstraintLayout) rootView, cardInfoContainer, ivArrow,
          ivBanner, tvDescription, tvTitle);
    }
    // id keeps the value set just before the failed lookup, so the message names exactly that
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
