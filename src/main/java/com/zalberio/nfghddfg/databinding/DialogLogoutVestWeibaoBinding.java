/*
 * Holds typed references to the views of layout dialog_logout_vest_weibao. Either inflate builds
 * that layout and passes the root to bind, or a caller passes an already inflated root to bind
 * directly. bind looks up all seven child views by id, and only then calls the private
 * constructor, so every public field is set exactly once and is never null.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

public final class DialogLogoutVestWeibaoBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot. bind casts the root to RelativeLayout, so a
   * layout whose root is of another type fails there with ClassCastException.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final TextView btnConfirm;

  @NonNull
  public final RecyclerView rvDataItems;

  @NonNull
  public final TextView tvConfirmText;

  @NonNull
  public final TextView tvSecondaryWarning;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvWarningMessage;

  /**
   * Private, so an instance can only come from bind, which has already found every argument.
   */
  private DialogLogoutVestWeibaoBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView btnCancel, @NonNull TextView btnConfirm, @NonNull RecyclerView rvDataItems,
      @NonNull TextView tvConfirmText, @NonNull TextView tvSecondaryWarning,
      @NonNull TextView tvTitle, @NonNull TextView tvWarningMessage) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.rvDataItems = rvDataItems;
    this.tvConfirmText = tvConfirmText;
    this.tvSecondaryWarning = tvSecondaryWarning;
    this.tvTitle = tvTitle;
    this.tvWarningMessage = tvWarningMessage;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLogoutVestWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLogoutVestWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can derive the root's layout params from it, but
    // attaching is done separately below. This means attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_logout_vest_weibao, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLogoutVestWeibaoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its id before the lookup. A break therefore leaves id holding the first
    // view, in this order, that was not found.
    missingId: {
      id = R.id.btnCancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnConfirm;
      TextView btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.rvDataItems;
      RecyclerView rvDataItems = ViewBindings.findChildViewById(rootView, id);
      if (rvDataItems == null) {
        break missingId;
      }

      id = R.id.tvConfirmText;
      TextView tvConfirmText = ViewBindings.findChildViewById(rootView, id);
      if (tvConfirmText == null) {
        break missingId;
      }

      id = R.id.tvSecondaryWarning;
      TextView tvSecondaryWarning = ViewBindings.findChildViewById(rootView, id);
      if (tvSecondaryWarning == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvWarningMessage;
      TextView tvWarningMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvWarningMessage == null) {
        break missingId;
      }

      // Reached only when all seven lookups returned a view.
      return new DialogLogoutVestWeibaoBinding((RelativeLayout) rootView, btnCancel, btnConfirm,
          rvDataItems, tvConfirmText, tvSecondaryWarning, tvTitle, tvWarningMessage);
    }
    // Converts the numeric id to its resource name, so the message names the missing view rather
    // than printing a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
