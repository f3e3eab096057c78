/*
 * Gives typed access to the six named views of the activity_location_select_weibao layout, whose
 * ids and view types match those bound for activity_location_select. Either inflate method builds
 * the tree and calls bind. bind finds each view by id in a fixed order and passes them to the
 * private constructor. The first missing id stops binding with an exception naming it, so a
 * returned instance never holds a null field.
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

public final class ActivityLocationSelectWeibaoBinding implements ViewBinding {
  /**
   * Root of the inflated tree, returned by getRoot; bind casts it to LinearLayout, so the layout's
   * root must be of that type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final TextView btnModify;

  /**
   * Typed as a LinearLayout, so code reaching it gets container behaviour and click handling, not
   * Button-specific methods.
   */
  @NonNull
  public final LinearLayout btnRefresh;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final RecyclerView rvLocations;

  @NonNull
  public final TextView tvCurrentCity;

  private ActivityLocationSelectWeibaoBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnCancel, @NonNull TextView btnModify, @NonNull LinearLayout btnRefresh,
      @NonNull EditText etSearch, @NonNull RecyclerView rvLocations,
      @NonNull TextView tvCurrentCity) {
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
  public static ActivityLocationSelectWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attach; the caller adds the root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLocationSelectWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets the inflater derive the root's layout params from
    // parent; the addView below needs parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_location_select_weibao, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLocationSelectWeibaoBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the exception.
    int id;
    // Every lookup writes id before searching, so breaking out leaves id on the view that was not
    // found; for example, with btnModify missing, only btnCancel has been found and the message
    // names btnModify.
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
      // The generic lookup casts at this assignment, so a view with this id that is not an
      // EditText throws ClassCastException instead of breaking out.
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

      // Reached only after all six lookups return non-null; the root still has to be a
      // LinearLayout for the cast.
      return new ActivityLocationSelectWeibaoBinding((LinearLayout) rootView, btnCancel, btnModify,
          btnRefresh, etSearch, rvLocations, tvCurrentCity);
    }
    // getResourceName turns the failing id into its package:type/entry name for the exception
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
