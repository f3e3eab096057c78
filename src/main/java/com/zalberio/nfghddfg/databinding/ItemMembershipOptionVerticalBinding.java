/*
 * Binds the item_membership_option_vertical layout, holding the root FrameLayout and thirteen
 * children as final fields set once in the private constructor. The three-argument inflate creates
 * the tree and passes the new root to bind, and bind can also be called directly on a tree
 * inflated elsewhere. bind resolves the children by ID in declaration order and builds the binding
 * only when none is missing. Otherwise it throws a NullPointerException naming the first missing
 * ID. Callers read the public fields directly and take the root from getRoot.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

public final class ItemMembershipOptionVerticalBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView imgHot;

  @NonNull
  public final LinearLayout layout1;

  @NonNull
  public final LinearLayout layoutGoods;

  @NonNull
  public final LinearLayout layoutLeft;

  @NonNull
  public final LinearLayout layoutPointsTag;

  @NonNull
  public final LinearLayout layoutRight;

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
  public final TextView tvPriceNote;

  @NonNull
  public final TextView tvSpecialNote;

  /**
   * Callers cannot construct this directly; bind supplies every argument after checking each one.
   */
  private ItemMembershipOptionVerticalBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView imgHot, @NonNull LinearLayout layout1, @NonNull LinearLayout layoutGoods,
      @NonNull LinearLayout layoutLeft, @NonNull LinearLayout layoutPointsTag,
      @NonNull LinearLayout layoutRight, @NonNull TextView tvMembershipType,
      @NonNull TextView tvPointsText, @NonNull TextView tvPopularTag, @NonNull TextView tvPrice,
      @NonNull TextView tvPriceDetail, @NonNull TextView tvPriceNote,
      @NonNull TextView tvSpecialNote) {
    this.rootView = rootView;
    this.imgHot = imgHot;
    this.layout1 = layout1;
    this.layoutGoods = layoutGoods;
    this.layoutLeft = layoutLeft;
    this.layoutPointsTag = layoutPointsTag;
    this.layoutRight = layoutRight;
    this.tvMembershipType = tvMembershipType;
    this.tvPointsText = tvPointsText;
    this.tvPopularTag = tvPopularTag;
    this.tvPrice = tvPrice;
    this.tvPriceDetail = tvPriceDetail;
    this.tvPriceNote = tvPriceNote;
    this.tvSpecialNote = tvSpecialNote;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMembershipOptionVerticalBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating without a parent and without attaching; the caller must add getRoot
    // to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMembershipOptionVerticalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent may be null here; when it is not, it only supplies layout params for the root,
    // because attachment is left to the check below.
    View root = inflater.inflate(R.layout.item_membership_option_vertical, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true; otherwise this call throws a
      // NullPointerException before bind runs.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMembershipOptionVerticalBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first missing view.
    int id;
    // Breaking out of this labeled block skips the return, so control falls to the error path with
    // id still holding the ID of the view that was not found.
    missingId: {
      id = R.id.imgHot;
      // findChildViewById is generic, so the result is cast to ImageView on assignment; a view
      // with this ID of another type throws ClassCastException here rather than yielding null.
      ImageView imgHot = ViewBindings.findChildViewById(rootView, id);
      if (imgHot == null) {
        break missingId;
      }

      id = R.id.layout1;
      LinearLayout layout1 = ViewBindings.findChildViewById(rootView, id);
      if (layout1 == null) {
        break missingId;
      }

      id = R.id.layoutGoods;
      LinearLayout layoutGoods = ViewBindings.findChildViewById(rootView, id);
      if (layoutGoods == null) {
        break missingId;
      }

      id = R.id.layoutLeft;
      LinearLayout layoutLeft = ViewBindings.findChildViewById(rootView, id);
      if (layoutLeft == null) {
        break missingId;
      }

      id = R.id.layoutPointsTag;
      LinearLayout layoutPointsTag = ViewBindings.findChildViewById(rootView, id);
      if (layoutPointsTag == null) {
        break missingId;
      }

      id = R.id.layoutRight;
      LinearLayout layoutRight = ViewBindings.findChildViewById(rootView, id);
      if (layoutRight == null) {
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

      id = R.id.tvPriceNote;
      TextView tvPriceNote = ViewBindings.findChildViewById(rootView, id);
      if (tvPriceNote == null) {
        break missingId;
      }

      id = R.id.tvSpecialNote;
      TextView tvSpecialNote = ViewBindings.findChildViewById(rootView, id);
      if (tvSpecialNote == null) {
        break missingId;
      }

      // All thirteen views were found; the FrameLayout cast fails with ClassCastException if the
      // layout's root is some other ViewGroup.
      return new ItemMembershipOptionVerticalBinding((FrameLayout) rootView, imgHot, layout1,
          layoutGoods, layoutLeft, layoutPointsTag, layoutRight, tvMembershipType, tvPointsText,
          tvPopularTag, tvPrice, tvPriceDetail, tvPriceNote, tvSpecialNote);
    }
    // getResourceName turns the int ID into a readable package:id/name string, so if only
    // tvPriceNote is missing the message ends with id/tvPriceNote.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
