/*
 * Holds typed references to the views of the item_style_prompt_weibao layout: a LinearLayout root
 * with an image child and a text child. Both inflate overloads end in bind, which can also wrap a
 * root that was inflated elsewhere. bind looks each child up once, so callers read the public
 * fields instead of searching the tree again.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;
import com.google.android.material.imageview.ShapeableImageView;

public final class ItemStylePromptWeibaoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ShapeableImageView ivStyle;

  @NonNull
  public final TextView tvStyleName;

  private ItemStylePromptWeibaoBinding(@NonNull LinearLayout rootView,
      @NonNull ShapeableImageView ivStyle, @NonNull TextView tvStyleName) {
    this.rootView = rootView;
    this.ivStyle = ivStyle;
    this.tvStyleName = tvStyleName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemStylePromptWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemStylePromptWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater builds layout params that fit it. Attaching
    // happens below, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.item_style_prompt_weibao, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemStylePromptWeibaoBinding bind(@NonNull View rootView) {
    // On the first missing child, id holds its resource id for the error below.
    int id;
    // Lookups run in the order ivStyle, then tvStyleName, so if both are missing the error names
    // ivStyle.
    missingId: {
      id = R.id.ivStyle;
      ShapeableImageView ivStyle = ViewBindings.findChildViewById(rootView, id);
      if (ivStyle == null) {
        break missingId;
      }

      id = R.id.tvStyleName;
      TextView tvStyleName = ViewBindings.findChildViewById(rootView, id);
      if (tvStyleName == null) {
        break missingId;
      }

      // The layout root must be a LinearLayout; any other root type throws ClassCastException on
      // this cast.
      return new ItemStylePromptWeibaoBinding((LinearLayout) rootView, ivStyle, tvStyleName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
