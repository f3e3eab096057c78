/*
 * Binds the item_template_horizontal_weibao layout to typed view references. inflate builds the
 * view tree and passes its root to bind, which finds five child views by ID under the
 * ConstraintLayout root before the private constructor stores them in final fields. Callers use
 * the public fields and give getRoot() to whatever hosts the item. Each field is set once, so a
 * binding stays tied to the one view tree it was built from.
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

public final class ItemTemplateHorizontalWeibaoBinding implements ViewBinding {
  /**
   * Root of the inflated tree. bind casts the view it receives to ConstraintLayout, so a root of
   * any other type fails there with a ClassCastException.
   */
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

  @NonNull
  public final View viewSelectedBorder;

  private ItemTemplateHorizontalWeibaoBinding(@NonNull ConstraintLayout rootView,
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

  /**
   * With no parent, the inflated root gets no layout parameters from a container.
   */
  @NonNull
  public static ItemTemplateHorizontalWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates with attach set to false, so parent only supplies layout parameters; the view
   * is then added by hand and bound either way. attachToParent true with a null parent fails at
   * addView.
   */
  @NonNull
  public static ItemTemplateHorizontalWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_template_horizontal_weibao, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTemplateHorizontalWeibaoBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing ID is reported.
    int id;
    missingId: {
      id = R.id.fl_selected_indicator;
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

      return new ItemTemplateHorizontalWeibaoBinding((ConstraintLayout) rootView,
          flSelectedIndicator, ivCover, ivFavorite, ivSelectedIcon, viewSelectedBorder);
    }
    // This is reached only through a break, so id still holds the lookup that failed. For example,
    // if fl_selected_indicator is found but iv_cover is absent, id is R.id.iv_cover, and the
    // message ends with its full resource name, of the form package:id/iv_cover.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
