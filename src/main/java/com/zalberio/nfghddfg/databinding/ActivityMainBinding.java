/*
 * Binds the activity_main layout. inflate builds the tree and passes it to bind, which looks up
 * four required children and returns an instance holding them together with the ConstraintLayout
 * root, or throws naming the first child it cannot find. Callers read the public fields directly,
 * and those fields never change after construction.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Filled from the id bottom_navigation; the snake_case id becomes this camelCase field name,
   * while an error message shows the id's own spelling.
   */
  @NonNull
  public final BottomNavigationView bottomNavigation;

  @NonNull
  public final ImageView btnGetPoints;

  /**
   * Looked up as nav_host_fragment and typed FrameLayout, so the layout must declare a FrameLayout
   * or a subclass there; otherwise the assignment in bind fails with ClassCastException.
   */
  @NonNull
  public final FrameLayout navHostFragment;

  @NonNull
  public final TextView tvGetPoints;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull BottomNavigationView bottomNavigation, @NonNull ImageView btnGetPoints,
      @NonNull FrameLayout navHostFragment, @NonNull TextView tvGetPoints) {
    this.rootView = rootView;
    this.bottomNavigation = bottomNavigation;
    this.btnGetPoints = btnGetPoints;
    this.navHostFragment = navHostFragment;
    this.tvGetPoints = tvGetPoints;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so no container layout params are applied and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so that the inflater returns the layout's root rather than parent, while
    // a given parent still supplies layout params.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // A missing child view leaves the block with its id for the error below.
    int id;
    missingId: {
      id = R.id.bottom_navigation;
      BottomNavigationView bottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigation == null) {
        break missingId;
      }

      id = R.id.btnGetPoints;
      ImageView btnGetPoints = ViewBindings.findChildViewById(rootView, id);
      if (btnGetPoints == null) {
        break missingId;
      }

      id = R.id.nav_host_fragment;
      FrameLayout navHostFragment = ViewBindings.findChildViewById(rootView, id);
      if (navHostFragment == null) {
        break missingId;
      }

      id = R.id.tvGetPoints;
      TextView tvGetPoints = ViewBindings.findChildViewById(rootView, id);
      if (tvGetPoints == null) {
        break missingId;
      }

      // The cast makes the root type part of the contract: a top view that is not a
      // ConstraintLayout throws ClassCastException even after all four children were found.
      return new ActivityMainBinding((ConstraintLayout) rootView, bottomNavigation, btnGetPoints,
          navHostFragment, tvGetPoints);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
