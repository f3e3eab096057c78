/*
 * Gives typed access to the activity_points_detail_weibao layout: a ConstraintLayout root with a
 * back icon, a ByRecyclerView list and a balance text. inflate creates the tree without the
 * inflater attaching it and hands the root to bind. bind checks the three children in field order.
 * It returns a holder only when each one is found and otherwise throws with the name of the first
 * missing view.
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
import me.jingbin.library.ByRecyclerView;

public final class ActivityPointsDetailWeibaoBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the root view given to bind, narrowed by the cast there.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ByRecyclerView recyclerView;

  @NonNull
  public final TextView tvBalance;

  /**
   * Private; bind is the only caller, so no field of a returned binding is null.
   */
  private ActivityPointsDetailWeibaoBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivBack, @NonNull ByRecyclerView recyclerView, @NonNull TextView tvBalance) {
    this.rootView = rootView;
    this.ivBack = ivBack;
    this.recyclerView = recyclerView;
    this.tvBalance = tvBalance;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPointsDetailWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPointsDetailWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root. When attachToParent is true it is added afterwards
    // with addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_points_detail_weibao, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPointsDetailWeibaoBinding bind(@NonNull View rootView) {
    // id holds the id of each lookup as it runs. A null result breaks out with id still set, and
    // the remaining lookups are skipped.
    int id;
    missingId: {
      id = R.id.ivBack;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      ByRecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.tvBalance;
      TextView tvBalance = ViewBindings.findChildViewById(rootView, id);
      if (tvBalance == null) {
        break missingId;
      }

      // Reached only when all three lookups succeeded; a non-ConstraintLayout root throws
      // ClassCastException here.
      return new ActivityPointsDetailWeibaoBinding((ConstraintLayout) rootView, ivBack, recyclerView, tvBalance);
    }
    // Example: if tvBalance alone is missing, the first two lookups pass, id is R.id.tvBalance,
    // and the message ends with the resource name ending in id/tvBalance.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
