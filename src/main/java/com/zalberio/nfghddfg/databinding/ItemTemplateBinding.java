/*
 * Holds typed references to the six child views of the item_template layout, under a
 * ConstraintLayout root: a cover image, a favorite icon, a loading image, a points container with
 * its text, and a title. Both inflate overloads end in bind, and bind can also wrap a root
 * inflated elsewhere. bind resolves every child once, in a fixed order, and stops at the first
 * absent one. Callers then read the public fields without searching the view tree again.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;
import com.google.android.material.imageview.ShapeableImageView;

public final class ItemTemplateBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ShapeableImageView ivCover;

  @NonNull
  public final ImageView ivFavorite;

  @NonNull
  public final ImageView ivLoading;

  /**
   * pointsContainer and tvPoints are looked up separately by id; bind does not check that one is
   * nested inside the other.
   */
  @NonNull
  public final LinearLayout pointsContainer;

  @NonNull
  public final TextView tvPoints;

  @NonNull
  public final TextView tvTitle;

  private ItemTemplateBinding(@NonNull ConstraintLayout rootView,
      @NonNull ShapeableImageView ivCover, @NonNull ImageView ivFavorite,
      @NonNull ImageView ivLoading, @NonNull LinearLayout pointsContainer,
      @NonNull TextView tvPoints, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.ivCover = ivCover;
    this.ivFavorite = ivFavorite;
    this.ivLoading = ivLoading;
    this.pointsContainer = pointsContainer;
    this.tvPoints = tvPoints;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTemplateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTemplateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can create layout params suited to it. Attachment
    // is left to addView below, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.item_template, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTemplateBinding bind(@NonNull View rootView) {
    // On the first missing child, id holds its resource id for the error below.
    int id;
    // The lookups run iv_cover, ivFavorite, ivLoading, points_container, tv_points, tv_title. For
    // example, if iv_cover is found but ivFavorite is not, the block is left with id equal to
    // R.id.ivFavorite, and that id is reported even when later views are also missing.
    missingId: {
      id = R.id.iv_cover;
      // findChildViewById searches the root's children and their descendants, not the root itself.
      // A found view of the wrong class throws ClassCastException on assignment.
      ShapeableImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

      id = R.id.ivFavorite;
      ImageView ivFavorite = ViewBindings.findChildViewById(rootView, id);
      if (ivFavorite == null) {
        break missingId;
      }

      id = R.id.ivLoading;
      ImageView ivLoading = ViewBindings.findChildViewById(rootView, id);
      if (ivLoading == null) {
        break missingId;
      }

      id = R.id.points_container;
      LinearLayout pointsContainer = ViewBindings.findChildViewById(rootView, id);
      if (pointsContainer == null) {
        break missingId;
      }

      id = R.id.tv_points;
      TextView tvPoints = ViewBindings.findChildViewById(rootView, id);
      if (tvPoints == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // This point is reached only after all six lookups succeed. The cast requires the layout
      // root to be a ConstraintLayout.
      return new ItemTemplateBinding((ConstraintLayout) rootView, ivCover, ivFavorite, ivLoading,
          pointsContainer, tvPoints, tvTitle);
    }
    // getResourceName yields the full "package:type/entry" form, for example
    // "com.zalberio.nfghddfg:id/tv_title".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
