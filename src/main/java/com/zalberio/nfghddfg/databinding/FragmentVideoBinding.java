/*
 * Binds the video fragment layout. Under a ConstraintLayout root it finds a Banner, two
 * ImageViews, a CircleIndicatorView from the app's ui.widget package, a RecyclerView, a TabLayout
 * and a ViewPager2, and keeps them in public final fields. inflate builds the tree and calls bind.
 * bind resolves each child by id in declaration order and throws an exception naming the first one
 * it cannot find.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import com.zalberio.nfghddfg.ui.widget.CircleIndicatorView;

public final class FragmentVideoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Banner banner;

  @NonNull
  public final ImageView homeVipImg;

  @NonNull
  public final ImageView ivMoreTab;

  @NonNull
  public final CircleIndicatorView kvIndicator;

  @NonNull
  public final RecyclerView rvKv;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final ViewPager2 viewPager;

  private FragmentVideoBinding(@NonNull ConstraintLayout rootView, @NonNull Banner banner, @NonNull ImageView homeVipImg, @NonNull ImageView ivMoreTab, @NonNull CircleIndicatorView kvIndicator, @NonNull RecyclerView rvKv, @NonNull TabLayout tabLayout, @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.banner = banner;
    this.homeVipImg = homeVipImg;
    this.ivMoreTab = ivMoreTab;
    this.kvIndicator = kvIndicator;
    this.rvKv = rvKv;
    this.tabLayout = tabLayout;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that the root, not the parent, is what bind receives. The parent
    // only supplies layout params here.
    View root = inflater.inflate(R.layout.fragment_video, parent, false);
    // Requires a non-null parent when attachToParent is true, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVideoBinding bind(@NonNull View rootView) {
    int id;
    // Each id assignment comes before its lookup. A break out of this block therefore leaves id
    // pointing at the view that was not found.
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
      // The lookup result is assigned to this app's CircleIndicatorView type. A layout that
      // declares another class under kv_indicator would fail with a ClassCastException rather than
      // reach the null check.
      CircleIndicatorView kvIndicator = ViewBindings.findChildViewById(rootView, id);
      if (kvIndicator == null) {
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

      id = R.id.viewPager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // Reached only when all seven lookups returned non-null. The cast requires the layout root
      // to be a ConstraintLayout.
      return new FragmentVideoBinding((ConstraintLayout) rootView, banner, homeVipImg, ivMoreTab, kvIndicator, rvKv, tabLayout, viewPager);
    }
    // For example, if rv_kv is missing, the first four lookups pass and id is R.id.rv_kv. The
    // exception text then ends with id/rv_kv.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
