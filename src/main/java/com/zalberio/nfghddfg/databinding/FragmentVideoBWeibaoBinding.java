/*
 * Wraps the fragment_video_b_weibao layout and exposes thirteen required child views as final
 * public fields. These include a banner, image views, linear and frame containers, two
 * RecyclerViews, a TabLayout, text views, a ViewPager2 and a nested ConstraintLayout. The inflate
 * overloads inflate unattached, add the root to a parent on request, and then hand the root to
 * bind. bind resolves the views in field order and constructs the binding only after every one is
 * found. Otherwise it throws, naming the first missing id, so every field of a live binding is
 * non-null.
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

public final class FragmentVideoBWeibaoBinding implements ViewBinding {
  /**
   * Root returned by getRoot. It is the view passed to bind, cast to ConstraintLayout.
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
  public final LinearLayout kvContainer;

  /**
   * Found under R.id.points_container. Snake_case ids such as this one, rv_kv and tv_points_label
   * map to the camelCase fields pointsContainer, rvKv and tvPointsLabel.
   */
  @NonNull
  public final LinearLayout pointsContainer;

  @NonNull
  public final RecyclerView rvAllTabs;

  @NonNull
  public final RecyclerView rvKv;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final FrameLayout tabLayoutContainer;

  @NonNull
  public final TextView tvPointsLabel;

  @NonNull
  public final TextView tvPointsValue;

  @NonNull
  public final ViewPager2 viewPager;

  /**
   * A ConstraintLayout nested beneath the root and found by its id. It is not the same view as
   * rootView.
   */
  @NonNull
  public final ConstraintLayout vipLayout;

  /**
   * Private, so a binding can only come from bind, after all thirteen lookups have returned
   * non-null views.
   */
  private FragmentVideoBWeibaoBinding(@NonNull ConstraintLayout rootView, @NonNull Banner banner,
      @NonNull ImageView homeVipImg, @NonNull ImageView ivMoreTab,
      @NonNull LinearLayout kvContainer, @NonNull LinearLayout pointsContainer,
      @NonNull RecyclerView rvAllTabs, @NonNull RecyclerView rvKv, @NonNull TabLayout tabLayout,
      @NonNull FrameLayout tabLayoutContainer, @NonNull TextView tvPointsLabel,
      @NonNull TextView tvPointsValue, @NonNull ViewPager2 viewPager,
      @NonNull ConstraintLayout vipLayout) {
    this.rootView = rootView;
    this.banner = banner;
    this.homeVipImg = homeVipImg;
    this.ivMoreTab = ivMoreTab;
    this.kvContainer = kvContainer;
    this.pointsContainer = pointsContainer;
    this.rvAllTabs = rvAllTabs;
    this.rvKv = rvKv;
    this.tabLayout = tabLayout;
    this.tabLayoutContainer = tabLayoutContainer;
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
  public static FragmentVideoBWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with no attaching means the root gets no layout params from any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVideoBWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is always inflated unattached. It is added with addView only when attachToParent is
    // true, and a null parent then throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_video_b_weibao, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVideoBWeibaoBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a missing one can be reported by name.
    int id;
    // Lookups run in field order and stop at the first null. For example, if only vipLayout, the
    // last lookup, is missing, all twelve earlier views are found first. The block then breaks
    // with id equal to R.id.vipLayout, and that is the id reported.
    missingId: {
      id = R.id.banner;
      // The generic result is cast on assignment, so a view with this id but of a different type
      // throws ClassCastException instead of reaching the break.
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
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.tabLayoutContainer;
      FrameLayout tabLayoutContainer = ViewBindings.findChildViewById(rootView, id);
      if (tabLayoutContainer == null) {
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

      // Runs only after all thirteen lookups succeed. The cast of the root to ConstraintLayout
      // throws ClassCastException for any other root type.
      return new FragmentVideoBWeibaoBinding((ConstraintLayout) rootView, banner, homeVipImg,
          ivMoreTab, kvContainer, pointsContainer, rvAllTabs, rvKv, tabLayout, tabLayoutContainer,
          tvPointsLabel, tvPointsValue, viewPager, vipLayout);
    }
    // id still holds the lookup that broke out. getResourceName converts it to a package:id/name
    // string, for example one ending in id/vipLayout for the trace above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
