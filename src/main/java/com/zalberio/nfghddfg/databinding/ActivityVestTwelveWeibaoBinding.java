/*
 * Wraps the views of the activity_vest_twelve_weibao layout in final fields so callers reach them
 * without their own id lookups. Creation runs inflate, then bind, then the private constructor:
 * inflate builds the view tree, bind finds each required child by id, and the constructor stores
 * what bind found. bind throws before any object exists if a child is missing, so every field of a
 * returned instance is non-null.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

public final class ActivityVestTwelveWeibaoBinding implements ViewBinding {
  /**
   * Root of the inflated tree. getRoot hands back this same instance on every call, and bind
   * requires it to be a ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout llFunctionBlocks;

  @NonNull
  public final LinearLayout llImageToVideo;

  @NonNull
  public final LinearLayout llMine;

  @NonNull
  public final LinearLayout llTextToVideo;

  @NonNull
  public final LinearLayout llWorker;

  @NonNull
  public final RecyclerView rvCategoryList;

  private ActivityVestTwelveWeibaoBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout llFunctionBlocks, @NonNull LinearLayout llImageToVideo,
      @NonNull LinearLayout llMine, @NonNull LinearLayout llTextToVideo,
      @NonNull LinearLayout llWorker, @NonNull RecyclerView rvCategoryList) {
    this.rootView = rootView;
    this.llFunctionBlocks = llFunctionBlocks;
    this.llImageToVideo = llImageToVideo;
    this.llMine = llMine;
    this.llTextToVideo = llTextToVideo;
    this.llWorker = llWorker;
    this.rvCategoryList = rvCategoryList;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and stays
   * unattached.
   */
  @NonNull
  public static ActivityVestTwelveWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVestTwelveWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params from it, while false stops it from
    // attaching; the view is attached below only when asked.
    View root = inflater.inflate(R.layout.activity_vest_twelve_weibao, parent, false);
    // When attachToParent is true, parent must be non-null or the addView call throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVestTwelveWeibaoBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Any break leaves this block with id still set to the lookup that failed. For example, a
    // missing llWorker exits after the fifth lookup with id equal to R.id.llWorker. Checks run in
    // field order, so only the first missing view is reported.
    missingId: {
      id = R.id.llFunctionBlocks;
      LinearLayout llFunctionBlocks = ViewBindings.findChildViewById(rootView, id);
      if (llFunctionBlocks == null) {
        break missingId;
      }

      id = R.id.llImageToVideo;
      LinearLayout llImageToVideo = ViewBindings.findChildViewById(rootView, id);
      if (llImageToVideo == null) {
        break missingId;
      }

      id = R.id.llMine;
      LinearLayout llMine = ViewBindings.findChildViewById(rootView, id);
      if (llMine == null) {
        break missingId;
      }

      id = R.id.llTextToVideo;
      LinearLayout llTextToVideo = ViewBindings.findChildViewById(rootView, id);
      if (llTextToVideo == null) {
        break missingId;
      }

      id = R.id.llWorker;
      LinearLayout llWorker = ViewBindings.findChildViewById(rootView, id);
      if (llWorker == null) {
        break missingId;
      }

      id = R.id.rvCategoryList;
      RecyclerView rvCategoryList = ViewBindings.findChildViewById(rootView, id);
      if (rvCategoryList == null) {
        break missingId;
      }

      // Reached only when all six lookups found a view. A root that is not a ConstraintLayout
      // fails here with a ClassCastException instead.
      return new ActivityVestTwelveWeibaoBinding((ConstraintLayout) rootView, llFunctionBlocks,
          llImageToVideo, llMine, llTextToVideo, llWorker, rvCategoryList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
