/*
 * Gives typed access to the face image, mask view and delete label of the item_face_avatar layout,
 * whose root is a FrameLayout. Both inflate methods end in bind, and bind can also take a root
 * that was inflated elsewhere. bind looks up each child view once and stores it in a final field,
 * so callers read the fields instead of searching the view tree again.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

public final class ItemFaceAvatarBinding implements ViewBinding {
  /**
   * The view handed to bind, returned unchanged by getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivFace;

  @NonNull
  public final View ivMask;

  @NonNull
  public final TextView tvDelete;

  private ItemFaceAvatarBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivFace,
      @NonNull View ivMask, @NonNull TextView tvDelete) {
    this.rootView = rootView;
    this.ivFace = ivFace;
    this.ivMask = ivMask;
    this.tvDelete = tvDelete;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFaceAvatarBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing no parent means the root gets no layout params from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFaceAvatarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so parent is only used to build layout params;
    // attaching is done just below, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.item_face_avatar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFaceAvatarBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.iv_face;
      ImageView ivFace = ViewBindings.findChildViewById(rootView, id);
      if (ivFace == null) {
        break missingId;
      }

      id = R.id.iv_mask;
      View ivMask = ViewBindings.findChildViewById(rootView, id);
      if (ivMask == null) {
        break missingId;
      }

      id = R.id.tv_delete;
      TextView tvDelete = ViewBindings.findChildViewById(rootView, id);
      if (tvDelete == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root of the bound view is not a FrameLayout.
      return new ItemFaceAvatarBinding((FrameLayout) rootView, ivFace, ivMask, tvDelete);
    }
    // Names the first child that was not found: if iv_face is found but iv_mask is not, id still
    // holds R.id.iv_mask and tv_delete is never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
