/*
 * Binds the watermark_project_record_45 layout to a holder with eight required children under a
 * ConstraintLayout root. These are two EditTexts, one plain View (greenBar), two LinearLayouts and
 * three TextViews. Both inflate overloads inflate the layout without letting the inflater attach
 * it, then pass the root to bind. bind resolves each child in field order and returns a fully
 * filled binding or throws NullPointerException naming the first id it could not find. Fields are
 * final, so a binding always refers to one view tree.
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
 * 工程记录45主题 绑定
 */
public final class WatermarkProjectRecord45Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Declared as EditText, so the view under this id must be an EditText or subclass. Another class
   * fails with ClassCastException at bind's assignment rather than with the NullPointerException
   * used for a missing view.
   */
  @NonNull
  public final EditText etConstructionUnit;

  @NonNull
  public final EditText etProjectName;

  /**
   * Plain View type, so bind accepts any widget class under R.id.greenBar.
   */
  @NonNull
  public final View greenBar;

  /**
   * llConstructionUnit and llProjectName are looked up by their own ids, independently of the
   * other fields.
   */
  @NonNull
  public final LinearLayout llConstructionUnit;

  @NonNull
  public final LinearLayout llProjectName;

  @NonNull
  public final TextView tvConstructionUnitLabel;

  @NonNull
  public final TextView tvProjectNameLabel;

  @NonNull
  public final TextView tvTitle;

  private WatermarkProjectRecord45Binding(@NonNull ConstraintLayout rootView,
      @NonNull EditText etConstructionUnit, @NonNull EditText etProjectName,
      @NonNull View greenBar, @NonNull LinearLayout llConstructionUnit,
      @NonNull LinearLayout llProjectName, @NonNull TextView tvConstructionUnitLabel,
      @NonNull TextView tvProjectNameLabel, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.etConstructionUnit = etConstructionUnit;
    this.etProjectName = etProjectName;
    this.greenBar = greenBar;
    this.llConstructionUnit = llConstructionUnit;
    this.llProjectName = llProjectName;
    this.tvConstructionUnitLabel = tvConstructionUnitLabel;
    this.tvProjectNameLabel = tvProjectNameLabel;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WatermarkProjectRecord45Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A null parent is allowed only with attachToParent false. With true, the root is added to
   * parent after inflation.
   */
  @NonNull
  public static WatermarkProjectRecord45Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.watermark_project_record_45, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WatermarkProjectRecord45Binding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Eight lookups run from etConstructionUnit to tvTitle. For example, if the first four are
    // found and llProjectName is missing, the block exits with id set to R.id.llProjectName and
    // the three TextViews are not searched.
    missingId: {
      id = R.id.etConstructionUnit;
      EditText etConstructionUnit = ViewBindings.findChildViewById(rootView, id);
      if (etConstructionUnit == null) {
        break missingId;
      }

      id = R.id.etProjectName;
      EditText etProjectName = ViewBindings.findChildViewById(rootView, id);
      if (etProjectName == null) {
        break missingId;
      }

      id = R.id.greenBar;
      View greenBar = ViewBindings.findChildViewById(rootView, id);
      if (greenBar == null) {
        break missingId;
      }

      id = R.id.llConstructionUnit;
      LinearLayout llConstructionUnit = ViewBindings.findChildViewById(rootView, id);
      if (llConstructionUnit == null) {
        break missingId;
      }

      id = R.id.llProjectName;
      LinearLayout llProjectName = ViewBindings.findChildViewById(rootView, id);
      if (llProjectName == null) {
        break missingId;
      }

      id = R.id.tvConstructionUnitLabel;
      TextView tvConstructionUnitLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvConstructionUnitLabel == null) {
        break missingId;
      }

      id = R.id.tvProjectNameLabel;
      TextView tvProjectNameLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvProjectNameLabel == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // etConstructionUnit and etProjectName share a type, as do the three TextViews and the two
      // LinearLayouts. Argument order is the only thing tying each field to its own view, so
      // swapping two same-typed arguments would still compile.
      return new WatermarkProjectRecord45Binding((ConstraintLayout) rootView, etConstructionUnit,
          etProjectName, greenBar, llConstructionUnit, llProjectName, tvConstructionUnitLabel,
          tvProjectNameLabel, tvTitle);
    }
    // The message holds the full resource name of the failing id, taken from rootView's resources.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
