/*
 * Gives typed access to the activity_points_buy_weibao layout: a ConstraintLayout root with a buy
 * button, Alipay and WeChat Pay rows with their check icons, a back icon, a RecyclerView, a points
 * text, and three agreement and policy texts. inflate creates the tree unattached, attaches it if
 * asked, and passes the root to bind. bind resolves the eleven children in field order. It returns
 * a holder only when all are present and otherwise throws, naming the first missing id.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

public final class ActivityPointsBuyWeibaoBinding implements ViewBinding {
  /**
   * Exposed only through getRoot; it is the view bind received, cast to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Bound from the layout id btn_buy_now, not btnBuyNow. The field name is the camel-case form of
   * that id, while an error message shows the id as written.
   */
  @NonNull
  public final TextView btnBuyNow;

  @NonNull
  public final ImageView ivAlipayCheck;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivWechatCheck;

  @NonNull
  public final RelativeLayout layoutAlipay;

  @NonNull
  public final RelativeLayout layoutWechatPay;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView tvMembershipServiceAgreement;

  @NonNull
  public final TextView tvPoints;

  @NonNull
  public final TextView tvPrivacyPolicy;

  @NonNull
  public final TextView tvUserAgreement;

  /**
   * Private, so bind is the only way to build an instance. Each of the eleven final fields is set
   * once with a view bind already checked.
   */
  private ActivityPointsBuyWeibaoBinding(@NonNull ConstraintLayout rootView, @NonNull TextView btnBuyNow, @NonNull ImageView ivAlipayCheck, @NonNull ImageView ivBack, @NonNull ImageView ivWechatCheck, @NonNull RelativeLayout layoutAlipay, @NonNull RelativeLayout layoutWechatPay, @NonNull RecyclerView recyclerView, @NonNull TextView tvMembershipServiceAgreement, @NonNull TextView tvPoints, @NonNull TextView tvPrivacyPolicy, @NonNull TextView tvUserAgreement) {
    this.rootView = rootView;
    this.btnBuyNow = btnBuyNow;
    this.ivAlipayCheck = ivAlipayCheck;
    this.ivBack = ivBack;
    this.ivWechatCheck = ivWechatCheck;
    this.layoutAlipay = layoutAlipay;
    this.layoutWechatPay = layoutWechatPay;
    this.recyclerView = recyclerView;
    this.tvMembershipServiceAgreement = tvMembershipServiceAgreement;
    this.tvPoints = tvPoints;
    this.tvPrivacyPolicy = tvPrivacyPolicy;
    this.tvUserAgreement = tvUserAgreement;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPointsBuyWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent, so the root gets no container layout params and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPointsBuyWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached so parent only supplies layout params. If attachToParent is
    // true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.activity_points_buy_weibao, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPointsBuyWeibaoBinding bind(@NonNull View rootView) {
    // id is assigned before each lookup and read only after a break, so the exception always names
    // the view whose lookup returned null. Lookups after that one are skipped.
    int id;
    missingId: {
      // Example: if this first view is absent, id stays R.id.btn_buy_now and the message ends with
      // the resource name ending in id/btn_buy_now, the snake-case id rather than the field name.
      id = R.id.btn_buy_now;
      TextView btnBuyNow = ViewBindings.findChildViewById(rootView, id);
      if (btnBuyNow == null) {
        break missingId;
      }

      id = R.id.ivAlipayCheck;
      ImageView ivAlipayCheck = ViewBindings.findChildViewById(rootView, id);
      if (ivAlipayCheck == null) {
        break missingId;
      }

      id = R.id.ivBack;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ivWechatCheck;
      ImageView ivWechatCheck = ViewBindings.findChildViewById(rootView, id);
      if (ivWechatCheck == null) {
        break missingId;
      }

      id = R.id.layoutAlipay;
      RelativeLayout layoutAlipay = ViewBindings.findChildViewById(rootView, id);
      if (layoutAlipay == null) {
        break missingId;
      }

      id = R.id.layoutWechatPay;
      RelativeLayout layoutWechatPay = ViewBindings.findChildViewById(rootView, id);
      if (layoutWechatPay == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.tvMembershipServiceAgreement;
      TextView tvMembershipServiceAgreement = ViewBindings.findChildViewById(rootView, id);
      if (tvMembershipServiceAgreement == null) {
        break missingId;
      }

      id = R.id.tvPoints;
      TextView tvPoints = ViewBindings.findChildViewById(rootView, id);
      if (tvPoints == null) {
        break missingId;
      }

      id = R.id.tvPrivacyPolicy;
      TextView tvPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (tvPrivacyPolicy == null) {
        break missingId;
      }

      id = R.id.tvUserAgreement;
      TextView tvUserAgreement = ViewBindings.findChildViewById(rootView, id);
      if (tvUserAgreement == null) {
        break missingId;
      }

      // Reached only when all eleven views were found; a root that is not a ConstraintLayout
      // throws ClassCastException here.
      return new ActivityPointsBuyWeibaoBinding((ConstraintLayout) rootView, btnBuyNow, ivAlipayCheck, ivBack, ivWechatCheck, layoutAlipay, layoutWechatPay, recyclerView, tvMembershipServiceAgreement, tvPoints, tvPrivacyPolicy, tvUserAgreement);
    }
    // getResourceName turns the first missing id into its full name, such as one ending in
    // id/layoutWechatPay, which is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
