/*
 * Binds the dialog_photo_selection_weibao layout to nineteen typed child references and its
 * ConstraintLayout root. inflate creates the view tree and hands its root to bind. bind may also
 * be called on its own for a tree that already exists. bind resolves each id in a fixed order,
 * stops at the first one it cannot find, and builds the binding through the private constructor
 * only when every child is present. The result is immutable, with one final field per view. The
 * layout pairs a ShapeableImageView with an ImageView for its main photo and for each of its three
 * alternative photos, and holds title, label and button text views.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;
import com.google.android.material.imageview.ShapeableImageView;

public final class DialogPhotoSelectionWeibaoBinding implements ViewBinding {
  /**
   * The root is the view passed to bind, cast to ConstraintLayout. getRoot returns this same
   * object, which is what a caller attaches or shows.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnStartCreate;

  @NonNull
  public final TextView btnTakePhoto;

  @NonNull
  public final FrameLayout frameMainPhoto;

  /**
   * Declared as the Material ShapeableImageView and not a plain ImageView. The view with this id
   * in the layout must be that class or a subclass, or the assignment in bind fails.
   */
  @NonNull
  public final ShapeableImageView ivAltPhoto1;

  /**
   * A plain ImageView, paired with ivAltPhoto1 by name. The three alternative photos and the main
   * photo each have such a photo and Sel pair.
   */
  @NonNull
  public final ImageView ivAltPhoto1Sel;

  @NonNull
  public final ShapeableImageView ivAltPhoto2;

  @NonNull
  public final ImageView ivAltPhoto2Sel;

  @NonNull
  public final ShapeableImageView ivAltPhoto3;

  @NonNull
  public final ImageView ivAltPhoto3Sel;

  @NonNull
  public final ShapeableImageView ivMainPhoto;

  @NonNull
  public final ImageView ivMainPhotoSel;

  @NonNull
  public final LinearLayout layoutAlternativePhotos;

  @NonNull
  public final LinearLayout layoutButtons;

  @NonNull
  public final LinearLayout layoutSecondaryTitle;

  @NonNull
  public final TextView tvAltLabel1;

  @NonNull
  public final TextView tvAltLabel2;

  @NonNull
  public final TextView tvAltLabel3;

  @NonNull
  public final TextView tvMainTitle;

  @NonNull
  public final TextView tvSecondaryTitle;

  /**
   * Private. Instances come only from bind, so every argument here is a view that was found under
   * the root.
   */
  private DialogPhotoSelectionWeibaoBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView btnStartCreate, @NonNull TextView btnTakePhoto,
      @NonNull FrameLayout frameMainPhoto, @NonNull ShapeableImageView ivAltPhoto1,
      @NonNull ImageView ivAltPhoto1Sel, @NonNull ShapeableImageView ivAltPhoto2,
      @NonNull ImageView ivAltPhoto2Sel, @NonNull ShapeableImageView ivAltPhoto3,
      @NonNull ImageView ivAltPhoto3Sel, @NonNull ShapeableImageView ivMainPhoto,
      @NonNull ImageView ivMainPhotoSel, @NonNull LinearLayout layoutAlternativePhotos,
      @NonNull LinearLayout layoutButtons, @NonNull LinearLayout layoutSecondaryTitle,
      @NonNull TextView tvAltLabel1, @NonNull TextView tvAltLabel2, @NonNull TextView tvAltLabel3,
      @NonNull TextView tvMainTitle, @NonNull TextView tvSecondaryTitle) {
    this.rootView = rootView;
    this.btnStartCreate = btnStartCreate;
    this.btnTakePhoto = btnTakePhoto;
    this.frameMainPhoto = frameMainPhoto;
    this.ivAltPhoto1 = ivAltPhoto1;
    this.ivAltPhoto1Sel = ivAltPhoto1Sel;
    this.ivAltPhoto2 = ivAltPhoto2;
    this.ivAltPhoto2Sel = ivAltPhoto2Sel;
    this.ivAltPhoto3 = ivAltPhoto3;
    this.ivAltPhoto3Sel = ivAltPhoto3Sel;
    this.ivMainPhoto = ivMainPhoto;
    this.ivMainPhotoSel = ivMainPhotoSel;
    this.layoutAlternativePhotos = layoutAlternativePhotos;
    this.layoutButtons = layoutButtons;
    this.layoutSecondaryTitle = layoutSecondaryTitle;
    this.tvAltLabel1 = tvAltLabel1;
    this.tvAltLabel2 = tvAltLabel2;
    this.tvAltLabel3 = tvAltLabel3;
    this.tvMainTitle = tvMainTitle;
    this.tvSecondaryTitle = tvSecondaryTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPhotoSelectionWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPhotoSelectionWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is always false here, so the inflated layout root is returned and not the
    // parent. The parent, when given, still shapes the root's layout params.
    View root = inflater.inflate(R.layout.dialog_photo_selection_weibao, parent, false);
    // Adds the root to the parent only on request. A true flag with a null parent makes addView
    // throw NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPhotoSelectionWeibaoBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      // id is reassigned before every lookup. On a break it names the view that was absent. With
      // several absent views, the earliest in this sequence wins.
      id = R.id.btnStartCreate;
      // findChildViewById returns its result with a generic type inferred from the variable. A
      // view that exists with the right id but has an incompatible class throws ClassCastException
      // at this assignment instead of taking the missing-view path.
      TextView btnStartCreate = ViewBindings.findChildViewById(rootView, id);
      if (btnStartCreate == null) {
        break missingId;
      }

      id = R.id.btnTakePhoto;
      TextView btnTakePhoto = ViewBindings.findChildViewById(rootView, id);
      if (btnTakePhoto == null) {
        break missingId;
      }

      id = R.id.frameMainPhoto;
      FrameLayout frameMainPhoto = ViewBindings.findChildViewById(rootView, id);
      if (frameMainPhoto == null) {
        break missingId;
      }

      id = R.id.ivAltPhoto1;
      // Same lookup pattern as above. The target type here is ShapeableImageView, so the layout's
      // view for ivAltPhoto1 must be one.
      ShapeableImageView ivAltPhoto1 = ViewBindings.findChildViewById(rootView, id);
      if (ivAltPhoto1 == null) {
        break missingId;
      }

      id = R.id.ivAltPhoto1Sel;
      ImageView ivAltPhoto1Sel = ViewBindings.findChildViewById(rootView, id);
      if (ivAltPhoto1Sel == null) {
        break missingId;
      }

      id = R.id.ivAltPhoto2;
      ShapeableImageView ivAltPhoto2 = ViewBindings.findChildViewById(rootView, id);
      if (ivAltPhoto2 == null) {
        break missingId;
      }

      id = R.id.ivAltPhoto2Sel;
      ImageView ivAltPhoto2Sel = ViewBindings.findChildViewById(rootView, id);
      if (ivAltPhoto2Sel == null) {
        break missingId;
      }

      id = R.id.ivAltPhoto3;
      ShapeableImageView ivAltPhoto3 = ViewBindings.findChildViewById(rootView, id);
      if (ivAltPhoto3 == null) {
        break missingId;
      }

      id = R.id.ivAltPhoto3Sel;
      ImageView ivAltPhoto3Sel = ViewBindings.findChildViewById(rootView, id);
      if (ivAltPhoto3Sel == null) {
        break missingId;
      }

      id = R.id.ivMainPhoto;
      ShapeableImageView ivMainPhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivMainPhoto == null) {
        break missingId;
      }

      id = R.id.ivMainPhotoSel;
      ImageView ivMainPhotoSel = ViewBindings.findChildViewById(rootView, id);
      if (ivMainPhotoSel == null) {
        break missingId;
      }

      id = R.id.layoutAlternativePhotos;
      LinearLayout layoutAlternativePhotos = ViewBindings.findChildViewById(rootView, id);
      if (layoutAlternativePhotos == null) {
        break missingId;
      }

      id = R.id.layoutButtons;
      LinearLayout layoutButtons = ViewBindings.findChildViewById(rootView, id);
      if (layoutButtons == null) {
        break missingId;
      }

      id = R.id.layoutSecondaryTitle;
      LinearLayout layoutSecondaryTitle = ViewBindings.findChildViewById(rootView, id);
      if (layoutSecondaryTitle == null) {
        break missingId;
      }

      id = R.id.tvAltLabel1;
      TextView tvAltLabel1 = ViewBindings.findChildViewById(rootView, id);
      if (tvAltLabel1 == null) {
        break missingId;
      }

      id = R.id.tvAltLabel2;
      TextView tvAltLabel2 = ViewBindings.findChildViewById(rootView, id);
      if (tvAltLabel2 == null) {
        break missingId;
      }

      id = R.id.tvAltLabel3;
      TextView tvAltLabel3 = ViewBindings.findChildViewById(rootView, id);
      if (tvAltLabel3 == null) {
        break missingId;
      }

      id = R.id.tvMainTitle;
      TextView tvMainTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMainTitle == null) {
        break missingId;
      }

      id = R.id.tvSecondaryTitle;
      TextView tvSecondaryTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSecondaryTitle == null) {
        break missingId;
      }

      // Only reached when none of the nineteen lookups broke out. Casting rootView throws
      // ClassCastException if the layout root is not a ConstraintLayout.
      return new DialogPhotoSelectionWeibaoBinding((ConstraintLayout) rootView, btnStartCreate,
          btnTakePhoto, frameMainPhoto, ivAltPhoto1, ivAltPhoto1Sel, ivAltPhoto2, ivAltPhoto2Sel,
          ivAltPhoto3, ivAltPhoto3Sel, ivMainPhoto, ivMainPhotoSel, layoutAlternativePhotos,
          layoutButtons, layoutSecondaryTitle, tvAltLabel1, tvAltLabel2, tvAltLabel3, tvMainTitle,
          tvSecondaryTitle);
    }
    // id still holds the value set just before the failed lookup. For example, a layout lacking
    // ivMainPhotoSel yields a message ending in that view's package:type/entry resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
