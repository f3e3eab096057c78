/*
 * Gives typed access to the cover image, star icon and title text of the item_favorite_weibao
 * layout, whose root is a FrameLayout. Callers inflate with either inflate method, which passes
 * the root to bind, or call bind directly on an inflated root. bind finds the three children in
 * the order cover, star, title and throws on the first one that is missing, so every binding it
 * returns has all fields set.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;
import com.google.android.material.imageview.ShapeableImageView;

public final class ItemFavoriteWeibaoBinding implements ViewBinding {
  /**
   * The view passed to bind, returned by getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * A Material ShapeableImageView, so iv_cover in the layout must be of that class or a subclass.
   */
  @NonNull
  public final ShapeableImageView ivCover;

  @NonNull
  public final ImageView ivStar;

  @NonNull
  public final TextView tvTitle;

  private ItemFavoriteWeibaoBinding(@NonNull FrameLayout rootView,
      @NonNull ShapeableImageView ivCover, @NonNull ImageView ivStar, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.ivCover = ivCover;
    this.ivStar = ivStar;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFavoriteWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root without container layout params and not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFavoriteWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach; parent only shapes layout params, and the addView below
    // requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_favorite_weibao, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFavoriteWeibaoBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.iv_cover;
      // If the view with this id is not a ShapeableImageView, the assignment throws
      // ClassCastException.
      ShapeableImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

      id = R.id.iv_star;
      ImageView ivStar = ViewBindings.findChildViewById(rootView, id);
      if (ivStar == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new ItemFavoriteWeibaoBinding((FrameLayout) rootView, ivCover, ivStar, tvTitle);
    }
    // If iv_cover is missing, id holds R.id.iv_cover, the star and title are never looked up, and
    // the message names iv_cover.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
