/*
 * Gives typed access to the nine named views of the activity_image_to_video layout: the generate
 * and back controls, the input field, the image and video previews, the add-image area, the
 * placeholder list, the scroll view and the title. Either inflate method builds the view tree and
 * passes its root to bind. bind finds each view by id and passes them all to the private
 * constructor. The first id that is not found stops binding with an exception that names it, so a
 * returned instance never holds a null field.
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

public final class ActivityImageToVideoBinding implements ViewBinding {
  /**
   * Root of the inflated tree, exposed by getRoot; it is the same object that bind received, cast
   * to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnGenerate;

  /**
   * Held as the project's GradientBorderEditText, so the view carrying this id in the layout must
   * be that class or a subclass of it.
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

  private ActivityImageToVideoBinding(@NonNull ConstraintLayout rootView,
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
  public static ActivityImageToVideoBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityImageToVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can derive layout params for the root; attaching
    // is done by hand below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_image_to_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityImageToVideoBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the exception.
    int id;
    // Lookups run in field order and each writes id before it searches, so breaking out leaves id
    // on the failing view; for example, if only rvPlaceholders is absent, the five lookups before
    // it succeed and the message names rvPlaceholders.
    missingId: {
      id = R.id.btnGenerate;
      TextView btnGenerate = ViewBindings.findChildViewById(rootView, id);
      if (btnGenerate == null) {
        break missingId;
      }

      id = R.id.etInput;
      // findChildViewById is generic, so the cast to the declared type happens at this assignment;
      // a view with this id but of another class throws ClassCastException instead of breaking
      // out.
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

      // Reached only after all nine lookups returned non-null; the cast still requires the root to
      // be a ConstraintLayout.
      return new ActivityImageToVideoBinding((ConstraintLayout) rootView, btnGenerate, etInput,
          imgPreview, ivBack, llAddImageArea, rvPlaceholders, scrollView, tvTitle, vvPreview);
    }
    // getResourceName turns the numeric id into its package:type/entry name so the message is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
