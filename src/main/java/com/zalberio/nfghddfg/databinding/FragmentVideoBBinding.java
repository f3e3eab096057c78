/*
 * Wraps the fragment_video_b layout and exposes sixteen required child views as final public
 * fields. These are a banner, three image views, three linear layouts, a frame container, two
 * RecyclerViews, a TabLayout, three text views, a ViewPager2 and a nested ConstraintLayout. Both
 * inflate overloads inflate the layout without attaching, optionally add the root to a parent, and
 * then call bind. bind looks up the views one by one in field order. It either constructs the
 * binding from all of them or throws, naming the first id it could not find. Because construction
 * follows only after every lookup succeeds, every field of a live binding is non-null.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.zalberio.nfghddfg.R;
import com.google.android.material.tabs.TabLayout;
import com.youth.banner.Banner;

public final class FragmentVideoBBinding implements ViewBinding {
  /**
   * Layout root returned by getRoot. bind obtains it by casting the view it was given to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Banner banner;

  @NonNull
  public final ImageView homeVipImg;

  @NonNull
  public final ImageView ivMoreTab;

  @NonNull
  public final ImageView ivPointsGift;

  @NonNull
  public final LinearLayout kvContainer;

  /**
   * Found under R.id.points_container. Ids written in snake_case, such as points_container, rv_kv
   * and tv_points_label, still map to camelCase fields such as pointsContainer, rvKv and
   * tvPointsLabel.
   */
  @NonNull
  public final LinearLayout pointsContainer;

  @NonNull
  public final LinearLayout pointsGiftContainer;

  @NonNull
  public final RecyclerView rvAllTabs;

  @NonNull
  public final RecyclerView rvKv;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final FrameLayout tabLayoutContainer;

  @NonNull
  public final TextView tvPointsGift;

  @NonNull
  public final TextView tvPointsLabel;

  @NonNull
  public final TextView tvPointsValue;

  @NonNull
  public final ViewPager2 viewPager;

  /**
   * A nested ConstraintLayout found by id beneath the root. It is a separate view from rootView,
   * even though both have the same type.
   */
  @NonNull
  public final ConstraintLayout vipLayout;

  /**
   * Private, so that only bind creates a binding, and only after all sixteen lookups have returned
   * non-null views.
   */
  private FragmentVideoBBinding(@NonNull ConstraintLayout rootView, @NonNull Banner banner,
      @NonNull ImageView homeVipImg, @NonNull ImageView ivMoreTab, @NonNull ImageView ivPointsGift,
      @NonNull LinearLayout kvContainer, @NonNull LinearLayout pointsContainer,
      @NonNull LinearLayout pointsGiftContainer, @NonNull RecyclerView rvAllTabs,
      @NonNull RecyclerView rvKv, @NonNull TabLayout tabLayout,
      @NonNull FrameLayout tabLayoutContainer, @NonNull TextView tvPointsGift,
      @NonNull TextView tvPointsLabel, @NonNull TextView tvPointsValue,
      @NonNull ViewPager2 viewPager, @NonNull ConstraintLayout vipLayout) {
    this.rootView = rootView;
    this.banner = banner;
    this.homeVipImg = homeVipImg;
    this.ivMoreTab = ivMoreTab;
    this.ivPointsGift = ivPointsGift;
    this.kvContainer = kvContainer;
    this.pointsContainer = pointsContainer;
    this.pointsGiftContainer = pointsGiftContainer;
    this.rvAllTabs = rvAllTabs;
    this.rvKv = rvKv;
    this.tabLayout = tabLayout;
    this.tabLayoutContainer = tabLayoutContainer;
    this.tvPointsGift = tvPointsGift;
    this.tvPointsLabel = tvPointsLabel;
    this.tvPointsValue = tvPointsValue;
    this.viewPager = viewPager;
    this.vipLayout = vipLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVideoBBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the root is created without parent layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVideoBBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation itself never attaches the root. When attachToParent is true, the root is added
    // afterwards with addView, which throws NullPointerException if parent is null.
    View root = inflater.inflate(R.layout.fragment_video_b, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVideoBBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a missing one can be reported by name.
    int id;
    // Each lookup stores its id first and breaks out on null. For example, if banner is found but
    // homeVipImg is not, the block exits with id equal to R.id.homeVipImg. None of the remaining
    // fourteen lookups run, and only homeVipImg is reported, even if other views are also missing.
    missingId: {
      id = R.id.banner;
      // findChildViewById is generic, so assigning to Banner casts the result. A view with this id
      // but of another type throws ClassCastException rather than reaching the break.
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

      id = R.id.ivPointsGift;
      ImageView ivPointsGift = ViewBindings.findChildViewById(rootView, id);
      if (ivPointsGift == null) {
        break missingId;
      }

      id = R.id.kvContainer;
      LinearLayout kvContainer = ViewBindings.findChildViewById(rootView, id);
      if (kvContainer == null) {
        break missingId;
      }

      id = R.id.points_container;
      LinearLayout pointsContainer = ViewBindings.findChildViewById(rootView, id);
      if (pointsContainer == null) {
        break missingId;
      }

      id = R.id.pointsGiftContainer;
      LinearLayout pointsGiftContainer = ViewBindings.findChildViewById(rootView, id);
      if (pointsGiftContainer == null) {
        break missingId;
      }

      id = R.id.rvAllTabs;
      RecyclerView rvAllTabs = ViewBindings.findChildViewById(rootView, id);
      if (rvAllTabs == null) {
        break missingId;
      }

      id = R.id.rv_kv;
      RecyclerView rvKv = ViewBindings.findChildViewById(rootView, id);
      if (rvKv == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      // TabLayout comes from the Material components library. The assignment casts in the same
      // way, so the view under this id must be a TabLayout or a subclass of it.
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.tabLayoutContainer;
      FrameLayout tabLayoutContainer = ViewBindings.findChildViewById(rootView, id);
      if (tabLayoutContainer == null) {
        break missingId;
      }

      id = R.id.tvPointsGift;
      TextView tvPointsGift = ViewBindings.findChildViewById(rootView, id);
      if (tvPointsGift == null) {
        break missingId;
      }

      id = R.id.tv_points_label;
      TextView tvPointsLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvPointsLabel == null) {
        break missingId;
      }

      id = R.id.tvPointsValue;
      TextView tvPointsValue = ViewBindings.findChildViewById(rootView, id);
      if (tvPointsValue == null) {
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

      // Reached only when all sixteen lookups succeeded. The root is cast here, and this throws
      // ClassCastException if it is not a ConstraintLayout.
      return new FragmentVideoBBinding((ConstraintLayout) rootView, banner, homeVipImg, ivMoreTab,
          ivPointsGift, kvContainer, pointsContainer, pointsGiftContainer, rvAllTabs, rvKv,
          tabLayout, tabLayoutContainer, tvPointsGift, tvPointsLabel, tvPointsValue, viewPager,
          vipLayout);
    }
    // id still holds the failed lookup. getResourceName yields a package:id/name string, which in
    // the trace above ends in id/homeVipImg.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
