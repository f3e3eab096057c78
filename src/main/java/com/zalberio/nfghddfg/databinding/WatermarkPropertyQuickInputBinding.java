/*
 * Binds the watermark_property_quick_input layout to a holder with its ConstraintLayout root, an
 * EditText etNotes, a LinearLayout llBottom and three TextViews. inflate creates the tree and
 * forwards its root to bind. bind searches for each child under that root in a fixed order and
 * constructs the binding only when all five exist, otherwise throwing NullPointerException with
 * the missing id's name.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

/**
 * 物业快速录入主题 绑定
 */
public final class WatermarkPropertyQuickInputBinding implements ViewBinding {
  /**
   * Same object that was passed to bind. Callers add it to or remove it from a container through
   * getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText etNotes;

  @NonNull
  public final LinearLayout llBottom;

  @NonNull
  public final TextView tvDateTime;

  @NonNull
  public final TextView tvInspectionType;

  @NonNull
  public final TextView tvTitle;

  private WatermarkPropertyQuickInputBinding(@NonNull ConstraintLayout rootView,
      @NonNull EditText etNotes, @NonNull LinearLayout llBottom,
      @NonNull TextView tvDateTime, @NonNull TextView tvInspectionType, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.etNotes = etNotes;
    this.llBottom = llBottom;
    this.tvDateTime = tvDateTime;
    this.tvInspectionType = tvInspectionType;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and no attaching, so the root gets no layout params from a
   * container until the caller adds it to one.
   */
  @NonNull
  public static WatermarkPropertyQuickInputBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WatermarkPropertyQuickInputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.watermark_property_quick_input, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WatermarkPropertyQuickInputBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Five lookups, stopping at the first miss. If etNotes and llBottom are found but tvDateTime
    // is not, id is R.id.tvDateTime when the block exits.
    missingId: {
      id = R.id.etNotes;
      EditText etNotes = ViewBindings.findChildViewById(rootView, id);
      if (etNotes == null) {
        break missingId;
      }

      id = R.id.llBottom;
      LinearLayout llBottom = ViewBindings.findChildViewById(rootView, id);
      if (llBottom == null) {
        break missingId;
      }

      id = R.id.tvDateTime;
      TextView tvDateTime = ViewBindings.findChildViewById(rootView, id);
      if (tvDateTime == null) {
        break missingId;
      }

      id = R.id.tvInspectionType;
      TextView tvInspectionType = ViewBindings.findChildViewById(rootView, id);
      if (tvInspectionType == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The ConstraintLayout cast runs after every child was found and throws ClassCastException
      // if the layout root is another class.
      return new WatermarkPropertyQuickInputBinding((ConstraintLayout) rootView, etNotes, llBottom,
          tvDateTime, tvInspectionType, tvTitle);
    }
    // Only reached through a break, with id naming the first child that was not found.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
