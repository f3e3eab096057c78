/*
 * Wraps an inflated item_work_content layout, whose root is a FrameLayout, as typed references to
 * eleven children: an ImageView cover, four ShapeableImageViews, a second ImageView, two
 * LinearLayouts, a ProgressBar and two TextViews. inflate builds the tree and calls bind. bind
 * looks up each child in a fixed order, stores all of them with the root when every lookup
 * succeeds, and otherwise throws with the resource name of the first id not found. Because every
 * child is required, a layout variant that drops any one of them, even an unused image slot, fails
 * in bind rather than later.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;
import com.google.android.material.imageview.ShapeableImageView;

public final class ItemWorkContentBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivCover;

  /**
   * First of four ShapeableImageView slots; bind requires all four to exist regardless of how many
   * a caller fills.
   */
  @NonNull
  public final ShapeableImageView ivImage1;

  @NonNull
  public final ShapeableImageView ivImage2;

  @NonNull
  public final ShapeableImageView ivImage3;

  @NonNull
  public final ShapeableImageView ivImage4;

  @NonNull
  public final ImageView ivLoading;

  /**
   * LinearLayout container found by id; bind does not change its visibility or contents.
   */
  @NonNull
  public final LinearLayout layoutMaking;

  /**
   * Second LinearLayout container, checked right after layout_making in bind.
   */
  @NonNull
  public final LinearLayout layoutMultiImages;

  /**
   * ProgressBar located by id only; its progress and visibility are left at whatever the layout
   * sets.
   */
  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvImageCount;

  @NonNull
  public final TextView tvTitle;

  private ItemWorkContentBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivCover,
      @NonNull ShapeableImageView ivImage1, @NonNull ShapeableImageView ivImage2,
      @NonNull ShapeableImageView ivImage3, @NonNull ShapeableImageView ivImage4,
      @NonNull ImageView ivLoading, @NonNull LinearLayout layoutMaking,
      @NonNull LinearLayout layoutMultiImages, @NonNull ProgressBar progressBar,
      @NonNull TextView tvImageCount, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.ivCover = ivCover;
    this.ivImage1 = ivImage1;
    this.ivImage2 = ivImage2;
    this.ivImage3 = ivImage3;
    this.ivImage4 = ivImage4;
    this.ivLoading = ivLoading;
    this.layoutMaking = layoutMaking;
    this.layoutMultiImages = layoutMultiImages;
    this.progressBar = progressBar;
    this.tvImageCount = tvImageCount;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the FrameLayout received by bind, the ancestor of every field here.
    return rootView;
  }

  @NonNull
  public static ItemWorkContentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, leaving the root without layout params until it is added to a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWorkContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach the view; addView runs only on request, so parent must be
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_work_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemWorkContentBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out with its id.
    int id;
    // The labeled block is the only route to the error lines; each failed lookup breaks out with
    // id naming the child just sought.
    missingId: {
      id = R.id.iv_cover;
      ImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

      // The four image slots are checked in numeric order, so if both iv_image_2 and iv_image_4
      // are missing, the message names iv_image_2.
      id = R.id.iv_image_1;
      ShapeableImageView ivImage1 = ViewBindings.findChildViewById(rootView, id);
      if (ivImage1 == null) {
        break missingId;
      }

      id = R.id.iv_image_2;
      ShapeableImageView ivImage2 = ViewBindings.findChildViewById(rootView, id);
      if (ivImage2 == null) {
        break missingId;
      }

      id = R.id.iv_image_3;
      ShapeableImageView ivImage3 = ViewBindings.findChildViewById(rootView, id);
      if (ivImage3 == null) {
        break missingId;
      }

      id = R.id.iv_image_4;
      ShapeableImageView ivImage4 = ViewBindings.findChildViewById(rootView, id);
      if (ivImage4 == null) {
        break missingId;
      }

      // The ImageView found under ivLoading is separate from ivCover and is checked only after all
      // four image slots.
      id = R.id.ivLoading;
      ImageView ivLoading = ViewBindings.findChildViewById(rootView, id);
      if (ivLoading == null) {
        break missingId;
      }

      id = R.id.layout_making;
      LinearLayout layoutMaking = ViewBindings.findChildViewById(rootView, id);
      if (layoutMaking == null) {
        break missingId;
      }

      id = R.id.layout_multi_images;
      LinearLayout layoutMultiImages = ViewBindings.findChildViewById(rootView, id);
      if (layoutMultiImages == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tv_image_count;
      TextView tvImageCount = ViewBindings.findChildViewById(rootView, id);
      if (tvImageCount == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast requires a FrameLayout as the layout's root element; any other type throws
      // ClassCastException.
      return new ItemWorkContentBinding((FrameLayout) rootView, ivCover, ivImage1, ivImage2, ivImage3,
          ivImage4, ivLoading, layoutMaking, layoutMultiImages, progressBar, tvImageCount, tvTitle);
    }
    // If layout_multi_images is missing, the seven lookups before it succeed, id stays
    // R.id.layout_multi_images, and getResourceName turns it into the package:type/name string in
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
