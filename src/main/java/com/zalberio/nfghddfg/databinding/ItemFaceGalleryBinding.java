/*
 * Gives typed access to the container and the face image of the item_face_gallery layout, whose
 * root is a FrameLayout. Either inflate method builds the tree and hands its root to bind, and
 * bind also accepts a root inflated elsewhere. bind resolves the container and then the image,
 * throwing on the first one that is missing, so the returned binding has both fields set.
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

public final class ItemFaceGalleryBinding implements ViewBinding {
  /**
   * Root given to bind and returned by getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout faceContainer;

  @NonNull
  public final ImageView ivFace;

  private ItemFaceGalleryBinding(@NonNull FrameLayout rootView,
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
  public static ItemFaceGalleryBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root without container layout params and detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFaceGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; parent only shapes the layout params, and attachToParent true with
    // a null parent fails at addView below.
    View root = inflater.inflate(R.layout.item_face_gallery, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFaceGalleryBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.faceContainer;
      FrameLayout faceContainer = ViewBindings.findChildViewById(rootView, id);
      if (faceContainer == null) {
        break missingId;
      }

      // This layout is searched for the id ivFace, so the image must carry exactly that id.
      id = R.id.ivFace;
      ImageView ivFace = ViewBindings.findChildViewById(rootView, id);
      if (ivFace == null) {
        break missingId;
      }

      return new ItemFaceGalleryBinding((FrameLayout) rootView, faceContainer, ivFace);
    }
    // Example: when faceContainer is present but ivFace is not, id holds R.id.ivFace and the
    // message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
