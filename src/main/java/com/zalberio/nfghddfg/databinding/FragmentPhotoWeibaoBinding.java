package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.vest.weibao.ui.widget.CircleIndicatorView;
import com.google.android.material.tabs.TabLayout;
import com.youth.banner.Banner;

import me.jingbin.library.ByRecyclerView;

/**
 * Typed handles to R.layout.fragment_photo_weibao. The field set matches FragmentPhotoBinding, but
 * the indicator class comes from the weibao widget package.
 */
public final class FragmentPhotoWeibaoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Banner banner;

  @NonNull
  public final ImageView homeVipImg;

  @NonNull
  public final ImageView ivMoreTab;

  /**
   * The vest.weibao CircleIndicatorView; the layout must declare this class, or the typed lookup
   * in bind throws ClassCastException.
   */
  @NonNull
  public final CircleIndicatorView kvIndicator;

  /**
   * The layout must hold a ByRecyclerView here, not a plain RecyclerView.
   */
  @NonNull
  public final ByRecyclerView recyclerView;

  @NonNull
  public final RecyclerView rvKv;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final FrameLayout tabLayoutContainer;

  @NonNull
  public final ViewPager2 viewPager;

  @NonNull
  public final ConstraintLayout vipLayout;

  private FragmentPhotoWeibaoBinding(@NonNull ConstraintLayout rootView, @NonNull Banner banner,
      @NonNull ImageView homeVipImg, @NonNull ImageView ivMoreTab,
      @NonNull CircleIndicatorView kvIndicator, @NonNull ByRecyclerView recyclerView,
      @NonNull RecyclerView rvKv, @NonNull TabLayout tabLayout,
      @NonNull FrameLayout tabLayoutContainer, @NonNull ViewPager2 viewPager,
      @NonNull ConstraintLayout vipLayout) {
    this.rootView = rootView;
    this.banner = banner;
    this.homeVipImg = homeVipImg;
    this.ivMoreTab = ivMoreTab;
    this.kvIndicator = kvIndicator;
    this.recyclerView = recyclerView;
    this.rvKv = rvKv;
    this.tabLayout = tabLayout;
    this.tabLayoutContainer = tabLayoutContainer;
    this.viewPager = viewPager;
    this.vipLayout = vipLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPhotoWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPhotoWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated detached so that bind sees the tree before any parent holds it. A
    // non-null parent only supplies layout params.
    View root = inflater.inflate(R.layout.fragment_photo_weibao, parent, false);
    // With true, parent must be non-null or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPhotoWeibaoBinding bind(@NonNull View rootView) {
    // Looks up every required child; the first missing one breaks out to the error below.
    int id;
    // Each check overwrites id before looking up, so the message names the first absent view.
    // Moving checks changes which one is reported when several are missing.
    missingId: {
      id = R.id.banner;
      Banner banner = ViewBindings.findChildViewById(rootView, id);
      if (banner == null) {
        break missingId;
      }

      id = R.id.homeVipImg;
      ImageView homeVipImg = ViewBindings.findChildViewById(rootView, id);
      if (homeVipImg == null) {
        break missingId;
      }

      id = R.id.ivMoreTab;
      ImageView ivMoreTab = ViewBindings.findChildViewById(rootView, id);
      if (ivMoreTab == null) {
        break missingId;
      }

      id = R.id.kv_indicator;
      CircleIndicatorView kvIndicator = ViewBindings.findChildViewById(rootView, id);
      if (kvIndicator == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      ByRecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.rv_kv;
      RecyclerView rvKv = ViewBindings.findChildViewById(rootView, id);
      if (rvKv == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.tabLayoutContainer;
      FrameLayout tabLayoutContainer = ViewBindings.findChildViewById(rootView, id);
      if (tabLayoutContainer == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      id = R.id.vipLayout;
      ConstraintLayout vipLayout = ViewBindings.findChildViewById(rootView, id);
      if (vipLayout == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the root view is not a ConstraintLayout.
      return new FragmentPhotoWeibaoBinding((ConstraintLayout) rootView, banner, homeVipImg,
          ivMoreTab, kvIndicator, recyclerView, rvKv, tabLayout, tabLayoutContainer, viewPager,
          vipLayout);
    }
    // The message carries the full package:type/entry name of the missing id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
