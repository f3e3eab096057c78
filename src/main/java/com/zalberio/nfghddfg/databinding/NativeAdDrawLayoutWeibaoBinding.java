/*
 * Binds native_ad_draw_layout_weibao using the same two child ids and root type as
 * NativeAdDrawLayoutBinding, but inflating a different layout resource. inflate builds the tree
 * and calls bind. bind finds the main image and the title by id, and either returns both with the
 * FrameLayout root or throws naming the missing id.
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

public final class NativeAdDrawLayoutWeibaoBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView nativeAdMainImage;

  @NonNull
  public final TextView nativeAdTitle;

  /**
   * Private; instances exist only after bind has found both children.
   */
  private NativeAdDrawLayoutWeibaoBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView nativeAdMainImage, @NonNull TextView nativeAdTitle) {
    this.rootView = rootView;
    this.nativeAdMainImage = nativeAdMainImage;
    this.nativeAdTitle = nativeAdTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NativeAdDrawLayoutWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NativeAdDrawLayoutWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached; when parent is non-null it still supplies the layout params for the root.
    View root = inflater.inflate(R.layout.native_ad_draw_layout_weibao, parent, false);
    // Requires parent to be non-null whenever attachToParent is true, as addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NativeAdDrawLayoutWeibaoBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the error.
    int id;
    // The image is looked up before the title; a break leaves id on the failing lookup, so the
    // first absent view is the one reported.
    missingId: {
      id = R.id.native_ad_main_image;
      ImageView nativeAdMainImage = ViewBindings.findChildViewById(rootView, id);
      if (nativeAdMainImage == null) {
        break missingId;
      }

      id = R.id.native_ad_title;
      TextView nativeAdTitle = ViewBindings.findChildViewById(rootView, id);
      if (nativeAdTitle == null) {
        break missingId;
      }

      // Casting the root throws ClassCastException if the layout's top element is not a
      // FrameLayout.
      return new NativeAdDrawLayoutWeibaoBinding((FrameLayout) rootView, nativeAdMainImage,
          nativeAdTitle);
    }
    // Resource name, not the raw integer, goes into the message so the missing view is
    // identifiable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
