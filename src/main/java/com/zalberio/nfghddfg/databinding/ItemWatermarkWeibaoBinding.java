/*
 * Wraps an inflated item_watermark_weibao layout, whose root is a LinearLayout, with the same
 * eight child ids, types and lookup order as ItemWatermarkBinding above. inflate creates the view
 * tree from this layout and passes it to bind. bind checks the children one at a time, builds the
 * instance when all are present, and otherwise throws naming the first missing id. The shared ids
 * give both watermark bindings matching field names, though the classes are separate types.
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

public final class ItemWatermarkWeibaoBinding implements ViewBinding {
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
   * Plain View type, so the lookup accepts whatever view class carries this id.
   */
  @NonNull
  public final View viewBackground;

  /**
   * Also typed as View; only the id's presence matters to bind.
   */
  @NonNull
  public final View viewSelectedBorder;

  /**
   * Nested LinearLayout below the root, distinct from rootView.
   */
  @NonNull
  public final LinearLayout watermarkPreview;

  private ItemWatermarkWeibaoBinding(@NonNull LinearLayout rootView,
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
    // Returns the root view received by bind; all fields are descendants of it.
    return rootView;
  }

  @NonNull
  public static ItemWatermarkWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root gets no layout params until it is attached elsewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWatermarkWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; addView does so only on request, which needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_watermark_weibao, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemWatermarkWeibaoBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out with its id.
    int id;
    // Any failed lookup breaks out here with id already set; reaching the end of the block without
    // a break always returns.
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

      // Fetched as View, so only a missing id, never the view's class, can fail this check.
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

      // The cast requires a LinearLayout root element; any other type throws ClassCastException.
      return new ItemWatermarkWeibaoBinding((LinearLayout) rootView, ivWatermarkPreview,
          tvPreviewAddress, tvPreviewDate, tvPreviewTime, tvWatermarkLabel, viewBackground,
          viewSelectedBorder, watermarkPreview);
    }
    // If only tvPreviewDate is absent, the first two lookups succeed and id stops at
    // R.id.tvPreviewDate, whose resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
