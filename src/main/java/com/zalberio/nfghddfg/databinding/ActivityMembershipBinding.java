/*
 * Binds the activity_membership layout, which has twenty required child views under a
 * ConstraintLayout root, among them two RecyclerViews, an ExoPlayer PlayerView and several paired
 * icon and check images. inflate builds the tree and passes it to bind. bind looks up every child
 * in field order and either returns a complete instance or throws for the first id it cannot find.
 * No field is optional, so if any one of the twenty views is absent from the layout, binding fails
 * entirely. The instance only holds references; it sets no listeners, adapters or players.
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

public final class ActivityMembershipBinding implements ViewBinding {
  /**
   * Top view of the layout, returned by getRoot; bind requires it to be a ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout bottomOverlay;

  /**
   * Typed TextView, so a subclass declared in the layout also fits, but callers can use only
   * TextView methods through this field.
   */
  @NonNull
  public final TextView btnAdFree;

  @NonNull
  public final TextView btnSubscribe;

  @NonNull
  public final ImageView ivAlipayCheck;

  @NonNull
  public final ImageView ivAlipayIcon;

  /**
   * Comes from the id iv_checkbox, the only snake_case id in this layout, so a missing-view error
   * shows iv_checkbox rather than ivCheckbox.
   */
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

  /**
   * Only the RecyclerView itself is bound; no adapter or layout manager is set here, so callers
   * must supply them before it shows any items.
   */
  @NonNull
  public final RecyclerView rvMarquee;

  /**
   * Same as rvMarquee: bound bare, with its adapter and layout manager left to the caller.
   */
  @NonNull
  public final RecyclerView rvMembershipOptions;

  @NonNull
  public final TextView tvSinglePriceDescription;

  @NonNull
  public final TextView tvSinglePriceTitle;

  @NonNull
  public final TextView tvUserAgreement;

  /**
   * An ExoPlayer PlayerView; this binding attaches no player to it, so it shows no video until a
   * caller sets one.
   */
  @NonNull
  public final PlayerView videoView;

  /**
   * Private, so instances come only from bind, which passes a non-null view for every parameter.
   */
  private ActivityMembershipBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout bottomOverlay, @NonNull TextView btnAdFree,
      @NonNull TextView btnSubscribe, @NonNull ImageView ivAlipayCheck,
      @NonNull ImageView ivAlipayIcon, @NonNull ImageView ivCheckbox, @NonNull ImageView ivClose,
      @NonNull ImageView ivMainImage, @NonNull ImageView ivWechatCheck,
      @NonNull ImageView ivWechatIcon, @NonNull RelativeLayout layoutAlipay,
      @NonNull LinearLayout layoutPaymentMethod, @NonNull LinearLayout layoutSinglePrice,
      @NonNull RelativeLayout layoutWechatPay, @NonNull RecyclerView rvMarquee,
      @NonNull RecyclerView rvMembershipOptions, @NonNull TextView tvSinglePriceDescription,
      @NonNull TextView tvSinglePriceTitle, @NonNull TextView tvUserAgreement,
      @NonNull PlayerView videoView) {
    this.rootView = rootView;
    this.bottomOverlay = bottomOverlay;
    this.btnAdFree = btnAdFree;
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

  /**
   * Returns the root exactly as bind received it, cast to ConstraintLayout.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMembershipBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so the root is neither attached nor given container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMembershipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so that the inflater returns this layout's root; a non-null parent only
    // shapes the root's layout params.
    View root = inflater.inflate(R.layout.activity_membership, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent throws NullPointerException here, before bind runs.
      parent.addView(root);
    }
    // bind runs after any attach, so a failed lookup leaves the root already added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityMembershipBinding bind(@NonNull View rootView) {
    // A missing child view leaves the block with its id for the error below.
    int id;
    missingId: {
      // Lookups follow field order, so the first absent id wins; for example, if both ivClose and
      // videoView are missing, the error names ivClose.
      id = R.id.bottomOverlay;
      LinearLayout bottomOverlay = ViewBindings.findChildViewById(rootView, id);
      if (bottomOverlay == null) {
        break missingId;
      }

      id = R.id.btnAdFree;
      TextView btnAdFree = ViewBindings.findChildViewById(rootView, id);
      if (btnAdFree == null) {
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
      // Typed PlayerView, so the view at this id must be a PlayerView or a subclass, or the
      // assignment throws ClassCastException.
      PlayerView videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      // Reached only after all twenty lookups succeed; the root cast still throws
      // ClassCastException if the top view is not a ConstraintLayout.
      return new ActivityMembershipBinding((ConstraintLayout) rootView, bottomOverlay, btnAdFree,
          btnSubscribe, ivAlipayCheck, ivAlipayIcon, ivCheckbox, ivClose, ivMainImage,
          ivWechatCheck, ivWechatIcon, layoutAlipay, layoutPaymentMethod, layoutSinglePrice,
          layoutWechatPay, rvMarquee, rvMembershipOptions, tvSinglePriceDescription,
          tvSinglePriceTitle, tvUserAgreement, videoView);
    }
    // getResourceName turns the failing id back into its full resource name, which the message
    // below reports.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, so callers that want to handle an incomplete layout have to
    // catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
