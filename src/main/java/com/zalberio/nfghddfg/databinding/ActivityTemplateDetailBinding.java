/*
 * Gives typed access to the twenty-five child views of the activity_template_detail layout, whose
 * root is a ConstraintLayout. Both inflate overloads end in bind, which resolves each child by id
 * in declaration order. It aborts with the name of the first missing child, and otherwise passes
 * all of them to the private constructor. Each field is set once, so a binding refers only to the
 * tree it was created from.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;
import com.google.android.material.imageview.ShapeableImageView;
import com.youth.banner.Banner;

public final class ActivityTemplateDetailBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Banner bannerGallery;

  @NonNull
  public final LinearLayout bottomContainer;

  /**
   * This field is typed as a LinearLayout, so click handling or styling for this control targets
   * the container, not a Button.
   */
  @NonNull
  public final LinearLayout btnStartCreate;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivCamera;

  @NonNull
  public final ImageView ivFavorite;

  @NonNull
  public final ShapeableImageView ivFemaleAvatar;

  @NonNull
  public final ImageView ivFemaleAvatarBox;

  @NonNull
  public final ShapeableImageView ivFemaleAvatarSmall;

  @NonNull
  public final ShapeableImageView ivMaleAvatar;

  @NonNull
  public final ImageView ivMaleAvatarBox;

  /**
   * This field is declared as a ConstraintLayout even though its prefix matches the image fields,
   * so ImageView methods are not available on it.
   */
  @NonNull
  public final ConstraintLayout ivMaleAvatarLayout;

  @NonNull
  public final ShapeableImageView ivMaleAvatarSmall;

  @NonNull
  public final ImageView ivSingleImage;

  @NonNull
  public final LinearLayout layoutFaceGallery;

  @NonNull
  public final ConstraintLayout layoutGenderSelection;

  @NonNull
  public final LinearLayout layoutPoints;

  @NonNull
  public final LinearLayout navigationBar;

  @NonNull
  public final RecyclerView rvFaceGallery;

  @NonNull
  public final TextView textView1;

  @NonNull
  public final TextView textView2;

  @NonNull
  public final TextView tvPoints;

  @NonNull
  public final TextView tvStartCreate;

  @NonNull
  public final TextView tvTitle;

  /**
   * This is an android.widget VideoView, unlike the ExoPlayer PlayerView that the splash binding
   * holds.
   */
  @NonNull
  public final VideoView videoPlayer;

  /**
   * Arguments are positional, and many share a type, such as the four ShapeableImageView avatars
   * and the five TextViews. Reordering them still compiles but wires fields to the wrong views.
   * Only bind calls this constructor.
   */
  private ActivityTemplateDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull Banner bannerGallery, @NonNull LinearLayout bottomContainer,
      @NonNull LinearLayout btnStartCreate, @NonNull ImageView ivBack, @NonNull ImageView ivCamera,
      @NonNull ImageView ivFavorite, @NonNull ShapeableImageView ivFemaleAvatar,
      @NonNull ImageView ivFemaleAvatarBox, @NonNull ShapeableImageView ivFemaleAvatarSmall,
      @NonNull ShapeableImageView ivMaleAvatar, @NonNull ImageView ivMaleAvatarBox,
      @NonNull ConstraintLayout ivMaleAvatarLayout,
      @NonNull ShapeableImageView ivMaleAvatarSmall, @NonNull ImageView ivSingleImage,
      @NonNull LinearLayout layoutFaceGallery, @NonNull ConstraintLayout layoutGenderSelection,
      @NonNull LinearLayout layoutPoints, @NonNull LinearLayout navigationBar,
      @NonNull RecyclerView rvFaceGallery, @NonNull TextView textView1, @NonNull TextView textView2,
      @NonNull TextView tvPoints, @NonNull TextView tvStartCreate, @NonNull TextView tvTitle,
      @NonNull VideoView videoPlayer) {
    this.rootView = rootView;
    this.bannerGallery = bannerGallery;
    this.bottomContainer = bottomContainer;
    this.btnStartCreate = btnStartCreate;
    this.ivBack = ivBack;
    this.ivCamera = ivCamera;
    this.ivFavorite = ivFavorite;
    this.ivFemaleAvatar = ivFemaleAvatar;
    this.ivFemaleAvatarBox = ivFemaleAvatarBox;
    this.ivFemaleAvatarSmall = ivFemaleAvatarSmall;
    this.ivMaleAvatar = ivMaleAvatar;
    this.ivMaleAvatarBox = ivMaleAvatarBox;
    this.ivMaleAvatarLayout = ivMaleAvatarLayout;
    this.ivMaleAvatarSmall = ivMaleAvatarSmall;
    this.ivSingleImage = ivSingleImage;
    this.layoutFaceGallery = layoutFaceGallery;
    this.layoutGenderSelection = layoutGenderSelection;
    this.layoutPoints = layoutPoints;
    this.navigationBar = navigationBar;
    this.rvFaceGallery = rvFaceGallery;
    this.textView1 = textView1;
    this.textView2 = textView2;
    this.tvPoints = tvPoints;
    this.tvStartCreate = tvStartCreate;
    this.tvTitle = tvTitle;
    this.videoPlayer = videoPlayer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTemplateDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload inflates without a parent, leaving the root detached for the caller to attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTemplateDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false, so the parent only contributes layout parameters. The explicit
    // addView then attaches the view, which needs a non-null parent whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.activity_template_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTemplateDetailBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // The labeled block lets any lookup jump straight to the error path with id still naming the
    // view that failed, while success returns from inside the block.
    missingId: {
      id = R.id.bannerGallery;
      Banner bannerGallery = ViewBindings.findChildViewById(rootView, id);
      if (bannerGallery == null) {
        break missingId;
      }

      id = R.id.bottomContainer;
      LinearLayout bottomContainer = ViewBindings.findChildViewById(rootView, id);
      if (bottomContainer == null) {
        break missingId;
      }

      id = R.id.btnStartCreate;
      LinearLayout btnStartCreate = ViewBindings.findChildViewById(rootView, id);
      if (btnStartCreate == null) {
        break missingId;
      }

      id = R.id.ivBack;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ivCamera;
      ImageView ivCamera = ViewBindings.findChildViewById(rootView, id);
      if (ivCamera == null) {
        break missingId;
      }

      id = R.id.ivFavorite;
      ImageView ivFavorite = ViewBindings.findChildViewById(rootView, id);
      if (ivFavorite == null) {
        break missingId;
      }

      id = R.id.ivFemaleAvatar;
      // findChildViewById is generic, so the cast to ShapeableImageView happens on assignment. If
      // the view with this id has another type, a ClassCastException is thrown instead of the
      // missing-view message.
      ShapeableImageView ivFemaleAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivFemaleAvatar == null) {
        break missingId;
      }

      id = R.id.ivFemaleAvatarBox;
      ImageView ivFemaleAvatarBox = ViewBindings.findChildViewById(rootView, id);
      if (ivFemaleAvatarBox == null) {
        break missingId;
      }

      id = R.id.ivFemaleAvatarSmall;
      ShapeableImageView ivFemaleAvatarSmall = ViewBindings.findChildViewById(rootView, id);
      if (ivFemaleAvatarSmall == null) {
        break missingId;
      }

      id = R.id.ivMaleAvatar;
      ShapeableImageView ivMaleAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivMaleAvatar == null) {
        break missingId;
      }

      id = R.id.ivMaleAvatarBox;
      ImageView ivMaleAvatarBox = ViewBindings.findChildViewById(rootView, id);
      if (ivMaleAvatarBox == null) {
        break missingId;
      }

      id = R.id.ivMaleAvatarLayout;
      ConstraintLayout ivMaleAvatarLayout = ViewBindings.findChildViewById(rootView, id);
      if (ivMaleAvatarLayout == null) {
        break missingId;
      }

      id = R.id.ivMaleAvatarSmall;
      ShapeableImageView ivMaleAvatarSmall = ViewBindings.findChildViewById(rootView, id);
      if (ivMaleAvatarSmall == null) {
        break missingId;
      }

      id = R.id.ivSingleImage;
      ImageView ivSingleImage = ViewBindings.findChildViewById(rootView, id);
      if (ivSingleImage == null) {
        break missingId;
      }

      id = R.id.layoutFaceGallery;
      LinearLayout layoutFaceGallery = ViewBindings.findChildViewById(rootView, id);
      if (layoutFaceGallery == null) {
        break missingId;
      }

      id = R.id.layoutGenderSelection;
      ConstraintLayout layoutGenderSelection = ViewBindings.findChildViewById(rootView, id);
      if (layoutGenderSelection == null) {
        break missingId;
      }

      id = R.id.layoutPoints;
      LinearLayout layoutPoints = ViewBindings.findChildViewById(rootView, id);
      if (layoutPoints == null) {
        break missingId;
      }

      id = R.id.navigationBar;
      LinearLayout navigationBar = ViewBindings.findChildViewById(rootView, id);
      if (navigationBar == null) {
        break missingId;
      }

      id = R.id.rvFaceGallery;
      // Only presence and type are checked here. This code gives the RecyclerView no adapter or
      // layout manager, so the caller must supply them.
      RecyclerView rvFaceGallery = ViewBindings.findChildViewById(rootView, id);
      if (rvFaceGallery == null) {
        break missingId;
      }

      id = R.id.textView1;
      TextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      id = R.id.textView2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      id = R.id.tvPoints;
      TextView tvPoints = ViewBindings.findChildViewById(rootView, id);
      if (tvPoints == null) {
        break missingId;
      }

      id = R.id.tvStartCreate;
      TextView tvStartCreate = ViewBindings.findChildViewById(rootView, id);
      if (tvStartCreate == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.videoPlayer;
      // This is the last lookup. Because the order is fixed, when several views are missing only
      // the first one in this sequence, starting from bannerGallery, is reported.
      VideoView videoPlayer = ViewBindings.findChildViewById(rootView, id);
      if (videoPlayer == null) {
        break missingId;
      }

      // Casting the root assumes a ConstraintLayout at the top of the layout; any other root type
      // fails here with ClassCastException.
      return new ActivityTemplateDetailBinding((ConstraintLayout) rootView, bannerGallery,
          bottomContainer, btnStartCreate, ivBack, ivCamera, ivFavorite, ivFemaleAvatar,
          ivFemaleAvatarBox, ivFemaleAvatarSmall, ivMaleAvatar, ivMaleAvatarBox, ivMaleAvatarLayout,
          ivMaleAvatarSmall, ivSingleImage, layoutFaceGallery, layoutGenderSelection, layoutPoints,
          navigationBar, rvFaceGallery, textView1, textView2, tvPoints, tvStartCreate, tvTitle,
          videoPlayer);
    }
    // getResourceName turns the numeric id into its package-qualified name, so a missing
    // videoPlayer, for example, is reported with a name ending in id/videoPlayer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
