/*
 * Gives typed access to the watermark_power_line_44 layout: a ConstraintLayout root, an ImageView
 * imgBg and three TextViews for tvDate, tvTime and tvWeekDay. Both inflate overloads inflate the
 * layout and hand the root to bind, and bind is the only path to the private constructor. bind
 * fails fast with NullPointerException naming the first child id it cannot find, so a binding
 * always carries all four views.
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

/** 电力主题44 绑定 */
public final class WatermarkPowerLine44Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imgBg;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvWeekDay;

  private WatermarkPowerLine44Binding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView imgBg, @NonNull TextView tvDate, @NonNull TextView tvTime,
      @NonNull TextView tvWeekDay) {
    this.rootView = rootView;
    this.imgBg = imgBg;
    this.tvDate = tvDate;
    this.tvTime = tvTime;
    this.tvWeekDay = tvWeekDay;
  }

  /**
   * Overrides ViewBinding's View-returning method with the narrower ConstraintLayout type, so
   * callers need no cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WatermarkPowerLine44Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation never lets the inflater attach, so root is always the layout's own root. When
   * attachToParent is true the root is added to parent at the end of its children.
   */
  @NonNull
  public static WatermarkPowerLine44Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.watermark_power_line_44, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WatermarkPowerLine44Binding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Order is imgBg, tvDate, tvTime, tvWeekDay. A missing imgBg stops the search at once, and the
    // message names imgBg even if the three TextViews are also missing.
    missingId: {
      id = R.id.imgBg;
      ImageView imgBg = ViewBindings.findChildViewById(rootView, id);
      if (imgBg == null) {
        break missingId;
      }

      id = R.id.tvDate;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tvWeekDay;
      TextView tvWeekDay = ViewBindings.findChildViewById(rootView, id);
      if (tvWeekDay == null) {
        break missingId;
      }

      return new WatermarkPowerLine44Binding((ConstraintLayout) rootView, imgBg, tvDate, tvTime,
          tvWeekDay);
    }
    // Reached only through a break, when id holds the id of the failed lookup.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
