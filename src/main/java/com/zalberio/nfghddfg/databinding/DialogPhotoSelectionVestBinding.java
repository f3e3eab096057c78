/*
 * Binds the dialog_photo_selection_vest layout, rooted in a ConstraintLayout, to eleven typed
 * fields: two TextView buttons, three LinearLayout containers and six TextViews. It shares the
 * button, container and label ids with DialogPhotoSelectionBinding, but it holds no image or frame
 * views and adds tvMainPhotoDesc. inflate builds the tree and hands its root to bind, which
 * resolves the ids in field order and constructs the binding only when every one is found.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

public final class DialogPhotoSelectionVestBinding implements ViewBinding {
  /**
   * Exposed through getRoot. bind casts the root to ConstraintLayout only after all eleven
   * children are found.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnStartCreate;

  @NonNull
  public final TextView btnTakePhoto;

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
  public final TextView tvMainPhotoDesc;

  @NonNull
  public final TextView tvMainTitle;

  @NonNull
  public final TextView tvSecondaryTitle;

  /**
   * Private and called only from bind once every lookup has returned a view, so each of the eleven
   * fields is set once and is non-null.
   */
  private DialogPhotoSelectionVestBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView btnStartCreate, @NonNull TextView btnTakePhoto,
      @NonNull LinearLayout layoutAlternativePhotos, @NonNull LinearLayout layoutButtons,
      @NonNull LinearLayout layoutSecondaryTitle, @NonNull TextView tvAltLabel1,
      @NonNull TextView tvAltLabel2, @NonNull TextView tvAltLabel3,
      @NonNull TextView tvMainPhotoDesc, @NonNull TextView tvMainTitle,
      @NonNull TextView tvSecondaryTitle) {
    this.rootView = rootView;
    this.btnStartCreate = btnStartCreate;
    this.btnTakePhoto = btnTakePhoto;
    this.layoutAlternativePhotos = layoutAlternativePhotos;
    this.layoutButtons = layoutButtons;
    this.layoutSecondaryTitle = layoutSecondaryTitle;
    this.tvAltLabel1 = tvAltLabel1;
    this.tvAltLabel2 = tvAltLabel2;
    this.tvAltLabel3 = tvAltLabel3;
    this.tvMainPhotoDesc = tvMainPhotoDesc;
    this.tvMainTitle = tvMainTitle;
    this.tvSecondaryTitle = tvSecondaryTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPhotoSelectionVestBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When parent is given, inflation uses it only to build the root's layout params, since
   * attachToRoot is always false. The root joins parent through addView only when attachToParent
   * is true, and that case therefore needs a non-null parent.
   */
  @NonNull
  public static DialogPhotoSelectionVestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_photo_selection_vest, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Stops at the first id not found and reports that one. If tvAltLabel1 and tvMainPhotoDesc are
   * both missing, the exception names tvAltLabel1, checked sixth, not tvMainPhotoDesc, checked
   * ninth. A view found under an id but of the wrong class fails with ClassCastException at its
   * assignment, not with this message.
   */
  @NonNull
  public static DialogPhotoSelectionVestBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnStartCreate;
      TextView btnStartCreate = ViewBindings.findChildViewById(rootView, id);
      if (btnStartCreate == null) {
        break missingId;
      }

      id = R.id.btnTakePhoto;
      TextView btnTakePhoto = ViewBindings.findChildViewById(rootView, id);
      if (btnTakePhoto == null) {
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

      id = R.id.tvMainPhotoDesc;
      TextView tvMainPhotoDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvMainPhotoDesc == null) {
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

      return new DialogPhotoSelectionVestBinding((ConstraintLayout) rootView, btnStartCreate,
          btnTakePhoto, layoutAlternativePhotos, layoutButtons, layoutSecondaryTitle, tvAltLabel1,
          tvAltLabel2, tvAltLabel3, tvMainPhotoDesc, tvMainTitle, tvSecondaryTitle);
    }
    // The id left over from the failed lookup is turned into its full resource name, so the
    // NullPointerException message identifies the view in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
