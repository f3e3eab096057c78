/*
 * Binds the dialog_app_update layout, which has title, version, content and progress texts, a
 * progress bar, two containers and cancel and update buttons, to final fields. inflate builds the
 * tree and passes it to bind. bind looks up the nine children by their snake_case ids, and the
 * private constructor stores them under camelCase field names. bind throws on the first missing
 * id, so a returned binding has every field set.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

public final class DialogAppUpdateBinding implements ViewBinding {
  /**
   * Root of the dialog's tree. bind casts its argument to LinearLayout, so the layout's top
   * element must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Both buttons are TextViews, so the layout may use any TextView subclass for them.
   */
  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final TextView btnUpdate;

  /**
   * Two separate LinearLayout sections. Both are looked up and required, even though this class
   * never sets their visibility.
   */
  @NonNull
  public final LinearLayout layoutProgress;

  @NonNull
  public final LinearLayout layoutUpdate;

  /**
   * The only ProgressBar in the binding. tvUpdateProgress is a separate TextView, and nothing here
   * links the two.
   */
  @NonNull
  public final ProgressBar progressUpdate;

  @NonNull
  public final TextView tvUpdateContent;

  @NonNull
  public final TextView tvUpdateProgress;

  @NonNull
  public final TextView tvUpdateTitle;

  @NonNull
  public final TextView tvUpdateVersion;

  /**
   * Five parameters are TextViews. An argument order in bind that differs from this one would
   * compile but store, say, the title view in tvUpdateVersion.
   */
  private DialogAppUpdateBinding(@NonNull LinearLayout rootView, @NonNull TextView btnCancel,
      @NonNull TextView btnUpdate, @NonNull LinearLayout layoutProgress,
      @NonNull LinearLayout layoutUpdate, @NonNull ProgressBar progressUpdate,
      @NonNull TextView tvUpdateContent, @NonNull TextView tvUpdateProgress,
      @NonNull TextView tvUpdateTitle, @NonNull TextView tvUpdateVersion) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnUpdate = btnUpdate;
    this.layoutProgress = layoutProgress;
    this.layoutUpdate = layoutUpdate;
    this.progressUpdate = progressUpdate;
    this.tvUpdateContent = tvUpdateContent;
    this.tvUpdateProgress = tvUpdateProgress;
    this.tvUpdateTitle = tvUpdateTitle;
    this.tvUpdateVersion = tvUpdateVersion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAppUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAppUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false makes the inflater derive layout params from it without attaching.
    // A dialog usually calls the one-argument form, which passes null here.
    View root = inflater.inflate(R.layout.dialog_app_update, parent, false);
    // attachToParent true with a null parent makes parent.addView throw.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAppUpdateBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Ids are snake_case while fields are camelCase, so R.id.btn_cancel fills btnCancel. A missing
    // btn_cancel is reported under the id name, not the field name.
    missingId: {
      // Checks run in the order written, so a layout missing both btn_cancel and tv_update_version
      // reports only btn_cancel.
      id = R.id.btn_cancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_update;
      TextView btnUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate == null) {
        break missingId;
      }

      id = R.id.layout_progress;
      LinearLayout layoutProgress = ViewBindings.findChildViewById(rootView, id);
      if (layoutProgress == null) {
        break missingId;
      }

      id = R.id.layout_update;
      LinearLayout layoutUpdate = ViewBindings.findChildViewById(rootView, id);
      if (layoutUpdate == null) {
        break missingId;
      }

      id = R.id.progress_update;
      ProgressBar progressUpdate = ViewBindings.findChildViewById(rootView, id);
      if (progressUpdate == null) {
        break missingId;
      }

      id = R.id.tv_update_content;
      TextView tvUpdateContent = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateContent == null) {
        break missingId;
      }

      id = R.id.tv_update_progress;
      TextView tvUpdateProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateProgress == null) {
        break missingId;
      }

      id = R.id.tv_update_title;
      TextView tvUpdateTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateTitle == null) {
        break missingId;
      }

      id = R.id.tv_update_version;
      TextView tvUpdateVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateVersion == null) {
        break missingId;
      }

      // Reached only after all nine lookups return views.
      return new DialogAppUpdateBinding((LinearLayout) rootView, btnCancel, btnUpdate,
          layoutProgress, layoutUpdate, progressUpdate, tvUpdateContent, tvUpdateProgress,
          tvUpdateTitle, tvUpdateVersion);
    }
    // id holds the lookup that failed. getResourceName gives the full resource name used in the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
