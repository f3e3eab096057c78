/*
 * Binds the activity_vest_four layout, exposing its 17 required child views as typed final fields.
 * Either inflate overload builds the view tree and passes its root to bind, which looks up each id
 * in order and calls the private constructor only after all of them are found. A missing id ends
 * bind with an exception that names the id, so a returned binding never holds a null field. The
 * instance keeps no state beyond these references and the root returned by getRoot.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;
import com.google.android.material.tabs.TabLayout;

import me.jingbin.library.ByRecyclerView;

/**
 * Created only through bind; every field points into the tree rooted at rootView.
 */
public final class ActivityVestFourBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView bgCreatePhoto;

  @NonNull
  public final ImageView bgVestTitle;

  @NonNull
  public final ImageView btnMyMine;

  @NonNull
  public final ImageView btnMyWorker;

  /**
   * Typed as plain View, like btnVideoCreate, so bind only checks that the id exists; any view
   * class passes, and callers get only the base View API without a cast.
   */
  @NonNull
  public final View btnPhotoCreate;

  @NonNull
  public final View btnVideoCreate;

  @NonNull
  public final ByRecyclerView commonR;

  @NonNull
  public final EditText etPrompt;

  @NonNull
  public final ImageView imgAdd;

  @NonNull
  public final ImageView imgSrc;

  @NonNull
  public final ImageView imgUp;

  @NonNull
  public final ImageView ivMoreTab;

  /**
   * Filled from the view with id R.id.layout, which bind holds in a local named layout; the field
   * name differs from the id, so searches by id name will not find this field.
   */
  @NonNull
  public final LinearLayout layout_2;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final FrameLayout tabLayoutContainer;

  @NonNull
  public final RecyclerView tagRecycleView;

  @NonNull
  public final TextView tvVestFourTip;

  /**
   * Argument order must match the call in bind; same-typed neighbours such as imgAdd, imgSrc and
   * imgUp would compile if swapped but bind the wrong views.
   */
  private ActivityVestFourBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView bgCreatePhoto, @NonNull ImageView bgVestTitle,
      @NonNull ImageView btnMyMine, @NonNull ImageView btnMyWorker,
      @NonNull View btnPhotoCreate, @NonNull View btnVideoCreate, @NonNull ByRecyclerView commonR,
      @NonNull EditText etPrompt, @NonNull ImageView imgAdd, @NonNull ImageView imgSrc,
      @NonNull ImageView imgUp, @NonNull ImageView ivMoreTab, @NonNull LinearLayout layout_2,
      @NonNull TabLayout tabLayout, @NonNull FrameLayout tabLayoutContainer,
      @NonNull RecyclerView tagRecycleView, @NonNull TextView tvVestFourTip) {
    this.rootView = rootView;
    this.bgCreatePhoto = bgCreatePhoto;
    this.bgVestTitle = bgVestTitle;
    this.btnMyMine = btnMyMine;
    this.btnMyWorker = btnMyWorker;
    this.btnPhotoCreate = btnPhotoCreate;
    this.btnVideoCreate = btnVideoCreate;
    this.commonR = commonR;
    this.etPrompt = etPrompt;
    this.imgAdd = imgAdd;
    this.imgSrc = imgSrc;
    this.imgUp = imgUp;
    this.ivMoreTab = ivMoreTab;
    this.layout_2 = layout_2;
    this.tabLayout = tabLayout;
    this.tabLayoutContainer = tabLayoutContainer;
    this.tagRecycleView = tagRecycleView;
    this.tvVestFourTip = tvVestFourTip;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVestFourBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVestFourBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build layout params, with attachToRoot false, so inflate returns
    // the layout root that bind needs; a true attachToParent requires a non-null parent for
    // addView.
    View root = inflater.inflate(R.layout.activity_vest_four, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Runs 17 lookups in field order, each below rootView and excluding rootView itself; the first
   * null result stops the sequence, and no binding is built.
   */
  @NonNull
  public static ActivityVestFourBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.bgCreatePhoto;
      ImageView bgCreatePhoto = ViewBindings.findChildViewById(rootView, id);
      if (bgCreatePhoto == null) {
        break missingId;
      }

      id = R.id.bgVestTitle;
      ImageView bgVestTitle = ViewBindings.findChildViewById(rootView, id);
      if (bgVestTitle == null) {
        break missingId;
      }

      id = R.id.btnMyMine;
      ImageView btnMyMine = ViewBindings.findChildViewById(rootView, id);
      if (btnMyMine == null) {
        break missingId;
      }

      id = R.id.btnMyWorker;
      ImageView btnMyWorker = ViewBindings.findChildViewById(rootView, id);
      if (btnMyWorker == null) {
        break missingId;
      }

      id = R.id.btnPhotoCreate;
      // Only presence is checked for this id, because the expected type is View itself.
      View btnPhotoCreate = ViewBindings.findChildViewById(rootView, id);
      if (btnPhotoCreate == null) {
        break missingId;
      }

      id = R.id.btnVideoCreate;
      View btnVideoCreate = ViewBindings.findChildViewById(rootView, id);
      if (btnVideoCreate == null) {
        break missingId;
      }

      id = R.id.commonR;
      ByRecyclerView commonR = ViewBindings.findChildViewById(rootView, id);
      if (commonR == null) {
        break missingId;
      }

      id = R.id.etPrompt;
      EditText etPrompt = ViewBindings.findChildViewById(rootView, id);
      if (etPrompt == null) {
        break missingId;
      }

      id = R.id.imgAdd;
      ImageView imgAdd = ViewBindings.findChildViewById(rootView, id);
      if (imgAdd == null) {
        break missingId;
      }

      id = R.id.imgSrc;
      ImageView imgSrc = ViewBindings.findChildViewById(rootView, id);
      if (imgSrc == null) {
        break missingId;
      }

      id = R.id.imgUp;
      ImageView imgUp = ViewBindings.findChildViewById(rootView, id);
      if (imgUp == null) {
        break missingId;
      }

      id = R.id.ivMoreTab;
      ImageView ivMoreTab = ViewBindings.findChildViewById(rootView, id);
      if (ivMoreTab == null) {
        break missingId;
      }

      // The only lookup whose local name matches neither its field nor the field order pattern;
      // its result goes to layout_2 through the constructor.
      id = R.id.layout;
      LinearLayout layout = ViewBindings.findChildViewById(rootView, id);
      if (layout == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.tabLayoutContainer;
      FrameLayout tabLayoutContainer = ViewBindings.findChildViewById(rootView, id);
      if (tabLayoutContainer == null) {
        break missingId;
      }

      id = R.id.tagRecycleView;
      RecyclerView tagRecycleView = ViewBindings.findChildViewById(rootView, id);
      if (tagRecycleView == null) {
        break missingId;
      }

      id = R.id.tvVestFourTip;
      TextView tvVestFourTip = ViewBindings.findChildViewById(rootView, id);
      if (tvVestFourTip == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout or this cast throws ClassCastException, even after all
      // child lookups succeeded.
      return new ActivityVestFourBinding((ConstraintLayout) rootView, bgCreatePhoto, bgVestTitle,
          btnMyMine, btnMyWorker, btnPhotoCreate, btnVideoCreate, commonR, etPrompt, imgAdd, imgSrc,
          imgUp, ivMoreTab, layout, tabLayout, tabLayoutContainer, tagRecycleView, tvVestFourTip);
    }
    // Reached only by a break, with id naming the failed lookup; the resource name gives the
    // readable package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
