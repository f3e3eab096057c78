/*
 * Binds the views of the fragment_mine_vest_weibao layout to typed, final fields, mirroring
 * FragmentMineVestBinding with the same ids, except that the face gallery field uses the
 * FaceGalleryView from the vest.weibao.widget package. Callers go through inflate or bind; bind
 * looks up nineteen views in a fixed order and passes them, with the root cast to ScrollView, to
 * the private constructor. The first absent view stops the lookups and produces a
 * NullPointerException carrying its resource name.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.vest.weibao.widget.FaceGalleryView;

public final class FragmentMineVestWeibaoBinding implements ViewBinding {
  /**
   * The layout's top element; bind casts it to ScrollView, so the layout must declare one there.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final CardView cardFaceGallery;

  /**
   * This FaceGalleryView type comes from the vest.weibao.widget package, so the element with id
   * face_gallery in this layout must be that class, not the one from the plain widget package.
   */
  @NonNull
  public final FaceGalleryView faceGallery;

  @NonNull
  public final LinearLayout itemAgreement;

  @NonNull
  public final LinearLayout itemContact;

  @NonNull
  public final LinearLayout itemContact2;

  @NonNull
  public final LinearLayout itemFavorite;

  @NonNull
  public final LinearLayout itemPrivacy;

  @NonNull
  public final LinearLayout itemVersion;

  @NonNull
  public final ImageView ivAvatar;

  /**
   * A TextView rather than an ImageView, as is ivSetting; the layout element with id iv_edit must
   * match that type.
   */
  @NonNull
  public final TextView ivEdit;

  @NonNull
  public final TextView ivSetting;

  @NonNull
  public final LinearLayout llIdEdit;

  @NonNull
  public final LinearLayout llUserInfo;

  @NonNull
  public final LinearLayout menuContainer;

  @NonNull
  public final TextView tvCompanyName;

  @NonNull
  public final TextView tvIcpLicense;

  @NonNull
  public final TextView tvId;

  @NonNull
  public final TextView tvNickname;

  @NonNull
  public final TextView tvVersion;

  /**
   * Private, so every instance comes from bind and all fields point into the same inflated tree.
   */
  private FragmentMineVestWeibaoBinding(@NonNull ScrollView rootView,
      @NonNull CardView cardFaceGallery, @NonNull FaceGalleryView faceGallery,
      @NonNull LinearLayout itemAgreement, @NonNull LinearLayout itemContact,
      @NonNull LinearLayout itemContact2, @NonNull LinearLayout itemFavorite,
      @NonNull LinearLayout itemPrivacy, @NonNull LinearLayout itemVersion,
      @NonNull ImageView ivAvatar, @NonNull TextView ivEdit, @NonNull TextView ivSetting,
      @NonNull LinearLayout llIdEdit, @NonNull LinearLayout llUserInfo,
      @NonNull LinearLayout menuContainer, @NonNull TextView tvCompanyName,
      @NonNull TextView tvIcpLicense, @NonNull TextView tvId, @NonNull TextView tvNickname,
      @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.cardFaceGallery = cardFaceGallery;
    this.faceGallery = faceGallery;
    this.itemAgreement = itemAgreement;
    this.itemContact = itemContact;
    this.itemContact2 = itemContact2;
    this.itemFavorite = itemFavorite;
    this.itemPrivacy = itemPrivacy;
    this.itemVersion = itemVersion;
    this.ivAvatar = ivAvatar;
    this.ivEdit = ivEdit;
    this.ivSetting = ivSetting;
    this.llIdEdit = llIdEdit;
    this.llUserInfo = llUserInfo;
    this.menuContainer = menuContainer;
    this.tvCompanyName = tvCompanyName;
    this.tvIcpLicense = tvIcpLicense;
    this.tvId = tvId;
    this.tvNickname = tvNickname;
    this.tvVersion = tvVersion;
  }

  /**
   * Gives back the ScrollView captured in bind, unchanged for the life of the binding.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMineVestWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root has no container-supplied layout params and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMineVestWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so it returns the layout root itself; attaching happens
    // separately below when requested.
    View root = inflater.inflate(R.layout.fragment_mine_vest_weibao, parent, false);
    if (attachToParent) {
      // A null parent combined with attachToParent true makes this call throw a
      // NullPointerException.
      parent.addView(root);
    }
    // Binding happens after the optional attach, so a missing view still leaves the root added to
    // parent before the exception.
    return bind(root);
  }

  @NonNull
  public static FragmentMineVestWeibaoBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Assigning id before each search means a break leaves id naming the first failing lookup; if
    // tv_id were absent, id would be R.id.tv_id and tv_nickname and tvVersion would not be
    // searched.
    missingId: {
      id = R.id.card_face_gallery;
      CardView cardFaceGallery = ViewBindings.findChildViewById(rootView, id);
      if (cardFaceGallery == null) {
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

      id = R.id.item_privacy;
      LinearLayout itemPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (itemPrivacy == null) {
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

      id = R.id.ll_user_info;
      LinearLayout llUserInfo = ViewBindings.findChildViewById(rootView, id);
      if (llUserInfo == null) {
        break missingId;
      }

      id = R.id.menu_container;
      LinearLayout menuContainer = ViewBindings.findChildViewById(rootView, id);
      if (menuContainer == null) {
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

      id = R.id.tv_nickname;
      TextView tvNickname = ViewBindings.findChildViewById(rootView, id);
      if (tvNickname == null) {
        break missingId;
      }

      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // Only reached when every lookup returned non-null; a rootView that is not a ScrollView
      // fails here with ClassCastException.
      return new FragmentMineVestWeibaoBinding((ScrollView) rootView, cardFaceGallery, faceGallery,
          itemAgreement, itemContact, itemContact2, itemFavorite, itemPrivacy, itemVersion,
          ivAvatar, ivEdit, ivSetting, llIdEdit, llUserInfo, menuContainer, tvCompanyName,
          tvIcpLicense, tvId, tvNickname, tvVersion);
    }
    // Looks up the full resource name for the failing id so the message reads as package:id/name
    // rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing at bind time surfaces a layout and binding mismatch immediately instead of leaving
    // a null in a field marked NonNull.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
