/*
 * Binds the activity_creation_progress layout, which has sixteen required child views under a
 * ConstraintLayout root. The inflate overloads create the tree and pass the root to bind. bind
 * looks up every child in a fixed alphabetical order, stops at the first missing one, and reports
 * that id in a NullPointerException. On success, each child sits in a public final field and the
 * root is available through getRoot, so later code reads fields instead of searching the tree
 * again.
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
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;
import com.google.android.material.imageview.ShapeableImageView;

public final class ActivityCreationProgressBinding implements ViewBinding {
  /**
   * This field is private and returned by getRoot. It is typed ConstraintLayout because bind casts
   * the root to that type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout bannerAdContainer;

  @NonNull
  public final RelativeLayout cardImageContainer;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivLoading;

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
  public final TextView tvAiGenerated;

  @NonNull
  public final TextView tvLookLater;

  @NonNull
  public final TextView tvProgressInfo;

  @NonNull
  public final TextView tvProgressText;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final VideoView videoPlayer;

  /**
   * The parameters are positional, and several share a type: five TextViews, three LinearLayouts
   * and two ImageViews. Swapping two of the same type still compiles but binds the wrong views, so
   * their order must match the call in bind.
   */
  private ActivityCreationProgressBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout bannerAdContainer, @NonNull RelativeLayout cardImageContainer,
      @NonNull ImageView ivBack, @NonNull ImageView ivLoading,
      @NonNull ShapeableImageView ivProcessingImage, @NonNull LinearLayout loadingContainer,
      @NonNull LinearLayout navigationBar, @NonNull ProgressBar progressBar,
      @NonNull LinearLayout progressContainer, @NonNull TextView tvAiGenerated,
      @NonNull TextView tvLookLater, @NonNull TextView tvProgressInfo,
      @NonNull TextView tvProgressText, @NonNull TextView tvTitle, @NonNull VideoView videoPlayer) {
    this.rootView = rootView;
    this.bannerAdContainer = bannerAdContainer;
    this.cardImageContainer = cardImageContainer;
    this.ivBack = ivBack;
    this.ivLoading = ivLoading;
    this.ivProcessingImage = ivProcessingImage;
    this.loadingContainer = loadingContainer;
    this.navigationBar = navigationBar;
    this.progressBar = progressBar;
    this.progressContainer = progressContainer;
    this.tvAiGenerated = tvAiGenerated;
    this.tvLookLater = tvLookLater;
    this.tvProgressInfo = tvProgressInfo;
    this.tvProgressText = tvProgressText;
    this.tvTitle = tvTitle;
    this.videoPlayer = videoPlayer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCreationProgressBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent and no attachment, the root is detached, and its layout params are not taken
    // from any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCreationProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can resolve layout params, and attaching is done
    // separately below. attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.activity_creation_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCreationProgressBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is updated before each search, so a break leaves it set to the view that failed. The
    // checks run in field order and stop at the first failure. For example, if both tvTitle and
    // videoPlayer are absent, only tvTitle is reported.
    missingId: {
      id = R.id.bannerAdContainer;
      FrameLayout bannerAdContainer = ViewBindings.findChildViewById(rootView, id);
      if (bannerAdContainer == null) {
        break missingId;
      }

      id = R.id.cardImageContainer;
      RelativeLayout cardImageContainer = ViewBindings.findChildViewById(rootView, id);
      if (cardImageContainer == null) {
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
      // The lookup's result type follows from this variable. If a view with this id exists but is
      // not a ShapeableImageView, a ClassCastException is thrown here rather than the missing-view
      // error below.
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

      id = R.id.tvAiGenerated;
      TextView tvAiGenerated = ViewBindings.findChildViewById(rootView, id);
      if (tvAiGenerated == null) {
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
      if (tvTitle == null) {
        break missingId;
      }

      // videoPlayer is checked last. A layout that lacks only this view passes fifteen checks
      // before breaking with R.id.videoPlayer.
      id = R.id.videoPlayer;
      VideoView videoPlayer = ViewBindings.findChildViewById(rootView, id);
      if (videoPlayer == null) {
        break missingId;
      }

      // The arguments follow the constructor's parameter order exactly. A root of any other type
      // than ConstraintLayout fails this cast with ClassCastException, even when all sixteen
      // children were found.
      return new ActivityCreationProgressBinding((ConstraintLayout) rootView, bannerAdContainer,
          cardImageContainer, ivBack, ivLoading, ivProcessingImage, loadingContainer, navigationBar,
          progressBar, progressContainer, tvAiGenerated, tvLookLater, tvProgressInfo,
          tvProgressText, tvTitle, videoPlayer);
    }
    // Gives a name like "com.zalberio.nfghddfg:id/videoPlayer" so the message points at the exact
    // layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
