/*
 * Binds the activity_works_collection_weibao layout the same way ActivityWorksCollectionBinding
 * binds its own layout. It looks up the same four ids (emptyView, ivBack, llTitleBar,
 * recyclerView) with the same types. inflate builds the tree, bind checks each child in order, and
 * a missing one aborts with an exception before any binding is built. The two classes share ids
 * but not layouts, so an id removed from only one layout breaks only that class.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

import me.jingbin.library.ByRecyclerView;

public final class ActivityWorksCollectionWeibaoBinding implements ViewBinding {
  /**
   * Root of the tree. bind casts its argument to ConstraintLayout, so this layout's top element
   * must be one.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout emptyView;

  @NonNull
  public final ImageView ivBack;

  /**
   * Held as a RelativeLayout, so the element with this id must be that class or a subclass, or
   * bind throws ClassCastException.
   */
  @NonNull
  public final RelativeLayout llTitleBar;

  /**
   * Typed as the library's ByRecyclerView, so the layout must use that class under this id.
   */
  @NonNull
  public final ByRecyclerView recyclerView;

  private ActivityWorksCollectionWeibaoBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout emptyView, @NonNull ImageView ivBack, @NonNull RelativeLayout llTitleBar,
      @NonNull ByRecyclerView recyclerView) {
    this.rootView = rootView;
    this.emptyView = emptyView;
    this.ivBack = ivBack;
    this.llTitleBar = llTitleBar;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWorksCollectionWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWorksCollectionWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent lends only layout params. The view is added below when attachToParent is true,
    // which requires parent to be non-null.
    View root = inflater.inflate(R.layout.activity_works_collection_weibao, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWorksCollectionWeibaoBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // The first failed lookup ends the block. For example, a missing llTitleBar exits after the
    // third lookup with id equal to R.id.llTitleBar.
    missingId: {
      id = R.id.emptyView;
      LinearLayout emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.ivBack;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.llTitleBar;
      RelativeLayout llTitleBar = ViewBindings.findChildViewById(rootView, id);
      if (llTitleBar == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      ByRecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      return new ActivityWorksCollectionWeibaoBinding((ConstraintLayout) rootView, emptyView,
          ivBack, llTitleBar, recyclerView);
    }
    // Converts the failing id into its full resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
