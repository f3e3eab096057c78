/*
 * Gives typed access to the activity_enlarge layout: a ConstraintLayout root with a back button,
 * four zoom buttons (10x, 1x, 3x and 5x), a CameraX PreviewView, a zoom SeekBar and a zoom ratio
 * text. inflate creates the tree and passes the root to bind. bind checks the eight children in
 * field order and returns a holder only when all are present. Otherwise it throws, naming the
 * first child it did not find.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

public final class ActivityEnlargeBinding implements ViewBinding {
  /**
   * Private and reached through getRoot; it is the same view given to bind.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final TextView btnZoom10x;

  @NonNull
  public final TextView btnZoom1x;

  @NonNull
  public final TextView btnZoom3x;

  @NonNull
  public final TextView btnZoom5x;

  @NonNull
  public final PreviewView previewView;

  @NonNull
  public final SeekBar seekBarZoom;

  @NonNull
  public final TextView tvZoomRatio;

  /**
   * Private, so instances exist only through bind; each final field is set once with a view that
   * bind has already checked for null.
   */
  private ActivityEnlargeBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView btnBack, @NonNull TextView btnZoom10x, @NonNull TextView btnZoom1x, @NonNull TextView btnZoom3x, @NonNull TextView btnZoom5x, @NonNull PreviewView previewView, @NonNull SeekBar seekBarZoom, @NonNull TextView tvZoomRatio) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnZoom10x = btnZoom10x;
    this.btnZoom1x = btnZoom1x;
    this.btnZoom3x = btnZoom3x;
    this.btnZoom5x = btnZoom5x;
    this.previewView = previewView;
    this.seekBarZoom = seekBarZoom;
    this.tvZoomRatio = tvZoomRatio;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEnlargeBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means no layout params from a container and no attaching, so the caller must
    // place getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEnlargeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is never attached by the inflater. If attachToParent is true it is added
    // afterwards, which requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_enlarge, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEnlargeBinding bind(@NonNull View rootView) {
    // Lookups follow field order, not on-screen order: btnBack, then btnZoom10x before btnZoom1x,
    // btnZoom3x and btnZoom5x, then previewView, seekBarZoom and tvZoomRatio. id keeps the id of
    // the current step.
    int id;
    missingId: {
      id = R.id.btnBack;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      // Example: if both btnZoom10x and btnZoom1x were missing, the loop stops here first, so the
      // error names btnZoom10x, not btnZoom1x.
      id = R.id.btnZoom10x;
      TextView btnZoom10x = ViewBindings.findChildViewById(rootView, id);
      if (btnZoom10x == null) {
        break missingId;
      }

      id = R.id.btnZoom1x;
      TextView btnZoom1x = ViewBindings.findChildViewById(rootView, id);
      if (btnZoom1x == null) {
        break missingId;
      }

      id = R.id.btnZoom3x;
      TextView btnZoom3x = ViewBindings.findChildViewById(rootView, id);
      if (btnZoom3x == null) {
        break missingId;
      }

      id = R.id.btnZoom5x;
      TextView btnZoom5x = ViewBindings.findChildViewById(rootView, id);
      if (btnZoom5x == null) {
        break missingId;
      }

      id = R.id.previewView;
      PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.seekBarZoom;
      SeekBar seekBarZoom = ViewBindings.findChildViewById(rootView, id);
      if (seekBarZoom == null) {
        break missingId;
      }

      id = R.id.tvZoomRatio;
      TextView tvZoomRatio = ViewBindings.findChildViewById(rootView, id);
      if (tvZoomRatio == null) {
        break missingId;
      }

      // Reached only when all eight lookups succeeded; a root that is not a ConstraintLayout
      // throws ClassCastException here.
      return new ActivityEnlargeBinding((ConstraintLayout) rootView, btnBack, btnZoom10x, btnZoom1x, btnZoom3x, btnZoom5x, previewView, seekBarZoom, tvZoomRatio);
    }
    // getResourceName turns the id of the first missing view into its full name, for example one
    // ending in id/seekBarZoom, which is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
