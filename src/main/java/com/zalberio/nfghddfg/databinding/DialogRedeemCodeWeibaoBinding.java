/*
 * Wraps the inflated redeem-code dialog layout and gives typed references to its four required
 * child views. Callers either use one of the two inflate methods, which inflate the layout and
 * then pass its root to bind, or call bind on a root they inflated themselves. bind looks up each
 * child by id and throws as soon as one is missing. Only after all four are found does it build
 * the holder, whose fields then stay fixed for its lifetime.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

public final class DialogRedeemCodeWeibaoBinding implements ViewBinding {

    // 布局根节点
    private final FrameLayout rootView;

    // 控件：兑换按钮
    public final TextView btnRedeem;

    // 控件：兑换码输入框
    public final EditText etRedeemCode;

    // 控件：关闭按钮
    public final ImageView ivClose;

    // 控件：错误提示
    public final TextView tvError;

    /**
     * Private, so instances only come from bind, which has already checked that every reference is
     * non-null.
     */
    private DialogRedeemCodeWeibaoBinding(FrameLayout rootView,
                                          TextView btnRedeem,
                                          EditText etRedeemCode,
                                          ImageView ivClose,
                                          TextView tvError) {
        this.rootView = rootView;
        this.btnRedeem = btnRedeem;
        this.etRedeemCode = etRedeemCode;
        this.ivClose = ivClose;
        this.tvError = tvError;
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogRedeemCodeWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root gets no layout params from a container and is not
        // attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogRedeemCodeWeibaoBinding inflate(@NonNull LayoutInflater inflater,
                                                        @Nullable ViewGroup parent,
                                                        boolean attachToParent) {
        // Passing parent with false lets the inflater build the root's layout params for that
        // parent without attaching it; attaching happens below only when asked. When
        // attachToParent is true, parent must be non-null, or addView throws a
        // NullPointerException.
        View root = inflater.inflate(R.layout.dialog_redeem_code_weibao, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogRedeemCodeWeibaoBinding bind(@NonNull View rootView) {

        // id/btn_redeem
        int id = R.id.btn_redeem;
        // Searches the views under rootView. The id variable is reused for each lookup so that the
        // exception message names the id that failed; a layout without btn_redeem fails here
        // before the other three are looked up.
        TextView btnRedeem = ViewBindings.findChildViewById(rootView, id);
        if (btnRedeem == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id)
            );
        }

        // id/et_redeem_code
        id = R.id.et_redeem_code;
        EditText etRedeemCode = ViewBindings.findChildViewById(rootView, id);
        if (etRedeemCode == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id)
            );
        }

        // id/iv_close
        id = R.id.iv_close;
        ImageView ivClose = ViewBindings.findChildViewById(rootView, id);
        if (ivClose == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id)
            );
        }

        // id/tv_error
        id = R.id.tv_error;
        TextView tvError = ViewBindings.findChildViewById(rootView, id);
        if (tvError == null) {
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id)
            );
        }

        // The cast throws ClassCastException if the root is not a FrameLayout, and this can only
        // happen after all four lookups have succeeded.
        return new DialogRedeemCodeWeibaoBinding(
                (FrameLayout) rootView,
                btnRedeem,
                etRedeemCode,
                ivClose,
                tvError
        );
    }
}
