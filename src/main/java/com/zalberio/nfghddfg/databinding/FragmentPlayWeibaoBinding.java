/*
 * Wraps the fragment_play_weibao layout and gives typed references to its four required child
 * views: a Banner, a FrameLayout and two TextViews. Both inflate overloads lead into bind. bind
 * also accepts a root that was already inflated, resolves every child once, and throws at the
 * first id it cannot find. A binding is only constructed after every lookup succeeds, so each
 * final field of a live binding is non-null.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;
import com.youth.banner.Banner;

public final class FragmentPlayWeibaoBinding implements ViewBinding {
  /**
   * Layout root returned by getRoot. bind gets it by casting the view it was given to
   * ConstraintLayout, so a root of another type throws ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Banner galleryBanner;

  @NonNull
  public final FrameLayout indicatorContainer;

  @NonNull
  public final TextView tvSubTitle;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so a binding can only come from bind, which has already checked each argument for
   * null.
   */
  private FragmentPlayWeibaoBinding(@NonNull ConstraintLayout rootView,
      @NonNull Banner galleryBanner, @NonNull FrameLayout indicatorContainer,
      @NonNull TextView tvSubTitle, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.galleryBanner = galleryBanner;
    this.indicatorContainer = indicatorContainer;
    this.tvSubTitle = tvSubTitle;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPlayWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means no parent layout params are generated for the root, and the root is
    // attached to nothing.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlayWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches the root here. When attachToParent is true, the root is added with
    // addView afterwards, so parent must then be non-null or a NullPointerException is thrown.
    View root = inflater.inflate(R.layout.fragment_play_weibao, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPlayWeibaoBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a missing one can be reported by name.
    int id;
    // Lookups run in field order and leave the block at the first null. If several views are
    // missing, only the earliest is reported: galleryBanner is checked before tvTitle, for
    // example.
    missingId: {
      id = R.id.galleryBanner;
      // findChildViewById is generic, so assigning to Banner casts the result. A view with this id
      // but of another type throws ClassCastException instead of breaking out.
      Banner galleryBanner = ViewBindings.findChildViewById(rootView, id);
      if (galleryBanner == null) {
        break missingId;
      }

      id = R.id.indicatorContainer;
      FrameLayout indicatorContainer = ViewBindings.findChildViewById(rootView, id);
      if (indicatorContainer == null) {
        break missingId;
      }

      id = R.id.tvSubTitle;
      TextView tvSubTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubTitle == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new FragmentPlayWeibaoBinding((ConstraintLayout) rootView, galleryBanner,
          indicatorContainer, tvSubTitle, tvTitle);
    }
    // Reached only through a break, so id still holds the failed lookup. getResourceName turns it
    // into a package:id/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
