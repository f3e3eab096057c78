/*
 * Gives typed access to the views of the activity_photo_selection layout, whose root is a
 * ConstraintLayout. Both inflate overloads inflate that layout and pass the result to bind, and
 * bind can also wrap a tree inflated elsewhere. bind resolves the seven required children by id,
 * one after another, and throws naming the first id it cannot find. Because the constructor is
 * private and only bind calls it, every field of an instance is non-null. getRoot returns the
 * ConstraintLayout, for example to pass to setContentView.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

public final class ActivityPhotoSelectionBinding implements ViewBinding {
  /**
   * bind casts the supplied view to ConstraintLayout, so the layout's root element must be one.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout bottomContainer;

  @NonNull
  public final LinearLayout btnChangeImage;

  @NonNull
  public final LinearLayout btnStartCreate;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivSelectedPhoto;

  @NonNull
  public final LinearLayout navigationBar;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so the only way to get an instance is through bind after all seven views were found.
   */
  private ActivityPhotoSelectionBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout bottomContainer, @NonNull LinearLayout btnChangeImage,
      @NonNull LinearLayout btnStartCreate, @NonNull ImageView ivBack,
      @NonNull ImageView ivSelectedPhoto, @NonNull LinearLayout navigationBar,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.bottomContainer = bottomContainer;
    this.btnChangeImage = btnChangeImage;
    this.btnStartCreate = btnStartCreate;
    this.ivBack = ivBack;
    this.ivSelectedPhoto = ivSelectedPhoto;
    this.navigationBar = navigationBar;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhotoSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is supplied, so the root is inflated without layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhotoSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false makes the call return the layout's own root. Any parent
    // given still lets the root's layout params be generated.
    View root = inflater.inflate(R.layout.activity_photo_selection, parent, false);
    // Attaching here instead of in the inflater keeps root pointing at the layout's top view.
    // attachToParent true requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhotoSelectionBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // A break out of this block jumps past the constructor to the error code below, with id left
    // at the lookup that failed. For example, if ivBack is missing, the exception names ivBack and
    // the later lookups never run.
    missingId: {
      id = R.id.bottomContainer;
      // Searches the views below rootView rather than rootView itself, and returns null when the
      // id is not found there.
      LinearLayout bottomContainer = ViewBindings.findChildViewById(rootView, id);
      if (bottomContainer == null) {
        break missingId;
      }

      id = R.id.btnChangeImage;
      LinearLayout btnChangeImage = ViewBindings.findChildViewById(rootView, id);
      if (btnChangeImage == null) {
        break missingId;
      }

      id = R.id.btnStartCreate;
      LinearLayout btnStartCreate = ViewBindings.findChildViewById(rootView, id);
      if (btnStartCreate == null) {
        break missingId;
      }

      id = R.id.ivBack;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ivSelectedPhoto;
      ImageView ivSelectedPhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivSelectedPhoto == null) {
        break missingId;
      }

      id = R.id.navigationBar;
      LinearLayout navigationBar = ViewBindings.findChildViewById(rootView, id);
      if (navigationBar == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when all seven lookups returned a view.
      return new ActivityPhotoSelectionBinding((ConstraintLayout) rootView, bottomContainer,
          btnChangeImage, btnStartCreate, ivBack, ivSelectedPhoto, navigationBar, tvTitle);
    }
    // getResourceName maps the numeric id to package:id/name so the failure is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
