/*
 * Gives callers typed, final references to the root ConstraintLayout and thirteen child views of
 * the item_membership_option_horizontal_weibao layout. Both inflate overloads build the view tree
 * and hand its root to bind. bind looks up every child by ID in a fixed order and calls the
 * private constructor only after all thirteen were found. A missing child ends binding with a
 * NullPointerException that names its resource, and a root that is not a ConstraintLayout fails on
 * the cast. No reference changes after construction, so one binding can be kept and reused for as
 * long as its view tree lives.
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

public final class ItemMembershipOptionHorizontalWeibaoBinding implements ViewBinding {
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
   * Private, so the only way to get an instance is through bind, after every argument has passed
   * its null check.
   */
  private ItemMembershipOptionHorizontalWeibaoBinding(@NonNull ConstraintLayout rootView,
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
    return rootView;
  }

  @NonNull
  public static ItemMembershipOptionHorizontalWeibaoBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // unattached until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMembershipOptionHorizontalWeibaoBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching the root, while a non-null parent still
    // supplies layout params for it; the result is the layout's own root, not the parent.
    View root = inflater.inflate(R.layout.item_membership_option_horizontal_weibao, parent, false);
    // A true attachToParent with a null parent reaches addView on null and throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMembershipOptionHorizontalWeibaoBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first missing view.
    int id;
    // Each lookup writes its ID into id before searching, so when a break leaves the block, id
    // names the first view not found and the remaining lookups never run.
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

      // Only reached when all thirteen lookups returned a view; the cast throws ClassCastException
      // if the layout's root is not a ConstraintLayout.
      return new ItemMembershipOptionHorizontalWeibaoBinding((ConstraintLayout) rootView,
          cardContainer, goodsHot, layoutBottom, layoutPointsTag, layoutTop, priceLayout,
          tvFirstWeek, tvMembershipType, tvPointsText, tvPopularTag, tvPrice, tvPriceDetail,
          tvSpecialNote);
    }
    // Converts the numeric ID to its full resource name for the message; for example, a layout
    // lacking tvPrice gives a name of the form package:id/tvPrice.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
