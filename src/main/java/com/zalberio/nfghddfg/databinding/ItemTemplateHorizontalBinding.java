/*
 * Gives typed access to the item_template_horizontal layout: a ConstraintLayout root with a
 * selection indicator frame, a cover image, a favorite icon, a selected icon and a selection
 * border view. Both inflate overloads hand the inflated root to bind. bind looks up all five
 * children once, in order, and throws a NullPointerException naming the first missing id. After
 * that, callers use the public fields directly.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;
import com.google.android.material.imageview.ShapeableImageView;

public final class ItemTemplateHorizontalBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout flSelectedIndicator;

  @NonNull
  public final ShapeableImageView ivCover;

  @NonNull
  public final ImageView ivFavorite;

  @NonNull
  public final ImageView ivSelectedIcon;

  /**
   * viewSelectedBorder is typed as a plain View, so whatever view carries view_selected_border is
   * accepted without a narrowing cast.
   */
  @NonNull
  public final View viewSelectedBorder;

  private ItemTemplateHorizontalBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout flSelectedIndicator, @NonNull ShapeableImageView ivCover,
      @NonNull ImageView ivFavorite, @NonNull ImageView ivSelectedIcon,
      @NonNull View viewSelectedBorder) {
    this.rootView = rootView;
    this.flSelectedIndicator = flSelectedIndicator;
    this.ivCover = ivCover;
    this.ivFavorite = ivFavorite;
    this.ivSelectedIcon = ivSelectedIcon;
    this.viewSelectedBorder = viewSelectedBorder;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTemplateHorizontalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTemplateHorizontalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, the parent only supplies layout params. If attachToParent is true,
    // addView follows and requires a non-null parent.
    View root = inflater.inflate(R.layout.item_template_horizontal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTemplateHorizontalBinding bind(@NonNull View rootView) {
    // On the first missing child, id holds its resource id for the error below.
    int id;
    // The order is fl_selected_indicator, iv_cover, iv_favorite, iv_selected_icon,
    // view_selected_border. For example, if only iv_favorite and view_selected_border are absent,
    // the block breaks at iv_favorite, and that is the id in the message.
    missingId: {
      id = R.id.fl_selected_indicator;
      // Only the root's descendants are searched, never the root view itself. A matching view of
      // another class throws ClassCastException on assignment.
      FrameLayout flSelectedIndicator = ViewBindings.findChildViewById(rootView, id);
      if (flSelectedIndicator == null) {
        break missingId;
      }

      id = R.id.iv_cover;
      ShapeableImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

      id = R.id.iv_favorite;
      ImageView ivFavorite = ViewBindings.findChildViewById(rootView, id);
      if (ivFavorite == null) {
        break missingId;
      }

      id = R.id.iv_selected_icon;
      ImageView ivSelectedIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivSelectedIcon == null) {
        break missingId;
      }

      id = R.id.view_selected_border;
      View viewSelectedBorder = ViewBindings.findChildViewById(rootView, id);
      if (viewSelectedBorder == null) {
        break missingId;
      }

      // This point is reached only when all five children exist. The root must be a
      // ConstraintLayout, or this cast throws ClassCastException.
      return new ItemTemplateHorizontalBinding((ConstraintLayout) rootView, flSelectedIndicator,
          ivCover, ivFavorite, ivSelectedIcon, viewSelectedBorder);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
