/*
 * Exposes the fragment_mine layout, whose root is a ScrollView, as 23 typed child views. The
 * fields cover points, profile, item rows and footer texts. inflate builds the tree and hands its
 * root to bind, which resolves each child in field order. At the first one it cannot find, bind
 * throws a NullPointerException carrying that id's resource name. Only if all are present does
 * bind cast the root to ScrollView and pass everything to the private constructor.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.widget.FaceGalleryView;
import com.zalberio.nfghddfg.widget.VipCardView;

public final class FragmentMineBinding implements ViewBinding {
  /**
   * A ScrollView holds at most one direct child, so every bound view sits inside that child. The
   * lookups find them because they search all descendants of the root, not just direct children.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView btnPointsBuy;

  @NonNull
  public final TextView btnPointsDetail;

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

  /**
   * A TextView, unlike the other item_ fields, which are LinearLayouts or a RelativeLayout.
   */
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

  /**
   * ivEdit and ivSetting are typed as TextView despite their prefix. The views with ids iv_edit
   * and iv_setting must be TextViews or subclasses, or bind throws ClassCastException.
   */
  @NonNull
  public final TextView ivEdit;

  @NonNull
  public final TextView ivSetting;

  @NonNull
  public final LinearLayout llIdEdit;

  @NonNull
  public final LinearLayout llPointsCard;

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

  /**
   * A custom widget class from the app's widget package. Its type must match the layout tag for
   * the lookup cast to succeed.
   */
  @NonNull
  public final VipCardView vipCard;

  /**
   * Private, so instances come only from bind, after all 23 lookups have succeeded.
   */
  private FragmentMineBinding(@NonNull ScrollView rootView, @NonNull TextView btnPointsBuy,
      @NonNull TextView btnPointsDetail, @NonNull FaceGalleryView faceGallery,
      @NonNull LinearLayout itemAgreement, @NonNull RelativeLayout itemBindLayout,
      @NonNull LinearLayout itemContact, @NonNull LinearLayout itemContact2,
      @NonNull LinearLayout itemFavorite, @NonNull TextView itemPhone,
      @NonNull LinearLayout itemPrivacy, @NonNull LinearLayout itemRedeemCode,
      @NonNull LinearLayout itemVersion, @NonNull ImageView ivAvatar, @NonNull TextView ivEdit,
      @NonNull TextView ivSetting, @NonNull LinearLayout llIdEdit,
      @NonNull LinearLayout llPointsCard, @NonNull TextView tvCompanyName,
      @NonNull TextView tvIcpLicense, @NonNull TextView tvId, @NonNull TextView tvPointsAmount,
      @NonNull TextView tvVersion, @NonNull VipCardView vipCard) {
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
    this.ivEdit = ivEdit;
    this.ivSetting = ivSetting;
    this.llIdEdit = llIdEdit;
    this.llPointsCard = llPointsCard;
    this.tvCompanyName = tvCompanyName;
    this.tvIcpLicense = tvIcpLicense;
    this.tvId = tvId;
    this.tvPointsAmount = tvPointsAmount;
    this.tvVersion = tvVersion;
    this.vipCard = vipCard;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMineBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with false gives an unattached root, whose own layout_ attributes have no
    // parent to produce LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so the inflated ScrollView, not the parent, is returned and bound.
    View root = inflater.inflate(R.layout.fragment_mine, parent, false);
    // Needs a non-null parent when true, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMineBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    missingId: {
      // Resource ids here are mostly snake_case while the fields are camelCase. The error
      // therefore reports the resource form, e.g. ":id/btn_points_buy" rather than btnPointsBuy.
      id = R.id.btn_points_buy;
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
      // FaceGalleryView and VipCardView are assigned with a cast. A different widget class under
      // these ids throws ClassCastException instead of taking the null path.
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

      // This id, like tvVersion, keeps camelCase, so its error message matches the field name.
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

      id = R.id.iv_edit;
      // The result is cast to TextView; an ImageView with this id would throw ClassCastException
      // here.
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

      // Throws ClassCastException if the root is not a ScrollView, e.g. if the layout's root tag
      // is changed to another container.
      return new FragmentMineBinding((ScrollView) rootView, btnPointsBuy, btnPointsDetail,
          faceGallery, itemAgreement, itemBindLayout, itemContact, itemContact2, itemFavorite,
          itemPhone, itemPrivacy, itemRedeemCode, itemVersion, ivAvatar, ivEdit, ivSetting,
          llIdEdit, llPointsCard, tvCompanyName, tvIcpLicense, tvId, tvPointsAmount, tvVersion,
          vipCard);
    }
    // id holds the last id tried, which is the missing one, e.g. ":id/item_redeem_code" when only
    // that row is absent. Views earlier in the order were found, and views later in the order were
    // never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
