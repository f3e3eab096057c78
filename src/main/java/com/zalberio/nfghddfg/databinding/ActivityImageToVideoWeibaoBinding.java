/*
 * Gives typed access to the nine named views of the activity_image_to_video_weibao layout, whose
 * ids and view types match those bound for activity_image_to_video. Either inflate method builds
 * the tree and calls bind. bind finds each required view by id and passes them all, with the root,
 * to the private constructor. The first id that is not found ends binding with an exception that
 * names it, so a returned instance has every field set.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.widget.GradientBorderEditText;

public final class ActivityImageToVideoWeibaoBinding implements ViewBinding {
  /**
   * Root of the inflated tree, returned by getRoot; it is the view handed to bind, cast to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnGenerate;

  /**
   * Declared as the project's GradientBorderEditText, so the view with this id in the layout must
   * be of that class.
   */
  @NonNull
  public final GradientBorderEditText etInput;

  @NonNull
  public final ImageView imgPreview;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final LinearLayout llAddImageArea;

  @NonNull
  public final RecyclerView rvPlaceholders;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final VideoView vvPreview;

  private ActivityImageToVideoWeibaoBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView btnGenerate, @NonNull GradientBorderEditText etInput,
      @NonNull ImageView imgPreview, @NonNull ImageView ivBack,
      @NonNull LinearLayout llAddImageArea, @NonNull RecyclerView rvPlaceholders,
      @NonNull ScrollView scrollView, @NonNull TextView tvTitle, @NonNull VideoView vvPreview) {
    this.rootView = rootView;
    this.btnGenerate = btnGenerate;
    this.etInput = etInput;
    this.imgPreview = imgPreview;
    this.ivBack = ivBack;
    this.llAddImageArea = llAddImageArea;
    this.rvPlaceholders = rvPlaceholders;
    this.scrollView = scrollView;
    this.tvTitle = tvTitle;
    this.vvPreview = vvPreview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityImageToVideoWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with a null parent and no attach, leaving the caller to add the root where it is
    // needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityImageToVideoWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets the inflater build the root's layout params from
    // parent, while adding it stays a separate step; attachToParent true with a null parent fails
    // at addView.
    View root = inflater.inflate(R.layout.activity_image_to_video_weibao, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityImageToVideoWeibaoBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the exception.
    int id;
    // Every lookup assigns id before searching, so a break leaves id on the view that was not
    // found; for example, if vvPreview is the only absent view, all eight lookups before it
    // succeed and the message names vvPreview.
    missingId: {
      id = R.id.btnGenerate;
      TextView btnGenerate = ViewBindings.findChildViewById(rootView, id);
      if (btnGenerate == null) {
        break missingId;
      }

      id = R.id.etInput;
      // The generic lookup casts to the declared type at this assignment, so a view with this id
      // but of another class throws ClassCastException rather than breaking out.
      GradientBorderEditText etInput = ViewBindings.findChildViewById(rootView, id);
      if (etInput == null) {
        break missingId;
      }

      id = R.id.imgPreview;
      ImageView imgPreview = ViewBindings.findChildViewById(rootView, id);
      if (imgPreview == null) {
        break missingId;
      }

      id = R.id.ivBack;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.llAddImageArea;
      LinearLayout llAddImageArea = ViewBindings.findChildViewById(rootView, id);
      if (llAddImageArea == null) {
        break missingId;
      }

      id = R.id.rvPlaceholders;
      RecyclerView rvPlaceholders = ViewBindings.findChildViewById(rootView, id);
      if (rvPlaceholders == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.vvPreview;
      VideoView vvPreview = ViewBindings.findChildViewById(rootView, id);
      if (vvPreview == null) {
        break missingId;
      }

      // Reached only when all nine lookups returned non-null; the root must also be a
      // ConstraintLayout, or the cast throws.
      return new ActivityImageToVideoWeibaoBinding((ConstraintLayout) rootView, btnGenerate,
          etInput, imgPreview, ivBack, llAddImageArea, rvPlaceholders, scrollView, tvTitle,
          vvPreview);
    }
    // Converts the numeric id of the failing view into its package:type/entry resource name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
