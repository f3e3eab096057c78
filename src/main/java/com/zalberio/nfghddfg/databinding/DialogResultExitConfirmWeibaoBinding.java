/*
 * Binds the dialog_result_exit_confirm_weibao layout into a fixed set of typed view references.
 * The inflate methods create the view tree and hand its root to bind, and bind resolves five
 * children by id in order, throwing at the first absent one. rootLayout is not found by id but
 * taken from the root itself, so it and getRoot() point to one RelativeLayout instance. A holder
 * only exists once every lookup and cast has passed.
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

public final class DialogResultExitConfirmWeibaoBinding implements ViewBinding {

  // 布局根节点
  private final RelativeLayout rootView;

  // 控件：控制继续退出的按钮
  public final TextView btnReject;

  // 控件：控制查看结果的按钮
  public final TextView btnViewResult;

  // 控件：内容布局
  public final LinearLayout dialogContent;

  // 控件：根布局
  public final RelativeLayout rootLayout;

  // 控件：标题文本
  public final TextView tvTitle;

  // 控件：警告文本
  public final TextView tvWarning;

  /**
   * Reached only from bind, so every argument is already known to be non-null.
   */
  private DialogResultExitConfirmWeibaoBinding(RelativeLayout rootView,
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
  public static DialogResultExitConfirmWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form: no parent, so no container layout params are applied and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogResultExitConfirmWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The inflater gets parent only to build matching layout params and is never told to attach;
    // addView below does that. That call needs parent to be non-null whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.dialog_result_exit_confirm_weibao, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogResultExitConfirmWeibaoBinding bind(@NonNull View rootView) {
    // id/btnReject -> 控制继续退出的按钮
    int id = R.id.btnReject;
    // Lookups run in a fixed order (btnReject, btnViewResult, dialog_content, then the root cast,
    // tvTitle, tvWarning), and the first failure decides which error is seen.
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

    // id/dialog_content -> 内容布局
    id = R.id.dialog_content;
    LinearLayout dialogContent = ViewBindings.findChildViewById(rootView, id);
    if (dialogContent == null) {
      throw new NullPointerException(
          "Missing required view with ID: " + rootView.getResources().getResourceName(id)
      );
    }

    // 根布局即布局根节点本身
    RelativeLayout rootLayout = (RelativeLayout) rootView;

    // id/tvTitle -> 标题文本
    id = R.id.tvTitle;
    // A root that is not a RelativeLayout has already failed at the rootLayout cast above, before
    // this lookup.
    TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
    if (tvTitle == null) {
      throw new NullPointerException(
          "Missing required view with ID: " + rootView.getResources().getResourceName(id)
      );
    }

    // id/tvWarning -> 警告文本
    id = R.id.tvWarning;
    TextView tvWarning = ViewBindings.findChildViewById(rootView, id);
    if (tvWarning == null) {
      throw new NullPointerException(
          "Missing required view with ID: " + rootView.getResources().getResourceName(id)
      );
    }

    // rootView and rootLayout receive the same object here.
    return new DialogResultExitConfirmWeibaoBinding(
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
