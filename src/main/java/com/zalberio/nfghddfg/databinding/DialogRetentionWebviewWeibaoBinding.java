/*
 * Binds the dialog_retention_webview_weibao layout to typed references for its close image,
 * confirm button and WebView. The inflate methods inflate the layout and call bind on the root,
 * and bind looks up each child by id in a fixed order and throws at the first one not found. The
 * holder is built only when all three are present and the root is a FrameLayout.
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

public final class DialogRetentionWebviewWeibaoBinding implements ViewBinding {

  // 布局根节点：FrameLayout
  private final FrameLayout rootView;

  // 控件：ImageView (id/btnClose)
  public final ImageView btnClose;

  // 控件：Button (id/btnConfirm)
  public final Button btnConfirm;

  // 控件：WebView (id/webView)
  public final WebView webView;

  /**
   * Only bind constructs this, once every argument has been checked as non-null.
   */
  private DialogRetentionWebviewWeibaoBinding(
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
  public static DialogRetentionWebviewWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent: the inflated root keeps default layout params and is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRetentionWebviewWeibaoBinding inflate(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent) {
    // parent is used only for layout params here; attachment happens below, and needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_retention_webview_weibao, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRetentionWebviewWeibaoBinding bind(@NonNull View rootView) {
    // id/btnClose
    int id = R.id.btnClose;
    // The result is cast to the declared type on assignment, so a view with this id but of another
    // type throws ClassCastException instead of reaching the null check.
    ImageView btnClose = ViewBindings.findChildViewById(rootView, id);
    if (btnClose == null) {
      throw new NullPointerException(
              "Missing required view with ID: " + rootView.getResources().getResourceName(id)
      );
    }

    // id/btnConfirm
    id = R.id.btnConfirm;
    Button btnConfirm = ViewBindings.findChildViewById(rootView, id);
    if (btnConfirm == null) {
      throw new NullPointerException(
              "Missing required view with ID: " + rootView.getResources().getResourceName(id)
      );
    }

    // id/webView
    id = R.id.webView;
    WebView webView = ViewBindings.findChildViewById(rootView, id);
    if (webView == null) {
      throw new NullPointerException(
              "Missing required view with ID: " + rootView.getResources().getResourceName(id)
      );
    }

    // The FrameLayout cast is the last check; a root of another type throws here after all lookups
    // have succeeded.
    return new DialogRetentionWebviewWeibaoBinding(
        (FrameLayout) rootView,
        btnClose,
        btnConfirm,
        webView
    );
  }
}
