/*
 * Wraps an inflated item_video_group_weibao layout, whose root is a LinearLayout, holding the same
 * six child types, ids and lookup order as ItemVideoGroupBinding above. inflate creates the tree
 * from that layout and hands it to bind. bind checks each child and, when all are present, builds
 * the instance; otherwise it throws naming the first missing id. Because the ids are shared, code
 * written against one group binding reads the same field names on this one, but the two classes
 * are not interchangeable types.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;
import com.google.android.material.imageview.ShapeableImageView;

public final class ItemVideoGroupWeibaoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivFavorite;

  @NonNull
  public final ShapeableImageView ivFirstImage;

  /**
   * Nested RecyclerView inside the item; this class only locates it, so its adapter and layout
   * manager are the caller's to set.
   */
  @NonNull
  public final RecyclerView rvGroupContent;

  @NonNull
  public final TextView tvGroupMore;

  @NonNull
  public final TextView tvGroupTitle;

  @NonNull
  public final TextView tvTitle;

  private ItemVideoGroupWeibaoBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivFavorite, @NonNull ShapeableImageView ivFirstImage,
      @NonNull RecyclerView rvGroupContent, @NonNull TextView tvGroupMore,
      @NonNull TextView tvGroupTitle, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.ivFavorite = ivFavorite;
    this.ivFirstImage = ivFirstImage;
    this.rvGroupContent = rvGroupContent;
    this.tvGroupMore = tvGroupMore;
    this.tvGroupTitle = tvGroupTitle;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the root view given to bind, the same object the fields were found under.
    return rootView;
  }

  @NonNull
  public static ItemVideoGroupWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's layout params stay unset until the view is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVideoGroupWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is never attached by the inflater itself; manual addView keeps the return the item
    // root, and a null parent with attachToParent true fails there.
    View root = inflater.inflate(R.layout.item_video_group_weibao, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVideoGroupWeibaoBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out with its id.
    int id;
    // Breaking out of this block is the only way to reach the error lines below; a successful run
    // always leaves through the return.
    missingId: {
      id = R.id.ivFavorite;
      ImageView ivFavorite = ViewBindings.findChildViewById(rootView, id);
      if (ivFavorite == null) {
        break missingId;
      }

      id = R.id.iv_first_image;
      ShapeableImageView ivFirstImage = ViewBindings.findChildViewById(rootView, id);
      if (ivFirstImage == null) {
        break missingId;
      }

      id = R.id.rv_group_content;
      RecyclerView rvGroupContent = ViewBindings.findChildViewById(rootView, id);
      if (rvGroupContent == null) {
        break missingId;
      }

      id = R.id.tv_group_more;
      TextView tvGroupMore = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupMore == null) {
        break missingId;
      }

      id = R.id.tv_group_title;
      TextView tvGroupTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupTitle == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Casting requires the layout's root element to be a LinearLayout; a different root type
      // throws ClassCastException.
      return new ItemVideoGroupWeibaoBinding((LinearLayout) rootView, ivFavorite, ivFirstImage,
          rvGroupContent, tvGroupMore, tvGroupTitle, tvTitle);
    }
    // With ivFavorite and iv_first_image found but rv_group_content missing, id stops at
    // R.id.rv_group_content and the message carries that resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
