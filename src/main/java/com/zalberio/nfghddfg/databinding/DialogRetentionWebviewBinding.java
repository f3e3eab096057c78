/*
 * Gives typed access to the retention dialog layout, which holds a close image, a confirm button
 * and an embedded WebView. The inflate methods create the view tree and pass its root to bind, and
 * bind requires all three children to be present before it builds the holder. Its fields are
 * final, so they keep pointing at these views for as long as the binding is kept.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

public final class DialogRetentionWebviewBinding implements ViewBinding {

  // 布局根节点：FrameLayout
  private final FrameLayout rootView;

  // 控件：“关闭”按钮 (ImageView)
  public final ImageView btnClose;

  // 控件：“确认”按钮 (Button)
  public final Button btnConfirm;

  // 控件：内部 WebView (WebView)
  public final WebView webView;

  /**
   * Private; bind is the only caller and checks each view first.
   */
  private DialogRetentionWebviewBinding(
      FrameLayout rootView,
      ImageView btnClose,
      Button btnConfirm,
      WebView webView
  ) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnConfirm = btnConfirm;
    this.webView = webView;
  }

  @NonNull
  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRetentionWebviewBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root is not attached and gets no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRetentionWebviewBinding inflate(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToParent is handled by addView rather than by the inflater. With true, parent must not
    // be null, or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.dialog_retention_webview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRetentionWebviewBinding bind(@NonNull View rootView) {
    // id/btnClose -> ImageView (关闭按钮)
    int id = R.id.btnClose;
    // The id variable is reused so that each NullPointerException message names the id of the view
    // that was not found.
    ImageView btnClose = ViewBindings.findChildViewById(rootView, id);
    if (btnClose == null) {
      throw new NullPointerException(
          "Missing required view with ID: " + rootView.getResources().getResourceName(id)
      );
    }

    // id/btnConfirm -> Button (确认按钮)
    id = R.id.btnConfirm;
    Button btnConfirm = ViewBindings.findChildViewById(rootView, id);
    if (btnConfirm == null) {
      throw new NullPointerException(
          "Missing required view with ID: " + rootView.getResources().getResourceName(id)
      );
    }

    // id/webView -> WebView (内部网页视图)
    id = R.id.webView;
    WebView webView = ViewBindings.findChildViewById(rootView, id);
    if (webView == null) {
      throw new NullPointerException(
          "Missing required view with ID: " + rootView.getResources().getResourceName(id)
      );
    }

    // Casting to FrameLayout throws ClassCastException if the root is another type, and this
    // happens only after all three lookups have passed.
    return new DialogRetentionWebviewBinding(
        (FrameLayout) rootView,
        btnClose,
        btnConfirm,
        webView
    );
  }
}
