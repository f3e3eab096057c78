/*
 * Binds the views of the activity_template_detail_weibao layout to typed, final fields, so callers
 * reach them without repeated lookups. Either inflate overload builds the view tree and hands it
 * to bind. bind resolves 25 required child views by ID, stops at the first absent one and
 * otherwise passes them all to the private constructor. The resulting object only stores
 * references: it keeps no other state and reads nothing back from the views after construction.
 * getRoot exposes the ConstraintLayout at the top of the tree.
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

public final class ActivityTemplateDetailWeibaoBinding implements ViewBinding {
  /**
   * Top of the inflated tree. bind casts the passed view to ConstraintLayout, so the layout's root
   * element must be one, or bind fails with ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Every public view field below is assigned once by the constructor from a successful lookup in
   * bind, so none can be null on a constructed instance. The views stay owned by the view tree;
   * this object only keeps references to them.
   */
  @NonNull
  public final Banner bannerGallery;

  @NonNull
  public final LinearLayout bottomContainer;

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

  @NonNull
  public final VideoView videoPlayer;

  /**
   * Private, so instances come only from bind, which has already checked every argument against
   * null. The constructor copies each reference into its field and does no checks of its own.
   */
  private ActivityTemplateDetailWeibaoBinding(@NonNull ConstraintLayout rootView,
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

  /**
   * Returns the same ConstraintLayout instance that bind received, typed as ConstraintLayout
   * instead of the View that the ViewBinding interface declares.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut for inflate(inflater, null, false). With no parent, the inflater has nothing from
   * which to generate layout params for the root, so the root's layout_ attributes are not applied
   * until it is added somewhere.
   */
  @NonNull
  public static ActivityTemplateDetailWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTemplateDetailWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, even when attachToParent is true. Passing parent
    // still lets it build layout params for the root, and attaching is done by hand below, so bind
    // receives the inflated root itself rather than the parent.
    View root = inflater.inflate(R.layout.activity_template_detail_weibao, parent, false);
    // With attachToParent true the parent must be non-null, or addView throws
    // NullPointerException; with false, a null parent is accepted.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attaching, so a missing view still throws after the root has already
    // been added to the parent.
    return bind(root);
  }

  @NonNull
  public static ActivityTemplateDetailWeibaoBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one is reported by its ID.
    int id;
    // The labeled block lets every failed lookup jump straight to the error path below, with id
    // still holding the ID that failed. Execution cannot fall off the end of the block, because
    // its last statement returns.
    missingId: {
      id = R.id.bannerGallery;
      // The result type is inferred from the assignment, so a view with this ID that is not a
      // Banner causes ClassCastException here rather than a null result.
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
      RecyclerView rvFaceGallery = ViewBindings.findChildViewById(rootView, id);
      if (rvFaceGallery == null) {
        break missingId;
      }

      // Lookups follow the alphabetical order of the field names, so when several views are absent
      // the report names the earliest. For example, if both textView1 and tvTitle are missing, the
      // message names textView1.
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

      // This is the last lookup; the binding is constructed only when it succeeds.
      id = R.id.videoPlayer;
      VideoView videoPlayer = ViewBindings.findChildViewById(rootView, id);
      if (videoPlayer == null) {
        break missingId;
      }

      // Every local here is non-null. The cast needs rootView to be a ConstraintLayout; otherwise
      // ClassCastException is thrown even though every child was found.
      return new ActivityTemplateDetailWeibaoBinding((ConstraintLayout) rootView, bannerGallery,
          bottomContainer, btnStartCreate, ivBack, ivCamera, ivFavorite, ivFemaleAvatar,
          ivFemaleAvatarBox, ivFemaleAvatarSmall, ivMaleAvatar, ivMaleAvatarBox, ivMaleAvatarLayout,
          ivMaleAvatarSmall, ivSingleImage, layoutFaceGallery, layoutGenderSelection, layoutPoints,
          navigationBar, rvFaceGallery, textView1, textView2, tvPoints, tvStartCreate, tvTitle,
          videoPlayer);
    }
    // Reached only through a break, so id is the failed lookup's ID. getResourceName turns it into
    // the package:type/entry form, ending for example in id/tvTitle, which makes the message
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure surfaces as an unchecked NullPointerException instead of a null return, so
    // callers of bind and of both inflate overloads never receive a partial binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
