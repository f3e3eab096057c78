/*
 * Gives typed access to the container and the face image of the item_face_avatar_simple_weibao
 * layout, whose root is a FrameLayout. Callers can inflate the layout with either inflate method
 * or hand an inflated root to bind. bind looks up the two children in order and throws on the
 * first one that is missing, so a returned binding never holds a missing view.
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

public final class ItemFaceAvatarSimpleWeibaoBinding implements ViewBinding {
  /**
   * Root passed to bind; getRoot returns it as a FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout faceContainer;

  @NonNull
  public final ImageView ivFace;

  private ItemFaceAvatarSimpleWeibaoBinding(@NonNull FrameLayout rootView,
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
  public static ItemFaceAvatarSimpleWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root gets no container layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFaceAvatarSimpleWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never left to the inflater; parent only shapes the layout params, and the
    // addView below needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_face_avatar_simple_weibao, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFaceAvatarSimpleWeibaoBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.faceContainer;
      // The search is made under rootView, and a view with this id that is not a FrameLayout fails
      // with ClassCastException on assignment.
      FrameLayout faceContainer = ViewBindings.findChildViewById(rootView, id);
      if (faceContainer == null) {
        break missingId;
      }

      id = R.id.iv_face;
      ImageView ivFace = ViewBindings.findChildViewById(rootView, id);
      if (ivFace == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root of this layout is not a FrameLayout.
      return new ItemFaceAvatarSimpleWeibaoBinding((FrameLayout) rootView, faceContainer, ivFace);
    }
    // Example: faceContainer is found but iv_face is not, so id holds R.id.iv_face and the message
    // names iv_face.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
