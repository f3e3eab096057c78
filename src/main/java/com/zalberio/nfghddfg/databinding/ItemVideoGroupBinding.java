/*
 * Wraps an inflated item_video_group layout, whose root is a LinearLayout, exposing an ImageView,
 * a ShapeableImageView, a nested RecyclerView and three TextViews as public final fields. inflate
 * builds the view tree and passes it to bind. bind looks up all six children in a fixed order and
 * either constructs the instance or throws with the resource name of the first absent id. Callers
 * read the fields directly and use getRoot as the view to place on screen.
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

public final class ItemVideoGroupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivFavorite;

  @NonNull
  public final ShapeableImageView ivFirstImage;

  /**
   * Nested list inside the item; bind only finds it and sets no adapter or layout manager, so
   * whoever holds this binding must configure it.
   */
  @NonNull
  public final RecyclerView rvGroupContent;

  @NonNull
  public final TextView tvGroupMore;

  @NonNull
  public final TextView tvGroupTitle;

  @NonNull
  public final TextView tvTitle;

  private ItemVideoGroupBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivFavorite,
      @NonNull ShapeableImageView ivFirstImage, @NonNull RecyclerView rvGroupContent,
      @NonNull TextView tvGroupMore, @NonNull TextView tvGroupTitle, @NonNull TextView tvTitle) {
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
    // Returns the root captured in bind, the top of the tree the fields point into.
    return rootView;
  }

  @NonNull
  public static ItemVideoGroupBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, leaving the root's layout params unset until it is added
    // somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVideoGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and then calling addView yields the item root either way; when
    // attachToParent is true a null parent fails at addView.
    View root = inflater.inflate(R.layout.item_video_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVideoGroupBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out with its id.
    int id;
    // The labeled block lets any failed lookup skip the return and fall through to the error path
    // with id already set, with no extra flag.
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

      // The cast requires the layout's top element to be a LinearLayout, otherwise
      // ClassCastException is thrown.
      return new ItemVideoGroupBinding((LinearLayout) rootView, ivFavorite, ivFirstImage,
          rvGroupContent, tvGroupMore, tvGroupTitle, tvTitle);
    }
    // If only tv_group_more is absent, the first three lookups succeed, id ends as
    // R.id.tv_group_more, and getResourceName turns it into the package:type/name form used in the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
