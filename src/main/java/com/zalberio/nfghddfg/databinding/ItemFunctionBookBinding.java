/*
 * Gives typed access to the single book icon of the item_function_book layout, whose root is a
 * ConstraintLayout. Both inflate methods pass the inflated root to bind, which also accepts a root
 * inflated elsewhere, and bind throws unless the icon is found.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

public final class ItemFunctionBookBinding implements ViewBinding {
  /**
   * View given to bind and returned by getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivBookIcon;

  private ItemFunctionBookBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView ivBookIcon) {
    this.rootView = rootView;
    this.ivBookIcon = ivBookIcon;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFunctionBookBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root without container layout params and detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFunctionBookBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; parent only supplies layout params, and attachToParent true
    // with a null parent fails at addView below.
    View root = inflater.inflate(R.layout.item_function_book, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFunctionBookBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.ivBookIcon;
      // If the view with this id is not an ImageView, the assignment throws ClassCastException.
      ImageView ivBookIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivBookIcon == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ConstraintLayout.
      return new ItemFunctionBookBinding((ConstraintLayout) rootView, ivBookIcon);
    }
    // With one lookup, the only name this can report is that of ivBookIcon.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
