/*
 * Gives typed access to the children of the fragment_mine_weibao layout, whose top view is a
 * ScrollView. inflate creates the view tree and passes its root to bind, and bind can also be
 * called on a tree inflated elsewhere. bind looks up twenty-three child views by ID in a fixed
 * order. It either builds an instance holding all of them or throws, naming the first ID it could
 * not find. The instance never changes after construction, so its fields stay tied to the one view
 * tree they were found in, and each new inflate or bind call yields a separate set of references.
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
import com.zalberio.nfghddfg.vest.weibao.widget.FaceGalleryView;
import com.zalberio.nfghddfg.widget.VipCardView;

/**
 * Every field is final and assigned only in the private constructor. Only bind calls that
 * constructor, after all lookups have succeeded, so none of the public fields is ever null.
 */
public final class FragmentMineWeibaoBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the passed view to ScrollView, so binding a tree whose top
   * view is another class throws ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView btnPointsBuy;

  @NonNull
  public final TextView btnPointsDetail;

  /**
   * The lookup result is assigned to this widget type, so a view with the face_gallery ID that is
   * of another class fails with ClassCastException in bind instead of yielding null.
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

  /**
   * Bound as a TextView despite the iv prefix, as is ivSetting below, so code using these fields
   * must call TextView methods on them, not ImageView ones.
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

  @NonNull
  public final VipCardView vipCard;

  /**
   * Private so that instances come only from bind, which has already null-checked every argument.
   */
  private FragmentMineWeibaoBinding(@NonNull ScrollView rootView, @NonNull TextView btnPointsBuy,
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
  public static FragmentMineWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's layout_ attributes have no container to create LayoutParams
    // from, and the view is left unattached for the caller to add.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMineWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false even when attaching. With true, LayoutInflater would return
    // the parent instead of the inflated root, and bind would then search the wrong tree. The
    // parent is still used to build the root's LayoutParams before addView.
    View root = inflater.inflate(R.layout.fragment_mine_weibao, parent, false);
    // A true attachToParent needs a non-null parent, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMineWeibaoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step writes the ID into id before looking it up, so a break leaves id holding the ID
    // that was not found. The block ends in a return, so the code after it runs only after a
    // break. Example: if item_contact2 is absent, lookups stop there, later IDs are never
    // searched, and id equals R.id.item_contact2.
    missingId: {
      id = R.id.btn_points_buy;
      // findChildViewById searches the children of rootView and returns null when the ID is
      // absent.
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

      // Reached only when all twenty-three lookups found a view.
      return new FragmentMineWeibaoBinding((ScrollView) rootView, btnPointsBuy, btnPointsDetail,
          faceGallery, itemAgreement, itemBindLayout, itemContact, itemContact2, itemFavorite,
          itemPhone, itemPrivacy, itemRedeemCode, itemVersion, ivAvatar, ivEdit, ivSetting,
          llIdEdit, llPointsCard, tvCompanyName, tvIcpLicense, tvId, tvPointsAmount, tvVersion,
          vipCard);
    }
    // getResourceName turns the integer ID into a readable name of the form package:id/entry, such
    // as com.zalberio.nfghddfg:id/item_contact2, so the message says which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    // A layout that drops any of these IDs therefore fails at bind time, before any field could be
    // read.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
