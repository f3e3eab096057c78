/*
 * Gives typed access to the eighteen child views of the activity_points_buy layout under a
 * ConstraintLayout root. The children include TextViews, ImageViews, LinearLayouts,
 * RelativeLayouts and a ByRecyclerView from me.jingbin.library. Either inflate overload inflates
 * the layout and passes its root to bind; bind can also be called on a view tree inflated
 * elsewhere. bind resolves every child by id in a fixed order, throwing on the first one it cannot
 * find. As a result, every field of a constructed binding is non-null. getRoot returns the root
 * ConstraintLayout, for example for use as an activity's content view.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

import me.jingbin.library.ByRecyclerView;

public final class ActivityPointsBuyBinding implements ViewBinding {
  /**
   * bind casts the supplied view to ConstraintLayout, so the layout's root element must be a
   * ConstraintLayout or the cast throws ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout bottomLinks;

  @NonNull
  public final TextView btnBuyNow;

  @NonNull
  public final ImageView ivAlipayCheck;

  @NonNull
  public final ImageView ivAlipayIcon;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivWechatCheck;

  @NonNull
  public final ImageView ivWechatIcon;

  @NonNull
  public final RelativeLayout layoutAlipay;

  @NonNull
  public final RelativeLayout layoutWechatPay;

  @NonNull
  public final LinearLayout paymentMethodContainer;

  @NonNull
  public final LinearLayout pointsDisplay;

  /**
   * Typed as ByRecyclerView rather than a platform RecyclerView, so the layout must declare this
   * id on that library class or a subclass of it.
   */
  @NonNull
  public final ByRecyclerView recyclerView;

  @NonNull
  public final RelativeLayout topBar;

  @NonNull
  public final TextView tvMembershipServiceAgreement;

  @NonNull
  public final TextView tvPoints;

  @NonNull
  public final TextView tvPrivacyPolicy;

  @NonNull
  public final TextView tvSelectPrompt;

  @NonNull
  public final TextView tvUserAgreement;

  /**
   * Private so that every instance passes through bind's checks first; the parameter order matches
   * the order of bind's lookups.
   */
  private ActivityPointsBuyBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout bottomLinks, @NonNull TextView btnBuyNow,
      @NonNull ImageView ivAlipayCheck, @NonNull ImageView ivAlipayIcon, @NonNull ImageView ivBack,
      @NonNull ImageView ivWechatCheck, @NonNull ImageView ivWechatIcon,
      @NonNull RelativeLayout layoutAlipay, @NonNull RelativeLayout layoutWechatPay,
      @NonNull LinearLayout paymentMethodContainer, @NonNull LinearLayout pointsDisplay,
      @NonNull ByRecyclerView recyclerView, @NonNull RelativeLayout topBar,
      @NonNull TextView tvMembershipServiceAgreement, @NonNull TextView tvPoints,
      @NonNull TextView tvPrivacyPolicy, @NonNull TextView tvSelectPrompt,
      @NonNull TextView tvUserAgreement) {
    this.rootView = rootView;
    this.bottomLinks = bottomLinks;
    this.btnBuyNow = btnBuyNow;
    this.ivAlipayCheck = ivAlipayCheck;
    this.ivAlipayIcon = ivAlipayIcon;
    this.ivBack = ivBack;
    this.ivWechatCheck = ivWechatCheck;
    this.ivWechatIcon = ivWechatIcon;
    this.layoutAlipay = layoutAlipay;
    this.layoutWechatPay = layoutWechatPay;
    this.paymentMethodContainer = paymentMethodContainer;
    this.pointsDisplay = pointsDisplay;
    this.recyclerView = recyclerView;
    this.topBar = topBar;
    this.tvMembershipServiceAgreement = tvMembershipServiceAgreement;
    this.tvPoints = tvPoints;
    this.tvPrivacyPolicy = tvPrivacyPolicy;
    this.tvSelectPrompt = tvSelectPrompt;
    this.tvUserAgreement = tvUserAgreement;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPointsBuyBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching. The root then gets no layout params from a
    // container until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPointsBuyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attaching, so the inflater returns the layout's root instead of the
    // parent. Any parent given is still used to generate layout params for that root.
    View root = inflater.inflate(R.layout.activity_points_buy, parent, false);
    // Adding the view here keeps root as the object handed to bind. Calling with attachToParent
    // true and a null parent throws a NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPointsBuyBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Any failed lookup breaks out of this labeled block, skips the constructor and lands on the
    // error path, with id still holding the id that failed. For example, if bottom_links and
    // btn_buy_now are found but iv_alipay_check is not, the exception names iv_alipay_check and no
    // later lookup runs.
    missingId: {
      // Resource ids here mix snake_case and camelCase while the fields are all camelCase.
      // Renaming an id in the layout means changing the matching R.id reference in this method.
      id = R.id.bottom_links;
      // findChildViewById looks only at views below rootView, not rootView itself, and returns
      // null when the id is absent.
      LinearLayout bottomLinks = ViewBindings.findChildViewById(rootView, id);
      if (bottomLinks == null) {
        break missingId;
      }

      id = R.id.btn_buy_now;
      TextView btnBuyNow = ViewBindings.findChildViewById(rootView, id);
      if (btnBuyNow == null) {
        break missingId;
      }

      id = R.id.iv_alipay_check;
      ImageView ivAlipayCheck = ViewBindings.findChildViewById(rootView, id);
      if (ivAlipayCheck == null) {
        break missingId;
      }

      id = R.id.iv_alipay_icon;
      ImageView ivAlipayIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivAlipayIcon == null) {
        break missingId;
      }

      id = R.id.ivBack;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_wechat_check;
      ImageView ivWechatCheck = ViewBindings.findChildViewById(rootView, id);
      if (ivWechatCheck == null) {
        break missingId;
      }

      id = R.id.iv_wechat_icon;
      ImageView ivWechatIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivWechatIcon == null) {
        break missingId;
      }

      id = R.id.layout_alipay;
      RelativeLayout layoutAlipay = ViewBindings.findChildViewById(rootView, id);
      if (layoutAlipay == null) {
        break missingId;
      }

      id = R.id.layout_wechat_pay;
      RelativeLayout layoutWechatPay = ViewBindings.findChildViewById(rootView, id);
      if (layoutWechatPay == null) {
        break missingId;
      }

      id = R.id.payment_method_container;
      LinearLayout paymentMethodContainer = ViewBindings.findChildViewById(rootView, id);
      if (paymentMethodContainer == null) {
        break missingId;
      }

      id = R.id.points_display;
      LinearLayout pointsDisplay = ViewBindings.findChildViewById(rootView, id);
      if (pointsDisplay == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      // The lookup's generic result is cast to the declared type on assignment, so an id that
      // names a view of another type throws ClassCastException here rather than reaching the
      // missing-view path.
      ByRecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.top_bar;
      RelativeLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tvMembershipServiceAgreement;
      TextView tvMembershipServiceAgreement = ViewBindings.findChildViewById(rootView, id);
      if (tvMembershipServiceAgreement == null) {
        break missingId;
      }

      id = R.id.tv_points;
      TextView tvPoints = ViewBindings.findChildViewById(rootView, id);
      if (tvPoints == null) {
        break missingId;
      }

      id = R.id.tvPrivacyPolicy;
      TextView tvPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (tvPrivacyPolicy == null) {
        break missingId;
      }

      id = R.id.tv_select_prompt;
      TextView tvSelectPrompt = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectPrompt == null) {
        break missingId;
      }

      id = R.id.tvUserAgreement;
      TextView tvUserAgreement = ViewBindings.findChildViewById(rootView, id);
      if (tvUserAgreement == null) {
        break missingId;
      }

      // Reached only after all eighteen lookups have returned a view.
      return new ActivityPointsBuyBinding((ConstraintLayout) rootView, bottomLinks, btnBuyNow,
          ivAlipayCheck, ivAlipayIcon, ivBack, ivWechatCheck, ivWechatIcon, layoutAlipay,
          layoutWechatPay, paymentMethodContainer, pointsDisplay, recyclerView, topBar,
          tvMembershipServiceAgreement, tvPoints, tvPrivacyPolicy, tvSelectPrompt, tvUserAgreement);
    }
    // getResourceName turns the int id into package:id/name so the failure message identifies the
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException. Only the first missing id in lookup order is reported,
    // even when more are absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
