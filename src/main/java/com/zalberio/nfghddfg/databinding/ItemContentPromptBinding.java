/*
 * Binds the item_content_prompt layout, whose root is itself the prompt TextView. No child lookup
 * happens, so tvPrompt and getRoot return the same object.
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

public final class ItemContentPromptBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView tvPrompt;

  private ItemContentPromptBinding(@NonNull TextView rootView, @NonNull TextView tvPrompt) {
    this.rootView = rootView;
    this.tvPrompt = tvPrompt;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemContentPromptBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemContentPromptBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // bind does no id lookups here, so the only failure is a root that is not a TextView.
    View root = inflater.inflate(R.layout.item_content_prompt, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemContentPromptBinding bind(@NonNull View rootView) {
    // A null view is rejected with NullPointerException, whose message is rootView, before any
    // cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root itself serves as tvPrompt, and the cast needs it to be a TextView, or
    // ClassCastException is thrown.
    TextView tvPrompt = (TextView) rootView;

    // Both constructor arguments are the same TextView instance.
    return new ItemContentPromptBinding((TextView) rootView, tvPrompt);
  }
}
