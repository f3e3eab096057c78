/*
 * Holds typed references to the views of layout dialog_logout_weibao. The three and two argument
 * inflate methods both build the layout and hand its root to bind; bind can also be called on a
 * root inflated elsewhere. bind checks that all seven child ids are present before the private
 * constructor runs, so the public fields are final and always non-null.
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

public final class DialogLogoutWeibaoBinding implements ViewBinding {
  /**
   * Root of the tree. It must be a RelativeLayout, because bind casts to that type before
   * constructing.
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
   * Only bind calls this, after each view has been found.
   */
  private DialogLogoutWeibaoBinding(@NonNull RelativeLayout rootView, @NonNull TextView btnCancel,
      @NonNull TextView btnConfirm, @NonNull RecyclerView rvDataItems,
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
  public static DialogLogoutWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLogoutWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToToRoot false the parent only supplies layout params for the root. Attaching
    // happens on the next step, so a null parent combined with attachToParent true reaches addView
    // on null.
    View root = inflater.inflate(R.layout.dialog_logout_weibao, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLogoutWeibaoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Leaving this block by break skips the return and reaches the exception below. The id of the
    // failed lookup stays in id, because each step assigns id first.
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

      // Every lookup succeeded, so every constructor argument is non-null.
      return new DialogLogoutWeibaoBinding((RelativeLayout) rootView, btnCancel, btnConfirm,
          rvDataItems, tvConfirmText, tvSecondaryWarning, tvTitle, tvWarningMessage);
    }
    // getResourceName turns the failing id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
