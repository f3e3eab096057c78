/*
 * Shows short toasts from any thread by posting to the main looper, keeping one static reference
 * so that each new message cancels the one before it.
 */
package com.zalberio.nfghddfg.vest.weibao.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toast管理工具类
 * 确保在UI线程中显示Toast
 */
public class ToastUtil {
    
    private static Toast toast;
    private static Handler handler = new Handler(Looper.getMainLooper());
    
    private ToastUtil() {
        // 工具类，防止实例化
    }
    
    /**
     * 显示Toast消息
     * @param context 上下文
     * @param message 消息内容
     */
    public static void show(Context context, String message) {
        if (context == null || message == null) {
            return;
        }
        
        // 确保在主线程中执行
        handler.post(() -> {
            // 取消之前的Toast
            if (toast != null) {
                // Posting happens even when the caller is on the main thread, so the toast always
                // appears after the caller returns, never synchronously.
                toast.cancel();
            }
            
            // 创建新的Toast
            toast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT);
            toast.show();
        });
    }
    
    /**
     * 显示Toast消息
     * @param context 上下文
     * @param messageResId 消息资源ID
     */
    public static void show(Context context, int messageResId) {
        if (context == null) {
            return;
        }
        
        // The string is resolved on the calling thread before the post; an unknown id makes
        // getString throw here.
        String message = context.getString(messageResId);
        show(context, message);
    }
}
