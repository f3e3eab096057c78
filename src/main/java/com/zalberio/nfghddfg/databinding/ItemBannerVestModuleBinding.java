/*
 * Inflates the item_banner_vest_module layout, or wraps an existing view of it, and exposes its
 * RelativeLayout root plus two ImageViews and two TextViews found under it. inflate always ends in
 * bind, and bind builds an instance only after all four children have been looked up by id and
 * found. If any lookup fails, no binding is created and bind throws NullPointerException naming
 * the view that was missing. The fields are final, so each instance stays tied to the views it was
 * built from.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

public final class ItemBannerVestModuleBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView ivBannerImage;

  @NonNull
  public final ImageView ivLoading;

  @NonNull
  public final TextView tvBannerDescription;

  @NonNull
  public final TextView tvBannerTitle;

  private ItemBannerVestModuleBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView ivBannerImage, @NonNull ImageView ivLoading,
      @NonNull TextView tvBannerDescription, @NonNull TextView tvBannerTitle) {
    this.rootView = rootView;
    this.ivBannerImage = ivBannerImage;
    this.ivLoading = ivLoading;
    this.tvBannerDescription = tvBannerDescription;
    this.tvBannerTitle = tvBannerTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBannerVestModuleBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload: no parent and no attaching, so the caller must add getRoot to a
    // container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBannerVestModuleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false keeps root as the item's own view, since attaching here
    // would make inflate return the parent.
    View root = inflater.inflate(R.layout.item_banner_vest_module, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBannerVestModuleBinding bind(@NonNull View rootView) {
    // Look up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      // Lookups run in a fixed order. Example: if tv_banner_description is absent, the two image
      // lookups succeed, id becomes R.id.tv_banner_description, the break skips the return, and
      // tv_banner_title is never looked up.
      id = R.id.iv_banner_image;
      ImageView ivBannerImage = ViewBindings.findChildViewById(rootView, id);
      if (ivBannerImage == null) {
        break missingId;
      }

      id = R.id.ivLoading;
      ImageView ivLoading = ViewBindings.findChildViewById(rootView, id);
      if (ivLoading == null) {
        break missingId;
      }

      id = R.id.tv_banner_description;
      TextView tvBannerDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvBannerDescription == null) {
        break missingId;
      }

      id = R.id.tv_banner_title;
      TextView tvBannerTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvBannerTitle == null) {
        break missingId;
      }

      // The cast requires the layout root to be a RelativeLayout; any other root type throws
      // ClassCastException.
      return new ItemBannerVestModuleBinding((RelativeLayout) rootView, ivBannerImage, ivLoading,
          tvBannerDescription, tvBannerTitle);
    }
    // Reached only through a break, with id set to the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
