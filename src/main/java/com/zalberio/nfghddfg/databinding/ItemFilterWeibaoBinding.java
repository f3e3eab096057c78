/*
 * Gives typed access to the preview image, name label and selection border of the
 * item_filter_weibao layout, whose root is a LinearLayout. Either inflate method builds the tree
 * and hands its root to bind, and bind can also be called with a root that already exists. bind
 * resolves the three children in the order preview, name, border and throws at the first missing
 * one, so any binding it returns holds all three views.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

public final class ItemFilterWeibaoBinding implements ViewBinding {
  /**
   * Root passed to bind; getRoot returns it as a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivFilterPreview;

  @NonNull
  public final TextView tvFilterName;

  /**
   * A plain View, so the layout may use any view class for this id.
   */
  @NonNull
  public final View viewSelectedBorder;

  private ItemFilterWeibaoBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivFilterPreview, @NonNull TextView tvFilterName,
      @NonNull View viewSelectedBorder) {
    this.rootView = rootView;
    this.ivFilterPreview = ivFilterPreview;
    this.tvFilterName = tvFilterName;
    this.viewSelectedBorder = viewSelectedBorder;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFilterWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root has no container layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFilterWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching happens in the addView below, not in the inflater; parent only shapes layout
    // params and must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_filter_weibao, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFilterWeibaoBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.ivFilterPreview;
      ImageView ivFilterPreview = ViewBindings.findChildViewById(rootView, id);
      if (ivFilterPreview == null) {
        break missingId;
      }

      id = R.id.tvFilterName;
      TextView tvFilterName = ViewBindings.findChildViewById(rootView, id);
      if (tvFilterName == null) {
        break missingId;
      }

      id = R.id.viewSelectedBorder;
      View viewSelectedBorder = ViewBindings.findChildViewById(rootView, id);
      if (viewSelectedBorder == null) {
        break missingId;
      }

      // Throws ClassCastException if the root of the bound view is not a LinearLayout.
      return new ItemFilterWeibaoBinding((LinearLayout) rootView, ivFilterPreview, tvFilterName,
          viewSelectedBorder);
    }
    // If ivFilterPreview is missing, id still holds R.id.ivFilterPreview, the other two are never
    // searched, and the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
