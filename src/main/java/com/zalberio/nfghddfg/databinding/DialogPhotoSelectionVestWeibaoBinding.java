/*
 * Holds typed references to the views of the dialog_photo_selection_vest_weibao layout so callers
 * can reach them without their own lookups. Callers get an instance from inflate, which inflates
 * the layout and passes its root to bind, or they call bind directly on a root that is already
 * inflated. bind finds each required child by id and only then calls the private constructor.
 * Every reference is final and set once, so an instance always matches the view tree it was bound
 * from. A child missing from that tree stops binding with a NullPointerException that names its
 * id.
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

public final class DialogPhotoSelectionVestWeibaoBinding implements ViewBinding {
  /**
   * Typed as ConstraintLayout because bind casts the supplied root to that class, and getRoot
   * returns it with that type.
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
   * Private, so bind is the only way to build an instance, and bind passes only views its lookups
   * found non-null.
   */
  private DialogPhotoSelectionVestWeibaoBinding(@NonNull ConstraintLayout rootView,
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
  public static DialogPhotoSelectionVestWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPhotoSelectionVestWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the layout's own root rather than the parent,
    // which is what bind needs. Passing the parent still lets it supply layout params for that
    // root.
    View root = inflater.inflate(R.layout.dialog_photo_selection_vest_weibao, parent, false);
    // Attaching happens by hand after inflation. If attachToParent is true, parent must be
    // non-null, or addView is called on null and throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPhotoSelectionVestWeibaoBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      // Each step stores the id before its lookup, so when a lookup returns null the break leaves
      // id holding that view's id. The views are checked in this fixed order, so when several are
      // missing, only the first in the order is reported.
      id = R.id.btnStartCreate;
      // ViewBindings.findChildViewById searches the children of rootView, not rootView itself, so
      // a root carrying one of these ids does not count as a match.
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

      // Reached only after all eleven lookups succeed. The cast throws ClassCastException if the
      // supplied root is not a ConstraintLayout.
      return new DialogPhotoSelectionVestWeibaoBinding((ConstraintLayout) rootView, btnStartCreate,
          btnTakePhoto, layoutAlternativePhotos, layoutButtons, layoutSecondaryTitle, tvAltLabel1,
          tvAltLabel2, tvAltLabel3, tvMainPhotoDesc, tvMainTitle, tvSecondaryTitle);
    }
    // Example: if btnStartCreate is found but btnTakePhoto is not, id still holds the btnTakePhoto
    // id here. getResourceName turns that id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
