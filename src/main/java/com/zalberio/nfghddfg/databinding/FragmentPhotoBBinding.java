/*
 * Gives typed access to the sixteen child views of the fragment_photo_b layout, whose top view is
 * a ConstraintLayout. The children include a Banner, a TabLayout with its container, a ViewPager2
 * and two RecyclerViews. inflate creates the view tree and hands its root to bind. bind looks up
 * each child by ID in a fixed order and either returns an instance holding all of them or throws
 * with the name of the first ID not found.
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
import com.zalberio.nfghddfg.ui.widget.CircleIndicatorView;
import com.google.android.material.tabs.TabLayout;
import com.youth.banner.Banner;

/**
 * Only bind can construct an instance, and only after every lookup returned a view, so each public
 * field is non-null for the instance's lifetime.
 */
public final class FragmentPhotoBBinding implements ViewBinding {
  /**
   * bind casts the passed view to ConstraintLayout, so a tree with another top-level class makes
   * bind throw ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The assignment from findChildViewById fixes the expected class, so a view with the banner ID
   * of a different class throws ClassCastException in bind.
   */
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

  @NonNull
  public final CircleIndicatorView kvIndicator;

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
  public final TextView tvPointsValue;

  @NonNull
  public final ViewPager2 viewPager;

  @NonNull
  public final ConstraintLayout vipLayout;

  private FragmentPhotoBBinding(@NonNull ConstraintLayout rootView, @NonNull Banner banner,
      @NonNull ImageView homeVipImg, @NonNull ImageView ivMoreTab, @NonNull ImageView ivPointsGift,
      @NonNull LinearLayout kvContainer, @NonNull CircleIndicatorView kvIndicator,
      @NonNull LinearLayout pointsContainer, @NonNull LinearLayout pointsGiftContainer,
      @NonNull RecyclerView rvAllTabs, @NonNull RecyclerView rvKv, @NonNull TabLayout tabLayout,
      @NonNull FrameLayout tabLayoutContainer, @NonNull TextView tvPointsGift,
      @NonNull TextView tvPointsValue, @NonNull ViewPager2 viewPager,
      @NonNull ConstraintLayout vipLayout) {
    this.rootView = rootView;
    this.banner = banner;
    this.homeVipImg = homeVipImg;
    this.ivMoreTab = ivMoreTab;
    this.ivPointsGift = ivPointsGift;
    this.kvContainer = kvContainer;
    this.kvIndicator = kvIndicator;
    this.pointsContainer = pointsContainer;
    this.pointsGiftContainer = pointsGiftContainer;
    this.rvAllTabs = rvAllTabs;
    this.rvKv = rvKv;
    this.tabLayout = tabLayout;
    this.tabLayoutContainer = tabLayoutContainer;
    this.tvPointsGift = tvPointsGift;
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
  public static FragmentPhotoBBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so no LayoutParams are generated for the root and the view is
    // left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPhotoBBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that inflate returns the layout root, not the parent. The parent
    // still supplies LayoutParams, and the view is attached by addView only when requested.
    View root = inflater.inflate(R.layout.fragment_photo_b, parent, false);
    // parent must be non-null whenever attachToParent is true, otherwise addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPhotoBBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup and a null result breaks out, so after the block id names the
    // missing view. Example: with rv_kv absent, the first nine lookups succeed, the tenth breaks,
    // and tabLayout onward is never searched.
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

      id = R.id.kv_indicator;
      CircleIndicatorView kvIndicator = ViewBindings.findChildViewById(rootView, id);
      if (kvIndicator == null) {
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

      // Reached only when all sixteen children were found. Argument order must match the
      // constructor's parameter order, since several arguments share a type and would still
      // compile if swapped.
      return new FragmentPhotoBBinding((ConstraintLayout) rootView, banner, homeVipImg, ivMoreTab,
          ivPointsGift, kvContainer, kvIndicator, pointsContainer, pointsGiftContainer, rvAllTabs,
          rvKv, tabLayout, tabLayoutContainer, tvPointsGift, tvPointsValue, viewPager, vipLayout);
    }
    // The integer ID becomes a name like com.zalberio.nfghddfg:id/rv_kv, which the message carries
    // so the missing view can be located in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
