/*
 * Holds typed references into the watermark_property_quick_input_16 layout. These are a
 * ConstraintLayout root, an EditText etNotes, a LinearLayout llBottom and three TextViews. Callers
 * obtain a binding from an inflate overload, which inflates and then calls bind, or from bind on
 * an existing tree. bind requires all five children and the ConstraintLayout root, so a returned
 * binding has every field set.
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

/** 物业快速录入16主题 绑定 */
public final class WatermarkPropertyQuickInput16Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as EditText, so the view under R.id.etNotes must be an EditText or subclass for bind to
   * succeed.
   */
  @NonNull
  public final EditText etNotes;

  /**
   * llBottom is found by its own id, independently of the other fields.
   */
  @NonNull
  public final LinearLayout llBottom;

  @NonNull
  public final TextView tvDateTime;

  @NonNull
  public final TextView tvInspectionType;

  @NonNull
  public final TextView tvTitle;

  private WatermarkPropertyQuickInput16Binding(@NonNull ConstraintLayout rootView,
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

  @NonNull
  public static WatermarkPropertyQuickInput16Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates with attachToRoot false and adds the root by hand. This way the returned
   * binding's root is the layout root even when attachToParent is true.
   */
  @NonNull
  public static WatermarkPropertyQuickInput16Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.watermark_property_quick_input_16, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WatermarkPropertyQuickInput16Binding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookups run etNotes, llBottom, tvDateTime, tvInspectionType, tvTitle. If etNotes is missing,
    // nothing else is searched and the message names etNotes.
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

      // tvDateTime, tvInspectionType and tvTitle are all TextViews, so their argument order must
      // match the constructor's parameter order.
      return new WatermarkPropertyQuickInput16Binding((ConstraintLayout) rootView, etNotes, llBottom,
          tvDateTime, tvInspectionType, tvTitle);
    }
    // id still holds the value set just before the failed lookup, so getResourceName reports that
    // view's full resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
