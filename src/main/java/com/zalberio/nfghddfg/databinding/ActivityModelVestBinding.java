/*
 * Binds R.layout.activity_model_vest to typed fields: a ConstraintLayout root, a RecyclerView, two
 * ImageViews, two LinearLayouts and a Banner from com.youth.banner. inflate creates the tree and
 * hands it to bind. bind finds all six children in declaration order and passes them to the
 * private constructor; if one is absent, it stops with a NullPointerException carrying that view's
 * resource name.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;
import com.youth.banner.Banner;

public final class ActivityModelVestBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView bannerRecyclerView;

  @NonNull
  public final ImageView btnMyMine;

  @NonNull
  public final ImageView btnMyWorker;

  @NonNull
  public final LinearLayout ivBannerLayout;

  /**
   * Bound to R.id.layout, not to an ID named after this field.
   */
  @NonNull
  public final LinearLayout layout2;

  /**
   * This field is a Banner found under R.id.rv_gallery. The model-change bindings read the same ID
   * constant as a RecyclerView, so each layout's XML decides which class sits there.
   */
  @NonNull
  public final Banner rvGallery;

  private ActivityModelVestBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView bannerRecyclerView, @NonNull ImageView btnMyMine,
      @NonNull ImageView btnMyWorker, @NonNull LinearLayout ivBannerLayout,
      @NonNull LinearLayout layout2, @NonNull Banner rvGallery) {
    this.rootView = rootView;
    this.bannerRecyclerView = bannerRecyclerView;
    this.btnMyMine = btnMyMine;
    this.btnMyWorker = btnMyWorker;
    this.ivBannerLayout = ivBannerLayout;
    this.layout2 = layout2;
    this.rvGallery = rvGallery;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityModelVestBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityModelVestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_model_vest, parent, false);
    // When attachToParent is true, parent must be non-null. The root is added before bind runs, so
    // a failed bind leaves it attached.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityModelVestBinding bind(@NonNull View rootView) {
    // Every view is required; the first one not found is reported by its ID.
    int id;
    missingId: {
      // id is assigned before each search. For example, if bannerRecyclerView is found but
      // btnMyMine is not, the break leaves id at R.id.btnMyMine and the remaining four lookups are
      // skipped.
      id = R.id.bannerRecyclerView;
      RecyclerView bannerRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (bannerRecyclerView == null) {
        break missingId;
      }

      id = R.id.btnMyMine;
      ImageView btnMyMine = ViewBindings.findChildViewById(rootView, id);
      if (btnMyMine == null) {
        break missingId;
      }

      id = R.id.btnMyWorker;
      ImageView btnMyWorker = ViewBindings.findChildViewById(rootView, id);
      if (btnMyWorker == null) {
        break missingId;
      }

      id = R.id.ivBannerLayout;
      LinearLayout ivBannerLayout = ViewBindings.findChildViewById(rootView, id);
      if (ivBannerLayout == null) {
        break missingId;
      }

      id = R.id.layout;
      LinearLayout layout2 = ViewBindings.findChildViewById(rootView, id);
      if (layout2 == null) {
        break missingId;
      }

      id = R.id.rv_gallery;
      // The lookup's result is cast to Banner on assignment. A view of another class under this ID
      // throws ClassCastException rather than the missing-view error.
      Banner rvGallery = ViewBindings.findChildViewById(rootView, id);
      if (rvGallery == null) {
        break missingId;
      }

      return new ActivityModelVestBinding((ConstraintLayout) rootView, bannerRecyclerView, btnMyMine,
          btnMyWorker, ivBannerLayout, layout2, rvGallery);
    }
    // Only reached via a break. The message carries the "package:id/entry" name of the missing
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
