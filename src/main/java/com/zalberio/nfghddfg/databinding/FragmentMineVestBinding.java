/*
 * Binds the views of the fragment_mine_vest layout to typed, final fields so callers reach them
 * without repeated lookups. Both inflate overloads end in bind, which finds nineteen child views
 * by id in a fixed order and hands them, with the root cast to ScrollView, to the private
 * constructor. If any required view is absent, bind throws a NullPointerException naming the first
 * missing id instead of returning a partly filled binding.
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
import com.zalberio.nfghddfg.widget.FaceGalleryView;

public final class FragmentMineVestBinding implements ViewBinding {
  /**
   * Exposed through getRoot; the layout's top element must be a ScrollView for the cast in bind to
   * succeed.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final CardView cardFaceGallery;

  /**
   * Typed as the FaceGalleryView from the app's widget package, so the layout element with id
   * face_gallery must be that class or a subclass.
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
   * Declared as TextView, like ivSetting, so the layout element with id iv_edit must be a TextView
   * or subclass.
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
   * Only stores references, because bind is the sole caller and has already rejected every null.
   */
  private FragmentMineVestBinding(@NonNull ScrollView rootView, @NonNull CardView cardFaceGallery,
      @NonNull FaceGalleryView faceGallery, @NonNull LinearLayout itemAgreement,
      @NonNull LinearLayout itemContact, @NonNull LinearLayout itemContact2,
      @NonNull LinearLayout itemFavorite, @NonNull LinearLayout itemPrivacy,
      @NonNull LinearLayout itemVersion, @NonNull ImageView ivAvatar, @NonNull TextView ivEdit,
      @NonNull TextView ivSetting, @NonNull LinearLayout llIdEdit, @NonNull LinearLayout llUserInfo,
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
   * Returns the same ScrollView on every call; this is the view to place in a hierarchy or return
   * as a fragment's content.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMineVestBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root gets no layout params from a container and is attached
    // nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMineVestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and adding the view by hand keeps the returned view equal to the layout's own
    // root; with true, LayoutInflater.inflate would return the parent, and bind would search the
    // wrong tree.
    View root = inflater.inflate(R.layout.fragment_mine_vest, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null or this call throws a
      // NullPointerException.
      parent.addView(root);
    }
    // Bind runs after attaching, so a missing view throws even though the root is already inside
    // parent.
    return bind(root);
  }

  @NonNull
  public static FragmentMineVestBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each lookup assigns id before searching, so a null result breaks out with id holding exactly
    // the failing resource; for example, if item_privacy is missing, id is R.id.item_privacy and
    // the later lookups never run.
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

      // Reached only when all nineteen lookups succeeded; the cast throws ClassCastException if
      // rootView is not a ScrollView.
      return new FragmentMineVestBinding((ScrollView) rootView, cardFaceGallery, faceGallery,
          itemAgreement, itemContact, itemContact2, itemFavorite, itemPrivacy, itemVersion,
          ivAvatar, ivEdit, ivSetting, llIdEdit, llUserInfo, menuContainer, tvCompanyName,
          tvIcpLicense, tvId, tvNickname, tvVersion);
    }
    // Converts the numeric id into its resource name, of the form package:id/name, so the message
    // identifies the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
