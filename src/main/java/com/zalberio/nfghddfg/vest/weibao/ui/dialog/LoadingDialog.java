/*
 * Displays a full-screen loading overlay with an animated GIF and an optional line of text. The
 * two shorter constructors and the show helpers all pass through the four-argument constructor,
 * which only stores the settings. onCreate runs inside the first show(): it inflates the layout,
 * applies the message and the cancel flags, and starts the GIF through GlideUtil. The overridden
 * show() then rewrites the window attributes so the overlay fills the screen over a dimmed
 * background. updateMessage changes the text of a dialog that has already been created.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil;

/**
 * Loading加载对话框
 * 用于显示全屏加载状态，背景半透明
 */
public class LoadingDialog extends Dialog {
    
    /**
     * A null or empty value hides the message view in onCreate; updateMessage overwrites this
     * value.
     */
    private String message;
    /**
     * Both flags are only stored here and are applied in onCreate, so they take effect when the
     * dialog is first shown.
     */
    private boolean cancelable;
    private boolean cancelableOnTouchOutside;
    /**
     * The caller's context, used both to inflate the layout and to load the GIF, instead of the
     * dialog's own getContext().
     */
    private Context context;  // 保存Context引用
    
    /**
     * 构造函数 - 默认可取消，点击外部不可取消
     * @param context 上下文
     */
    public LoadingDialog(@NonNull Context context) {
        this(context, "加载中...", true, false);
    }
    
    /**
     * 构造函数 - 可设置消息，默认可取消，点击外部不可取消
     * @param context 上下文
     * @param message 加载提示消息
     */
    public LoadingDialog(@NonNull Context context, String message) {
        this(context, message, true, false);
    }
    
    /**
     * 构造函数
     * @param context 上下文
     * @param message 加载提示消息
     * @param cancelable 是否可取消
     * @param cancelableOnTouchOutside 是否点击外部可取消
     */
    public LoadingDialog(@NonNull Context context, String message, boolean cancelable, boolean cancelableOnTouchOutside) {
        super(context, R.style.LoadingDialog);
        this.context = context;  // 保存Context引用
        this.message = message;
        this.cancelable = cancelable;
        this.cancelableOnTouchOutside = cancelableOnTouchOutside;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置全屏布局
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
        // The layout is inflated without a parent, so its root layout params are dropped. The
        // window size comes from setupWindowAttributes instead.
        setContentView(view);

        // 设置自定义消息（如果有的话）
        TextView tvMessage = view.findViewById(R.id.tv_message);
        // The null checks tolerate a layout without the text view. An empty message hides the
        // view, which showWithoutText relies on.
        if (tvMessage != null) {
            if (message != null && !message.isEmpty()) {
                tvMessage.setText(message);
                tvMessage.setVisibility(View.VISIBLE);
            } else {
                tvMessage.setVisibility(View.GONE);
            }
        }

        // 设置是否可取消
        setCancelable(cancelable);
        // Called second, so setCanceledOnTouchOutside(true) also turns cancelable back on. For
        // example, (ctx, msg, false, true) ends up cancelable by the back key.
        setCanceledOnTouchOutside(cancelableOnTouchOutside);

        // 加载GIF动画
        ImageView ivLoading = view.findViewById(R.id.iv_loading);
        if (ivLoading != null) {
            // The GIF starts loading during onCreate, so it begins when the dialog is first shown.
            GlideUtil.loadGif(context, R.drawable.placeholder_weibao, ivLoading);
        }
    }
    
    /**
     * 更新加载消息
     * @param newMessage 新的加载消息
     */
    public void updateMessage(String newMessage) {
        // The field is always updated, but the view changes only when newMessage is non-null.
        // Visibility is left as onCreate set it, so text given to a dialog created with an empty
        // message stays hidden. If the view is not present yet, onCreate later displays the stored
        // value.
        this.message = newMessage;
        TextView tvMessage = findViewById(R.id.tv_message);
        if (tvMessage != null && newMessage != null) {
            tvMessage.setText(newMessage);
        }
    }
    
    /**
     * 显示Loading对话框的便捷方法 - 默认可取消
     * @param context 上下文
     * @return LoadingDialog实例
     */
    public static LoadingDialog show(Context context) {
        // Uses the default text with the back key enabled and outside touches ignored.
        return show(context, "加载中...");
    }
    
    /**
     * 显示带自定义消息的Loading对话框 - 默认可取消
     * @param context 上下文
     * @param message 加载提示消息
     * @return LoadingDialog实例
     */
    public static LoadingDialog show(Context context, String message) {
        return show(context, message, true, false);
    }
    
    @Override
    public void show() {
        super.show();
        // super.show() runs onCreate on the first call and attaches the window. The attributes are
        // applied afterwards so they override what the style and creation set, and they are
        // reapplied on every show().
        setupWindowAttributes();
    }

    /**
     * 设置弹窗属性：全屏居中，半透明背景
     */
    private void setupWindowAttributes() {
        Window window = getWindow();
        if (window != null) {
            // Fills the screen, centred, with no x or y offset.
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.x = 0;
            layoutParams.y = 0;
            
            // 显示半透明背景
            layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            // The assignment leaves FLAG_DIM_BEHIND as the only window flag. A dimAmount of 0.5
            // darkens the content behind by half.
            layoutParams.dimAmount = 0.5f;   // 半透明背景，透明度50%
            
            // The attributes are written back with setAttributes so the modified copy takes
            // effect. The transparent background then removes the default frame, leaving only the
            // dim and the layout.
            window.setAttributes(layoutParams);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
    }
    
    /**
     * 显示Loading对话框的便捷方法
     * @param context 上下文
     * @param message 加载提示消息
     * @param cancelable 是否可取消
     * @param cancelableOnTouchOutside 是否点击外部可取消
     * @return LoadingDialog实例
     */
    public static LoadingDialog show(Context context, String message, boolean cancelable, boolean cancelableOnTouchOutside) {
        // The two shorter show helpers delegate to this method.
        LoadingDialog dialog = new LoadingDialog(context, message, cancelable, cancelableOnTouchOutside);
        dialog.show();
        return dialog;
    }
    
    /**
     * 显示无文字且不可取消的Loading对话框
     * @param context 上下文
     * @return LoadingDialog实例
     */
    public static LoadingDialog showWithoutText(Context context) {
        // The empty message hides the text view. With cancelable set to false the back key does
        // not dismiss the dialog, so the caller must call dismiss().
        LoadingDialog dialog = new LoadingDialog(context, "", false, false);
        dialog.show();
        return dialog;
    }
}
