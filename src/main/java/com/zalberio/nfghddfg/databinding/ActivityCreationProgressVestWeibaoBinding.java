/*
 * Inflates the activity_creation_progress_vest_weibao layout and exposes its ConstraintLayout root
 * plus required child views as final, non-null fields. These include a RelativeLayout card
 * container, several image and text views, a progress bar and layout containers, but no video
 * view. Both inflate methods end in bind. bind resolves each id in a fixed order and only
 * constructs the object once all are found. The first missing id instead raises
 * NullPointerException naming that id.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;
import com.google.android.material.imageview.ShapeableImageView;

public final class ActivityCreationProgressVestWeibaoBinding implements ViewBinding {
  /**
   * Kept private and returned only by getRoot; each child field below is assigned exactly once by
   * the constructor.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout bannerAdContainer;

  /**
   * Declared as a RelativeLayout, so the layout must use that class, or a subclass, for this id or
   * bind fails with ClassCastException.
   */
  @NonNull
  public final RelativeLayout cardImageContainer;

  @NonNull
  public final ImageView imgVest;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivLoading;

  /**
   * A Material ShapeableImageView, whose corner shape can be set through a ShapeAppearanceModel.
   */
  @NonNull
  public final ShapeableImageView ivProcessingImage;

  @NonNull
  public final LinearLayout loadingContainer;

  @NonNull
  public final LinearLayout navigationBar;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final LinearLayout progressContainer;

  @NonNull
  public final TextView tvLookLater;

  @NonNull
  public final TextView tvProgressInfo;

  @NonNull
  public final TextView tvProgressText;

  @NonNull
  public final TextView tvTitle;

  /**
   * Reachable only from bind, which guarantees that none of the arguments is null.
   */
  private ActivityCreationProgressVestWeibaoBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout bannerAdContainer, @NonNull RelativeLayout cardImageContainer,
      @NonNull ImageView imgVest, @NonNull ImageView ivBack, @NonNull ImageView ivLoading,
      @NonNull ShapeableImageView ivProcessingImage, @NonNull LinearLayout loadingContainer,
      @NonNull LinearLayout navigationBar, @NonNull ProgressBar progressBar,
      @NonNull LinearLayout progressContainer, @NonNull TextView tvLookLater,
      @NonNull TextView tvProgressInfo, @NonNull TextView tvProgressText,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.bannerAdContainer = bannerAdContainer;
    this.cardImageContainer = cardImageContainer;
    this.imgVest = imgVest;
    this.ivBack = ivBack;
    this.ivLoading = ivLoading;
    this.ivProcessingImage = ivProcessingImage;
    this.loadingContainer = loadingContainer;
    this.navigationBar = navigationBar;
    this.progressBar = progressBar;
    this.progressContainer = progressContainer;
    this.tvLookLater = tvLookLater;
    this.tvProgressInfo = tvProgressInfo;
    this.tvProgressText = tvProgressText;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // The same root instance is returned on every call.
    return rootView;
  }

  @NonNull
  public static ActivityCreationProgressVestWeibaoBinding inflate(
      @NonNull LayoutInflater inflater) {
    // No parent and no attachment: the root keeps no LayoutParams until it is placed in a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCreationProgressVestWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns this layout's root rather than parent; parent
    // only supplies LayoutParams here.
    View root = inflater.inflate(R.layout.activity_creation_progress_vest_weibao, parent, false);
    // Requires a non-null parent whenever attachToParent is true; a null parent fails here with
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Lookups run after attaching, so on failure the root is already a child of parent.
    return bind(root);
  }

  /**
   * Rejects any hierarchy lacking one of the required ids, and any hierarchy whose root is not a
   * ConstraintLayout.
   */
  @NonNull
  public static ActivityCreationProgressVestWeibaoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Breaking out of this block skips the return, and id still carries the id of the lookup that
    // came back null.
    missingId: {
      id = R.id.bannerAdContainer;
      // Searches only beneath rootView, not rootView itself. The generic return is cast on
      // assignment, so a view of another type under this id throws ClassCastException.
      FrameLayout bannerAdContainer = ViewBindings.findChildViewById(rootView, id);
      if (bannerAdContainer == null) {
        break missingId;
      }

      id = R.id.cardImageContainer;
      RelativeLayout cardImageContainer = ViewBindings.findChildViewById(rootView, id);
      if (cardImageContainer == null) {
        break missingId;
      }

      id = R.id.imgVest;
      ImageView imgVest = ViewBindings.findChildViewById(rootView, id);
      if (imgVest == null) {
        break missingId;
      }

      id = R.id.ivBack;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ivLoading;
      ImageView ivLoading = ViewBindings.findChildViewById(rootView, id);
      if (ivLoading == null) {
        break missingId;
      }

      id = R.id.ivProcessingImage;
      ShapeableImageView ivProcessingImage = ViewBindings.findChildViewById(rootView, id);
      if (ivProcessingImage == null) {
        break missingId;
      }

      id = R.id.loadingContainer;
      LinearLayout loadingContainer = ViewBindings.findChildViewById(rootView, id);
      if (loadingContainer == null) {
        break missingId;
      }

      id = R.id.navigationBar;
      LinearLayout navigationBar = ViewBindings.findChildViewById(rootView, id);
      if (navigationBar == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progressContainer;
      LinearLayout progressContainer = ViewBindings.findChildViewById(rootView, id);
      if (progressContainer == null) {
        break missingId;
      }

      id = R.id.tvLookLater;
      TextView tvLookLater = ViewBindings.findChildViewById(rootView, id);
      if (tvLookLater == null) {
        break missingId;
      }

      id = R.id.tvProgressInfo;
      TextView tvProgressInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvProgressInfo == null) {
        break missingId;
      }

      id = R.id.tvProgressText;
      TextView tvProgressText = ViewBindings.findChildViewById(rootView, id);
      if (tvProgressText == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      // Final lookup; reaching the return below means every required view was found.
      if (tvTitle == null) {
        break missingId;
      }

      // Casting rootView assumes the inflated root is a ConstraintLayout.
      return new ActivityCreationProgressVestWeibaoBinding((ConstraintLayout) rootView,
          bannerAdContainer, cardImageContainer, imgVest, ivBack, ivLoading, ivProcessingImage,
          loadingContainer, navigationBar, progressBar, progressContainer, tvLookLater,
          tvProgressInfo, tvProgressText, tvTitle);
    }
    // Example: with ivLoading absent, id is R.id.ivLoading, and the message becomes "Missing
    // required view with ID: <package>:id/ivLoading".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
