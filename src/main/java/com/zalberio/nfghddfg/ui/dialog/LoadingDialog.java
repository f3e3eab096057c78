/*
 * Shows a dimmed, full-screen loading overlay with an animated GIF and an optional line of text.
 * The constructors only store the message and the cancel flags. On the first show, onCreate
 * inflates the layout, sets or hides the text and applies the flags, and the overridden show()
 * reapplies the window attributes after every show. The static helpers construct and show in one
 * call, and updateMessage changes the text of a dialog already on screen.
 */
package com.zalberio.nfghddfg.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.utils.GlideUtil;

/**
 * 加载弹窗
 * 用于在异步操作时显示加载状态
 */
public class LoadingDialog extends Dialog {
    
    /**
     * Kept for inflating the layout and for GlideUtil, both of which run in onCreate.
     */
    private Context context;
    private String message;
    private boolean cancelable;
    private boolean cancelableOnTouchOutside;
    
    /**
     * Defaults used by the shorter constructors: the back key cancels the dialog, touching outside
     * does not.
     */
    public LoadingDialog(@NonNull Context context) {
        this(context, "加载中...", true, false);
    }
    
    public LoadingDialog(@NonNull Context context, String message) {
        this(context, message, true, false);
    }
    
    public LoadingDialog(@NonNull Context context, String message, boolean cancelable, boolean cancelableOnTouchOutside) {
        super(context, R.style.LoadingDialog);
        this.context = context;
        this.message = message;
        this.cancelable = cancelable;
        this.cancelableOnTouchOutside = cancelableOnTouchOutside;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 设置布局
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
        setContentView(dialogView);
        
        // 初始化视图
        TextView tvMessage = dialogView.findViewById(R.id.tv_message);
        if (tvMessage != null) {
            // A null or empty message hides the text view entirely, so only the animation remains.
            if (message != null && !message.isEmpty()) {
                tvMessage.setText(message);
                tvMessage.setVisibility(View.VISIBLE);
            } else {
                tvMessage.setVisibility(View.GONE);
            }
        }
        
        // 设置是否可取消
        setCancelable(cancelable);
        // Applied in onCreate from the stored flags; with both false, as in showWithoutText, back
        // presses and outside touches are ignored and the dialog must be dismissed in code.
        setCanceledOnTouchOutside(cancelableOnTouchOutside);
        
        // 加载动画
        ImageView ivLoading = dialogView.findViewById(R.id.iv_loading);
        // Both lookups are null-checked, so a layout lacking tv_message or iv_loading still shows
        // without error.
        if (ivLoading != null) {
            GlideUtil.loadGif(context, R.mipmap.gif_loading2, ivLoading);
        }
    }
    
    /**
     * 更新加载消息
     * @param newMessage 新的加载消息
     */
    public void updateMessage(String newMessage) {
        // The field is stored first because onCreate reads it, so a call made before the first
        // show still takes effect. Visibility is not changed here, so a text view hidden by an
        // empty initial message stays hidden.
        this.message = newMessage;
        TextView tvMessage = findViewById(R.id.tv_message);
        if (tvMessage != null && newMessage != null) {
            tvMessage.setText(newMessage);
        }
    }
    
    /**
     * 显示加载弹窗
     * @param context 上下文
     * @return LoadingDialog实例
     */
    public static LoadingDialog show(@NonNull Context context) {
        return show(context, "加载中...");
    }
    
    /**
     * 显示加载弹窗
     * @param context 上下文
     * @param message 加载消息
     * @return LoadingDialog实例
     */
    public static LoadingDialog show(@NonNull Context context, String message) {
        return show(context, message, true, false);
    }
    
    @Override
    public void show() {
        // super.show() runs onCreate on the first call; the window attributes are set after it on
        // every show, so they cannot be lost to setup done during creation.
        super.show();
        setupWindowAttributes();
    }
    
    /**
     * 设置全屏窗口属性
     */
    private void setupWindowAttributes() {
        Window window = getWindow();
        if (window != null) {
            // Makes the window cover the whole screen. Assigning flags replaces every flag the
            // window had with FLAG_DIM_BEHIND alone, and dimAmount 0.5 dims the content behind
            // halfway on the 0 to 1 scale.
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            
            // 设置全屏覆盖
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.x = 0;
            layoutParams.y = 0;
            
            // 设置窗口标志，启用背景变暗
            layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            
            // 设置背景变暗程度
            layoutParams.dimAmount = 0.5f;
            
            // 应用布局参数
            window.setAttributes(layoutParams);
            
            // 设置背景为透明，仅显示加载指示器
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
    }
    
    /**
     * 显示加载弹窗
     * @param context 上下文
     * @param message 加载消息
     * @param cancelable 是否可取消
     * @param cancelableOnTouchOutside 点击外部是否可取消
     * @return LoadingDialog实例
     */
    public static LoadingDialog show(@NonNull Context context, String message, boolean cancelable, boolean cancelableOnTouchOutside) {
        LoadingDialog dialog = new LoadingDialog(context, message, cancelable, cancelableOnTouchOutside);
        dialog.show();
        return dialog;
    }
    
    /**
     * 显示无文本的加载弹窗（仅显示加载动画）
     * @param context 上下文
     * @return LoadingDialog实例
     */
    public static LoadingDialog showWithoutText(@NonNull Context context) {
        // The empty message hides the text view, and both cancel flags are false, unlike the other
        // helpers, where the back key cancels by default.
        LoadingDialog dialog = new LoadingDialog(context, "", false, false);
        dialog.show();
        return dialog;
    }
}
