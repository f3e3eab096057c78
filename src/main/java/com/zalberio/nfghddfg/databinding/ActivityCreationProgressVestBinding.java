/*
 * Inflates the activity_creation_progress_vest layout and gives typed, non-null access to its root
 * ConstraintLayout and its named child views: image views, text views, layout containers, a
 * progress bar and a video player. Both inflate overloads end in bind. bind looks up each required
 * id beneath the root and stops at the first one that is missing. Only when every lookup succeeds
 * does it pass the views to the private constructor. The resulting object holds nothing but those
 * final references, so it stays valid as long as the inflated hierarchy does.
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
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;
import com.google.android.material.imageview.ShapeableImageView;

public final class ActivityCreationProgressVestBinding implements ViewBinding {
  /**
   * Root of the inflated hierarchy; it is private so callers reach it only through getRoot, while
   * the child views are public final fields set once in the constructor.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout animationContainer;

  @NonNull
  public final FrameLayout bannerAdContainer;

  /**
   * Typed as a plain View, so only members declared on View are reachable without a cast.
   */
  @NonNull
  public final View glowRing;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivLoading;

  /**
   * A Material ShapeableImageView: it takes a ShapeAppearanceModel for rounded or cut corners on
   * top of the usual ImageView calls.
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

  /**
   * Like glowRing, this is declared as a bare View rather than a widget subclass.
   */
  @NonNull
  public final View pulseCircle;

  @NonNull
  public final LinearLayout statusContainer;

  @NonNull
  public final TextView tvLoadingText;

  @NonNull
  public final TextView tvLookLater;

  @NonNull
  public final TextView tvProgressInfo;

  @NonNull
  public final TextView tvProgressText;

  @NonNull
  public final TextView tvSubText;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final VideoView videoPlayer;

  /**
   * Private, so every instance comes from bind, which has already rejected any null lookup before
   * calling this.
   */
  private ActivityCreationProgressVestBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout animationContainer, @NonNull FrameLayout bannerAdContainer,
      @NonNull View glowRing, @NonNull ImageView ivBack, @NonNull ImageView ivLoading,
      @NonNull ShapeableImageView ivProcessingImage, @NonNull LinearLayout loadingContainer,
      @NonNull LinearLayout navigationBar, @NonNull ProgressBar progressBar,
      @NonNull LinearLayout progressContainer, @NonNull View pulseCircle,
      @NonNull LinearLayout statusContainer, @NonNull TextView tvLoadingText,
      @NonNull TextView tvLookLater, @NonNull TextView tvProgressInfo,
      @NonNull TextView tvProgressText, @NonNull TextView tvSubText, @NonNull TextView tvTitle,
      @NonNull VideoView videoPlayer) {
    this.rootView = rootView;
    this.animationContainer = animationContainer;
    this.bannerAdContainer = bannerAdContainer;
    this.glowRing = glowRing;
    this.ivBack = ivBack;
    this.ivLoading = ivLoading;
    this.ivProcessingImage = ivProcessingImage;
    this.loadingContainer = loadingContainer;
    this.navigationBar = navigationBar;
    this.progressBar = progressBar;
    this.progressContainer = progressContainer;
    this.pulseCircle = pulseCircle;
    this.statusContainer = statusContainer;
    this.tvLoadingText = tvLoadingText;
    this.tvLookLater = tvLookLater;
    this.tvProgressInfo = tvProgressInfo;
    this.tvProgressText = tvProgressText;
    this.tvSubText = tvSubText;
    this.tvTitle = tvTitle;
    this.videoPlayer = videoPlayer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same stored root on every call; the public fields all point at descendants of
    // this view.
    return rootView;
  }

  @NonNull
  public static ActivityCreationProgressVestBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attachment, so the root's layout_ attributes produce no
    // LayoutParams until the view is added to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCreationProgressVestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, using parent only to build LayoutParams. Attaching
    // inside inflate would return the parent instead of this layout's root, and bind needs the
    // root.
    View root = inflater.inflate(R.layout.activity_creation_progress_vest, parent, false);
    // When attachToParent is true, parent must not be null; otherwise addView is called on null
    // and throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing view still throws even though the root has already
    // been added to parent.
    return bind(root);
  }

  /**
   * Throws NullPointerException when a required id is absent below rootView. Throws
   * ClassCastException when a found view, or rootView itself, is not of the declared type.
   */
  @NonNull
  public static ActivityCreationProgressVestBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is reassigned before each lookup, so when a null result breaks out of this block it still
    // holds the id that failed. Lookups run in the listed order, and the first missing view ends
    // the search.
    missingId: {
      id = R.id.animationContainer;
      // findChildViewById walks the children of rootView and calls findViewById on each, so
      // rootView itself never matches. The generic result is cast to the variable's type on
      // assignment.
      FrameLayout animationContainer = ViewBindings.findChildViewById(rootView, id);
      if (animationContainer == null) {
        break missingId;
      }

      id = R.id.bannerAdContainer;
      FrameLayout bannerAdContainer = ViewBindings.findChildViewById(rootView, id);
      if (bannerAdContainer == null) {
        break missingId;
      }

      id = R.id.glowRing;
      View glowRing = ViewBindings.findChildViewById(rootView, id);
      if (glowRing == null) {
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

      id = R.id.pulseCircle;
      View pulseCircle = ViewBindings.findChildViewById(rootView, id);
      if (pulseCircle == null) {
        break missingId;
      }

      id = R.id.statusContainer;
      LinearLayout statusContainer = ViewBindings.findChildViewById(rootView, id);
      if (statusContainer == null) {
        break missingId;
      }

      id = R.id.tvLoadingText;
      TextView tvLoadingText = ViewBindings.findChildViewById(rootView, id);
      if (tvLoadingText == null) {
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

      id = R.id.tvSubText;
      TextView tvSubText = ViewBindings.findChildViewById(rootView, id);
      if (tvSubText == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.videoPlayer;
      // Last required lookup; only after it succeeds does control reach the return below.
      VideoView videoPlayer = ViewBindings.findChildViewById(rootView, id);
      if (videoPlayer == null) {
        break missingId;
      }

      // The cast requires rootView to be a ConstraintLayout; getRoot later returns it without any
      // further check.
      return new ActivityCreationProgressVestBinding((ConstraintLayout) rootView, animationContainer,
          bannerAdContainer, glowRing, ivBack, ivLoading, ivProcessingImage, loadingContainer,
          navigationBar, progressBar, progressContainer, pulseCircle, statusContainer,
          tvLoadingText, tvLookLater, tvProgressInfo, tvProgressText, tvSubText, tvTitle,
          videoPlayer);
    }
    // Example: if tvTitle is the first absent view, id equals R.id.tvTitle here, and the message
    // reads "Missing required view with ID: <package>:id/tvTitle".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
