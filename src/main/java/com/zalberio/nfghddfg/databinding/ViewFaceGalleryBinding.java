/*
 * Binds view_face_gallery: a LinearLayout root containing a camera ImageView, a RecyclerView of
 * faces and two TextViews. bind finds the four children by id in the order iv_camera, rv_faces,
 * tv_delete, tvEmptyFace. It stops at the first one absent and throws with that view's resource
 * name. inflate builds the tree, optionally attaches it, then calls bind, so a binding is returned
 * only when all four views exist. The RecyclerView is handed over as found; nothing here sets its
 * adapter or layout manager.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

public final class ViewFaceGalleryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivCamera;

  /**
   * The view under rv_faces must be an androidx RecyclerView or a subclass, or the assignment in
   * bind throws ClassCastException.
   */
  @NonNull
  public final RecyclerView rvFaces;

  @NonNull
  public final TextView tvDelete;

  @NonNull
  public final TextView tvEmptyFace;

  /**
   * Private; bind is the only caller, and only after every lookup returned a view.
   */
  private ViewFaceGalleryBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivCamera,
      @NonNull RecyclerView rvFaces, @NonNull TextView tvDelete, @NonNull TextView tvEmptyFace) {
    this.rootView = rootView;
    this.ivCamera = ivCamera;
    this.rvFaces = rvFaces;
    this.tvDelete = tvDelete;
    this.tvEmptyFace = tvEmptyFace;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewFaceGalleryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewFaceGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent, when given, supplies the root's layout params; it is not attached here.
    View root = inflater.inflate(R.layout.view_face_gallery, parent, false);
    // attachToParent true with a null parent fails on addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewFaceGalleryBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the error.
    int id;
    // Worked case: if tv_delete is missing, iv_camera and rv_faces are found, id is set to
    // R.id.tv_delete, the lookup returns null and the break skips tvEmptyFace, so the error names
    // tv_delete.
    missingId: {
      id = R.id.iv_camera;
      ImageView ivCamera = ViewBindings.findChildViewById(rootView, id);
      if (ivCamera == null) {
        break missingId;
      }

      id = R.id.rv_faces;
      RecyclerView rvFaces = ViewBindings.findChildViewById(rootView, id);
      if (rvFaces == null) {
        break missingId;
      }

      id = R.id.tv_delete;
      TextView tvDelete = ViewBindings.findChildViewById(rootView, id);
      if (tvDelete == null) {
        break missingId;
      }

      id = R.id.tvEmptyFace;
      TextView tvEmptyFace = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyFace == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ViewFaceGalleryBinding((LinearLayout) rootView, ivCamera, rvFaces, tvDelete,
          tvEmptyFace);
    }
    // The resource name of the id left by the failed step goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
