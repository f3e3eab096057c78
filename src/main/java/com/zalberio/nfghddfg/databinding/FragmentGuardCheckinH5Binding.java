/*
 * Binds the fragment_guard_checkin_h5 layout to typed fields for an overlay view and a WebView.
 * inflate builds the tree and passes its root to bind. bind requires both children, throws a
 * NullPointerException naming the first id it does not find, and casts the root to
 * ConstraintLayout before building the binding.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

public final class FragmentGuardCheckinH5Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View overlayMask;

  @NonNull
  public final WebView webView;

  private FragmentGuardCheckinH5Binding(@NonNull ConstraintLayout rootView,
      @NonNull View overlayMask, @NonNull WebView webView) {
    this.rootView = rootView;
    this.overlayMask = overlayMask;
    this.webView = webView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGuardCheckinH5Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGuardCheckinH5Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to produce LayoutParams. Attach stays false here so the inflated
    // root, not the parent, is what bind receives.
    View root = inflater.inflate(R.layout.fragment_guard_checkin_h5, parent, false);
    // Needs a non-null parent when true, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGuardCheckinH5Binding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    missingId: {
      // Checked first, so if both views are absent the message names overlayMask, not webView.
      id = R.id.overlayMask;
      View overlayMask = ViewBindings.findChildViewById(rootView, id);
      if (overlayMask == null) {
        break missingId;
      }

      id = R.id.webView;
      // A view with this id that is not a WebView throws ClassCastException on this assignment
      // instead of reaching the null check.
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      return new FragmentGuardCheckinH5Binding((ConstraintLayout) rootView, overlayMask, webView);
    }
    // The overlayMask and webView ids also appear in other layouts, so this message names the id
    // but not which layout lacked it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
