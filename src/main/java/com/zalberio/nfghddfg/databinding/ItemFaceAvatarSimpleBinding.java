/*
 * Gives typed access to the container and the face image of the item_face_avatar_simple layout,
 * whose root is a FrameLayout. Both inflate methods pass the inflated root to bind, and bind can
 * also be called with a root that already exists. bind resolves the two children in a fixed order
 * and fails at the first one it cannot find, so every binding it returns has all its fields set.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

public final class ItemFaceAvatarSimpleBinding implements ViewBinding {
  /**
   * Root passed to bind and returned by getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout faceContainer;

  @NonNull
  public final ImageView ivFace;

  private ItemFaceAvatarSimpleBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout faceContainer, @NonNull ImageView ivFace) {
    this.rootView = rootView;
    this.faceContainer = faceContainer;
    this.ivFace = ivFace;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFaceAvatarSimpleBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root gets no layout params from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFaceAvatarSimpleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false lets parent supply layout params only; the manual
    // addView below then attaches it, so parent must not be null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_face_avatar_simple, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFaceAvatarSimpleBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.faceContainer;
      // The result is typed from the variable, so a view with this id that is not a FrameLayout
      // throws ClassCastException here.
      FrameLayout faceContainer = ViewBindings.findChildViewById(rootView, id);
      if (faceContainer == null) {
        break missingId;
      }

      id = R.id.iv_face;
      ImageView ivFace = ViewBindings.findChildViewById(rootView, id);
      if (ivFace == null) {
        break missingId;
      }

      return new ItemFaceAvatarSimpleBinding((FrameLayout) rootView, faceContainer, ivFace);
    }
    // If faceContainer is missing, id still holds R.id.faceContainer, iv_face is never looked up,
    // and the message names faceContainer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
