/*
 * Binds the activity_banner_collection_weibao layout to typed fields in the same shape as the
 * non-weibao binding. The inflate overloads create the tree and send its root to bind. bind
 * resolves emptyView, recyclerView, toolbar and tvTitle in that order and builds the instance only
 * when every one of them exists. The public final fields and getRoot then give direct access
 * without further lookups.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

import me.jingbin.library.ByRecyclerView;

public final class ActivityBannerCollectionWeibaoBinding implements ViewBinding {
  /**
   * This is the root returned by getRoot. It must be a LinearLayout, because bind casts to that
   * type without checking first.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout emptyView;

  @NonNull
  public final ByRecyclerView recyclerView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvTitle;

  private ActivityBannerCollectionWeibaoBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout emptyView, @NonNull ByRecyclerView recyclerView,
      @NonNull Toolbar toolbar, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.emptyView = emptyView;
    this.recyclerView = recyclerView;
    this.toolbar = toolbar;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBannerCollectionWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and false, the root keeps only the layout params the inflater can build
    // without a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBannerCollectionWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so addView below does the attaching when
    // attachToParent is true. In that case parent must not be null.
    View root = inflater.inflate(R.layout.activity_banner_collection_weibao, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBannerCollectionWeibaoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block acts as a single exit for every failed lookup. Because id is updated
    // before each search, the exception names the first absent view in declaration order. For
    // example, if only tvTitle is missing, three checks pass and the fourth breaks with
    // R.id.tvTitle.
    missingId: {
      id = R.id.emptyView;
      LinearLayout emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      ByRecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Building the binding here means a binding object never holds a null field.
      return new ActivityBannerCollectionWeibaoBinding((LinearLayout) rootView, emptyView,
          recyclerView, toolbar, tvTitle);
    }
    // Produces a name like "com.zalberio.nfghddfg:id/tvTitle" for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
