/*
 * Holds typed references to the nine child views of layout dialog_membership_popup_weibao under a
 * FrameLayout root. inflate builds that layout and forwards the root to bind, or bind is called
 * directly on a root inflated elsewhere. bind finds every id before the private constructor runs,
 * and throws if any is absent. As a result, each public field is final and always refers to a
 * view.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

public final class DialogMembershipPopupWeibaoBinding implements ViewBinding {
  /**
   * Root view, returned by getRoot. The cast in bind requires the layout's root to be a
   * FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView bgImg;

  @NonNull
  public final TextView btnSubscribe;

  @NonNull
  public final ImageView ivCheckbox;

  @NonNull
  public final ImageView ivClose;

  /**
   * The view under id layout2 must be a LinearLayout for the typed lookup in bind to succeed.
   */
  @NonNull
  public final LinearLayout layout2;

  @NonNull
  public final TextView tvPriceDescription;

  @NonNull
  public final TextView tvPrivacyPolicy;

  @NonNull
  public final TextView tvRestorePurchase;

  @NonNull
  public final TextView tvUserAgreement;

  /**
   * Only bind constructs an instance, and only after every argument has been found.
   */
  private DialogMembershipPopupWeibaoBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView bgImg, @NonNull TextView btnSubscribe, @NonNull ImageView ivCheckbox,
      @NonNull ImageView ivClose, @NonNull LinearLayout layout2,
      @NonNull TextView tvPriceDescription, @NonNull TextView tvPrivacyPolicy,
      @NonNull TextView tvRestorePurchase, @NonNull TextView tvUserAgreement) {
    this.rootView = rootView;
    this.bgImg = bgImg;
    this.btnSubscribe = btnSubscribe;
    this.ivCheckbox = ivCheckbox;
    this.ivClose = ivClose;
    this.layout2 = layout2;
    this.tvPriceDescription = tvPriceDescription;
    this.tvPrivacyPolicy = tvPrivacyPolicy;
    this.tvRestorePurchase = tvRestorePurchase;
    this.tvUserAgreement = tvUserAgreement;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMembershipPopupWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMembershipPopupWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout params, and attaching is left to the addView call. If
    // attachToParent is true, parent must therefore not be null.
    View root = inflater.inflate(R.layout.dialog_membership_popup_weibao, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMembershipPopupWeibaoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so breaking out leaves it at the first view in this order that
    // was missing. The steps after that view do not run.
    missingId: {
      id = R.id.bgImg;
      ImageView bgImg = ViewBindings.findChildViewById(rootView, id);
      if (bgImg == null) {
        break missingId;
      }

      id = R.id.btnSubscribe;
      TextView btnSubscribe = ViewBindings.findChildViewById(rootView, id);
      if (btnSubscribe == null) {
        break missingId;
      }

      // This id uses the underscore name iv_checkbox, unlike the camel-case ids around it. The
      // field is still named ivCheckbox.
      id = R.id.iv_checkbox;
      ImageView ivCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (ivCheckbox == null) {
        break missingId;
      }

      id = R.id.ivClose;
      ImageView ivClose = ViewBindings.findChildViewById(rootView, id);
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.layout2;
      LinearLayout layout2 = ViewBindings.findChildViewById(rootView, id);
      if (layout2 == null) {
        break missingId;
      }

      id = R.id.tvPriceDescription;
      TextView tvPriceDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvPriceDescription == null) {
        break missingId;
      }

      id = R.id.tvPrivacyPolicy;
      TextView tvPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (tvPrivacyPolicy == null) {
        break missingId;
      }

      id = R.id.tvRestorePurchase;
      TextView tvRestorePurchase = ViewBindings.findChildViewById(rootView, id);
      if (tvRestorePurchase == null) {
        break missingId;
      }

      id = R.id.tvUserAgreement;
      TextView tvUserAgreement = ViewBindings.findChildViewById(rootView, id);
      if (tvUserAgreement == null) {
        break missingId;
      }

      // All nine views were found, so none of the constructor arguments is null.
      return new DialogMembershipPopupWeibaoBinding((FrameLayout) rootView, bgImg, btnSubscribe,
          ivCheckbox, ivClose, layout2, tvPriceDescription, tvPrivacyPolicy, tvRestorePurchase,
          tvUserAgreement);
    }
    // Converts the failing numeric id into its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
