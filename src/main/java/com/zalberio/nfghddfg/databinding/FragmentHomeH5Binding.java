/*
 * Holds typed references to the fragment_home_h5 layout: a WebView plus a container with an image
 * and a text view. inflate builds the tree and passes its root to bind, which resolves four
 * children in field order. At the first one it cannot find, bind stops and throws a
 * NullPointerException with that id's resource name. Otherwise it casts the root to
 * ConstraintLayout and calls the private constructor.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

public final class FragmentHomeH5Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * ivPointsGift and tvPointsGift are looked up from the root, not from pointsGiftContainer. They
   * only need to sit somewhere beneath the root, whatever their nesting.
   */
  @NonNull
  public final ImageView ivPointsGift;

  @NonNull
  public final LinearLayout pointsGiftContainer;

  @NonNull
  public final TextView tvPointsGift;

  @NonNull
  public final WebView webView;

  private FragmentHomeH5Binding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView ivPointsGift, @NonNull LinearLayout pointsGiftContainer,
      @NonNull TextView tvPointsGift, @NonNull WebView webView) {
    this.rootView = rootView;
    this.ivPointsGift = ivPointsGift;
    this.pointsGiftContainer = pointsGiftContainer;
    this.tvPointsGift = tvPointsGift;
    this.webView = webView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeH5Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeH5Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so the returned view is the inflated root even when a parent is given for
    // LayoutParams.
    View root = inflater.inflate(R.layout.fragment_home_h5, parent, false);
    // Needs a non-null parent when true; the one-argument overload always passes false, so it
    // never reaches this branch.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeH5Binding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    missingId: {
      // Resolution follows field order, so a layout missing both the image and the WebView reports
      // ivPointsGift.
      id = R.id.ivPointsGift;
      ImageView ivPointsGift = ViewBindings.findChildViewById(rootView, id);
      if (ivPointsGift == null) {
        break missingId;
      }

      id = R.id.pointsGiftContainer;
      LinearLayout pointsGiftContainer = ViewBindings.findChildViewById(rootView, id);
      if (pointsGiftContainer == null) {
        break missingId;
      }

      id = R.id.tvPointsGift;
      TextView tvPointsGift = ViewBindings.findChildViewById(rootView, id);
      if (tvPointsGift == null) {
        break missingId;
      }

      id = R.id.webView;
      // The cast to WebView on assignment throws ClassCastException if the view with this id has
      // another type.
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // Throws ClassCastException if the given root is not a ConstraintLayout.
      return new FragmentHomeH5Binding((ConstraintLayout) rootView, ivPointsGift,
          pointsGiftContainer, tvPointsGift, webView);
    }
    // For example, a layout without the text view yields a message ending in ":id/tvPointsGift".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
