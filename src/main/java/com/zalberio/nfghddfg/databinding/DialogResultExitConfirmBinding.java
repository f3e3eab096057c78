/*
 * Holds typed references into the exit-confirmation dialog layout, and instances are built only
 * through bind, either directly or after one of the inflate methods has created the view tree.
 * bind finds the two buttons, the content container, the title and the warning text by id in a
 * fixed order, and it stops at the first one that is missing. The rootLayout field is not looked
 * up by id; it is the root view itself, so rootLayout and getRoot() return the same object.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

public final class DialogResultExitConfirmBinding implements ViewBinding {

  // 布局根节点
  private final RelativeLayout rootView;

  // 控件：控制继续退出的按钮
  public final TextView btnReject;

  // 控件：控制查看结果的按钮
  public final TextView btnViewResult;

  // 控件：内容部分
  public final LinearLayout dialogContent;

  // 控件：根布局
  public final RelativeLayout rootLayout;

  // 控件：标题
  public final TextView tvTitle;

  // 控件：提示信息
  public final TextView tvWarning;

  /**
   * Only bind calls this, after every lookup has returned a non-null view.
   */
  private DialogResultExitConfirmBinding(RelativeLayout rootView,
      TextView btnReject,
      TextView btnViewResult,
      LinearLayout dialogContent,
      RelativeLayout rootLayout,
      TextView tvTitle,
      TextView tvWarning) {
    this.rootView = rootView;
    this.btnReject = btnReject;
    this.btnViewResult = btnViewResult;
    this.dialogContent = dialogContent;
    this.rootLayout = rootLayout;
    this.tvTitle = tvTitle;
    this.tvWarning = tvWarning;
  }

  @NonNull
  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogResultExitConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent with false: the root is inflated on its own, with no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogResultExitConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent is passed only so the root gets layout params for it; attaching is done
    // separately and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_result_exit_confirm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogResultExitConfirmBinding bind(@NonNull View rootView) {
    // id/btnReject -> 控制继续退出的按钮
    int id = R.id.btnReject;
    // Each lookup sets id first so that the thrown message, built with getResourceName, gives the
    // resource name of the view that was not found.
    TextView btnReject = ViewBindings.findChildViewById(rootView, id);
    if (btnReject == null) {
      throw new NullPointerException(
          "Missing required view with ID: " + rootView.getResources().getResourceName(id)
      );
    }

    // id/btnViewResult -> 控制查看结果的按钮
    id = R.id.btnViewResult;
    TextView btnViewResult = ViewBindings.findChildViewById(rootView, id);
    if (btnViewResult == null) {
      throw new NullPointerException(
          "Missing required view with ID: " + rootView.getResources().getResourceName(id)
      );
    }

    // id/dialog_content -> 内容部分
    id = R.id.dialog_content;
    LinearLayout dialogContent = ViewBindings.findChildViewById(rootView, id);
    if (dialogContent == null) {
      throw new NullPointerException(
          "Missing required view with ID: " + rootView.getResources().getResourceName(id)
      );
    }

    // 根布局即布局根节点本身
    RelativeLayout rootLayout = (RelativeLayout) rootView;

    // id/tvTitle -> 标题
    id = R.id.tvTitle;
    // By now rootView has already been cast to RelativeLayout for rootLayout, so a root of any
    // other type has thrown ClassCastException before the title and warning lookups run.
    TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
    if (tvTitle == null) {
      throw new NullPointerException(
          "Missing required view with ID: " + rootView.getResources().getResourceName(id)
      );
    }

    // id/tvWarning -> 提示信息
    id = R.id.tvWarning;
    TextView tvWarning = ViewBindings.findChildViewById(rootView, id);
    if (tvWarning == null) {
      throw new NullPointerException(
          "Missing required view with ID: " + rootView.getResources().getResourceName(id)
      );
    }

    // The same root object is passed twice, once as rootView and once as rootLayout.
    return new DialogResultExitConfirmBinding(
        (RelativeLayout) rootView,
        btnReject,
        btnViewResult,
        dialogContent,
        rootLayout,
        tvTitle,
        tvWarning
    );
  }
}
