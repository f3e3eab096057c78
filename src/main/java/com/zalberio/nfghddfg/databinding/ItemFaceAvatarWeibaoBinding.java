/*
 * Gives typed access to the face image, mask view and delete label of the item_face_avatar_weibao
 * layout, whose root is a FrameLayout. The two inflate methods build the view tree and pass its
 * root to bind; a root inflated elsewhere can go straight to bind. bind finds each of the three
 * children once, in the order face, mask, delete, and throws on the first one it cannot find, so
 * any binding it returns has every field set.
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

public final class ItemFaceAvatarWeibaoBinding implements ViewBinding {
  /**
   * View given to bind, exposed through getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivFace;

  @NonNull
  public final View ivMask;

  @NonNull
  public final TextView tvDelete;

  private ItemFaceAvatarWeibaoBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivFace,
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
  public static ItemFaceAvatarWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root has no container layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFaceAvatarWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach; parent only supplies layout params, and the addView below
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_face_avatar_weibao, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFaceAvatarWeibaoBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.iv_face;
      ImageView ivFace = ViewBindings.findChildViewById(rootView, id);
      if (ivFace == null) {
        break missingId;
      }

      id = R.id.iv_mask;
      // ivMask is typed as a plain View, so any kind of view with this id is accepted.
      View ivMask = ViewBindings.findChildViewById(rootView, id);
      if (ivMask == null) {
        break missingId;
      }

      id = R.id.tv_delete;
      TextView tvDelete = ViewBindings.findChildViewById(rootView, id);
      if (tvDelete == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a FrameLayout.
      return new ItemFaceAvatarWeibaoBinding((FrameLayout) rootView, ivFace, ivMask, tvDelete);
    }
    // If only tv_delete is missing, id holds R.id.tv_delete after the two earlier lookups succeed,
    // and the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
