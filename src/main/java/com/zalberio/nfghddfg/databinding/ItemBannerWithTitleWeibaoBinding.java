/*
 * Inflates the item_banner_with_title_weibao layout, or wraps an existing view of it, and exposes
 * its ConstraintLayout root along with a CardView, two ImageViews and two TextViews found under
 * that root. inflate hands the root to bind, and bind is the only path to the private constructor,
 * so an instance is created only after all five children have been resolved by id. When a child is
 * absent, bind throws NullPointerException that carries the missing view's resource name instead
 * of returning a binding. The fields are final, so each binding stays tied to the views it was
 * built from.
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

public final class ItemBannerWithTitleWeibaoBinding implements ViewBinding {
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

  private ItemBannerWithTitleWeibaoBinding(@NonNull ConstraintLayout rootView,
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
  public static ItemBannerWithTitleWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attaching, so adding getRoot to a container is left to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBannerWithTitleWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false makes the call return the item's own root, which bind needs;
    // with attach true, inflate would return the parent instead.
    View root = inflater.inflate(R.layout.item_banner_with_title_weibao, parent, false);
    if (attachToParent) {
      // With attachToParent true, parent must not be null, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBannerWithTitleWeibaoBinding bind(@NonNull View rootView) {
    // Look up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      // Each lookup searches below rootView and yields null when no view has that id. Example: if
      // only tvDescription is missing, the card and both images are found, id becomes
      // R.id.tvDescription, and the break skips the tvTitle lookup.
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

      // The layout root must be a ConstraintLayout, or this cast throws ClassCastException.
      return new ItemBannerWithTitleWeibaoBinding((ConstraintLayout) rootView, cardInfoContainer,
          ivArrow, ivBanner, tvDescription, tvTitle);
    }
    // Reached only by a break, with id still set to the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
