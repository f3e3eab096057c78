/*
 * Wraps the view tree inflated from R.layout.activity_membership_weibao in an object holding its
 * ConstraintLayout root and a typed, final reference to each of nineteen child views. Instances
 * come only from the two inflate methods or bind. inflate builds the tree and hands it to bind,
 * which looks up every child by ID in a fixed order and passes them all to the private
 * constructor. A missing child stops the lookup and becomes a NullPointerException naming that ID,
 * so a returned binding never holds a null view.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;
import com.google.android.exoplayer2.ui.PlayerView;

public final class ActivityMembershipWeibaoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout bottomOverlay;

  @NonNull
  public final TextView btnSubscribe;

  @NonNull
  public final ImageView ivAlipayCheck;

  @NonNull
  public final ImageView ivAlipayIcon;

  @NonNull
  public final ImageView ivCheckbox;

  @NonNull
  public final ImageView ivClose;

  @NonNull
  public final ImageView ivMainImage;

  @NonNull
  public final ImageView ivWechatCheck;

  @NonNull
  public final ImageView ivWechatIcon;

  @NonNull
  public final RelativeLayout layoutAlipay;

  @NonNull
  public final LinearLayout layoutPaymentMethod;

  @NonNull
  public final LinearLayout layoutSinglePrice;

  @NonNull
  public final RelativeLayout layoutWechatPay;

  @NonNull
  public final RecyclerView rvMarquee;

  @NonNull
  public final RecyclerView rvMembershipOptions;

  @NonNull
  public final TextView tvSinglePriceDescription;

  @NonNull
  public final TextView tvSinglePriceTitle;

  @NonNull
  public final TextView tvUserAgreement;

  /**
   * Holds the PlayerView reference only; nothing here creates or attaches a player to it.
   */
  @NonNull
  public final PlayerView videoView;

  /**
   * Only bind calls this, and only after every lookup has succeeded, so each field is assigned
   * once with a non-null view and never changes.
   */
  private ActivityMembershipWeibaoBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout bottomOverlay, @NonNull TextView btnSubscribe,
      @NonNull ImageView ivAlipayCheck, @NonNull ImageView ivAlipayIcon,
      @NonNull ImageView ivCheckbox, @NonNull ImageView ivClose, @NonNull ImageView ivMainImage,
      @NonNull ImageView ivWechatCheck, @NonNull ImageView ivWechatIcon,
      @NonNull RelativeLayout layoutAlipay, @NonNull LinearLayout layoutPaymentMethod,
      @NonNull LinearLayout layoutSinglePrice, @NonNull RelativeLayout layoutWechatPay,
      @NonNull RecyclerView rvMarquee, @NonNull RecyclerView rvMembershipOptions,
      @NonNull TextView tvSinglePriceDescription, @NonNull TextView tvSinglePriceTitle,
      @NonNull TextView tvUserAgreement, @NonNull PlayerView videoView) {
    this.rootView = rootView;
    this.bottomOverlay = bottomOverlay;
    this.btnSubscribe = btnSubscribe;
    this.ivAlipayCheck = ivAlipayCheck;
    this.ivAlipayIcon = ivAlipayIcon;
    this.ivCheckbox = ivCheckbox;
    this.ivClose = ivClose;
    this.ivMainImage = ivMainImage;
    this.ivWechatCheck = ivWechatCheck;
    this.ivWechatIcon = ivWechatIcon;
    this.layoutAlipay = layoutAlipay;
    this.layoutPaymentMethod = layoutPaymentMethod;
    this.layoutSinglePrice = layoutSinglePrice;
    this.layoutWechatPay = layoutWechatPay;
    this.rvMarquee = rvMarquee;
    this.rvMembershipOptions = rvMembershipOptions;
    this.tvSinglePriceDescription = tvSinglePriceDescription;
    this.tvSinglePriceTitle = tvSinglePriceTitle;
    this.tvUserAgreement = tvUserAgreement;
    this.videoView = videoView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMembershipWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes from the XML produce no LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMembershipWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed while attachToRoot is forced to false, so the inflater can build
    // LayoutParams for the root from parent's type without adding it. Adding is done separately
    // below.
    View root = inflater.inflate(R.layout.activity_membership_weibao, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null because addView is called on it. The
      // view is added before bind runs, so if bind throws, the view stays attached.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMembershipWeibaoBinding bind(@NonNull View rootView) {
    // Every view is required; the first one not found is reported by its ID.
    int id;
    // id is assigned before each search, so when a break leaves the block it still holds the ID
    // that was not found. For example, if bottomOverlay and btnSubscribe are found but
    // ivAlipayCheck is not, control leaves with id equal to R.id.ivAlipayCheck, and the later
    // views are never searched.
    missingId: {
      id = R.id.bottomOverlay;
      // findChildViewById searches the descendants of rootView but not rootView itself, and
      // returns null when nothing matches. The result is cast to the declared type on assignment,
      // so a view of another class under this ID throws ClassCastException instead.
      LinearLayout bottomOverlay = ViewBindings.findChildViewById(rootView, id);
      if (bottomOverlay == null) {
        break missingId;
      }

      id = R.id.btnSubscribe;
      TextView btnSubscribe = ViewBindings.findChildViewById(rootView, id);
      if (btnSubscribe == null) {
        break missingId;
      }

      id = R.id.ivAlipayCheck;
      ImageView ivAlipayCheck = ViewBindings.findChildViewById(rootView, id);
      if (ivAlipayCheck == null) {
        break missingId;
      }

      id = R.id.ivAlipayIcon;
      ImageView ivAlipayIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivAlipayIcon == null) {
        break missingId;
      }

      // The field ivCheckbox is filled from R.id.iv_checkbox, an ID not spelled like the field.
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

      id = R.id.ivMainImage;
      ImageView ivMainImage = ViewBindings.findChildViewById(rootView, id);
      if (ivMainImage == null) {
        break missingId;
      }

      id = R.id.ivWechatCheck;
      ImageView ivWechatCheck = ViewBindings.findChildViewById(rootView, id);
      if (ivWechatCheck == null) {
        break missingId;
      }

      id = R.id.ivWechatIcon;
      ImageView ivWechatIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivWechatIcon == null) {
        break missingId;
      }

      id = R.id.layoutAlipay;
      RelativeLayout layoutAlipay = ViewBindings.findChildViewById(rootView, id);
      if (layoutAlipay == null) {
        break missingId;
      }

      id = R.id.layoutPaymentMethod;
      LinearLayout layoutPaymentMethod = ViewBindings.findChildViewById(rootView, id);
      if (layoutPaymentMethod == null) {
        break missingId;
      }

      id = R.id.layoutSinglePrice;
      LinearLayout layoutSinglePrice = ViewBindings.findChildViewById(rootView, id);
      if (layoutSinglePrice == null) {
        break missingId;
      }

      id = R.id.layoutWechatPay;
      RelativeLayout layoutWechatPay = ViewBindings.findChildViewById(rootView, id);
      if (layoutWechatPay == null) {
        break missingId;
      }

      id = R.id.rvMarquee;
      RecyclerView rvMarquee = ViewBindings.findChildViewById(rootView, id);
      if (rvMarquee == null) {
        break missingId;
      }

      id = R.id.rvMembershipOptions;
      RecyclerView rvMembershipOptions = ViewBindings.findChildViewById(rootView, id);
      if (rvMembershipOptions == null) {
        break missingId;
      }

      id = R.id.tvSinglePriceDescription;
      TextView tvSinglePriceDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvSinglePriceDescription == null) {
        break missingId;
      }

      id = R.id.tvSinglePriceTitle;
      TextView tvSinglePriceTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSinglePriceTitle == null) {
        break missingId;
      }

      id = R.id.tvUserAgreement;
      TextView tvUserAgreement = ViewBindings.findChildViewById(rootView, id);
      if (tvUserAgreement == null) {
        break missingId;
      }

      id = R.id.videoView;
      PlayerView videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      // The ConstraintLayout cast happens only here, after all nineteen children are found. A root
      // of another class therefore fails with ClassCastException rather than the missing-ID
      // message.
      return new ActivityMembershipWeibaoBinding((ConstraintLayout) rootView, bottomOverlay,
          btnSubscribe, ivAlipayCheck, ivAlipayIcon, ivCheckbox, ivClose, ivMainImage, ivWechatCheck,
          ivWechatIcon, layoutAlipay, layoutPaymentMethod, layoutSinglePrice, layoutWechatPay,
          rvMarquee, rvMembershipOptions, tvSinglePriceDescription, tvSinglePriceTitle, tvUserAgreement,
          videoView);
    }
    // Reached only through a break. getResourceName returns the "package:type/entry" form, giving
    // a message like "Missing required view with ID: <package>:id/ivAlipayCheck".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
