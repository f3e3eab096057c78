/*
 * Follows the same structure as ItemModelChangeBinding but inflates item_model_change_weibao: a
 * ConstraintLayout root with iv_cover, iv_favorite and view_divider children. bind resolves the
 * three IDs in order and returns a binding only when each was found. The first miss ends binding
 * with a NullPointerException naming that ID. Both inflate overloads end in bind, and getRoot
 * returns the root typed as ConstraintLayout.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;
import com.google.android.material.imageview.ShapeableImageView;

public final class ItemModelChangeWeibaoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ShapeableImageView ivCover;

  @NonNull
  public final ImageView ivFavorite;

  @NonNull
  public final ImageView viewDivider;

  private ItemModelChangeWeibaoBinding(@NonNull ConstraintLayout rootView,
      @NonNull ShapeableImageView ivCover, @NonNull ImageView ivFavorite,
      @NonNull ImageView viewDivider) {
    this.rootView = rootView;
    this.ivCover = ivCover;
    this.ivFavorite = ivFavorite;
    this.viewDivider = viewDivider;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemModelChangeWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching: the caller decides later where getRoot is added.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemModelChangeWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_model_change_weibao, parent, false);
    // With attachToParent true, parent must not be null, since addView is called on it without a
    // check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemModelChangeWeibaoBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first missing view.
    int id;
    missingId: {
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

      id = R.id.view_divider;
      ImageView viewDivider = ViewBindings.findChildViewById(rootView, id);
      if (viewDivider == null) {
        break missingId;
      }

      // All three children exist here; the cast throws ClassCastException if the layout root is
      // not a ConstraintLayout.
      return new ItemModelChangeWeibaoBinding((ConstraintLayout) rootView, ivCover, ivFavorite,
          viewDivider);
    }
    // A layout without iv_cover, for example, yields a name ending in id/iv_cover in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
