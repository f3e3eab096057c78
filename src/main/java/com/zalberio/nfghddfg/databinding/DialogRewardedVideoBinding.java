/*
 * Wraps the rewarded-video dialog layout and exposes its create-now container, close image, image
 * view, subtitle and title as typed fields. The inflate methods inflate the layout and pass the
 * root to bind, and bind resolves the five children by id in a fixed order, failing fast on the
 * first one that is missing. Only then does it cast the root to ConstraintLayout and build the
 * holder, whose references stay fixed afterwards.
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

public final class DialogRewardedVideoBinding implements ViewBinding {

  // 布局根节点
  private final ConstraintLayout rootView;

  // 控件：立即创建按钮
  public final RelativeLayout btnCreateNow;

  // 控件：关闭按钮
  public final ImageView ivClose;

  // 控件：图片
  public final ImageView layoutImages;

  // 控件：副标题
  public final TextView tvSubtitle;

  // 控件：标题
  public final TextView tvTitle;

  /**
   * Private; instances come only from bind, after all lookups have succeeded.
   */
  private DialogRewardedVideoBinding(ConstraintLayout rootView,
                                     RelativeLayout btnCreateNow,
                                     ImageView ivClose,
                                     ImageView layoutImages,
                                     TextView tvSubtitle,
                                     TextView tvTitle) {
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
  public static DialogRewardedVideoBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no container layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRewardedVideoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets parent only for layout params; addView below attaches when asked, and then
    // parent must be non-null.
    View root = inflater.inflate(R.layout.dialog_rewarded_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRewardedVideoBinding bind(@NonNull View rootView) {
    // id/btnCreateNow
    int id = R.id.btnCreateNow;
    // findChildViewById is generic, so the result is cast to RelativeLayout on assignment; a view
    // with this id but of another type throws ClassCastException rather than producing null.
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
    // layoutImages is typed as an ImageView, so the view with this id must be an ImageView or the
    // assignment cast fails.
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

    // The ConstraintLayout cast runs last, so a root of another type is reported only after all
    // five children have been found.
    return new DialogRewardedVideoBinding(
            (ConstraintLayout) rootView,
            btnCreateNow,
            ivClose,
            layoutImages,
            tvSubtitle,
            tvTitle
    );
  }
}
