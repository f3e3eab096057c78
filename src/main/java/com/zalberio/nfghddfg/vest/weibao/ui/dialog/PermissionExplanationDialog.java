/*
 * Shows a full-screen explanation before a permission request, with title and body text chosen by
 * the permission-type string given to the constructor. onCreate inflates the layout, wires both
 * buttons, then fills in the text. Clicks go to a listener that is read at click time, so it may
 * be set before or after showing. Continue leaves the dialog open for the caller to close, while
 * Cancel dismisses it itself.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zalberio.nfghddfg.R;

public class PermissionExplanationDialog extends Dialog {

    public interface OnPermissionExplanationListener {
        void onContinue();
        void onCancel();
    }

    /**
     * Null until set; with no listener a click does nothing, except that Cancel still dismisses.
     */
    private OnPermissionExplanationListener listener;
    /**
     * Must not be null, because the switch in setupContent throws NullPointerException on a null
     * String; matching is exact and case-sensitive.
     */
    private String permissionType;

    public PermissionExplanationDialog(Context context, String permissionType) {
        super(context, R.style.TransparentDialog);
        this.permissionType = permissionType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initViews and setupContent, whose findViewById lookups need the inflated
        // layout.
        setContentView(R.layout.dialog_permission_explanation);

        // 设置弹窗属性
        Window window = getWindow();
        if (window != null) {
            // Filling the whole screen and clearing the default background leaves everything drawn
            // to the layout itself.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, 
                           WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        initViews();
        setupContent();
    }

    private void initViews() {
        TextView btnContinue = findViewById(R.id.btn_continue);
        TextView btnCancel = findViewById(R.id.btn_cancel);

        // The dialog stays showing after Continue until the caller calls closeDialog or dismiss.
        btnContinue.setOnClickListener(v -> {
            if (listener != null) {
                listener.onContinue();
            }
        });

        btnCancel.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancel();
            }
            // Runs after onCancel, so the listener still sees the dialog as showing.
            dismiss();
        });
    }

    private void setupContent() {
        TextView titleView = findViewById(R.id.tv_permission_title);
        TextView descView = findViewById(R.id.tv_permission_description);
        TextView btnContinue = findViewById(R.id.btn_continue);
        TextView btnCancel = findViewById(R.id.btn_cancel);

        // Only "CAMERA", "STORAGE" and "LOCATION" get tailored text; any other value, such as
        // "camera", takes the generic default. Every branch shows Cancel and sets the same button
        // labels.
        switch (permissionType) {
            case "CAMERA":
                titleView.setText("需要相机权限");
                descView.setText("为了给您提供拍照功能，我们需要访问您的相机。\n\n请在接下来的弹窗中点击允许来授予相机权限。");
                btnContinue.setText("继续");
                btnCancel.setVisibility(android.view.View.VISIBLE);
                btnCancel.setText("取消");
                break;
            case "STORAGE":
                titleView.setText("需要相册访问权限");
                descView.setText("为了给您提供选择照片和保存照片的功能，我们需要访问您的相册。\n\n请在接下来的弹窗中点击允许来授予相册访问权限。");
                btnContinue.setText("继续");
                btnCancel.setVisibility(android.view.View.VISIBLE);
                btnCancel.setText("取消");
                break;
            case "LOCATION":
                titleView.setText("需要位置权限");
                descView.setText("为了帮您匹配更符合所在地的模板内容，可能需要获取您的位置信息。\n\n请在接下来的弹窗中点击允许来授予位置权限。");
                btnContinue.setText("继续");
                btnCancel.setVisibility(android.view.View.VISIBLE);
                btnCancel.setText("取消");
                break;
            default:
                titleView.setText("需要权限");
                descView.setText("为了给您提供完整的功能体验，我们需要相关权限。\n\n请在接下来的弹窗中点击允许来授予权限。");
                btnContinue.setText("继续");
                btnCancel.setVisibility(android.view.View.VISIBLE);
                btnCancel.setText("取消");
                break;
        }
    }

    public void setOnPermissionExplanationListener(OnPermissionExplanationListener listener) {
        this.listener = listener;
    }

    /**
     * The isShowing check makes a call after Cancel has already dismissed the dialog do nothing.
     */
    public void closeDialog() {
        if (isShowing()) {
            dismiss();
        }
    }
}
