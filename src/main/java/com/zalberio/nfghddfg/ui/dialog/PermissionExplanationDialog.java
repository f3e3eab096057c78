/*
 * Shows a full-screen explanation before a permission request, with title and body text picked by
 * a permission type string given at construction. onCreate inflates the layout, stretches the
 * transparent window, then wires the two buttons and fills their text. Taps go to a listener set
 * through setOnPermissionExplanationListener. Cancel also dismisses, but Continue leaves the
 * dialog open, so the caller must close it, for instance with closeDialog.
 */
package com.zalberio.nfghddfg.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.zalberio.nfghddfg.R;

/**
 * 权限说明Dialog
 * 在申请权限前，向用户说明需要权限的原因和用途
 */
public class PermissionExplanationDialog extends Dialog {

    /**
     * May stay null, in which case Continue does nothing and Cancel only dismisses.
     */
    private OnPermissionExplanationListener listener;
    private String permissionType;

    public PermissionExplanationDialog(Context context, String permissionType) {
        super(context, R.style.TransparentDialog);
        this.permissionType = permissionType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_permission_explanation);
        
        // 设置Dialog的宽高铺满屏幕
        Window window = getWindow();
        if (window != null) {
            // Makes the layout cover the whole screen instead of the default dialog size; the
            // transparent background keeps the default window frame from showing around it.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        // Both calls look up views by id, so they must run after setContentView.
        initViews();
        setupContent();
    }

    private void initViews() {
        // 继续按钮
        TextView btnContinue = findViewById(R.id.btn_continue);
        // Continue does not dismiss, so the dialog stays visible until the caller closes it.
        btnContinue.setOnClickListener(v -> {
            if (listener != null) {
                listener.onContinue();
            }
        });

        // 取消按钮
        TextView btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancel();
            }
            dismiss();
        });
    }

    private void setupContent() {
        TextView tvTitle = findViewById(R.id.tv_permission_title);
        TextView tvDescription = findViewById(R.id.tv_permission_description);
        TextView btnContinue = findViewById(R.id.btn_continue);
        TextView btnCancel = findViewById(R.id.btn_cancel);

        // permissionType must be non-null, since switching on a null String throws
        // NullPointerException; any value other than the three listed gets the generic text.
        switch (permissionType) {
            case "STORAGE":
                tvTitle.setText("需要相册访问权限");
                tvDescription.setText("为了给您提供选择照片和保存照片的功能，我们需要访问您的相册。\n\n请在接下来的弹窗中点击允许来授予相册访问权限。");
                btnContinue.setText("继续");
                btnCancel.setVisibility(View.VISIBLE);
                btnCancel.setText("取消");
                break;
            case "CAMERA":
                tvTitle.setText("需要相机权限");
                tvDescription.setText("为了给您提供拍照功能，我们需要访问您的相机。\n\n请在接下来的弹窗中点击允许来授予相机权限。");
                btnContinue.setText("继续");
                btnCancel.setVisibility(View.VISIBLE);
                btnCancel.setText("取消");
                break;
            case "LOCATION":
                tvTitle.setText("需要位置权限");
                tvDescription.setText("为了帮您匹配更符合所在地的模板内容，可能需要获取您的位置信息。\n\n请在接下来的弹窗中点击允许来授予位置权限。");
                btnContinue.setText("继续");
                btnCancel.setVisibility(View.VISIBLE);
                btnCancel.setText("取消");
                break;
            default:
                tvTitle.setText("需要权限");
                tvDescription.setText("为了给您提供完整的功能体验，我们需要相关权限。\n\n请在接下来的弹窗中点击允许来授予权限。");
                btnContinue.setText("继续");
                btnCancel.setVisibility(View.VISIBLE);
                btnCancel.setText("取消");
                break;
        }
    }

    public void setOnPermissionExplanationListener(OnPermissionExplanationListener listener) {
        this.listener = listener;
    }

    /**
     * 关闭弹窗
     */
    public void closeDialog() {
        // The isShowing check lets this run harmlessly after Cancel has already dismissed the
        // dialog.
        if (isShowing()) {
            dismiss();
        }
    }

    /**
     * 权限说明监听器
     */
    public interface OnPermissionExplanationListener {
        void onContinue();
        void onCancel();
    }
}
