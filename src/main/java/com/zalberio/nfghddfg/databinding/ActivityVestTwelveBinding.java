/*
 * Binds the activity_vest_twelve layout, giving typed access to five LinearLayouts and one
 * RecyclerView inside a ConstraintLayout root. inflate builds the tree and delegates to bind,
 * which finds each required id and builds the instance only when all six are present. A missing id
 * aborts with an exception naming it, so every field of a returned binding is non-null and fixed
 * for its lifetime.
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

public final class ActivityVestTwelveBinding implements ViewBinding {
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

  /**
   * The five LinearLayout parameters are interchangeable by type, so argument order in bind alone
   * decides which field gets which view.
   */
  private ActivityVestTwelveBinding(@NonNull ConstraintLayout rootView,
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

  @NonNull
  public static ActivityVestTwelveBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVestTwelveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the returned view the layout root while still taking
    // layout params from parent; attaching afterwards needs parent to be non-null.
    View root = inflater.inflate(R.layout.activity_vest_twelve, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Six lookups run in field order below rootView, not on rootView itself; the first absent id
   * ends the block and no binding is built.
   */
  @NonNull
  public static ActivityVestTwelveBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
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

      // The root cast fails with ClassCastException if the layout root is not a ConstraintLayout.
      return new ActivityVestTwelveBinding((ConstraintLayout) rootView, llFunctionBlocks,
          llImageToVideo, llMine, llTextToVideo, llWorker, rvCategoryList);
    }
    // id still holds the failed lookup's identifier, turned here into its full resource name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
