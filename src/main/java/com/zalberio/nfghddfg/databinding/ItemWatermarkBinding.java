/*
 * Wraps an inflated item_watermark layout, whose root is a LinearLayout, giving typed access to an
 * ImageView, four TextViews, two plain Views and a nested LinearLayout. inflate builds the tree
 * and calls bind, which looks up all eight children in a fixed order. If every lookup succeeds the
 * constructor stores them together with the root; the first lookup that returns null stops the
 * search and bind throws with that id's resource name. Callers then fill the fields and show
 * getRoot.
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

public final class ItemWatermarkBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivWatermarkPreview;

  @NonNull
  public final TextView tvPreviewAddress;

  @NonNull
  public final TextView tvPreviewDate;

  @NonNull
  public final TextView tvPreviewTime;

  @NonNull
  public final TextView tvWatermarkLabel;

  /**
   * Typed as plain View, so any view class in the layout under this id satisfies the lookup.
   */
  @NonNull
  public final View viewBackground;

  /**
   * Also a plain View; bind only requires that something with this id exists.
   */
  @NonNull
  public final View viewSelectedBorder;

  /**
   * A LinearLayout found below the root, separate from rootView itself.
   */
  @NonNull
  public final LinearLayout watermarkPreview;

  private ItemWatermarkBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivWatermarkPreview, @NonNull TextView tvPreviewAddress,
      @NonNull TextView tvPreviewDate, @NonNull TextView tvPreviewTime,
      @NonNull TextView tvWatermarkLabel, @NonNull View viewBackground,
      @NonNull View viewSelectedBorder, @NonNull LinearLayout watermarkPreview) {
    this.rootView = rootView;
    this.ivWatermarkPreview = ivWatermarkPreview;
    this.tvPreviewAddress = tvPreviewAddress;
    this.tvPreviewDate = tvPreviewDate;
    this.tvPreviewTime = tvPreviewTime;
    this.tvWatermarkLabel = tvWatermarkLabel;
    this.viewBackground = viewBackground;
    this.viewSelectedBorder = viewSelectedBorder;
    this.watermarkPreview = watermarkPreview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the root handed to bind, the parent of every field above.
    return rootView;
  }

  @NonNull
  public static ItemWatermarkBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root carries no layout params until some container adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWatermarkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching while still using parent for layout params; the
    // manual addView afterwards needs parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_watermark, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemWatermarkBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out with its id.
    int id;
    // Each lookup sets id before searching, so whichever check breaks out leaves id naming exactly
    // the view that was not found.
    missingId: {
      id = R.id.ivWatermarkPreview;
      ImageView ivWatermarkPreview = ViewBindings.findChildViewById(rootView, id);
      if (ivWatermarkPreview == null) {
        break missingId;
      }

      id = R.id.tvPreviewAddress;
      TextView tvPreviewAddress = ViewBindings.findChildViewById(rootView, id);
      if (tvPreviewAddress == null) {
        break missingId;
      }

      id = R.id.tvPreviewDate;
      TextView tvPreviewDate = ViewBindings.findChildViewById(rootView, id);
      if (tvPreviewDate == null) {
        break missingId;
      }

      id = R.id.tvPreviewTime;
      TextView tvPreviewTime = ViewBindings.findChildViewById(rootView, id);
      if (tvPreviewTime == null) {
        break missingId;
      }

      id = R.id.tvWatermarkLabel;
      TextView tvWatermarkLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvWatermarkLabel == null) {
        break missingId;
      }

      // viewBackground is fetched as a View, so this check fails only when the id is absent, not
      // because of the view's class.
      id = R.id.viewBackground;
      View viewBackground = ViewBindings.findChildViewById(rootView, id);
      if (viewBackground == null) {
        break missingId;
      }

      id = R.id.viewSelectedBorder;
      View viewSelectedBorder = ViewBindings.findChildViewById(rootView, id);
      if (viewSelectedBorder == null) {
        break missingId;
      }

      id = R.id.watermarkPreview;
      LinearLayout watermarkPreview = ViewBindings.findChildViewById(rootView, id);
      if (watermarkPreview == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to pass; any other top element throws
      // ClassCastException.
      return new ItemWatermarkBinding((LinearLayout) rootView, ivWatermarkPreview, tvPreviewAddress,
          tvPreviewDate, tvPreviewTime, tvWatermarkLabel, viewBackground, viewSelectedBorder,
          watermarkPreview);
    }
    // With eight lookups, a layout missing only viewSelectedBorder passes the first six and
    // reports R.id.viewSelectedBorder by name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
