/*
 * Holds typed references for the single-select list dialog layout: a close image, a RecyclerView
 * and a title. The inflate methods inflate the layout and pass its root to bind, and bind finds
 * the three children by id in order. It throws at the first one missing and then casts the root to
 * RelativeLayout to build the holder. The fields are final and set once in the private
 * constructor.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

public final class DialogSingleSelectListBinding implements ViewBinding {

  // 布局根节点
  private final RelativeLayout rootView;

  // 控件：关闭按钮
  public final ImageView dialogClose;

  // 控件：列表
  public final RecyclerView recyclerView;

  // 控件：标题
  public final TextView tvTitle;

  /**
   * Only bind calls this, once every view has been found.
   */
  private DialogSingleSelectListBinding(RelativeLayout rootView,
                                        ImageView dialogClose,
                                        RecyclerView recyclerView,
                                        TextView tvTitle) {
    this.rootView = rootView;
    this.dialogClose = dialogClose;
    this.recyclerView = recyclerView;
    this.tvTitle = tvTitle;
  }

  @NonNull
  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSingleSelectListBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent: the root is not attached and gets no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSingleSelectListBinding inflate(@NonNull LayoutInflater inflater,
                                                      @Nullable ViewGroup parent,
                                                      boolean attachToParent) {
    // parent is used only to build the root's layout params; if attachToParent is true, addView
    // attaches it and then parent must not be null.
    View root = inflater.inflate(R.layout.dialog_single_select_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSingleSelectListBinding bind(@NonNull View rootView) {
    // id/dialogClose -> 关闭按钮
    int id = R.id.dialogClose;
    // Lookups happen in a fixed order (dialogClose, recyclerView, tvTitle), so with several
    // missing ids the first in that order is the one reported.
    ImageView dialogClose = ViewBindings.findChildViewById(rootView, id);
    if (dialogClose == null) {
      throw new NullPointerException(
              "Missing required view with ID: "
                      + rootView.getResources().getResourceName(id)
      );
    }

    // id/recyclerView -> 列表
    id = R.id.recyclerView;
    RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
    if (recyclerView == null) {
      throw new NullPointerException(
              "Missing required view with ID: "
                      + rootView.getResources().getResourceName(id)
      );
    }

    // id/tvTitle -> 标题
    id = R.id.tvTitle;
    TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
    if (tvTitle == null) {
      throw new NullPointerException(
              "Missing required view with ID: "
                      + rootView.getResources().getResourceName(id)
      );
    }

    // The RelativeLayout cast runs after all lookups, so a root of another type throws
    // ClassCastException only once the children have been found.
    return new DialogSingleSelectListBinding(
            (RelativeLayout) rootView,
            dialogClose,
            recyclerView,
            tvTitle
    );
  }
}
