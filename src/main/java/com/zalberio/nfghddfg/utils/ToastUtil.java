/*
 * Shows short toasts from any thread by posting the work to the main looper. It keeps one shared
 * Toast, cancelling the previous one, so only the newest message stays visible.
 */
package com.zalberio.nfghddfg.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toast工具类
 */
public class ToastUtil {
    private static Toast toast;
    /**
     * Created on the main looper, so toast creation and display always run on the UI thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    private ToastUtil() {
    }

    /**
     * 显示短时间Toast
     *
     * @param context 上下文
     * @param message 消息内容
     */
    public static void show(Context context, String message) {
        if (context == null || message == null) {
            return;
        }

        // Posted even when already on the main thread, so the toast appears on a later loop pass.
        handler.post(() -> {
            if (toast != null) {
                toast.cancel();
            }
            // The application context is used, so the toast does not hold on to an activity
            // context.
            toast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT);
            toast.show();
        });
    }

    /**
     * 显示短时间Toast
     *
     * @param context  上下文
     * @param resId    字符串资源ID
     */
    public static void show(Context context, int resId) {
        if (context == null) {
            return;
        }
        // getString throws Resources.NotFoundException for an unknown id; the exception surfaces
        // on the caller's thread.
        show(context, context.getString(resId));
    }

}
