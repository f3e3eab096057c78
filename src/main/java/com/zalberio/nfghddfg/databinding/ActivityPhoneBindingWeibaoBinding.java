/*
 * Gives typed access to the views of the activity_phone_binding_weibao layout. It expects the same
 * eight child ids and view types as ActivityPhoneBindingBinding, so both layouts must declare all
 * of them. The inflate overloads inflate the layout and pass its root to bind, which can also be
 * used on an already inflated tree. bind looks up each child in a fixed order and stops with an
 * exception at the first one that is absent, so a constructed binding never holds a null field.
 * getRoot exposes the LinearLayout root.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

public final class ActivityPhoneBindingWeibaoBinding implements ViewBinding {
  /**
   * bind casts its argument to LinearLayout, so this layout's root element has to be a
   * LinearLayout or a ClassCastException follows.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnBind;

  @NonNull
  public final EditText etPhoneNumber;

  @NonNull
  public final EditText etVerificationCode;

  @NonNull
  public final ImageView ivAgreement;

  @NonNull
  public final LinearLayout llAgreement;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvAgreement;

  @NonNull
  public final TextView tvSendCode;

  /**
   * Reachable only through bind, which calls it once every lookup has returned a view.
   */
  private ActivityPhoneBindingWeibaoBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnBind, @NonNull EditText etPhoneNumber,
      @NonNull EditText etVerificationCode, @NonNull ImageView ivAgreement,
      @NonNull LinearLayout llAgreement, @NonNull Toolbar toolbar, @NonNull TextView tvAgreement,
      @NonNull TextView tvSendCode) {
    this.rootView = rootView;
    this.btnBind = btnBind;
    this.etPhoneNumber = etPhoneNumber;
    this.etVerificationCode = etVerificationCode;
    this.ivAgreement = ivAgreement;
    this.llAgreement = llAgreement;
    this.toolbar = toolbar;
    this.tvAgreement = tvAgreement;
    this.tvSendCode = tvSendCode;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhoneBindingWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, leaving placement of the root to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhoneBindingWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from returning the parent, so root is always the layout's
    // own top view. The parent, when given, still supplies the root's layout params.
    View root = inflater.inflate(R.layout.activity_phone_binding_weibao, parent, false);
    // Adds the root after inflation. A null parent combined with attachToParent true fails here
    // with a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhoneBindingWeibaoBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Each failed lookup breaks out of this block, skipping the constructor. Execution continues
    // at the error path below, where id still names the failing view; if toolbar were absent, the
    // message would name toolbar.
    missingId: {
      id = R.id.btnBind;
      // The lookup covers the views below rootView but not rootView itself, and returns null for
      // an id not present there.
      TextView btnBind = ViewBindings.findChildViewById(rootView, id);
      if (btnBind == null) {
        break missingId;
      }

      id = R.id.etPhoneNumber;
      EditText etPhoneNumber = ViewBindings.findChildViewById(rootView, id);
      if (etPhoneNumber == null) {
        break missingId;
      }

      id = R.id.etVerificationCode;
      EditText etVerificationCode = ViewBindings.findChildViewById(rootView, id);
      if (etVerificationCode == null) {
        break missingId;
      }

      id = R.id.ivAgreement;
      ImageView ivAgreement = ViewBindings.findChildViewById(rootView, id);
      if (ivAgreement == null) {
        break missingId;
      }

      id = R.id.llAgreement;
      LinearLayout llAgreement = ViewBindings.findChildViewById(rootView, id);
      if (llAgreement == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvAgreement;
      TextView tvAgreement = ViewBindings.findChildViewById(rootView, id);
      if (tvAgreement == null) {
        break missingId;
      }

      id = R.id.tvSendCode;
      TextView tvSendCode = ViewBindings.findChildViewById(rootView, id);
      if (tvSendCode == null) {
        break missingId;
      }

      return new ActivityPhoneBindingWeibaoBinding((LinearLayout) rootView, btnBind, etPhoneNumber,
          etVerificationCode, ivAgreement, llAgreement, toolbar, tvAgreement, tvSendCode);
    }
    // Converts the int id to its resource name for a readable message, in the form
    // package:id/name.
    String missingId = rootView.getResources().getResourceName(id);
    // Reports just the first absent view in lookup order, even if later ones are also missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
