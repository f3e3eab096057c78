/*
 * Small stateless helpers for display density conversion, the system language, delayed soft
 * keyboard display, dialog focus lookup and turning a five-digit versionCode into a V-prefixed
 * label.
 */
package com.zalberio.nfghddfg.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Locale;

/**
 * 常用工具类
 */
public class Utils {
    private static String _TAG = "Utils";

    /*
    * versionCode 格式化为5位数字: 1位大版本号 + 2位中版本号 + 2位小版本号
    * 小版本号为0时省略小版本
    * 例子：30405 -->V3.04.05
    *      30400 -->V3.04
    */
   public static String formatVersion(long versionCode) {
       // Zero padding keeps the digit positions fixed: 405 becomes 00405, which is read as
       // V0.04.05. Codes above 99999 produce more digits, and only the first five are read.
       String digits = String.format("%05d", versionCode); // 格式化versionCode为5位数字格式

       int bigVersion = Integer.parseInt(digits.substring(0, 1)); // 获取大版本号
       int mediumVersion = Integer.parseInt(digits.substring(1, 3)); // 获取中版本号
       int smallVersion = Integer.parseInt(digits.substring(3, 5)); // 获取小版本号

       // 格式化版本号
       String formattedVersion;
       if (smallVersion == 0) {
           formattedVersion = String.format("V%d.%02d", bigVersion, mediumVersion); // V1.00
       } else {
           formattedVersion = String.format("V%d.%02d.%02d", bigVersion, mediumVersion, smallVersion); // V1.00.01
       }

       return formattedVersion;
   }

    /**
     * 像素转dp
     */
    public static int pxToDp(Context context, int pxValue) {
        float density = context.getResources().getDisplayMetrics().density;
        // Example: at density 2.0, 75 px gives 37.5, which rounds to 38 dp.
        return Math.round(pxValue / density);
    }

    public static int dpToPx(Context context, int dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel; at density 1.5, 3 dp gives 4.5, which becomes 5 px.
        return Math.round(dpValue * density);
    }

    public static String getCurrentSystemLanguage(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // Only the first, highest-priority locale is used, and only its language code is returned,
        // so regional variants share one value.
        Locale currentLocale = config.getLocales().get(0);
        return currentLocale.getLanguage();
    }

    /**
     * 延迟显示 软键盘，这是个通用方法
     * @param delayMillis 延迟毫秒数
     */
    public static void showSoftInputWithDelay(Context context, View view, long delayMillis) {
        // A Handler built without a Looper binds to the calling thread's Looper, so this must be
        // called from a thread that has one, typically the main thread.
        Handler handler = new Handler();
        // 按指定时长延迟显示软键盘
        handler.postDelayed(() -> showSoftInput(context, view), delayMillis);
    }

    /**
     * Does nothing when the input method service or the view is null; SHOW_IMPLICIT marks the
     * request as not started by the user.
     */
    private static void showSoftInput(Context context, View view) {
        // 获取输入法管理器
        InputMethodManager inputMethodManager = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // 显示软键盘
        if (inputMethodManager != null && view != null) {
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * 获取dialog当前焦点view，无焦点时返回指定id的view
     */
    public static View getDialogFocusView(Dialog dialog, int defaultViewId) {
        // The result may still be null if the dialog has no view with defaultViewId.
        View view = dialog.getCurrentFocus();
        if (view == null) {
            view = dialog.findViewById(defaultViewId);
        }
        return view;
    }
}
