/*
 * Gives typed access to the views of the activity_phone_binding layout. Either inflate overload
 * inflates that layout and hands its root to bind, and bind can also be called on a tree inflated
 * elsewhere. bind looks up all eight required children by id in a fixed order and throws on the
 * first one it cannot find. Any instance that exists therefore holds a non-null reference in every
 * field. getRoot returns the LinearLayout at the top of the tree, for example to pass to
 * setContentView.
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

public final class ActivityPhoneBindingBinding implements ViewBinding {
  /**
   * Top of the inflated tree. bind casts the given view to LinearLayout, so the layout's root
   * element must be one.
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
   * Private, so instances come only from bind, after every lookup has succeeded.
   */
  private ActivityPhoneBindingBinding(@NonNull LinearLayout rootView, @NonNull TextView btnBind,
      @NonNull EditText etPhoneNumber, @NonNull EditText etVerificationCode,
      @NonNull ImageView ivAgreement, @NonNull LinearLayout llAgreement,
      @NonNull Toolbar toolbar, @NonNull TextView tvAgreement, @NonNull TextView tvSendCode) {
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
  public static ActivityPhoneBindingBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflated root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhoneBindingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so it returns the layout root rather than the
    // parent. The parent is still passed so that layout params for the root can be generated from
    // it.
    View root = inflater.inflate(R.layout.activity_phone_binding, parent, false);
    // Attaching by hand keeps root as the value handed to bind. When attachToParent is true,
    // parent must be non-null or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhoneBindingBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Breaking out of this labeled block skips the constructor and falls through to the error
    // below, with id still holding the view that was not found. For example, if btnBind is found
    // but etPhoneNumber is not, the message names etPhoneNumber.
    missingId: {
      id = R.id.btnBind;
      // findChildViewById searches below rootView rather than rootView itself, and yields null
      // when no view has the id.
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

      return new ActivityPhoneBindingBinding((LinearLayout) rootView, btnBind, etPhoneNumber,
          etVerificationCode, ivAgreement, llAgreement, toolbar, tvAgreement, tvSendCode);
    }
    // getResourceName turns the numeric id into its full resource name, so the message shows
    // package:id/name instead of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing id in lookup order is reported, even if several are absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
