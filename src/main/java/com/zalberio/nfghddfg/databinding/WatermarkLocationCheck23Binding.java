/*
 * Builds a binding for the watermark_location_check_23 layout that holds its ConstraintLayout
 * root, one ImageView (imgBg) and three TextViews. The inflate overloads create the view tree and
 * pass its root to bind. bind searches for each required child in a fixed order and either
 * constructs the binding or throws NullPointerException naming the first missing id. Nothing
 * changes after construction, so callers read the public fields directly.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

/**
 * 打卡定位主题23 绑定
 */
public final class WatermarkLocationCheck23Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imgBg;

  @NonNull
  public final TextView tvCheckTime;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvLocation;

  private WatermarkLocationCheck23Binding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView imgBg, @NonNull TextView tvCheckTime, @NonNull TextView tvDate,
      @NonNull TextView tvLocation) {
    this.rootView = rootView;
    this.imgBg = imgBg;
    this.tvCheckTime = tvCheckTime;
    this.tvDate = tvDate;
    this.tvLocation = tvLocation;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so the inflater has no container to build layout params for, and the
   * root's own layout_ size attributes are not applied until the root is added somewhere.
   */
  @NonNull
  public static WatermarkLocationCheck23Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WatermarkLocationCheck23Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.watermark_location_check_23, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WatermarkLocationCheck23Binding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookups run imgBg, tvCheckTime, tvDate, tvLocation. A found view of the wrong class fails
    // with ClassCastException at its assignment, not with the NullPointerException below.
    missingId: {
      id = R.id.imgBg;
      ImageView imgBg = ViewBindings.findChildViewById(rootView, id);
      if (imgBg == null) {
        break missingId;
      }

      id = R.id.tvCheckTime;
      TextView tvCheckTime = ViewBindings.findChildViewById(rootView, id);
      if (tvCheckTime == null) {
        break missingId;
      }

      id = R.id.tvDate;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tvLocation;
      TextView tvLocation = ViewBindings.findChildViewById(rootView, id);
      if (tvLocation == null) {
        break missingId;
      }

      return new WatermarkLocationCheck23Binding((ConstraintLayout) rootView, imgBg, tvCheckTime,
          tvDate, tvLocation);
    }
    // getResourceName turns the failing numeric id into its full resource name for the message.
    // For example, if tvDate is the first missing view, the message ends with the resource name of
    // R.id.tvDate.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
