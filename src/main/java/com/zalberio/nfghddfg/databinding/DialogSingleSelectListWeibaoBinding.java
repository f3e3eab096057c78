/*
 * Binds the dialog_single_select_list_weibao layout to typed fields for its close image,
 * RecyclerView and title. Both inflate methods inflate the layout and call bind on the root, and
 * bind can also be called directly on a root already inflated from that layout. bind checks each
 * child in a fixed order and throws NullPointerException naming the first missing id. Once all are
 * found and the root is cast to RelativeLayout, it builds the holder, whose references then stay
 * fixed.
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

public final class DialogSingleSelectListWeibaoBinding implements ViewBinding {

    // 布局根节点：RelativeLayout
    private final RelativeLayout rootView;

    // 控件：ImageView (id/dialogClose)
    public final ImageView dialogClose;

    // 控件：RecyclerView (id/recyclerView)
    public final RecyclerView recyclerView;

    // 控件：TextView (id/tvTitle)
    public final TextView tvTitle;

    /**
     * Private; the only caller is bind, which has already rejected null views.
     */
    private DialogSingleSelectListWeibaoBinding(
            RelativeLayout rootView,
            ImageView dialogClose,
            RecyclerView recyclerView,
            TextView tvTitle
    ) {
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
    public static DialogSingleSelectListWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with a null parent and false, leaving the root unattached and without
        // container layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogSingleSelectListWeibaoBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The inflater never attaches; addView below does, and needs a non-null parent when
        // attachToParent is true.
        View root = inflater.inflate(R.layout.dialog_single_select_list_weibao, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogSingleSelectListWeibaoBinding bind(@NonNull View rootView) {
        // id/dialogClose
        int id = R.id.dialogClose;
        // The id variable is reused across lookups so that each exception message resolves the id
        // that has just failed.
        ImageView dialogClose = ViewBindings.findChildViewById(rootView, id);
        if (dialogClose == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id)
            );
        }

        // id/recyclerView
        id = R.id.recyclerView;
        // The result is cast to RecyclerView on assignment, so a view with this id but of another
        // type throws ClassCastException instead of reaching the null check.
        RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
        if (recyclerView == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id)
            );
        }

        // id/tvTitle
        id = R.id.tvTitle;
        TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
        if (tvTitle == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id)
            );
        }

        // The root cast to RelativeLayout is the last check, made only after all three children
        // are found.
        return new DialogSingleSelectListWeibaoBinding(
                (RelativeLayout) rootView,
                dialogClose,
                recyclerView,
                tvTitle
        );
    }
}
