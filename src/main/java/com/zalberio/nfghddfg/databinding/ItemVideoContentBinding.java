/*
 * Binds the item_video_content layout: a RelativeLayout root holding a cover image, a title and a
 * load-more text view. inflate creates the tree and passes it to bind. bind looks up the three
 * children by ID and builds the binding only if all are present; otherwise it throws a
 * NullPointerException naming the first missing one.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;
import com.google.android.material.imageview.ShapeableImageView;

public final class ItemVideoContentBinding implements ViewBinding {
  /**
   * Root of the inflated tree. bind casts the received view to RelativeLayout, so the layout must
   * use one at its top level.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView btnLoadMore;

  @NonNull
  public final ShapeableImageView ivCover;

  @NonNull
  public final TextView tvTitle;

  private ItemVideoContentBinding(@NonNull RelativeLayout rootView, @NonNull TextView btnLoadMore,
      @NonNull ShapeableImageView ivCover, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnLoadMore = btnLoadMore;
    this.ivCover = ivCover;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemVideoContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent contributes only layout parameters, because inflation never attaches. With
   * attachToParent true the view is added explicitly, which requires a non-null parent.
   */
  @NonNull
  public static ItemVideoContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_video_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVideoContentBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing ID is reported.
    int id;
    // Order matters for the error: btn_load_more is checked first, then iv_cover, then tv_title,
    // and only the first missing one is named.
    missingId: {
      id = R.id.btn_load_more;
      TextView btnLoadMore = ViewBindings.findChildViewById(rootView, id);
      if (btnLoadMore == null) {
        break missingId;
      }

      id = R.id.iv_cover;
      ShapeableImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new ItemVideoContentBinding((RelativeLayout) rootView, btnLoadMore, ivCover, tvTitle);
    }
    // Example: if btn_load_more and iv_cover are found but tv_title is absent, id is R.id.tv_title
    // here. The exception message ends with that ID's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
