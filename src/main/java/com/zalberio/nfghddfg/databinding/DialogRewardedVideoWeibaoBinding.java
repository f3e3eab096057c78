/*
 * Binds the dialog_rewarded_video_weibao layout to typed references for a RelativeLayout, two
 * ImageViews and two TextViews. Callers go through inflate, which inflates the layout and hands
 * its root to bind, or call bind on an existing root. bind looks up each child by id in order,
 * throws NullPointerException naming the first missing id, and casts the root to ConstraintLayout
 * before building the holder.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

public final class DialogRewardedVideoWeibaoBinding implements ViewBinding {

  // 布局根节点：ConstraintLayout
  private final ConstraintLayout rootView;

  // 控件：RelativeLayout (id/btnCreateNow)
  public final RelativeLayout btnCreateNow;

  // 控件：ImageView (id/ivClose)
  public final ImageView ivClose;

  // 控件：ImageView (id/layoutImages)
  public final ImageView layoutImages;

  // 控件：TextView (id/tvSubtitle)
  public final TextView tvSubtitle;

  // 控件：TextView (id/tvTitle)
  public final TextView tvTitle;

  /**
   * Called only by bind, so no argument can be null.
   */
  private DialogRewardedVideoWeibaoBinding(
      ConstraintLayout rootView,
      RelativeLayout btnCreateNow,
      ImageView ivClose,
      ImageView layoutImages,
      TextView tvSubtitle,
      TextView tvTitle
  ) {
    this.rootView = rootView;
    this.btnCreateNow = btnCreateNow;
    this.ivClose = ivClose;
    this.layoutImages = layoutImages;
    this.tvSubtitle = tvSubtitle;
    this.tvTitle = tvTitle;
  }

  @NonNull
  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRewardedVideoWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and false, so the root stands alone without container layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRewardedVideoWeibaoBinding inflate(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Attaching is left to addView below instead of the inflater. A true attachToParent with a
    // null parent throws a NullPointerException there.
    View root = inflater.inflate(R.layout.dialog_rewarded_video_weibao, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRewardedVideoWeibaoBinding bind(@NonNull View rootView) {
    // id/btnCreateNow
    int id = R.id.btnCreateNow;
    // Every lookup reassigns id before searching, so the error message built below always resolves
    // the id that has just failed.
    RelativeLayout btnCreateNow = ViewBindings.findChildViewById(rootView, id);
    if (btnCreateNow == null) {
      throw new NullPointerException(
              "Missing required view with ID: " + rootView.getResources().getResourceName(id)
      );
    }

    // id/ivClose
    id = R.id.ivClose;
    ImageView ivClose = ViewBindings.findChildViewById(rootView, id);
    if (ivClose == null) {
      throw new NullPointerException(
              "Missing required view with ID: " + rootView.getResources().getResourceName(id)
      );
    }

    // id/layoutImages
    id = R.id.layoutImages;
    // The declared type is ImageView, so a view with this id must be an ImageView or the
    // assignment throws ClassCastException.
    ImageView layoutImages = ViewBindings.findChildViewById(rootView, id);
    if (layoutImages == null) {
      throw new NullPointerException(
              "Missing required view with ID: " + rootView.getResources().getResourceName(id)
      );
    }

    // id/tvSubtitle
    id = R.id.tvSubtitle;
    TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
    if (tvSubtitle == null) {
      throw new NullPointerException(
              "Missing required view with ID: " + rootView.getResources().getResourceName(id)
      );
    }

    // id/tvTitle
    id = R.id.tvTitle;
    TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
    if (tvTitle == null) {
      throw new NullPointerException(
              "Missing required view with ID: " + rootView.getResources().getResourceName(id)
      );
    }

    // A root that is not a ConstraintLayout throws ClassCastException here, after every child
    // lookup has passed.
    return new DialogRewardedVideoWeibaoBinding(
            (ConstraintLayout) rootView,
            btnCreateNow,
            ivClose,
            layoutImages,
            tvSubtitle,
            tvTitle
    );
  }
}
