/*
 * Inflates the item_banner_simple_weibao layout, or wraps a view already inflated from it, and
 * exposes its RelativeLayout root and its ShapeableImageView as final fields. Both inflate
 * overloads lead into bind, and bind is the only caller of the private constructor, so every
 * instance holds a child that was actually found under its root.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;
import com.google.android.material.imageview.ShapeableImageView;

public final class ItemBannerSimpleWeibaoBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ShapeableImageView ivBannerImage;

  private ItemBannerSimpleWeibaoBinding(@NonNull RelativeLayout rootView,
      @NonNull ShapeableImageView ivBannerImage) {
    this.rootView = rootView;
    this.ivBannerImage = ivBannerImage;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBannerSimpleWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the layout root gets no parent layout params to resolve its own layout
    // attributes against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBannerSimpleWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The last argument is false so that inflate returns the item's own root rather than the
    // parent, which bind needs; a given parent still supplies layout params.
    View root = inflater.inflate(R.layout.item_banner_simple_weibao, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent, because a null one throws
      // NullPointerException on this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBannerSimpleWeibaoBinding bind(@NonNull View rootView) {
    // Look up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      id = R.id.iv_banner_image;
      ShapeableImageView ivBannerImage = ViewBindings.findChildViewById(rootView, id);
      if (ivBannerImage == null) {
        break missingId;
      }

      return new ItemBannerSimpleWeibaoBinding((RelativeLayout) rootView, ivBannerImage);
    }
    // id still holds the failed lookup, so the message names that view in the package:id/entry
    // form that getResourceName returns.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
