/*
 * Shows a full-screen error popup on a transparent background. An ErrorType constant supplies the
 * icon, title, message and button labels, and a caller-supplied message can replace the default
 * text. The static show overloads build the dialog, attach an optional listener and show it; the
 * first show runs onCreate, which inflates the layout, wires the click handlers and then fills the
 * views from the type. The listener field is read only when a button is tapped, so it can be set
 * before or after showing. Every button notifies the listener, if any, and then dismisses;
 * NO_FACE_DETECTED also reports display and click events through UmengEventTracker.
 */
package com.zalberio.nfghddfg.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.utils.UmengEventTracker;

/**
 * 错误提示弹窗
 * 支持多种错误类型的提示显示
 */
public class ErrorDialog extends Dialog {
    
    /**
     * Set only in the constructors and read in onCreate and in each click handler; it decides the
     * content, the button layout and whether tracking events are sent.
     */
    private ErrorType errorType;
    private OnErrorDialogClickListener listener;
    /**
     * Null unless the three-argument constructor is used; null or empty falls back to the type's
     * default message.
     */
    private String customMessage;
    
    /**
     * Each constant bundles the popup content, and a null secondary label means a single
     * full-width button. Only IMAGE_TOO_SMALL, IMAGE_VIOLATION and NO_FACE_DETECTED carry a
     * secondary label, so only these three show two buttons.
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
        
        public String getTitle() { return title; }
        public String getMessage() { return message; }
        public int getIconResId() { return iconResId; }
        public String getMainButtonText() { return mainButtonText; }
        public String getSecondaryButtonText() { return secondaryButtonText; }
        /**
         * Drives the button layout in setupErrorType: true keeps both buttons, false removes the
         * secondary one and widens the main one.
         */
        public boolean hasSecondaryButton() { return secondaryButtonText != null; }
    }
    
    /**
     * Each callback runs before the dialog dismisses itself: onCloseClick comes from the close
     * icon, onMainActionClick from the main button and onSecondaryActionClick from the secondary
     * button.
     */
    public interface OnErrorDialogClickListener {
        void onCloseClick();
        void onMainActionClick();
        void onSecondaryActionClick();
    }
    
    /**
     * Nothing is inflated here; the content is built when show() triggers onCreate, so everything
     * onCreate needs must already be in the fields.
     */
    public ErrorDialog(Context context, ErrorType errorType) {
        super(context, R.style.TransparentDialog);
        this.errorType = errorType;
    }
    
    /**
     * Like the two-argument form, but the given text replaces the type's default message when it
     * is non-null and non-empty.
     */
    public ErrorDialog(Context context, ErrorType errorType, String customMessage) {
        super(context, R.style.TransparentDialog);
        this.errorType = errorType;
        this.customMessage = customMessage;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view has to exist before initViews and setupErrorType, because both look up
        // their views by id and use them without null checks.
        setContentView(R.layout.dialog_error_popup);
        
        // 设置全屏透明背景
        Window window = getWindow();
        if (window != null) {
            // Stretches the window over the whole screen and clears the default window background,
            // so only the layout's own drawing is visible.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        
        initViews();
        setupErrorType();
        
        // 如果是未检测到人脸的错误类型，上报弹窗显示事件
        if (errorType == ErrorType.NO_FACE_DETECTED) {
            // Dialog runs onCreate only on the first show of an instance, so re-showing the same
            // dialog does not report this event again.
            UmengEventTracker.INSTANCE.trackProcessPage(getContext(), "pop_noface");
        }
    }
    
    /**
     * 初始化视图
     */
    private void initViews() {
        ImageView ivClose = findViewById(R.id.ivClose);
        TextView btnMainAction = findViewById(R.id.btnMainAction);
        TextView btnSecondary = findViewById(R.id.btnSecondary);
        
        // Every handler follows the same order: a tracking event for NO_FACE_DETECTED, then the
        // listener callback if one is set, then dismiss; with a null listener the tap still closes
        // the dialog.
        ivClose.setOnClickListener(v -> {
            // 如果是未检测到人脸的错误类型，上报关闭按钮点击事件
            if (errorType == ErrorType.NO_FACE_DETECTED) {
                UmengEventTracker.INSTANCE.trackProcessClick(getContext(), "close_noface_pop");
            }
            
            if (listener != null) {
                listener.onCloseClick();
            }
            dismiss();
        });
        
        // For NO_FACE_DETECTED the main button carries the album label, so its click is reported
        // as noface_pop_album.
        btnMainAction.setOnClickListener(v -> {
            // 如果是未检测到人脸的错误类型，上报相册按钮点击事件
            if (errorType == ErrorType.NO_FACE_DETECTED) {
                UmengEventTracker.INSTANCE.trackProcessClick(getContext(), "noface_pop_album");
            }
            
            if (listener != null) {
                listener.onMainActionClick();
            }
            dismiss();
        });
        
        // This button can only be tapped for the three types that keep it visible; for
        // NO_FACE_DETECTED the click is reported as noface_pop_camera.
        btnSecondary.setOnClickListener(v -> {
            // 如果是未检测到人脸的错误类型，上报相机按钮点击事件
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
     * 根据错误类型设置界面
     */
    private void setupErrorType() {
        ImageView ivErrorIcon = findViewById(R.id.ivErrorIcon);
        TextView tvTitle = findViewById(R.id.tvTitle);
        TextView tvMessage = findViewById(R.id.tvMessage);
        TextView btnMainAction = findViewById(R.id.btnMainAction);
        TextView btnSecondary = findViewById(R.id.btnSecondary);
        LinearLayout layoutButtons = findViewById(R.id.layoutButtons);
        
        // 设置图标
        ivErrorIcon.setImageResource(errorType.getIconResId());
        
        // 设置标题
        tvTitle.setText(errorType.getTitle());
        
        // 设置消息 - 如果有自定义消息则使用，否则使用默认消息
        if (customMessage != null && !customMessage.isEmpty()) {
            // Example: show(ctx, GENERAL_ERROR, "") takes the else branch and shows the enum's
            // default message, because an empty string is treated like null.
            tvMessage.setText(customMessage);
        } else {
            tvMessage.setText(errorType.getMessage());
        }
        
        // 设置按钮
        if (errorType.hasSecondaryButton()) {
            btnSecondary.setVisibility(android.view.View.VISIBLE);
            
            // 确保主按钮可见
            btnMainAction.setVisibility(android.view.View.VISIBLE);
            
            // 对于需要重新选择图片的错误，使用固定的按钮文本
            // 包括：未检测到人脸、尺寸过小、照片违规
            if (errorType == ErrorType.NO_FACE_DETECTED || 
                errorType == ErrorType.IMAGE_TOO_SMALL || 
                errorType == ErrorType.IMAGE_VIOLATION) {
                // These three types get fixed labels here, the same strings their enum constants
                // already hold, so the buttons read the same whichever source is used.
                btnSecondary.setText("去拍照");
                btnMainAction.setText("相册选择");
            } else {
                // 对于其他类型的错误，使用错误类型定义的按钮文本
                btnSecondary.setText(errorType.getSecondaryButtonText());
                btnMainAction.setText(errorType.getMainButtonText());
            }
        } else {
            // GONE removes the secondary button from the layout instead of only hiding it, so it
            // takes no space in the row.
            btnSecondary.setVisibility(android.view.View.GONE);
            // 只有主按钮时占满宽度
            btnMainAction.setText(errorType.getMainButtonText());
            // New params of full width and wrapped height replace the main button's params from
            // the layout, so the lone button spans the button row.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
            btnMainAction.setLayoutParams(params);
        }
    }
    
    /**
     * Can be called any time before a tap, since the click handlers read the field when they fire;
     * passing null leaves the buttons closing the dialog without callbacks.
     */
    public void setOnErrorDialogClickListener(OnErrorDialogClickListener listener) {
        this.listener = listener;
    }
    
    /**
     * 显示错误弹窗
     * @param context 上下文
     * @param errorType 错误类型
     */
    public static ErrorDialog show(Context context, ErrorType errorType) {
        // Each show overload builds, configures and shows in that order. customMessage must go
        // through the constructor because onCreate reads it on the first show, while the listener
        // may also be set afterward.
        ErrorDialog dialog = new ErrorDialog(context, errorType);
        dialog.show();
        return dialog;
    }
    
    /**
     * 显示错误弹窗并设置监听器
     * @param context 上下文
     * @param errorType 错误类型
     * @param listener 点击监听器
     */
    public static ErrorDialog show(Context context, ErrorType errorType, OnErrorDialogClickListener listener) {
        ErrorDialog dialog = new ErrorDialog(context, errorType);
        dialog.setOnErrorDialogClickListener(listener);
        dialog.show();
        return dialog;
    }
    
    /**
     * 显示错误弹窗并设置自定义消息
     * @param context 上下文
     * @param errorType 错误类型
     * @param customMessage 自定义错误消息
     */
    public static ErrorDialog show(Context context, ErrorType errorType, String customMessage) {
        ErrorDialog dialog = new ErrorDialog(context, errorType, customMessage);
        dialog.show();
        return dialog;
    }
    
    /**
     * 显示错误弹窗并设置自定义消息和监听器
     * @param context 上下文
     * @param errorType 错误类型
     * @param customMessage 自定义错误消息
     * @param listener 点击监听器
     */
    public static ErrorDialog show(Context context, ErrorType errorType, String customMessage, OnErrorDialogClickListener listener) {
        ErrorDialog dialog = new ErrorDialog(context, errorType, customMessage);
        dialog.setOnErrorDialogClickListener(listener);
        dialog.show();
        return dialog;
    }
}
