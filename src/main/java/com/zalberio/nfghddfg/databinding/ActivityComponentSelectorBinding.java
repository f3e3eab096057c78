/*
 * Wraps the activity_component_selector layout, whose ConstraintLayout root holds three required
 * ImageViews. The inflate methods create the tree and delegate to bind. bind finds the cards in a
 * fixed order and returns a binding only when all three exist; otherwise it reports the first
 * missing id.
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

public final class ActivityComponentSelectorBinding implements ViewBinding {
  /**
   * Typed ConstraintLayout to match the cast in bind, and exposed only through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView cardBeautyCamera;

  @NonNull
  public final ImageView cardCartoonEffect;

  @NonNull
  public final ImageView cardGlitchVideo;

  private ActivityComponentSelectorBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView cardBeautyCamera, @NonNull ImageView cardCartoonEffect,
      @NonNull ImageView cardGlitchVideo) {
    this.rootView = rootView;
    this.cardBeautyCamera = cardBeautyCamera;
    this.cardCartoonEffect = cardCartoonEffect;
    this.cardGlitchVideo = cardGlitchVideo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityComponentSelectorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityComponentSelectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only so the inflater can build the root's layout params; attaching is
    // left to the next step. If attachToParent is true, parent must not be null, or addView
    // throws.
    View root = inflater.inflate(R.layout.activity_component_selector, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityComponentSelectorBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup writes its id first, so leaving the block early keeps the failing id. For
    // example, if cardCartoonEffect is absent, one check passes and the second breaks with
    // R.id.cardCartoonEffect.
    missingId: {
      id = R.id.cardBeautyCamera;
      ImageView cardBeautyCamera = ViewBindings.findChildViewById(rootView, id);
      if (cardBeautyCamera == null) {
        break missingId;
      }

      id = R.id.cardCartoonEffect;
      ImageView cardCartoonEffect = ViewBindings.findChildViewById(rootView, id);
      if (cardCartoonEffect == null) {
        break missingId;
      }

      id = R.id.cardGlitchVideo;
      ImageView cardGlitchVideo = ViewBindings.findChildViewById(rootView, id);
      if (cardGlitchVideo == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout makes this cast throw ClassCastException, even after
      // every child was found.
      return new ActivityComponentSelectorBinding((ConstraintLayout) rootView, cardBeautyCamera,
          cardCartoonEffect, cardGlitchVideo);
    }
    // Yields a name like "com.zalberio.nfghddfg:id/cardGlitchVideo".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
