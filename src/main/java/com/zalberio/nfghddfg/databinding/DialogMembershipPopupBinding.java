/*
 * Holds typed references to the nine child views of layout dialog_membership_popup, whose root is
 * a FrameLayout. Both inflate overloads inflate that layout and pass the root to bind, which is
 * also the entry point for an already inflated view. bind resolves each id in a fixed order and
 * throws on the first one it cannot find. The constructor runs only after all nine views exist, so
 * each public field is final and non-null.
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

public final class DialogMembershipPopupBinding implements ViewBinding {
  /**
   * Root of the tree, returned by getRoot. bind casts it to FrameLayout, so a layout with a
   * different root type throws ClassCastException.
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
   * Bound as a LinearLayout, not a TextView or ImageView. A view under id layout2 of another type
   * fails the assignment in bind.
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
   * Private, so callers must go through inflate or bind, which verify each view first.
   */
  private DialogMembershipPopupBinding(@NonNull FrameLayout rootView, @NonNull ImageView bgImg,
      @NonNull TextView btnSubscribe, @NonNull ImageView ivCheckbox, @NonNull ImageView ivClose,
      @NonNull LinearLayout layout2, @NonNull TextView tvPriceDescription,
      @NonNull TextView tvPrivacyPolicy, @NonNull TextView tvRestorePurchase,
      @NonNull TextView tvUserAgreement) {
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
  public static DialogMembershipPopupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMembershipPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for the root's layout params here. The attachToParent flag is applied by
    // the explicit addView below, which requires a non-null parent when true.
    View root = inflater.inflate(R.layout.dialog_membership_popup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMembershipPopupBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup assigns its id before searching. When a lookup comes back null, the break leaves
    // that id in place for the message below, so only the first missing view is reported.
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

      // The resource id is iv_checkbox with an underscore, while the field is ivCheckbox. Renaming
      // the id in the layout changes this reference.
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

      // Reached only after all nine lookups found a view.
      return new DialogMembershipPopupBinding((FrameLayout) rootView, bgImg, btnSubscribe,
          ivCheckbox, ivClose, layout2, tvPriceDescription, tvPrivacyPolicy, tvRestorePurchase,
          tvUserAgreement);
    }
    // The numeric id is resolved to its resource name, so the message identifies which view the
    // layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
