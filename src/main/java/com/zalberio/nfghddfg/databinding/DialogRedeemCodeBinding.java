/*
 * Binds the dialog_redeem_code layout, whose root is a FrameLayout, to four children: two text
 * views, an EditText and an ImageView. inflate produces the view tree and passes it to bind. bind
 * resolves the ids in a fixed order and builds the immutable binding only when all four exist. If
 * one is missing, it throws a NullPointerException naming the first missing id.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

public final class DialogRedeemCodeBinding implements ViewBinding {
  /**
   * The view passed to bind, cast to FrameLayout, and returned as is by getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnRedeem;

  /**
   * Typed EditText, so the layout's et_redeem_code view must be an EditText or a subclass, or the
   * assignment in bind throws ClassCastException.
   */
  @NonNull
  public final EditText etRedeemCode;

  @NonNull
  public final ImageView ivClose;

  @NonNull
  public final TextView tvError;

  private DialogRedeemCodeBinding(@NonNull FrameLayout rootView, @NonNull TextView btnRedeem,
      @NonNull EditText etRedeemCode, @NonNull ImageView ivClose, @NonNull TextView tvError) {
    this.rootView = rootView;
    this.btnRedeem = btnRedeem;
    this.etRedeemCode = etRedeemCode;
    this.ivClose = ivClose;
    this.tvError = tvError;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRedeemCodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRedeemCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach false so the layout root is returned. When attachToParent is true the
    // code adds it to a parent, which then must not be null.
    View root = inflater.inflate(R.layout.dialog_redeem_code, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRedeemCodeBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      // id is set before each lookup so a break leaves the absent view's id in it. The order is
      // btn_redeem, et_redeem_code, iv_close, tv_error, and the first missing one is reported.
      id = R.id.btn_redeem;
      TextView btnRedeem = ViewBindings.findChildViewById(rootView, id);
      if (btnRedeem == null) {
        break missingId;
      }

      id = R.id.et_redeem_code;
      EditText etRedeemCode = ViewBindings.findChildViewById(rootView, id);
      if (etRedeemCode == null) {
        break missingId;
      }

      id = R.id.iv_close;
      ImageView ivClose = ViewBindings.findChildViewById(rootView, id);
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.tv_error;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      // Reached only after all four views are found. The cast throws if the root is not a
      // FrameLayout.
      return new DialogRedeemCodeBinding((FrameLayout) rootView, btnRedeem, etRedeemCode, ivClose,
          tvError);
    }
    // Example: if only tv_error is absent, id holds its id and the message ends with that
    // resource's full name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
