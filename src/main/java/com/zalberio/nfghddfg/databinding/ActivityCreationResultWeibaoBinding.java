/*
 * Gives typed access to the activity_creation_result_weibao layout: its ConstraintLayout root plus
 * a gallery banner, save and share buttons, a back icon, a single image view, a title, and a video
 * container holding a VideoView. inflate creates the view tree unattached, attaches it if asked,
 * and hands the root to bind. bind looks up each child by id in a fixed order and returns a holder
 * only when all eight are present; the first absent one ends the lookup with an exception naming
 * it.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;
import com.youth.banner.Banner;

public final class ActivityCreationResultWeibaoBinding implements ViewBinding {
  /**
   * Returned by getRoot; this is the view passed to bind, narrowed to ConstraintLayout by the cast
   * in bind.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Banner bannerGallery;

  @NonNull
  public final TextView btnSave;

  @NonNull
  public final TextView btnShare;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivSingleImage;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final FrameLayout videoContainer;

  @NonNull
  public final VideoView videoView;

  /**
   * Only bind calls this constructor, after checking each view for null, so no field of a returned
   * binding is ever null.
   */
  private ActivityCreationResultWeibaoBinding(@NonNull ConstraintLayout rootView, @NonNull Banner bannerGallery, @NonNull TextView btnSave, @NonNull TextView btnShare, @NonNull ImageView ivBack, @NonNull ImageView ivSingleImage, @NonNull TextView tvTitle, @NonNull FrameLayout videoContainer, @NonNull VideoView videoView) {
    this.rootView = rootView;
    this.bannerGallery = bannerGallery;
    this.btnSave = btnSave;
    this.btnShare = btnShare;
    this.ivBack = ivBack;
    this.ivSingleImage = ivSingleImage;
    this.tvTitle = tvTitle;
    this.videoContainer = videoContainer;
    this.videoView = videoView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCreationResultWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the caller must add getRoot() to a window or
    // container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCreationResultWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never left to the inflater. When attachToParent is true the root is added
    // afterwards with addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_creation_result_weibao, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCreationResultWeibaoBinding bind(@NonNull View rootView) {
    // Each step stores the id first, then looks it up beneath rootView. A null result breaks out
    // of the labelled block with id still set to that view's id.
    int id;
    missingId: {
      id = R.id.bannerGallery;
      Banner bannerGallery = ViewBindings.findChildViewById(rootView, id);
      if (bannerGallery == null) {
        break missingId;
      }

      id = R.id.btnSave;
      TextView btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnShare;
      TextView btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.ivBack;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ivSingleImage;
      ImageView ivSingleImage = ViewBindings.findChildViewById(rootView, id);
      if (ivSingleImage == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.videoContainer;
      FrameLayout videoContainer = ViewBindings.findChildViewById(rootView, id);
      if (videoContainer == null) {
        break missingId;
      }

      id = R.id.videoView;
      VideoView videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      // Reached only when all eight lookups found a view; a root that is not a ConstraintLayout
      // throws ClassCastException here.
      return new ActivityCreationResultWeibaoBinding((ConstraintLayout) rootView, bannerGallery, btnSave, btnShare, ivBack, ivSingleImage, tvTitle, videoContainer, videoView);
    }
    // Example: a layout lacking ivSingleImage but having the four views looked up before it stops
    // at R.id.ivSingleImage. getResourceName turns that id into its full name, which ends in
    // id/ivSingleImage and goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
