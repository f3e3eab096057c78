/*
 * Gives typed, final access to the views of the activity_my_profile_weibao layout. The inflate
 * overloads build the view tree and pass its root to bind, and bind can also be called directly on
 * a root inflated elsewhere. bind resolves the same 25 ids as the activity_my_profile binding, in
 * the same order. It either returns a populated instance through the private constructor or throws
 * with the name of the first missing id. The only state is the set of view references fixed at
 * construction.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.vest.weibao.widget.FaceGalleryView;
import com.zalberio.nfghddfg.widget.VipCardView;

/**
 * All fields are final and set once in the constructor, and the constructor is reached only when
 * no lookup returned null, so an instance never holds a missing view.
 */
public final class ActivityMyProfileWeibaoBinding implements ViewBinding {
  /**
   * Held privately and returned by getRoot; it is the same object that bind received, cast to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnPointsBuy;

  @NonNull
  public final TextView btnPointsDetail;

  /**
   * This FaceGalleryView comes from the com.zalberio.nfghddfg.vest.weibao.widget package, while
   * vipCard uses the shared widget package. The layout must declare the matching class, because
   * the assignment in bind casts the found view to it and throws ClassCastException on a mismatch.
   */
  @NonNull
  public final FaceGalleryView faceGallery;

  @NonNull
  public final LinearLayout itemAgreement;

  @NonNull
  public final RelativeLayout itemBindLayout;

  @NonNull
  public final LinearLayout itemContact;

  @NonNull
  public final LinearLayout itemContact2;

  @NonNull
  public final LinearLayout itemFavorite;

  @NonNull
  public final TextView itemPhone;

  @NonNull
  public final LinearLayout itemPrivacy;

  @NonNull
  public final LinearLayout itemRedeemCode;

  @NonNull
  public final LinearLayout itemVersion;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final TextView ivEdit;

  @NonNull
  public final TextView ivSetting;

  @NonNull
  public final LinearLayout llIdEdit;

  @NonNull
  public final LinearLayout llPointsCard;

  @NonNull
  public final RelativeLayout llTitleBar;

  @NonNull
  public final TextView tvCompanyName;

  @NonNull
  public final TextView tvIcpLicense;

  @NonNull
  public final TextView tvId;

  @NonNull
  public final TextView tvPointsAmount;

  @NonNull
  public final TextView tvVersion;

  @NonNull
  public final VipCardView vipCard;

  /**
   * Stores the given references without further checks; bind is the only caller, and it has
   * already rejected every null.
   */
  private ActivityMyProfileWeibaoBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnPointsBuy, @NonNull TextView btnPointsDetail,
      @NonNull FaceGalleryView faceGallery, @NonNull LinearLayout itemAgreement,
      @NonNull RelativeLayout itemBindLayout, @NonNull LinearLayout itemContact,
      @NonNull LinearLayout itemContact2, @NonNull LinearLayout itemFavorite,
      @NonNull TextView itemPhone, @NonNull LinearLayout itemPrivacy,
      @NonNull LinearLayout itemRedeemCode, @NonNull LinearLayout itemVersion,
      @NonNull ImageView ivAvatar, @NonNull ImageView ivBack, @NonNull TextView ivEdit,
      @NonNull TextView ivSetting, @NonNull LinearLayout llIdEdit,
      @NonNull LinearLayout llPointsCard, @NonNull RelativeLayout llTitleBar,
      @NonNull TextView tvCompanyName, @NonNull TextView tvIcpLicense, @NonNull TextView tvId,
      @NonNull TextView tvPointsAmount, @NonNull TextView tvVersion,
      @NonNull VipCardView vipCard) {
    this.rootView = rootView;
    this.btnPointsBuy = btnPointsBuy;
    this.btnPointsDetail = btnPointsDetail;
    this.faceGallery = faceGallery;
    this.itemAgreement = itemAgreement;
    this.itemBindLayout = itemBindLayout;
    this.itemContact = itemContact;
    this.itemContact2 = itemContact2;
    this.itemFavorite = itemFavorite;
    this.itemPhone = itemPhone;
    this.itemPrivacy = itemPrivacy;
    this.itemRedeemCode = itemRedeemCode;
    this.itemVersion = itemVersion;
    this.ivAvatar = ivAvatar;
    this.ivBack = ivBack;
    this.ivEdit = ivEdit;
    this.ivSetting = ivSetting;
    this.llIdEdit = llIdEdit;
    this.llPointsCard = llPointsCard;
    this.llTitleBar = llTitleBar;
    this.tvCompanyName = tvCompanyName;
    this.tvIcpLicense = tvIcpLicense;
    this.tvId = tvId;
    this.tvPointsAmount = tvPointsAmount;
    this.tvVersion = tvVersion;
    this.vipCard = vipCard;
  }

  /**
   * Returns the LinearLayout root instead of a plain View, as a covariant override of the
   * ViewBinding method.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with a null parent and no attach; the root then gets no LayoutParams
   * derived from a parent until it is added to one.
   */
  @NonNull
  public static ActivityMyProfileWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Calling this with attachToParent true and a null parent fails at addView, since parent is
   * dereferenced without a check.
   */
  @NonNull
  public static ActivityMyProfileWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the returned view is the layout root that bind needs;
    // parent is still passed so the inflater can create LayoutParams that fit it.
    View root = inflater.inflate(R.layout.activity_my_profile_weibao, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // The same lookups run whether or not the root was attached to parent above.
    return bind(root);
  }

  /**
   * Walks the 25 required ids in a fixed order and stops at the first one that cannot be found;
   * that order only matters for which id ends up in the error message.
   */
  @NonNull
  public static ActivityMyProfileWeibaoBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Breaking out of this block skips the return and leaves id at the failing lookup. Example: if
    // every lookup up to item_version succeeds and iv_avatar returns null, id equals
    // R.id.iv_avatar when control reaches the getResourceName call below.
    missingId: {
      id = R.id.btn_points_buy;
      // Yields null when nothing under rootView has this id, which is the case that ends the
      // block.
      TextView btnPointsBuy = ViewBindings.findChildViewById(rootView, id);
      if (btnPointsBuy == null) {
        break missingId;
      }

      id = R.id.btn_points_detail;
      TextView btnPointsDetail = ViewBindings.findChildViewById(rootView, id);
      if (btnPointsDetail == null) {
        break missingId;
      }

      id = R.id.face_gallery;
      FaceGalleryView faceGallery = ViewBindings.findChildViewById(rootView, id);
      if (faceGallery == null) {
        break missingId;
      }

      id = R.id.item_agreement;
      LinearLayout itemAgreement = ViewBindings.findChildViewById(rootView, id);
      if (itemAgreement == null) {
        break missingId;
      }

      id = R.id.item_bind_layout;
      RelativeLayout itemBindLayout = ViewBindings.findChildViewById(rootView, id);
      if (itemBindLayout == null) {
        break missingId;
      }

      id = R.id.item_contact;
      LinearLayout itemContact = ViewBindings.findChildViewById(rootView, id);
      if (itemContact == null) {
        break missingId;
      }

      id = R.id.item_contact2;
      LinearLayout itemContact2 = ViewBindings.findChildViewById(rootView, id);
      if (itemContact2 == null) {
        break missingId;
      }

      id = R.id.item_favorite;
      LinearLayout itemFavorite = ViewBindings.findChildViewById(rootView, id);
      if (itemFavorite == null) {
        break missingId;
      }

      id = R.id.itemPhone;
      TextView itemPhone = ViewBindings.findChildViewById(rootView, id);
      if (itemPhone == null) {
        break missingId;
      }

      id = R.id.item_privacy;
      LinearLayout itemPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (itemPrivacy == null) {
        break missingId;
      }

      id = R.id.item_redeem_code;
      LinearLayout itemRedeemCode = ViewBindings.findChildViewById(rootView, id);
      if (itemRedeemCode == null) {
        break missingId;
      }

      id = R.id.item_version;
      LinearLayout itemVersion = ViewBindings.findChildViewById(rootView, id);
      if (itemVersion == null) {
        break missingId;
      }

      id = R.id.iv_avatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.ivBack;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_edit;
      TextView ivEdit = ViewBindings.findChildViewById(rootView, id);
      if (ivEdit == null) {
        break missingId;
      }

      id = R.id.iv_setting;
      TextView ivSetting = ViewBindings.findChildViewById(rootView, id);
      if (ivSetting == null) {
        break missingId;
      }

      id = R.id.ll_id_edit;
      LinearLayout llIdEdit = ViewBindings.findChildViewById(rootView, id);
      if (llIdEdit == null) {
        break missingId;
      }

      id = R.id.ll_points_card;
      LinearLayout llPointsCard = ViewBindings.findChildViewById(rootView, id);
      if (llPointsCard == null) {
        break missingId;
      }

      id = R.id.llTitleBar;
      RelativeLayout llTitleBar = ViewBindings.findChildViewById(rootView, id);
      if (llTitleBar == null) {
        break missingId;
      }

      id = R.id.tv_company_name;
      TextView tvCompanyName = ViewBindings.findChildViewById(rootView, id);
      if (tvCompanyName == null) {
        break missingId;
      }

      id = R.id.tv_icp_license;
      TextView tvIcpLicense = ViewBindings.findChildViewById(rootView, id);
      if (tvIcpLicense == null) {
        break missingId;
      }

      id = R.id.tv_id;
      TextView tvId = ViewBindings.findChildViewById(rootView, id);
      if (tvId == null) {
        break missingId;
      }

      id = R.id.tv_points_amount;
      TextView tvPointsAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvPointsAmount == null) {
        break missingId;
      }

      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      id = R.id.vip_card;
      VipCardView vipCard = ViewBindings.findChildViewById(rootView, id);
      if (vipCard == null) {
        break missingId;
      }

      // Only reached once all 25 views are non-null; the LinearLayout cast throws
      // ClassCastException for any other root type.
      return new ActivityMyProfileWeibaoBinding((LinearLayout) rootView, btnPointsBuy,
          btnPointsDetail, faceGallery, itemAgreement, itemBindLayout, itemContact, itemContact2,
          itemFavorite, itemPhone, itemPrivacy, itemRedeemCode, itemVersion, ivAvatar, ivBack,
          ivEdit, ivSetting, llIdEdit, llPointsCard, llTitleBar, tvCompanyName, tvIcpLicense, tvId,
          tvPointsAmount, tvVersion, vipCard);
    }
    // Converts the failing int id into its package:type/entry resource name for the message; an id
    // with no resource entry makes this call throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException carrying that name, never as a null
    // field on a returned binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
