/*
 * Provides typed references to the views of fragment_change: a ConstraintLayout root and twelve
 * required children, including an input field, several images, a tab bar with its container and
 * two lists. inflate creates the layout and passes its root to bind. bind finds the children in
 * declaration order and builds the holder only if every lookup succeeds. Otherwise it throws a
 * NullPointerException naming the first missing id. The holder keeps no other state, and its
 * fields point at the live views.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;
import com.google.android.material.tabs.TabLayout;

import me.jingbin.library.ByRecyclerView;

public final class FragmentChangeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView bgCreatePhoto;

  /**
   * Declared as plain View, so any view type with this id satisfies bind; callers have only the
   * general View API here.
   */
  @NonNull
  public final View btnPhotoCreate;

  @NonNull
  public final View btnVideoCreate;

  /**
   * Typed as the ByRecyclerView list class, so the view with this id must be that class or a
   * subclass of it.
   */
  @NonNull
  public final ByRecyclerView commonR;

  @NonNull
  public final EditText etPrompt;

  @NonNull
  public final ImageView imgAdd;

  @NonNull
  public final ImageView imgSrc;

  @NonNull
  public final ImageView imgUp;

  @NonNull
  public final ImageView ivMoreTab;

  @NonNull
  public final TabLayout tabLayout;

  /**
   * A FrameLayout here, so the layout's view with this id must be a FrameLayout or a subclass of
   * it.
   */
  @NonNull
  public final FrameLayout tabLayoutContainer;

  @NonNull
  public final RecyclerView tagRecycleView;

  /**
   * Private, so instances come only from bind, after all twelve lookups have returned non-null.
   */
  private FragmentChangeBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView bgCreatePhoto, @NonNull View btnPhotoCreate, @NonNull View btnVideoCreate,
      @NonNull ByRecyclerView commonR, @NonNull EditText etPrompt, @NonNull ImageView imgAdd,
      @NonNull ImageView imgSrc, @NonNull ImageView imgUp, @NonNull ImageView ivMoreTab,
      @NonNull TabLayout tabLayout, @NonNull FrameLayout tabLayoutContainer,
      @NonNull RecyclerView tagRecycleView) {
    this.rootView = rootView;
    this.bgCreatePhoto = bgCreatePhoto;
    this.btnPhotoCreate = btnPhotoCreate;
    this.btnVideoCreate = btnVideoCreate;
    this.commonR = commonR;
    this.etPrompt = etPrompt;
    this.imgAdd = imgAdd;
    this.imgSrc = imgSrc;
    this.imgUp = imgUp;
    this.ivMoreTab = ivMoreTab;
    this.tabLayout = tabLayout;
    this.tabLayoutContainer = tabLayoutContainer;
    this.tagRecycleView = tagRecycleView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentChangeBinding inflate(@NonNull LayoutInflater inflater) {
    // Calls the full overload with no parent and no attaching, which leaves the root detached for
    // the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentChangeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so that the call returns the layout root, which bind needs; the optional
    // attach is done by the addView below.
    View root = inflater.inflate(R.layout.fragment_change, parent, false);
    if (attachToParent) {
      // Throws a NullPointerException if attachToParent is true while parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentChangeBinding bind(@NonNull View rootView) {
    // Lives outside the labeled block so that its last value names the failed lookup after a
    // break.
    int id;
    // A break from any check skips the return and goes to the exception code, so lookups stop at
    // the first absent child.
    missingId: {
      id = R.id.bgCreatePhoto;
      ImageView bgCreatePhoto = ViewBindings.findChildViewById(rootView, id);
      if (bgCreatePhoto == null) {
        break missingId;
      }

      id = R.id.btnPhotoCreate;
      // Since this is plain View, no type check can fail here; a found view of the wrong class for
      // the other fields fails instead with a ClassCastException at their assignment.
      View btnPhotoCreate = ViewBindings.findChildViewById(rootView, id);
      if (btnPhotoCreate == null) {
        break missingId;
      }

      id = R.id.btnVideoCreate;
      View btnVideoCreate = ViewBindings.findChildViewById(rootView, id);
      if (btnVideoCreate == null) {
        break missingId;
      }

      id = R.id.commonR;
      ByRecyclerView commonR = ViewBindings.findChildViewById(rootView, id);
      if (commonR == null) {
        break missingId;
      }

      id = R.id.etPrompt;
      EditText etPrompt = ViewBindings.findChildViewById(rootView, id);
      if (etPrompt == null) {
        break missingId;
      }

      id = R.id.imgAdd;
      ImageView imgAdd = ViewBindings.findChildViewById(rootView, id);
      if (imgAdd == null) {
        break missingId;
      }

      id = R.id.imgSrc;
      ImageView imgSrc = ViewBindings.findChildViewById(rootView, id);
      if (imgSrc == null) {
        break missingId;
      }

      id = R.id.imgUp;
      ImageView imgUp = ViewBindings.findChildViewById(rootView, id);
      if (imgUp == null) {
        break missingId;
      }

      id = R.id.ivMoreTab;
      ImageView ivMoreTab = ViewBindings.findChildViewById(rootView, id);
      if (ivMoreTab == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.tabLayoutContainer;
      FrameLayout tabLayoutContainer = ViewBindings.findChildViewById(rootView, id);
      if (tabLayoutContainer == null) {
        break missingId;
      }

      id = R.id.tagRecycleView;
      RecyclerView tagRecycleView = ViewBindings.findChildViewById(rootView, id);
      if (tagRecycleView == null) {
        break missingId;
      }

      // Casts the root, so bind also requires the view passed in to be a ConstraintLayout.
      return new FragmentChangeBinding((ConstraintLayout) rootView, bgCreatePhoto, btnPhotoCreate,
          btnVideoCreate, commonR, etPrompt, imgAdd, imgSrc, imgUp, ivMoreTab, tabLayout,
          tabLayoutContainer, tagRecycleView);
    }
    // For example, if only tagRecycleView is absent, the eleven earlier lookups run, id stays
    // R.id.tagRecycleView, and the message names it in package:id/tagRecycleView form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
