/*
 * Wraps the views of the fragment_guard_checkin layout in one object, so callers reach ten child
 * views as typed, non-null fields instead of looking each one up by id. Either inflate overload
 * builds the view tree and hands its root to bind. bind looks up every child in a fixed order and
 * throws a NullPointerException naming the first id it cannot find. Only when all ten are present
 * does it call the private constructor, so a caller holds either a fully populated binding or
 * nothing. The object keeps no state beyond the references it was built with.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

public final class FragmentGuardCheckinBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, typed as the ConstraintLayout that bind casts
   * the root to.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView btnClose;

  @NonNull
  public final TextView btnHome;

  /**
   * Typed as a LinearLayout rather than a button widget, so only View and ViewGroup methods are
   * available on it.
   */
  @NonNull
  public final LinearLayout btnPay;

  @NonNull
  public final LinearLayout layoutAlipay;

  @NonNull
  public final LinearLayout layoutWechat;

  @NonNull
  public final View overlayMask;

  @NonNull
  public final ImageView radioAlipay;

  @NonNull
  public final ImageView radioWechat;

  @NonNull
  public final TextView tvPayGift;

  @NonNull
  public final TextView tvPayPrice;

  /**
   * Private, so the only way to get an instance is through bind, which has already rejected any
   * null lookup before this runs.
   */
  private FragmentGuardCheckinBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView btnClose,
      @NonNull TextView btnHome, @NonNull LinearLayout btnPay, @NonNull LinearLayout layoutAlipay,
      @NonNull LinearLayout layoutWechat, @NonNull View overlayMask,
      @NonNull ImageView radioAlipay, @NonNull ImageView radioWechat, @NonNull TextView tvPayGift,
      @NonNull TextView tvPayPrice) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnHome = btnHome;
    this.btnPay = btnPay;
    this.layoutAlipay = layoutAlipay;
    this.layoutWechat = layoutWechat;
    this.overlayMask = overlayMask;
    this.radioAlipay = radioAlipay;
    this.radioWechat = radioWechat;
    this.tvPayGift = tvPayGift;
    this.tvPayPrice = tvPayPrice;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGuardCheckinBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to generate LayoutParams from, so the
    // root's own layout_ attributes are not applied until a caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGuardCheckinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach set to false lets the inflater build LayoutParams for that
    // parent while still returning the inflated root. Inflating with attach true would return the
    // parent instead, and bind would then search and cast the wrong view.
    View root = inflater.inflate(R.layout.fragment_guard_checkin, parent, false);
    // A true attachToParent needs a non-null parent, otherwise addView throws before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGuardCheckinBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    missingId: {
      // Lookups run in this fixed order, so when several views are absent the error names the
      // earliest one, e.g. btnClose before btnHome.
      id = R.id.btnClose;
      // The generic result is cast on assignment, so a view with this id that is not an ImageView
      // throws ClassCastException rather than taking the null path.
      ImageView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnHome;
      TextView btnHome = ViewBindings.findChildViewById(rootView, id);
      if (btnHome == null) {
        break missingId;
      }

      id = R.id.btnPay;
      LinearLayout btnPay = ViewBindings.findChildViewById(rootView, id);
      if (btnPay == null) {
        break missingId;
      }

      id = R.id.layoutAlipay;
      LinearLayout layoutAlipay = ViewBindings.findChildViewById(rootView, id);
      if (layoutAlipay == null) {
        break missingId;
      }

      id = R.id.layoutWechat;
      LinearLayout layoutWechat = ViewBindings.findChildViewById(rootView, id);
      if (layoutWechat == null) {
        break missingId;
      }

      id = R.id.overlayMask;
      View overlayMask = ViewBindings.findChildViewById(rootView, id);
      if (overlayMask == null) {
        break missingId;
      }

      id = R.id.radioAlipay;
      ImageView radioAlipay = ViewBindings.findChildViewById(rootView, id);
      if (radioAlipay == null) {
        break missingId;
      }

      id = R.id.radioWechat;
      ImageView radioWechat = ViewBindings.findChildViewById(rootView, id);
      if (radioWechat == null) {
        break missingId;
      }

      id = R.id.tvPayGift;
      TextView tvPayGift = ViewBindings.findChildViewById(rootView, id);
      if (tvPayGift == null) {
        break missingId;
      }

      id = R.id.tvPayPrice;
      TextView tvPayPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvPayPrice == null) {
        break missingId;
      }

      // Throws ClassCastException if bind is given a root that is not a ConstraintLayout.
      return new FragmentGuardCheckinBinding((ConstraintLayout) rootView, btnClose, btnHome, btnPay,
          layoutAlipay, layoutWechat, overlayMask, radioAlipay, radioWechat, tvPayGift, tvPayPrice);
    }
    // id still holds the value from the lookup that failed, so the message carries that resource's
    // full name, for example one ending in ":id/btnPay" when the pay row is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
