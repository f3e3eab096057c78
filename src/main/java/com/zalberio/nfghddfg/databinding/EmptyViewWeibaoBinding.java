/*
 * Wraps the empty_view_weibao layout in typed, final view references. Callers either inflate the
 * layout here or pass an already inflated root to bind. bind finds emptyImg among the root's
 * children and reuses the root itself as emptyLayout. A root that is not a ConstraintLayout fails
 * at the cast with a ClassCastException, and a missing emptyImg fails with a NullPointerException
 * that names the id.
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

public final class EmptyViewWeibaoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView emptyImg;

  /**
   * Not a looked-up child: bind casts the root into this field, so it is identical to what getRoot
   * returns.
   */
  @NonNull
  public final ConstraintLayout emptyLayout;

  private EmptyViewWeibaoBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView emptyImg, @NonNull ConstraintLayout emptyLayout) {
    this.rootView = rootView;
    this.emptyImg = emptyImg;
    this.emptyLayout = emptyLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EmptyViewWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EmptyViewWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only for layout params; attaching is handled separately, so this line
    // never adds the view itself.
    View root = inflater.inflate(R.layout.empty_view_weibao, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EmptyViewWeibaoBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.emptyImg;
      ImageView emptyImg = ViewBindings.findChildViewById(rootView, id);
      // A null result skips the return and goes to the code below the block, which turns the id
      // into a readable name for the exception message.
      if (emptyImg == null) {
        break missingId;
      }

      ConstraintLayout emptyLayout = (ConstraintLayout) rootView;

      return new EmptyViewWeibaoBinding((ConstraintLayout) rootView, emptyImg, emptyLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
