/*
 * Wraps the watermark_location_check_6 layout in a binding with seven required children under a
 * ConstraintLayout root: two plain Views, an ImageView and four TextViews. Callers get an instance
 * from either inflate overload, which inflates and then calls bind, or by calling bind on a tree
 * they already have. bind checks children one at a time and only constructs the binding when all
 * seven are present, so no field is ever null.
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

/** 打卡定位主题6 绑定 */
public final class WatermarkLocationCheck6Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as plain View, so any view class placed under R.id.divider satisfies bind; only its
   * absence fails.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final ImageView imgBg;

  /**
   * Also a plain View, so locationBar accepts any widget class; changing it to a narrower type
   * would make bind cast the found view and reject other classes.
   */
  @NonNull
  public final View locationBar;

  @NonNull
  public final TextView tvCheckIn;

  @NonNull
  public final TextView tvCheckTime;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvLocation;

  private WatermarkLocationCheck6Binding(@NonNull ConstraintLayout rootView,
      @NonNull View divider, @NonNull ImageView imgBg, @NonNull View locationBar,
      @NonNull TextView tvCheckIn, @NonNull TextView tvCheckTime, @NonNull TextView tvDate,
      @NonNull TextView tvLocation) {
    this.rootView = rootView;
    this.divider = divider;
    this.imgBg = imgBg;
    this.locationBar = locationBar;
    this.tvCheckIn = tvCheckIn;
    this.tvCheckTime = tvCheckTime;
    this.tvDate = tvDate;
    this.tvLocation = tvLocation;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WatermarkLocationCheck6Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When parent is null and attachToParent is false, this behaves like the single-argument
   * overload. When attachToParent is true, parent must be non-null for addView.
   */
  @NonNull
  public static WatermarkLocationCheck6Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.watermark_location_check_6, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WatermarkLocationCheck6Binding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Seven lookups run in field order, from divider through tvLocation. If divider and imgBg are
    // found but locationBar is not, id holds R.id.locationBar when the block exits, and the four
    // TextViews are never searched.
    missingId: {
      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.imgBg;
      ImageView imgBg = ViewBindings.findChildViewById(rootView, id);
      if (imgBg == null) {
        break missingId;
      }

      id = R.id.locationBar;
      View locationBar = ViewBindings.findChildViewById(rootView, id);
      if (locationBar == null) {
        break missingId;
      }

      id = R.id.tvCheckIn;
      TextView tvCheckIn = ViewBindings.findChildViewById(rootView, id);
      if (tvCheckIn == null) {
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

      // The cast happens only after all seven children were found and throws ClassCastException if
      // rootView is not a ConstraintLayout.
      return new WatermarkLocationCheck6Binding((ConstraintLayout) rootView, divider, imgBg,
          locationBar, tvCheckIn, tvCheckTime, tvDate, tvLocation);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
