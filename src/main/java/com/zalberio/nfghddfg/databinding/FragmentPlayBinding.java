/*
 * Binds the fragment_play layout to typed view references. inflate builds the view tree and calls
 * bind, which finds four required children by id (a Banner, a FrameLayout and two TextViews) and
 * passes them with the root ConstraintLayout to the private constructor. If any child is absent,
 * bind throws a NullPointerException naming the first missing id, so every field of a returned
 * binding is non-null.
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

/**
 * Each view field is final and set once from bind, so the references never change after binding.
 */
public final class FragmentPlayBinding implements ViewBinding {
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
   * Private, so only bind can construct an instance, after all four lookups succeed.
   */
  private FragmentPlayBinding(@NonNull ConstraintLayout rootView, @NonNull Banner galleryBanner,
      @NonNull FrameLayout indicatorContainer, @NonNull TextView tvSubTitle,
      @NonNull TextView tvTitle) {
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
  public static FragmentPlayBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent or attachment; the caller must add getRoot to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used for the root's layout params only; attaching is left to the step below,
    // so root is always the inflated layout.
    View root = inflater.inflate(R.layout.fragment_play, parent, false);
    // attachToParent true with a null parent throws a NullPointerException from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPlayBinding bind(@NonNull View rootView) {
    // Looks up every required child; the first missing one breaks out to the error below.
    int id;
    // id is updated before each lookup, so on a break it still holds the failing id; with both
    // text views missing, only tvSubTitle is reported because it is checked first.
    missingId: {
      id = R.id.galleryBanner;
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

      // The cast throws ClassCastException if rootView is not a ConstraintLayout.
      return new FragmentPlayBinding((ConstraintLayout) rootView, galleryBanner, indicatorContainer,
          tvSubTitle, tvTitle);
    }
    // getResourceName yields package:type/entry, so a missing tvTitle gives a message ending in
    // id/tvTitle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
