/*
 * Gives typed access to the six named views of the activity_location_select layout: the cancel and
 * modify text views, the refresh container, the search field, the location list and the
 * current-city text. Either inflate method builds the tree and calls bind. bind finds each view by
 * id in a fixed order and passes them to the private constructor. The first id that is not found
 * ends binding with an exception naming it.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

public final class ActivityLocationSelectBinding implements ViewBinding {
  /**
   * Root of the inflated tree, exposed by getRoot; bind requires and casts it to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final TextView btnModify;

  /**
   * Held as a LinearLayout, so the view with this id must be a LinearLayout or a subclass, not a
   * Button.
   */
  @NonNull
  public final LinearLayout btnRefresh;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final RecyclerView rvLocations;

  @NonNull
  public final TextView tvCurrentCity;

  private ActivityLocationSelectBinding(@NonNull LinearLayout rootView, @NonNull TextView btnCancel,
      @NonNull TextView btnModify, @NonNull LinearLayout btnRefresh, @NonNull EditText etSearch,
      @NonNull RecyclerView rvLocations, @NonNull TextView tvCurrentCity) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnModify = btnModify;
    this.btnRefresh = btnRefresh;
    this.etSearch = etSearch;
    this.rvLocations = rvLocations;
    this.tvCurrentCity = tvCurrentCity;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLocationSelectBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and does not attach the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLocationSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for building the root's layout params; attaching happens below, so
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_location_select, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLocationSelectBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the exception.
    int id;
    // Each lookup sets id first, so a break leaves id on the failing view; for example, if
    // etSearch is absent, the message names etSearch even when the views after it exist.
    missingId: {
      id = R.id.btnCancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnModify;
      TextView btnModify = ViewBindings.findChildViewById(rootView, id);
      if (btnModify == null) {
        break missingId;
      }

      id = R.id.btnRefresh;
      LinearLayout btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.etSearch;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.rvLocations;
      RecyclerView rvLocations = ViewBindings.findChildViewById(rootView, id);
      if (rvLocations == null) {
        break missingId;
      }

      id = R.id.tvCurrentCity;
      TextView tvCurrentCity = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentCity == null) {
        break missingId;
      }

      // Reached only after all six lookups succeed; a root that is not a LinearLayout throws
      // ClassCastException here.
      return new ActivityLocationSelectBinding((LinearLayout) rootView, btnCancel, btnModify,
          btnRefresh, etSearch, rvLocations, tvCurrentCity);
    }
    // Maps the failing numeric id to its package:type/entry resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
