/*
 * Binds simple_list_item_multiple_choice_weibao, a layout whose root is a lone CheckedTextView.
 * bind checks for null and casts the root, exposing it both as getRoot() and as text1.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zalberio.nfghddfg.R;

public final class SimpleListItemMultipleChoiceWeibaoBinding implements ViewBinding {
  @NonNull
  private final CheckedTextView rootView;

  /**
   * Refers to the root view itself; there is no separate child with this name to look up.
   */
  @NonNull
  public final CheckedTextView text1;

  private SimpleListItemMultipleChoiceWeibaoBinding(@NonNull CheckedTextView rootView,
      @NonNull CheckedTextView text1) {
    this.rootView = rootView;
    this.text1 = text1;
  }

  @Override
  @NonNull
  public CheckedTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static SimpleListItemMultipleChoiceWeibaoBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SimpleListItemMultipleChoiceWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached; a non-null parent is used only for the root's layout params.
    View root = inflater.inflate(R.layout.simple_list_item_multiple_choice_weibao, parent, false);
    // attachToParent true with a null parent throws on addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SimpleListItemMultipleChoiceWeibaoBinding bind(@NonNull View rootView) {
    // Guards the casts below, which would let a null root through without failing.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other view type makes this cast throw ClassCastException.
    CheckedTextView text1 = (CheckedTextView) rootView;

    return new SimpleListItemMultipleChoiceWeibaoBinding((CheckedTextView) rootView, text1);
  }
}
