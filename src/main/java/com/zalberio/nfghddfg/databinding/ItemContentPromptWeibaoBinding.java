/*
 * Binds the item_content_prompt_weibao layout, whose root view is the prompt TextView itself. No
 * child lookup happens, so tvPrompt is the same object that getRoot returns.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zalberio.nfghddfg.R;

public final class ItemContentPromptWeibaoBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView tvPrompt;

  private ItemContentPromptWeibaoBinding(@NonNull TextView rootView, @NonNull TextView tvPrompt) {
    this.rootView = rootView;
    this.tvPrompt = tvPrompt;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemContentPromptWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemContentPromptWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root goes straight to bind, which does no id lookups for this layout.
    View root = inflater.inflate(R.layout.item_content_prompt_weibao, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemContentPromptWeibaoBinding bind(@NonNull View rootView) {
    // A null view throws NullPointerException with the message rootView, before any cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // There is no lookup by id: the root itself is the prompt, and the cast requires it to be a
    // TextView, or ClassCastException is thrown.
    TextView tvPrompt = (TextView) rootView;

    // rootView and tvPrompt end up referring to one TextView.
    return new ItemContentPromptWeibaoBinding((TextView) rootView, tvPrompt);
  }
}
