/*
 * Binds view_all_tabs_overlay, a LinearLayout root holding a collapse control and a GridView. bind
 * looks up btnCollapse and gvAllTabs by id, then takes layoutAllTabsOverlay to be the root itself.
 * That field therefore needs no lookup and never appears in the missing-view error. inflate
 * creates the tree, attaches it if asked, then calls bind.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

public final class ViewAllTabsOverlayBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout btnCollapse;

  @NonNull
  public final GridView gvAllTabs;

  /**
   * Same object as rootView; bind sets it from a cast rather than a search.
   */
  @NonNull
  public final LinearLayout layoutAllTabsOverlay;

  private ViewAllTabsOverlayBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout btnCollapse, @NonNull GridView gvAllTabs,
      @NonNull LinearLayout layoutAllTabsOverlay) {
    this.rootView = rootView;
    this.btnCollapse = btnCollapse;
    this.gvAllTabs = gvAllTabs;
    this.layoutAllTabsOverlay = layoutAllTabsOverlay;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewAllTabsOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewAllTabsOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached; a passed parent only shapes the root's layout params.
    View root = inflater.inflate(R.layout.view_all_tabs_overlay, parent, false);
    // Needs a non-null parent when attachToParent is true, as addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewAllTabsOverlayBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the error.
    int id;
    missingId: {
      // btnCollapse is checked before gvAllTabs, so when both are absent the error names
      // btnCollapse; the view under that id must be a LinearLayout or the assignment throws
      // ClassCastException.
      id = R.id.btnCollapse;
      LinearLayout btnCollapse = ViewBindings.findChildViewById(rootView, id);
      if (btnCollapse == null) {
        break missingId;
      }

      id = R.id.gvAllTabs;
      GridView gvAllTabs = ViewBindings.findChildViewById(rootView, id);
      if (gvAllTabs == null) {
        break missingId;
      }

      // The root doubles as the overlay layout; a root that is not a LinearLayout throws
      // ClassCastException here.
      LinearLayout layoutAllTabsOverlay = (LinearLayout) rootView;

      return new ViewAllTabsOverlayBinding((LinearLayout) rootView, btnCollapse, gvAllTabs,
          layoutAllTabsOverlay);
    }
    // Reached only through a break, with id holding the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
