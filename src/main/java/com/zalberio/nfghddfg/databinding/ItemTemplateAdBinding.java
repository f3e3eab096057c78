/*
 * Holds references to the item_template_ad layout: a ConstraintLayout root with a FrameLayout
 * container and a loading ImageView. Inflation through either overload ends in bind. bind resolves
 * both children once and fails with a NullPointerException that names the first missing id.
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

public final class ItemTemplateAdBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * adContainer is declared as a FrameLayout, so if the view with the ad_container id has another
   * type, the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final FrameLayout adContainer;

  @NonNull
  public final ImageView ivLoading;

  private ItemTemplateAdBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout adContainer, @NonNull ImageView ivLoading) {
    this.rootView = rootView;
    this.adContainer = adContainer;
    this.ivLoading = ivLoading;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTemplateAdBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTemplateAdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only so the inflater can build matching layout params. attachToParent
    // true then calls addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_template_ad, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTemplateAdBinding bind(@NonNull View rootView) {
    // On the first missing child, id holds its resource id for the error below.
    int id;
    // ad_container is checked before ivLoading, so when both are absent the message names
    // ad_container. The lookup covers the root's descendants but not the root itself.
    missingId: {
      id = R.id.ad_container;
      FrameLayout adContainer = ViewBindings.findChildViewById(rootView, id);
      if (adContainer == null) {
        break missingId;
      }

      id = R.id.ivLoading;
      ImageView ivLoading = ViewBindings.findChildViewById(rootView, id);
      if (ivLoading == null) {
        break missingId;
      }

      // The layout root must be a ConstraintLayout, or this cast throws ClassCastException.
      return new ItemTemplateAdBinding((ConstraintLayout) rootView, adContainer, ivLoading);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
