/*
 * Gives typed access to the container and the face image of the item_face_gallery_weibao layout,
 * whose root is a FrameLayout. Both inflate methods pass the inflated root to bind, and bind can
 * also be called with any existing root of this layout. bind looks up the container before the
 * image and stops at the first missing one, so a binding is only returned when both views were
 * found.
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

public final class ItemFaceGalleryWeibaoBinding implements ViewBinding {
  /**
   * View handed to bind and returned by getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout faceContainer;

  @NonNull
  public final ImageView ivFace;

  private ItemFaceGalleryWeibaoBinding(@NonNull FrameLayout rootView,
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
  public static ItemFaceGalleryWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root gets no container layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFaceGalleryWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by the addView below, not by the inflater, so parent is only used for
    // layout params and must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_face_gallery_weibao, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFaceGalleryWeibaoBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.faceContainer;
      FrameLayout faceContainer = ViewBindings.findChildViewById(rootView, id);
      if (faceContainer == null) {
        break missingId;
      }

      id = R.id.ivFace;
      // The image is looked up by the id ivFace, so the layout must use that exact id.
      ImageView ivFace = ViewBindings.findChildViewById(rootView, id);
      if (ivFace == null) {
        break missingId;
      }

      return new ItemFaceGalleryWeibaoBinding((FrameLayout) rootView, faceContainer, ivFace);
    }
    // If faceContainer is missing, id still holds R.id.faceContainer and ivFace is never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
