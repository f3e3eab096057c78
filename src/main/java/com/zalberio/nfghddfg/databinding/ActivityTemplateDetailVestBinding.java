/*
 * Binds the views of the activity_template_detail_vest layout to typed fields so that callers can
 * reach them without their own lookups. Both inflate overloads create the view tree and pass it to
 * bind, which looks up 27 required child views by id. If every view is found, bind builds an
 * instance through the private constructor. The first view it cannot find ends the binding with a
 * NullPointerException that names that id. Once built, the object only holds references: it sets
 * no adapters, banner data, video sources or listeners.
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

public final class ActivityTemplateDetailVestBinding implements ViewBinding {
  /**
   * Root of the inflated tree, returned by getRoot. bind casts whatever view it is given to
   * ConstraintLayout, so a root of any other type fails with a ClassCastException before this
   * field is set.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Banner bannerGallery;

  @NonNull
  public final View bgGradientOverlay;

  @NonNull
  public final LinearLayout bottomContainer;

  @NonNull
  public final LinearLayout btnStartCreate;

  @NonNull
  public final View imageBorderGlow;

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
   * Private, so bind is the only way to get an instance. Every field therefore refers to a view
   * found under the same root, and none of them is null.
   */
  private ActivityTemplateDetailVestBinding(@NonNull ConstraintLayout rootView,
      @NonNull Banner bannerGallery, @NonNull View bgGradientOverlay,
      @NonNull LinearLayout bottomContainer, @NonNull LinearLayout btnStartCreate,
      @NonNull View imageBorderGlow, @NonNull ImageView ivBack, @NonNull ImageView ivCamera,
      @NonNull ImageView ivFavorite, @NonNull ShapeableImageView ivFemaleAvatar,
      @NonNull ImageView ivFemaleAvatarBox, @NonNull ShapeableImageView ivFemaleAvatarSmall,
      @NonNull ShapeableImageView ivMaleAvatar, @NonNull ImageView ivMaleAvatarBox,
      @NonNull ConstraintLayout ivMaleAvatarLayout,
      @NonNull ShapeableImageView ivMaleAvatarSmall, @NonNull ImageView ivSingleImage,
      @NonNull LinearLayout layoutFaceGallery, @NonNull ConstraintLayout layoutGenderSelection,
      @NonNull LinearLayout layoutPoints, @NonNull LinearLayout navigationBar,
      @NonNull RecyclerView rvFaceGallery, @NonNull TextView textView1,
      @NonNull TextView textView2, @NonNull TextView tvPoints, @NonNull TextView tvStartCreate,
      @NonNull TextView tvTitle, @NonNull VideoView videoPlayer) {
    this.rootView = rootView;
    this.bannerGallery = bannerGallery;
    this.bgGradientOverlay = bgGradientOverlay;
    this.bottomContainer = bottomContainer;
    this.btnStartCreate = btnStartCreate;
    this.imageBorderGlow = imageBorderGlow;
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
   * Returns the exact view that was passed to bind, which the host usually sets as its content
   * view or adds to a container.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the root is not attached to anything and its layout
   * parameters are built without a parent's LayoutParams.
   */
  @NonNull
  public static ActivityTemplateDetailVestBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTemplateDetailVestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the root gets layout parameters suited to that parent type, but
    // attaching is always false here and done by hand below. With attachToParent true and a null
    // parent, the addView call throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_template_detail_vest, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // The root is added to the parent before bind runs. If bind then throws, the root stays
    // attached to the parent even though no binding was returned.
    return bind(root);
  }

  /**
   * Searches the descendants of rootView for each required id, in the fixed order below. Only bind
   * builds the object, so no partly bound instance can exist.
   */
  @NonNull
  public static ActivityTemplateDetailVestBinding bind(@NonNull View rootView) {
    // Any missing view leaves the block with its id for the error message.
    int id;
    // The lookup order sets which id is reported. If ivBack and tvTitle were both absent, ivBack
    // comes first and is the one named.
    missingId: {
      id = R.id.bannerGallery;
      // findChildViewById returns a generically typed view, so the cast to Banner is checked at
      // this assignment. A view that has this id but a different class throws a ClassCastException
      // instead of taking the missing-view path.
      Banner bannerGallery = ViewBindings.findChildViewById(rootView, id);
      if (bannerGallery == null) {
        break missingId;
      }

      id = R.id.bgGradientOverlay;
      // Declared as plain View, so a view of any class with this id is accepted.
      View bgGradientOverlay = ViewBindings.findChildViewById(rootView, id);
      if (bgGradientOverlay == null) {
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

      id = R.id.imageBorderGlow;
      View imageBorderGlow = ViewBindings.findChildViewById(rootView, id);
      if (imageBorderGlow == null) {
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
      // Typed as ConstraintLayout, so the view with this id must be that class or a subclass for
      // the assignment to succeed.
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
      // Only located here; the RecyclerView gets no adapter or layout manager from this class.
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
      // This is the last lookup. Reaching the return below means all 27 ids resolved.
      VideoView videoPlayer = ViewBindings.findChildViewById(rootView, id);
      if (videoPlayer == null) {
        break missingId;
      }

      // Argument order must match the constructor's parameter list exactly. Several parameters
      // share a type (for example TextView for the five text fields), so a swap would still
      // compile but bind the wrong views.
      return new ActivityTemplateDetailVestBinding((ConstraintLayout) rootView, bannerGallery,
          bgGradientOverlay, bottomContainer, btnStartCreate, imageBorderGlow, ivBack, ivCamera,
          ivFavorite, ivFemaleAvatar, ivFemaleAvatarBox, ivFemaleAvatarSmall, ivMaleAvatar,
          ivMaleAvatarBox, ivMaleAvatarLayout, ivMaleAvatarSmall, ivSingleImage, layoutFaceGallery,
          layoutGenderSelection, layoutPoints, navigationBar, rvFaceGallery, textView1, textView2,
          tvPoints, tvStartCreate, tvTitle, videoPlayer);
    }
    // Converts the numeric id left by the failed lookup into its full resource name. For a missing
    // back icon the message would read "Missing required view with ID:
    // com.zalberio.nfghddfg:id/ivBack".
    String missingId = rootView.getResources().getResourceName(id);
    // bind never returns null. A failed lookup always surfaces as this exception, so callers do
    // not need a null check on the result.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
