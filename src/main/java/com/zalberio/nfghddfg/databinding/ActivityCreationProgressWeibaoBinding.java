/*
 * Inflates the activity_creation_progress_weibao layout and binds its ConstraintLayout root and
 * required children to final fields. These include a RelativeLayout card container, a VideoView,
 * image and text views, a progress bar and layout containers. The two inflate overloads feed bind.
 * bind walks the ids in order, breaks out at the first missing one and turns it into a
 * NullPointerException naming the resource. Otherwise it hands every found view to the private
 * constructor. An instance stores only these references and never updates them after construction.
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

public final class ActivityCreationProgressWeibaoBinding implements ViewBinding {
  /**
   * Private root, exposed through getRoot; the public fields below hold its descendants.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout bannerAdContainer;

  /**
   * Must be a RelativeLayout in the layout, since the lookup result is cast to this type.
   */
  @NonNull
  public final RelativeLayout cardImageContainer;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivLoading;

  /**
   * A Material ShapeableImageView, so its corners can be shaped through a ShapeAppearanceModel.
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
   * A TextView like the others; only its id and type are fixed here.
   */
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

  /**
   * A VideoView; this binding only holds the reference and starts no playback.
   */
  @NonNull
  public final VideoView videoPlayer;

  /**
   * Only bind calls this, after checking each view for null, so every field is non-null.
   */
  private ActivityCreationProgressWeibaoBinding(@NonNull ConstraintLayout rootView,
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
    // Returns the identical root object on every call.
    return rootView;
  }

  @NonNull
  public static ActivityCreationProgressWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment, so the root is created without parent
    // LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCreationProgressWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, so the returned view is always this layout's root; parent, when
    // given, only supplies LayoutParams.
    View root = inflater.inflate(R.layout.activity_creation_progress_weibao, parent, false);
    // A true attachToParent needs a non-null parent, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attaching, so a failing lookup leaves the root already inside parent.
    return bind(root);
  }

  /**
   * Requires rootView to be a ConstraintLayout containing every listed id among its descendants;
   * any miss throws instead of returning a partial binding.
   */
  @NonNull
  public static ActivityCreationProgressWeibaoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is updated before each lookup, so the break leaves it naming the view that was not found.
    // Later lookups are then skipped.
    missingId: {
      id = R.id.bannerAdContainer;
      // Only the children of rootView and their descendants are searched. The result is cast to
      // the declared type on assignment.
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

      id = R.id.videoPlayer;
      // Last lookup; if it succeeds, all required views are present and the return below runs.
      VideoView videoPlayer = ViewBindings.findChildViewById(rootView, id);
      if (videoPlayer == null) {
        break missingId;
      }

      // rootView is cast to ConstraintLayout, which throws ClassCastException for any other root
      // type.
      return new ActivityCreationProgressWeibaoBinding((ConstraintLayout) rootView, bannerAdContainer,
          cardImageContainer, ivBack, ivLoading, ivProcessingImage, loadingContainer, navigationBar,
          progressBar, progressContainer, tvAiGenerated, tvLookLater, tvProgressInfo,
          tvProgressText, tvTitle, videoPlayer);
    }
    // Example: if videoPlayer alone is missing, every earlier lookup passes and id ends as
    // R.id.videoPlayer. The message then ends with "<package>:id/videoPlayer".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
