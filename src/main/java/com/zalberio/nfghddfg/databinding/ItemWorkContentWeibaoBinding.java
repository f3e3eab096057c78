/*
 * Binds the item_work_content_weibao layout to typed fields. inflate builds the view tree and
 * hands its root to bind. bind looks up eleven child views by id in a fixed order and stores them
 * in final fields of a new instance, together with the FrameLayout root. If any of those ids is
 * absent, bind throws instead of returning a partial binding, so every field of a returned
 * instance is non-null. Callers read the public fields directly and use getRoot() to place the
 * view; each call to bind makes a new instance over the given tree.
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

public final class ItemWorkContentWeibaoBinding implements ViewBinding {
  /**
   * Root of the inflated tree, returned by getRoot(); bind casts the incoming view to FrameLayout,
   * so the layout's root must be one.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivCover;

  /**
   * The four image slots share one type; bind fills them from iv_image_1 to iv_image_4 in that
   * order, before the loading and progress views.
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

  @NonNull
  public final LinearLayout layoutMaking;

  @NonNull
  public final LinearLayout layoutMultiImages;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvImageCount;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so instances come only from bind, which has already checked that none of the eleven
   * views is null.
   */
  private ItemWorkContentWeibaoBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivCover,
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
    return rootView;
  }

  @NonNull
  public static ItemWorkContentWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout params from a container and is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWorkContentWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is false, so attaching is done below by addView; a non-null parent still
    // lets the inflater build the root's layout params from it.
    View root = inflater.inflate(R.layout.item_work_content_weibao, parent, false);
    // attachToParent true requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if a view is missing the exception comes with the root
    // already added to parent.
    return bind(root);
  }

  @NonNull
  public static ItemWorkContentWeibaoBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the error.
    int id;
    // Each step sets id first and breaks out on null, skipping all later lookups; e.g. if
    // iv_image_3 is absent, id still holds R.id.iv_image_3 at the break, iv_image_4 onward are
    // never searched, and the error names iv_image_3.
    missingId: {
      id = R.id.iv_cover;
      ImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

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

      // Reached only when all eleven lookups found a view; the cast throws ClassCastException if
      // the root is not a FrameLayout.
      return new ItemWorkContentWeibaoBinding((FrameLayout) rootView, ivCover, ivImage1, ivImage2,
          ivImage3, ivImage4, ivLoading, layoutMaking, layoutMultiImages, progressBar, tvImageCount,
          tvTitle);
    }
    // getResourceName turns the numeric id into its full resource name, so the exception message
    // says which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
