/*
 * Binds the fragment_photo_b_weibao layout to typed view references. inflate builds the view tree
 * and hands its root to bind, which finds thirteen required children by id and passes them, with
 * the root, to the private constructor. Callers then reach each view through a final public field,
 * and getRoot returns the root ConstraintLayout to use as the fragment's content. If any child is
 * absent, bind throws a NullPointerException naming the first missing id, so no partly filled
 * binding can exist.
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
import com.zalberio.nfghddfg.vest.weibao.ui.widget.CircleIndicatorView;
import com.google.android.material.tabs.TabLayout;
import com.youth.banner.Banner;

/**
 * Instances only come from bind, because the constructor is private, and no field can be repointed
 * after construction.
 */
public final class FragmentPhotoBWeibaoBinding implements ViewBinding {
  /**
   * Root of the layout, reached from outside only through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public field below is final and set once by the constructor, so it refers to the same
   * child view for the binding's whole lifetime.
   */
  @NonNull
  public final Banner banner;

  @NonNull
  public final ImageView homeVipImg;

  @NonNull
  public final ImageView ivMoreTab;

  @NonNull
  public final LinearLayout kvContainer;

  @NonNull
  public final CircleIndicatorView kvIndicator;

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
  public final TextView tvPointsValue;

  @NonNull
  public final ViewPager2 viewPager;

  @NonNull
  public final ConstraintLayout vipLayout;

  /**
   * Runs only after bind has found every child, so all fourteen arguments are non-null by the time
   * they are stored.
   */
  private FragmentPhotoBWeibaoBinding(@NonNull ConstraintLayout rootView, @NonNull Banner banner,
      @NonNull ImageView homeVipImg, @NonNull ImageView ivMoreTab,
      @NonNull LinearLayout kvContainer, @NonNull CircleIndicatorView kvIndicator,
      @NonNull LinearLayout pointsContainer, @NonNull RecyclerView rvAllTabs,
      @NonNull RecyclerView rvKv, @NonNull TabLayout tabLayout,
      @NonNull FrameLayout tabLayoutContainer, @NonNull TextView tvPointsValue,
      @NonNull ViewPager2 viewPager, @NonNull ConstraintLayout vipLayout) {
    this.rootView = rootView;
    this.banner = banner;
    this.homeVipImg = homeVipImg;
    this.ivMoreTab = ivMoreTab;
    this.kvContainer = kvContainer;
    this.kvIndicator = kvIndicator;
    this.pointsContainer = pointsContainer;
    this.rvAllTabs = rvAllTabs;
    this.rvKv = rvKv;
    this.tabLayout = tabLayout;
    this.tabLayoutContainer = tabLayoutContainer;
    this.tvPointsValue = tvPointsValue;
    this.viewPager = viewPager;
    this.vipLayout = vipLayout;
  }

  /**
   * Returns the root already narrowed to ConstraintLayout by the cast in bind.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the caller must add getRoot to a container
   * itself.
   */
  @NonNull
  public static FragmentPhotoBWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPhotoBWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater take layout params for the root
    // from parent but leaves attaching to the step below, so root is always the inflated layout
    // and not the parent.
    View root = inflater.inflate(R.layout.fragment_photo_b_weibao, parent, false);
    // A true attachToParent needs a non-null parent; with null, addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be the top view of this layout: a ConstraintLayout holding all thirteen
   * children, or the call throws.
   */
  @NonNull
  public static FragmentPhotoBWeibaoBinding bind(@NonNull View rootView) {
    // Looks up every required child; the first missing one breaks out to the error below.
    int id;
    // id is reassigned just before each lookup, so when a break leaves the block it still holds
    // the id that failed; the lookup order decides which id is reported when several are missing.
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

      // The cast throws ClassCastException if rootView is not a ConstraintLayout, even when every
      // child was found.
      return new FragmentPhotoBWeibaoBinding((ConstraintLayout) rootView, banner, homeVipImg,
          ivMoreTab, kvContainer, kvIndicator, pointsContainer, rvAllTabs, rvKv, tabLayout,
          tabLayoutContainer, tvPointsValue, viewPager, vipLayout);
    }
    // Turns the numeric id into its package:type/entry resource name; for example, if banner is
    // found but homeVipImg is not, the message ends in id/homeVipImg.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
