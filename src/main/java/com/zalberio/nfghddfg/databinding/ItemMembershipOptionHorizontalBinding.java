/*
 * Binds the thirteen named child views of the item_membership_option_horizontal layout, five
 * LinearLayouts, one ImageView and seven TextViews, under a ConstraintLayout root, so a caller can
 * fill or restyle an option card through typed fields. The inflate overloads create the tree,
 * optionally attach it to a parent, and hand it to bind. bind looks up every child in a fixed
 * order. It constructs the binding only after all thirteen are found, so every public field is
 * non-null and fixed for the binding's lifetime. A layout missing any one of them makes bind
 * throw, naming the first missing id in lookup order.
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

public final class ItemMembershipOptionHorizontalBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout cardContainer;

  @NonNull
  public final ImageView goodsHot;

  @NonNull
  public final LinearLayout layoutBottom;

  @NonNull
  public final LinearLayout layoutPointsTag;

  @NonNull
  public final LinearLayout layoutTop;

  @NonNull
  public final LinearLayout priceLayout;

  @NonNull
  public final TextView tvFirstWeek;

  @NonNull
  public final TextView tvMembershipType;

  @NonNull
  public final TextView tvPointsText;

  @NonNull
  public final TextView tvPopularTag;

  @NonNull
  public final TextView tvPrice;

  @NonNull
  public final TextView tvPriceDetail;

  @NonNull
  public final TextView tvSpecialNote;

  /**
   * Private, so the only way to obtain an instance is through bind, after every lookup has
   * succeeded.
   */
  private ItemMembershipOptionHorizontalBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout cardContainer, @NonNull ImageView goodsHot,
      @NonNull LinearLayout layoutBottom, @NonNull LinearLayout layoutPointsTag,
      @NonNull LinearLayout layoutTop, @NonNull LinearLayout priceLayout,
      @NonNull TextView tvFirstWeek, @NonNull TextView tvMembershipType,
      @NonNull TextView tvPointsText, @NonNull TextView tvPopularTag, @NonNull TextView tvPrice,
      @NonNull TextView tvPriceDetail, @NonNull TextView tvSpecialNote) {
    this.rootView = rootView;
    this.cardContainer = cardContainer;
    this.goodsHot = goodsHot;
    this.layoutBottom = layoutBottom;
    this.layoutPointsTag = layoutPointsTag;
    this.layoutTop = layoutTop;
    this.priceLayout = priceLayout;
    this.tvFirstWeek = tvFirstWeek;
    this.tvMembershipType = tvMembershipType;
    this.tvPointsText = tvPointsText;
    this.tvPopularTag = tvPopularTag;
    this.tvPrice = tvPrice;
    this.tvPriceDetail = tvPriceDetail;
    this.tvSpecialNote = tvSpecialNote;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the ConstraintLayout passed to bind; the child fields are all found below this view.
    return rootView;
  }

  @NonNull
  public static ItemMembershipOptionHorizontalBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout params come only from the XML and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMembershipOptionHorizontalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToRoot) {
    // The parent, if any, supplies layout params, while attachment is left to addView, so
    // attachToRoot true with a null parent throws there.
    View root = inflater.inflate(R.layout.item_membership_option_horizontal, parent, false);
    if (attachToRoot) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMembershipOptionHorizontalBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Lookups run in field order and id is set before each one, so after a break id names the
    // failed view. If the first six views are found but tvFirstWeek is missing, the message names
    // tvFirstWeek and the remaining six lookups never run. The result of each lookup is assigned
    // to a typed local, so a child with the right id but an incompatible view type fails with
    // ClassCastException instead of the missing-view exception.
    missingId: {
      id = R.id.cardContainer;
      LinearLayout cardContainer = ViewBindings.findChildViewById(rootView, id);
      if (cardContainer == null) {
        break missingId;
      }

      id = R.id.goodsHot;
      ImageView goodsHot = ViewBindings.findChildViewById(rootView, id);
      if (goodsHot == null) {
        break missingId;
      }

      id = R.id.layoutBottom;
      LinearLayout layoutBottom = ViewBindings.findChildViewById(rootView, id);
      if (layoutBottom == null) {
        break missingId;
      }

      id = R.id.layoutPointsTag;
      LinearLayout layoutPointsTag = ViewBindings.findChildViewById(rootView, id);
      if (layoutPointsTag == null) {
        break missingId;
      }

      id = R.id.layoutTop;
      LinearLayout layoutTop = ViewBindings.findChildViewById(rootView, id);
      if (layoutTop == null) {
        break missingId;
      }

      id = R.id.priceLayout;
      LinearLayout priceLayout = ViewBindings.findChildViewById(rootView, id);
      if (priceLayout == null) {
        break missingId;
      }

      id = R.id.tvFirstWeek;
      TextView tvFirstWeek = ViewBindings.findChildViewById(rootView, id);
      if (tvFirstWeek == null) {
        break missingId;
      }

      id = R.id.tvMembershipType;
      TextView tvMembershipType = ViewBindings.findChildViewById(rootView, id);
      if (tvMembershipType == null) {
        break missingId;
      }

      id = R.id.tvPointsText;
      TextView tvPointsText = ViewBindings.findChildViewById(rootView, id);
      if (tvPointsText == null) {
        break missingId;
      }

      id = R.id.tvPopularTag;
      TextView tvPopularTag = ViewBindings.findChildViewById(rootView, id);
      if (tvPopularTag == null) {
        break missingId;
      }

      id = R.id.tvPrice;
      TextView tvPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvPrice == null) {
        break missingId;
      }

      id = R.id.tvPriceDetail;
      TextView tvPriceDetail = ViewBindings.findChildViewById(rootView, id);
      if (tvPriceDetail == null) {
        break missingId;
      }

      id = R.id.tvSpecialNote;
      TextView tvSpecialNote = ViewBindings.findChildViewById(rootView, id);
      if (tvSpecialNote == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups returned non-null views. The root cast still
      // requires a ConstraintLayout and throws ClassCastException otherwise.
      return new ItemMembershipOptionHorizontalBinding((ConstraintLayout) rootView, cardContainer,
          goodsHot, layoutBottom, layoutPointsTag, layoutTop, priceLayout, tvFirstWeek,
          tvMembershipType, tvPointsText, tvPopularTag, tvPrice, tvPriceDetail, tvSpecialNote);
    }
    // The numeric id is turned into its full resource name, so the exception message identifies
    // the missing view by name rather than by number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
