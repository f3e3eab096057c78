/*
 * Binds the item_tiktok_video_weibao layout with the same eleven field names, view types, IDs and
 * lookup order as the item_tiktok_video binding; only the inflated layout resource differs.
 * inflate builds the tree and passes the root to bind. bind finds each child under the FrameLayout
 * root, and the private constructor stores them in final fields. A binding is returned only when
 * every child is present. Callers then drive the player, the face list and the info panels through
 * the public fields.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.imageview.ShapeableImageView;

public final class ItemTiktokVideoWeibaoBinding implements ViewBinding {
  /**
   * The FrameLayout root returned by getRoot. bind's cast fails with ClassCastException if the
   * layout's top-level view is another type.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout bottomInfoPanel;

  @NonNull
  public final ImageView btnAddFace;

  @NonNull
  public final TextView btnDoSame;

  @NonNull
  public final LinearLayout facePanel;

  @NonNull
  public final ShapeableImageView ivCover;

  @NonNull
  public final ImageView ivFavorite;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final RecyclerView rvFaces;

  @NonNull
  public final TextView tvDesc;

  @NonNull
  public final TextView tvFaceTitle;

  @NonNull
  public final TextView tvTitle;

  private ItemTiktokVideoWeibaoBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout bottomInfoPanel, @NonNull ImageView btnAddFace,
      @NonNull TextView btnDoSame, @NonNull LinearLayout facePanel,
      @NonNull ShapeableImageView ivCover, @NonNull ImageView ivFavorite,
      @NonNull PlayerView playerView, @NonNull RecyclerView rvFaces, @NonNull TextView tvDesc,
      @NonNull TextView tvFaceTitle, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.bottomInfoPanel = bottomInfoPanel;
    this.btnAddFace = btnAddFace;
    this.btnDoSame = btnDoSame;
    this.facePanel = facePanel;
    this.ivCover = ivCover;
    this.ivFavorite = ivFavorite;
    this.playerView = playerView;
    this.rvFaces = rvFaces;
    this.tvDesc = tvDesc;
    this.tvFaceTitle = tvFaceTitle;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTiktokVideoWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent is passed only so the root gets matching layout parameters, because inflation never
   * attaches. A true attachToParent then calls addView, which needs a non-null parent.
   */
  @NonNull
  public static ItemTiktokVideoWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_tiktok_video_weibao, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks run from bottom_info_panel to tv_title and stop at the first absent view, so later
   * views are never searched once one is missing. Lookups cover the root's descendants only.
   */
  @NonNull
  public static ItemTiktokVideoWeibaoBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing ID is reported.
    int id;
    missingId: {
      id = R.id.bottom_info_panel;
      LinearLayout bottomInfoPanel = ViewBindings.findChildViewById(rootView, id);
      if (bottomInfoPanel == null) {
        break missingId;
      }

      id = R.id.btn_add_face;
      ImageView btnAddFace = ViewBindings.findChildViewById(rootView, id);
      if (btnAddFace == null) {
        break missingId;
      }

      id = R.id.btn_do_same;
      TextView btnDoSame = ViewBindings.findChildViewById(rootView, id);
      if (btnDoSame == null) {
        break missingId;
      }

      id = R.id.face_panel;
      LinearLayout facePanel = ViewBindings.findChildViewById(rootView, id);
      if (facePanel == null) {
        break missingId;
      }

      id = R.id.iv_cover;
      ShapeableImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

      id = R.id.iv_favorite;
      ImageView ivFavorite = ViewBindings.findChildViewById(rootView, id);
      if (ivFavorite == null) {
        break missingId;
      }

      id = R.id.player_view;
      // A view at player_view of another class fails the typed assignment with ClassCastException,
      // not with the missing-view exception below.
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.rv_faces;
      RecyclerView rvFaces = ViewBindings.findChildViewById(rootView, id);
      if (rvFaces == null) {
        break missingId;
      }

      id = R.id.tv_desc;
      TextView tvDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvDesc == null) {
        break missingId;
      }

      id = R.id.tv_face_title;
      TextView tvFaceTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvFaceTitle == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new ItemTiktokVideoWeibaoBinding((FrameLayout) rootView, bottomInfoPanel, btnAddFace,
          btnDoSame, facePanel, ivCover, ivFavorite, playerView, rvFaces, tvDesc, tvFaceTitle,
          tvTitle);
    }
    // Example: if face_panel is absent, id is R.id.face_panel here. The message ends with that
    // ID's full resource name, and iv_cover and later views are never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
