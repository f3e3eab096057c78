/*
 * Binds the activity_component_selector_weibao layout in the same way as the non-weibao selector
 * binding. The inflate overloads produce the view tree and call bind. bind requires
 * cardBeautyCamera, cardCartoonEffect and cardGlitchVideo, checked in that order. Views are looked
 * up once, at bind time; after that, fields and getRoot return the stored references.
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

public final class ActivityComponentSelectorWeibaoBinding implements ViewBinding {
  /**
   * This is what getRoot returns. bind only accepts a root that can be cast to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView cardBeautyCamera;

  @NonNull
  public final ImageView cardCartoonEffect;

  @NonNull
  public final ImageView cardGlitchVideo;

  private ActivityComponentSelectorWeibaoBinding(@NonNull ConstraintLayout rootView,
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
  public static ActivityComponentSelectorWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attachment, so the caller must add getRoot to a hierarchy or set it as
    // content.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityComponentSelectorWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false and then calling addView separately keeps the return
    // value the inflated root rather than the parent. It also means attachToParent true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_component_selector_weibao, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityComponentSelectorWeibaoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Storing the id before each search means a break carries the failing id out of the block. For
    // example, with all three cards missing, the first check already breaks, so only
    // R.id.cardBeautyCamera is reported.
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

      // This line runs only after all three lookups succeed; the cast still throws if the root is
      // some other view type.
      return new ActivityComponentSelectorWeibaoBinding((ConstraintLayout) rootView, cardBeautyCamera,
          cardCartoonEffect, cardGlitchVideo);
    }
    // Turns the id into a name like "com.zalberio.nfghddfg:id/cardBeautyCamera".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
