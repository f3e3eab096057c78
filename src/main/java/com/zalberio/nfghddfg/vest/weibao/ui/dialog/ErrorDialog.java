/*
 * Shows a full-screen error popup whose icon, title, message and button labels come from an
 * ErrorType constant, with an optional custom message that replaces the constant's text. The
 * static show helpers build the dialog, attach an optional listener and call show(). The first
 * show() runs onCreate, which sets the layout, wires the three click handlers in initViews and
 * then fills the views in setupErrorType. Every button calls the listener, if one is set, and then
 * dismisses the dialog. For NO_FACE_DETECTED only, creating the dialog and pressing any button
 * also send an event through UmengEventTracker.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker;

/**
 * 错误提示对话框
 * 支持多种错误类型的展示和交互
 */
public class ErrorDialog extends Dialog {

    /**
     * Each constant bundles what one error shows: title, message, icon resource, main button label
     * and a secondary label. A null secondary label selects the single-button layout.
     */
    public enum ErrorType {
        IMAGE_TOO_SMALL(
                "尺寸过小",
                "照片尺寸过小,请选择一张清晰的照片后重试",
                R.mipmap.dialog_img_small,
                "相册选择",
                "去拍照"
                ),
        IMAGE_VIOLATION(
                "照片违规",
                "您所选择的照片涉嫌违规,请重新选择一张后重试",
                R.mipmap.dialog_error_rule,
                "相册选择",
                "去拍照"
                ),
        NO_FACE_DETECTED(
                "未检测到人脸",
                "照片未检测到人脸,请更换一张带有清晰正面人脸的照片后重试",
                R.mipmap.dialog_no_face,
                "相册选择",
                "去拍照"
                ),
        /**
         * A null secondary label here, and in every constant after it, makes hasSecondaryButton
         * false. For these types setupErrorType hides the second button and stretches the main one
         * across the row.
         */
        TEMPLATE_ERROR(
                "糟糕,模板出错了",
                "请换一个模板试试吧",
                R.mipmap.dialog_error_model,
                "确认",
                null
                ),
        QUEUE_TIMEOUT(
                "糟糕,当前排队的人有点多",
                "请稍等一下再试试吧",
                R.mipmap.dialog_timenout,
                "确认",
                null
                ),
        STORAGE_FULL(
                "糟糕,您的手机存储空间已满",
                "请清理一些照片后再保存吧",
                R.mipmap.dialog_error_full,
                "确认",
                null
                ),
        NETWORK_ERROR(
                "网络出错",
                "怎么回事,好像断网了吗?",
                R.mipmap.dialog_error_network,
                "确认",
                null
                ),
        
        IMAGE_VALIDATION_ERROR(
                "图片验证失败",
                "请选择符合要求的图片后重试",
                R.mipmap.dialog_error_create,
                "确认",
                null
                ),

        GENERAL_ERROR(
                "糟糕出错啦",
                "问题详情问题详情问题详情问题详情",
                R.mipmap.dialog_error_create,
                "确认",
                null
                );

        private final String title;
        private final String message;
        private final int iconResId;
        private final String mainButtonText;
        private final String secondaryButtonText;

        ErrorType(String title, String message, int iconResId, String mainButtonText, String secondaryButtonText) {
            this.title = title;
            this.message = message;
            this.iconResId = iconResId;
            this.mainButtonText = mainButtonText;
            this.secondaryButtonText = secondaryButtonText;
        }

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }

        public int getIconResId() {
            return iconResId;
        }

        public String getMainButtonText() {
            return mainButtonText;
        }

        public String getSecondaryButtonText() {
            return secondaryButtonText;
        }

        /**
         * Only IMAGE_TOO_SMALL, IMAGE_VIOLATION and NO_FACE_DETECTED have a non-null secondary
         * label, so they are the only two-button types.
         */
        public boolean hasSecondaryButton() {
            return secondaryButtonText != null;
        }
    }

    /**
     * Must be non-null. setupErrorType dereferences it during onCreate, so a null type fails with
     * NullPointerException on the first show().
     */
    private ErrorType errorType;
    /**
     * Read when a button is clicked rather than captured in initViews, so a listener set after
     * show() still receives clicks. When it is null, the buttons only dismiss the dialog.
     */
    private OnErrorDialogClickListener listener;

    /**
     * 错误对话框点击监听器
     */
    public interface OnErrorDialogClickListener {
        void onCloseClick();
        void onMainActionClick();
        void onSecondaryActionClick();
    }

    public ErrorDialog(@NonNull Context context, ErrorType errorType) {
        super(context, R.style.TransparentDialog);
        this.errorType = errorType;
    }

    /**
     * setupErrorType uses this only when it is non-null and non-empty; otherwise it shows the
     * ErrorType message.
     */
    private String customMessage; // 自定义消息内容

    public ErrorDialog(@NonNull Context context, ErrorType errorType, String customMessage) {
        super(context, R.style.TransparentDialog);
        this.errorType = errorType;
        this.customMessage = customMessage;
    }

    /**
     * Runs inside the first show(). The content view must be set before initViews and
     * setupErrorType look up their views. initViews only attaches handlers, while setupErrorType
     * decides every text and visibility.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_error_popup);

        // 设置对话框窗口属性
        Window window = getWindow();
        if (window != null) {
            // A full-screen window with a transparent background replaces the default dialog
            // frame, so only the layout's own drawing is visible.
            window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                    );
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        initViews();
        setupErrorType();
        // 埋点上报 - 仅未检测到人脸时上报
        if (errorType == ErrorType.NO_FACE_DETECTED) {
            // This event is sent from onCreate, so it fires when the dialog is created and not on
            // button presses.
            UmengEventTracker.INSTANCE.trackProcessPage(getContext(), "pop_noface");
        }
    }

    private void initViews() {
        // 关闭按钮
        ImageView ivClose = findViewById(R.id.ivClose);
        // Each handler keeps the same order: the event for NO_FACE_DETECTED, then the listener
        // callback, then dismiss(). The listener therefore runs while the dialog is still showing.
        ivClose.setOnClickListener(v -> {
            if (errorType == ErrorType.NO_FACE_DETECTED) {
                UmengEventTracker.INSTANCE.trackProcessClick(getContext(), "close_noface_pop");
            }
            if (listener != null) {
                listener.onCloseClick();
            }
            dismiss();
        });

        // 主要操作按钮 - 显示为"相册选择"
        TextView btnMainAction = findViewById(R.id.btnMainAction);
        // For single-button types this is the only visible button, labelled with the constant's
        // main text. Either way the listener receives onMainActionClick.
        btnMainAction.setOnClickListener(v -> {
            if (errorType == ErrorType.NO_FACE_DETECTED) {
                UmengEventTracker.INSTANCE.trackProcessClick(getContext(), "noface_pop_album");
            }
            if (listener != null) {
                listener.onMainActionClick();
            }
            dismiss();
        });

        // 次要操作按钮 - 显示为"去拍照"
        TextView btnSecondary = findViewById(R.id.btnSecondary);
        // Can only be clicked for two-button types, because setupErrorType sets this button to
        // GONE otherwise.
        btnSecondary.setOnClickListener(v -> {
            if (errorType == ErrorType.NO_FACE_DETECTED) {
                UmengEventTracker.INSTANCE.trackProcessClick(getContext(), "noface_pop_camera");
            }
            if (listener != null) {
                listener.onSecondaryActionClick();
            }
            dismiss();
        });
    }

    /**
     * Copies the constant's icon, title and labels into the views, and picks the one- or
     * two-button arrangement from hasSecondaryButton.
     */
    private void setupErrorType() {
        ImageView ivErrorIcon = findViewById(R.id.ivErrorIcon);
        TextView tvTitle = findViewById(R.id.tvTitle);
        TextView tvMessage = findViewById(R.id.tvMessage);
        TextView btnMainAction = findViewById(R.id.btnMainAction);
        TextView btnSecondary = findViewById(R.id.btnSecondary);
        LinearLayout layoutButtons = findViewById(R.id.layoutButtons);

        // 设置错误图标
        ivErrorIcon.setImageResource(errorType.getIconResId());

        // 设置标题
        tvTitle.setText(errorType.getTitle());

        // 设置消息（支持自定义消息）
        String messageToShow = (customMessage != null && !customMessage.isEmpty())
                ? customMessage
                : errorType.getMessage();
        // An empty string counts as absent. For example, show(ctx, GENERAL_ERROR, "") displays the
        // constant's own message.
        tvMessage.setText(messageToShow);

        // 设置按钮
        if (errorType.hasSecondaryButton()) {
            // 两个按钮布局
            btnSecondary.setVisibility(View.VISIBLE);
            btnMainAction.setVisibility(View.VISIBLE);

            // 需要重新选择图片的错误类型：主按钮"相册选择"，次按钮"去拍照"
            if (errorType == ErrorType.NO_FACE_DETECTED || errorType == ErrorType.IMAGE_TOO_SMALL ||
                    errorType == ErrorType.IMAGE_VIOLATION) {
                // These are the same strings that the three constants carry as their labels.
                btnSecondary.setText("去拍照");
                btnMainAction.setText("相册选择");
            } else {
                // 其他错误类型使用枚举中的按钮文本
                btnSecondary.setText(errorType.getSecondaryButtonText());
                btnMainAction.setText(errorType.getMainButtonText());
            }
        } else {
            // 单个按钮布局
            btnSecondary.setVisibility(View.GONE);
            // The single visible button always receives the constant's main label, such as "确认".
            btnMainAction.setText(errorType.getMainButtonText());

            // 设置为填充父容器宽度
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                    );
            // New LinearLayout params replace whatever the layout file gave the main button, such
            // as weight or margins, so the button spans the row. This relies on the button's
            // parent being a LinearLayout.
            btnMainAction.setLayoutParams(params);
        }
    }

    /**
     * 设置点击事件监听器
     */
    public void setOnErrorDialogClickListener(OnErrorDialogClickListener listener) {
        // Can be called before or after show(), because the handlers read the field on every
        // click.
        this.listener = listener;
    }

    /**
     * 显示错误对话框 - 静态便捷方法
     */
    public static ErrorDialog show(@NonNull Context context, ErrorType errorType) {
        // Dialog.show() runs onCreate synchronously on the first call, so the returned dialog
        // already has its views filled.
        ErrorDialog dialog = new ErrorDialog(context, errorType);
        dialog.show();
        return dialog;
    }

    /**
     * 显示错误对话框 - 带监听器
     */
    public static ErrorDialog show(@NonNull Context context, ErrorType errorType, OnErrorDialogClickListener listener) {
        ErrorDialog dialog = new ErrorDialog(context, errorType);
        // Here the listener is set before show(). Because clicks read the field later, this order
        // is not required.
        dialog.setOnErrorDialogClickListener(listener);
        dialog.show();
        return dialog;
    }

    /**
     * 显示错误对话框 - 带自定义消息
     */
    public static ErrorDialog show(@NonNull Context context, ErrorType errorType, String customMessage) {
        // customMessage replaces the constant's message only when it is non-empty.
        ErrorDialog dialog = new ErrorDialog(context, errorType, customMessage);
        dialog.show();
        return dialog;
    }

    /**
     * 显示错误对话框 - 带自定义消息和监听器
     */
    public static ErrorDialog show(@NonNull Context context, ErrorType errorType, String customMessage, OnErrorDialogClickListener listener) {
        ErrorDialog dialog = new ErrorDialog(context, errorType, customMessage);
        dialog.setOnErrorDialogClickListener(listener);
        dialog.show();
        return dialog;
    }

}
