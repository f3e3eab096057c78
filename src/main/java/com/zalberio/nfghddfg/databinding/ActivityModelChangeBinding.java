/*
 * Binds R.layout.activity_model_change. inflate builds the tree, bind finds its four required
 * children by ID, and the private constructor stores them with the ConstraintLayout root as final
 * fields. If any child is missing, bind ends with a NullPointerException naming its ID, so a
 * returned binding holds no null view.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

public final class ActivityModelChangeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView btnChangeData;

  @NonNull
  public final TextView btnMyMine;

  @NonNull
  public final TextView btnMyWorker;

  @NonNull
  public final RecyclerView rvGallery;

  private ActivityModelChangeBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView btnChangeData, @NonNull TextView btnMyMine, @NonNull TextView btnMyWorker,
      @NonNull RecyclerView rvGallery) {
    this.rootView = rootView;
    this.btnChangeData = btnChangeData;
    this.btnMyMine = btnMyMine;
    this.btnMyWorker = btnMyWorker;
    this.rvGallery = rvGallery;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityModelChangeBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root's XML layout_ attributes produce no LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityModelChangeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_model_change, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityModelChangeBinding bind(@NonNull View rootView) {
    // Every view is required; the first one not found is reported by its ID.
    int id;
    missingId: {
      // Each id is set before its lookup, so a break leaves id pointing at the missing view. For
      // example, if btnChangeData and btnMyMine are found but btnMyWorker is absent, the exception
      // names btnMyWorker.
      id = R.id.btnChangeData;
      ImageView btnChangeData = ViewBindings.findChildViewById(rootView, id);
      if (btnChangeData == null) {
        break missingId;
      }

      id = R.id.btnMyMine;
      TextView btnMyMine = ViewBindings.findChildViewById(rootView, id);
      if (btnMyMine == null) {
        break missingId;
      }

      id = R.id.btnMyWorker;
      TextView btnMyWorker = ViewBindings.findChildViewById(rootView, id);
      if (btnMyWorker == null) {
        break missingId;
      }

      // The field rvGallery is read from R.id.rv_gallery.
      id = R.id.rv_gallery;
      RecyclerView rvGallery = ViewBindings.findChildViewById(rootView, id);
      if (rvGallery == null) {
        break missingId;
      }

      // rootView must be a ConstraintLayout. The cast is checked only after all four children have
      // been found.
      return new ActivityModelChangeBinding((ConstraintLayout) rootView, btnChangeData, btnMyMine,
          btnMyWorker, rvGallery);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
