/*
 * Wraps the views of the activity_magic_interface_weibao layout in one object, so callers reach
 * each required child through a typed final field instead of separate lookups. Callers either use
 * inflate, which builds the view tree and hands it to bind, or call bind on a tree that already
 * exists. bind resolves the child ids in a fixed order and either returns a fully populated
 * instance or throws. After that the instance only holds references and does no further lookups,
 * so its fields show the views as they were found at bind time.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

public final class ActivityMagicInterfaceWeibaoBinding implements ViewBinding {
  /**
   * Top view of the tree, returned by getRoot; it is the same object that rootLayout refers to.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout flBookContainer;

  @NonNull
  public final View gestureOverlay;

  @NonNull
  public final RelativeLayout ivMyProfile;

  @NonNull
  public final ImageView ivPageAnimation;

  @NonNull
  public final TextView ivVideoFaceSwap;

  @NonNull
  public final RelativeLayout ivWorksCollection;

  @NonNull
  public final LinearLayout llBottomButtons;

  /**
   * Never looked up by id: bind fills it with the root view itself, so this field can never be the
   * cause of a missing-view error.
   */
  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final RecyclerView rvBookContent;

  @NonNull
  public final RecyclerView rvBooksContainer;

  @NonNull
  public final RecyclerView rvVerticalTabs;

  @NonNull
  public final ConstraintLayout videoContainer;

  /**
   * Private, so bind is the only way to build an instance, and every field is non-null once
   * construction returns.
   */
  private ActivityMagicInterfaceWeibaoBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout flBookContainer, @NonNull View gestureOverlay,
      @NonNull RelativeLayout ivMyProfile, @NonNull ImageView ivPageAnimation,
      @NonNull TextView ivVideoFaceSwap, @NonNull RelativeLayout ivWorksCollection,
      @NonNull LinearLayout llBottomButtons, @NonNull ConstraintLayout rootLayout,
      @NonNull RecyclerView rvBookContent, @NonNull RecyclerView rvBooksContainer,
      @NonNull RecyclerView rvVerticalTabs, @NonNull ConstraintLayout videoContainer) {
    this.rootView = rootView;
    this.flBookContainer = flBookContainer;
    this.gestureOverlay = gestureOverlay;
    this.ivMyProfile = ivMyProfile;
    this.ivPageAnimation = ivPageAnimation;
    this.ivVideoFaceSwap = ivVideoFaceSwap;
    this.ivWorksCollection = ivWorksCollection;
    this.llBottomButtons = llBottomButtons;
    this.rootLayout = rootLayout;
    this.rvBookContent = rvBookContent;
    this.rvBooksContainer = rvBooksContainer;
    this.rvVerticalTabs = rvVerticalTabs;
    this.videoContainer = videoContainer;
  }

  /**
   * Returns the same ConstraintLayout that bind received, whether or not inflate attached it to a
   * parent.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the root gets no layout params from a container and is not attached
   * anywhere.
   */
  @NonNull
  public static ActivityMagicInterfaceWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because addView is called on it directly
   * and a null parent throws NullPointerException.
   */
  @NonNull
  public static ActivityMagicInterfaceWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here so that the inflater returns the layout's own root rather than
    // parent; a given parent still lets the inflater build matching layout params for that root.
    View root = inflater.inflate(R.layout.activity_magic_interface_weibao, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if a view is missing the exception is thrown with the root
    // already added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityMagicInterfaceWeibaoBinding bind(@NonNull View rootView) {
    // A missing child view leaves the block with its id for the error below.
    int id;
    missingId: {
      // Checks run in field order, so the first absent id is the one reported; for example, a tree
      // lacking both ivPageAnimation and rvVerticalTabs fails naming ivPageAnimation.
      id = R.id.flBookContainer;
      FrameLayout flBookContainer = ViewBindings.findChildViewById(rootView, id);
      if (flBookContainer == null) {
        break missingId;
      }

      id = R.id.gestureOverlay;
      View gestureOverlay = ViewBindings.findChildViewById(rootView, id);
      if (gestureOverlay == null) {
        break missingId;
      }

      id = R.id.ivMyProfile;
      RelativeLayout ivMyProfile = ViewBindings.findChildViewById(rootView, id);
      if (ivMyProfile == null) {
        break missingId;
      }

      id = R.id.ivPageAnimation;
      ImageView ivPageAnimation = ViewBindings.findChildViewById(rootView, id);
      if (ivPageAnimation == null) {
        break missingId;
      }

      id = R.id.ivVideoFaceSwap;
      TextView ivVideoFaceSwap = ViewBindings.findChildViewById(rootView, id);
      if (ivVideoFaceSwap == null) {
        break missingId;
      }

      id = R.id.ivWorksCollection;
      RelativeLayout ivWorksCollection = ViewBindings.findChildViewById(rootView, id);
      if (ivWorksCollection == null) {
        break missingId;
      }

      id = R.id.llBottomButtons;
      LinearLayout llBottomButtons = ViewBindings.findChildViewById(rootView, id);
      if (llBottomButtons == null) {
        break missingId;
      }

      // The cast sits midway through the checks: a root that is not a ConstraintLayout throws
      // ClassCastException here only after the first seven lookups succeed, and an earlier missing
      // id is reported instead.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      id = R.id.rvBookContent;
      RecyclerView rvBookContent = ViewBindings.findChildViewById(rootView, id);
      if (rvBookContent == null) {
        break missingId;
      }

      id = R.id.rvBooksContainer;
      RecyclerView rvBooksContainer = ViewBindings.findChildViewById(rootView, id);
      if (rvBooksContainer == null) {
        break missingId;
      }

      id = R.id.rvVerticalTabs;
      RecyclerView rvVerticalTabs = ViewBindings.findChildViewById(rootView, id);
      if (rvVerticalTabs == null) {
        break missingId;
      }

      id = R.id.videoContainer;
      ConstraintLayout videoContainer = ViewBindings.findChildViewById(rootView, id);
      if (videoContainer == null) {
        break missingId;
      }

      return new ActivityMagicInterfaceWeibaoBinding((ConstraintLayout) rootView, flBookContainer,
          gestureOverlay, ivMyProfile, ivPageAnimation, ivVideoFaceSwap, ivWorksCollection,
          llBottomButtons, rootLayout, rvBookContent, rvBooksContainer, rvVerticalTabs,
          videoContainer);
    }
    // getResourceName gives the full package:type/name form of the id, so the message names the
    // exact id that failed.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, so callers that want to catch a missing view have to catch
    // that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
