/*
 * Holds the views of the activity_watermark_photo_edit layout as final fields: a photo, a bottom
 * bar of action buttons, and a watermark panel with four tabs, four underlines and a list.
 * Creation runs inflate, then bind, then the private constructor. bind looks up twenty-three child
 * views by id, in the order they are declared, and aborts on the first one that is missing.
 * Callers therefore never see a partly filled binding. Code that changes the layout's ids or
 * element types must keep them in step with the lookups here, or bind will throw at runtime.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

public final class ActivityWatermarkPhotoEditBinding implements ViewBinding {
  /**
   * Root of the tree. bind casts the view it is given to FrameLayout, so the layout's top element
   * must be one.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout bottomBar;

  /**
   * The five action buttons (close, location, save, share, watermark) each come as an ImageButton
   * plus its own LinearLayout container. Both are looked up separately, so each needs its own id
   * in the layout.
   */
  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final LinearLayout btnCloseContainer;

  /**
   * Typed ImageView, unlike the other btn fields, so its layout element may be a plain ImageView.
   */
  @NonNull
  public final ImageView btnCollapseWatermark;

  @NonNull
  public final ImageButton btnLocation;

  @NonNull
  public final LinearLayout btnLocationContainer;

  @NonNull
  public final ImageButton btnSave;

  @NonNull
  public final LinearLayout btnSaveContainer;

  @NonNull
  public final ImageButton btnShare;

  @NonNull
  public final LinearLayout btnShareContainer;

  @NonNull
  public final ImageButton btnWatermark;

  @NonNull
  public final LinearLayout btnWatermarkContainer;

  @NonNull
  public final ImageView ivPhoto;

  /**
   * The RecyclerView inside the watermark panel. This binding only stores it and attaches no
   * adapter.
   */
  @NonNull
  public final RecyclerView rvWatermarks;

  /**
   * The four tab labels (General, Life, Recent, Work) each have a matching underline field below
   * with the same suffix.
   */
  @NonNull
  public final TextView tabWatermarkGeneral;

  @NonNull
  public final TextView tabWatermarkLife;

  @NonNull
  public final TextView tabWatermarkRecent;

  @NonNull
  public final TextView tabWatermarkWork;

  /**
   * The underlines are typed as plain View, so any view class under these ids binds without a cast
   * failure.
   */
  @NonNull
  public final View underlineWatermarkGeneral;

  @NonNull
  public final View underlineWatermarkLife;

  @NonNull
  public final View underlineWatermarkRecent;

  @NonNull
  public final View underlineWatermarkWork;

  @NonNull
  public final LinearLayout watermarkPanel;

  /**
   * Several parameters share a type: nine are LinearLayout or ImageButton. Swapping two of them in
   * bind's call would still compile but would store the wrong views, so the argument order must
   * match this parameter order.
   */
  private ActivityWatermarkPhotoEditBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout bottomBar, @NonNull ImageButton btnClose,
      @NonNull LinearLayout btnCloseContainer, @NonNull ImageView btnCollapseWatermark,
      @NonNull ImageButton btnLocation, @NonNull LinearLayout btnLocationContainer,
      @NonNull ImageButton btnSave, @NonNull LinearLayout btnSaveContainer,
      @NonNull ImageButton btnShare, @NonNull LinearLayout btnShareContainer,
      @NonNull ImageButton btnWatermark, @NonNull LinearLayout btnWatermarkContainer,
      @NonNull ImageView ivPhoto, @NonNull RecyclerView rvWatermarks,
      @NonNull TextView tabWatermarkGeneral, @NonNull TextView tabWatermarkLife,
      @NonNull TextView tabWatermarkRecent, @NonNull TextView tabWatermarkWork,
      @NonNull View underlineWatermarkGeneral, @NonNull View underlineWatermarkLife,
      @NonNull View underlineWatermarkRecent, @NonNull View underlineWatermarkWork,
      @NonNull LinearLayout watermarkPanel) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.btnClose = btnClose;
    this.btnCloseContainer = btnCloseContainer;
    this.btnCollapseWatermark = btnCollapseWatermark;
    this.btnLocation = btnLocation;
    this.btnLocationContainer = btnLocationContainer;
    this.btnSave = btnSave;
    this.btnSaveContainer = btnSaveContainer;
    this.btnShare = btnShare;
    this.btnShareContainer = btnShareContainer;
    this.btnWatermark = btnWatermark;
    this.btnWatermarkContainer = btnWatermarkContainer;
    this.ivPhoto = ivPhoto;
    this.rvWatermarks = rvWatermarks;
    this.tabWatermarkGeneral = tabWatermarkGeneral;
    this.tabWatermarkLife = tabWatermarkLife;
    this.tabWatermarkRecent = tabWatermarkRecent;
    this.tabWatermarkWork = tabWatermarkWork;
    this.underlineWatermarkGeneral = underlineWatermarkGeneral;
    this.underlineWatermarkLife = underlineWatermarkLife;
    this.underlineWatermarkRecent = underlineWatermarkRecent;
    this.underlineWatermarkWork = underlineWatermarkWork;
    this.watermarkPanel = watermarkPanel;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWatermarkPhotoEditBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root is built without container layout params and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWatermarkPhotoEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent but false lets the inflater derive layout params from the parent without
    // adding the view. The addView below does the attaching when requested.
    View root = inflater.inflate(R.layout.activity_watermark_photo_edit, parent, false);
    // attachToParent set to true with a null parent makes parent.addView throw.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWatermarkPhotoEditBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Each lookup result is cast to its declared type when assigned. A view of the wrong class
    // under one of these ids therefore throws ClassCastException here rather than breaking out to
    // the missing-view message.
    missingId: {
      // bottomBar is checked first. If both it and watermarkPanel are missing, the error names
      // only bottomBar.
      id = R.id.bottomBar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btnClose;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnCloseContainer;
      LinearLayout btnCloseContainer = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseContainer == null) {
        break missingId;
      }

      id = R.id.btnCollapseWatermark;
      ImageView btnCollapseWatermark = ViewBindings.findChildViewById(rootView, id);
      if (btnCollapseWatermark == null) {
        break missingId;
      }

      id = R.id.btnLocation;
      ImageButton btnLocation = ViewBindings.findChildViewById(rootView, id);
      if (btnLocation == null) {
        break missingId;
      }

      id = R.id.btnLocationContainer;
      LinearLayout btnLocationContainer = ViewBindings.findChildViewById(rootView, id);
      if (btnLocationContainer == null) {
        break missingId;
      }

      id = R.id.btnSave;
      ImageButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnSaveContainer;
      LinearLayout btnSaveContainer = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveContainer == null) {
        break missingId;
      }

      id = R.id.btnShare;
      ImageButton btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.btnShareContainer;
      LinearLayout btnShareContainer = ViewBindings.findChildViewById(rootView, id);
      if (btnShareContainer == null) {
        break missingId;
      }

      id = R.id.btnWatermark;
      ImageButton btnWatermark = ViewBindings.findChildViewById(rootView, id);
      if (btnWatermark == null) {
        break missingId;
      }

      id = R.id.btnWatermarkContainer;
      LinearLayout btnWatermarkContainer = ViewBindings.findChildViewById(rootView, id);
      if (btnWatermarkContainer == null) {
        break missingId;
      }

      id = R.id.ivPhoto;
      ImageView ivPhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivPhoto == null) {
        break missingId;
      }

      id = R.id.rvWatermarks;
      RecyclerView rvWatermarks = ViewBindings.findChildViewById(rootView, id);
      if (rvWatermarks == null) {
        break missingId;
      }

      id = R.id.tabWatermarkGeneral;
      TextView tabWatermarkGeneral = ViewBindings.findChildViewById(rootView, id);
      if (tabWatermarkGeneral == null) {
        break missingId;
      }

      id = R.id.tabWatermarkLife;
      TextView tabWatermarkLife = ViewBindings.findChildViewById(rootView, id);
      if (tabWatermarkLife == null) {
        break missingId;
      }

      id = R.id.tabWatermarkRecent;
      TextView tabWatermarkRecent = ViewBindings.findChildViewById(rootView, id);
      if (tabWatermarkRecent == null) {
        break missingId;
      }

      id = R.id.tabWatermarkWork;
      TextView tabWatermarkWork = ViewBindings.findChildViewById(rootView, id);
      if (tabWatermarkWork == null) {
        break missingId;
      }

      id = R.id.underlineWatermarkGeneral;
      View underlineWatermarkGeneral = ViewBindings.findChildViewById(rootView, id);
      if (underlineWatermarkGeneral == null) {
        break missingId;
      }

      id = R.id.underlineWatermarkLife;
      View underlineWatermarkLife = ViewBindings.findChildViewById(rootView, id);
      if (underlineWatermarkLife == null) {
        break missingId;
      }

      id = R.id.underlineWatermarkRecent;
      View underlineWatermarkRecent = ViewBindings.findChildViewById(rootView, id);
      if (underlineWatermarkRecent == null) {
        break missingId;
      }

      id = R.id.underlineWatermarkWork;
      View underlineWatermarkWork = ViewBindings.findChildViewById(rootView, id);
      if (underlineWatermarkWork == null) {
        break missingId;
      }

      id = R.id.watermarkPanel;
      LinearLayout watermarkPanel = ViewBindings.findChildViewById(rootView, id);
      if (watermarkPanel == null) {
        break missingId;
      }

      // Reached only after all twenty-three lookups return non-null views, so every stored field
      // holds a real view.
      return new ActivityWatermarkPhotoEditBinding((FrameLayout) rootView, bottomBar, btnClose,
          btnCloseContainer, btnCollapseWatermark, btnLocation, btnLocationContainer, btnSave,
          btnSaveContainer, btnShare, btnShareContainer, btnWatermark, btnWatermarkContainer,
          ivPhoto, rvWatermarks, tabWatermarkGeneral, tabWatermarkLife, tabWatermarkRecent,
          tabWatermarkWork, underlineWatermarkGeneral, underlineWatermarkLife,
          underlineWatermarkRecent, underlineWatermarkWork, watermarkPanel);
    }
    // id still holds the last id tried, the one whose lookup failed. getResourceName turns it into
    // the full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException, not a custom type, is what callers of bind and inflate must catch if
    // they expect a layout without one of these views.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
