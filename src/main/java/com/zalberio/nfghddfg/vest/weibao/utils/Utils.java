/*
 * Stateless Android helpers: version-code formatting, px/dp conversion by screen density, primary
 * locale language, delayed soft-keyboard display and dialog focus lookup.
 */
package com.zalberio.nfghddfg.vest.weibao.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Utils {

    private static String _TAG="Utils";
    
    public static String formatVersion(long versionCode) {
        // Zero-pads to five digits and reads them as 1 major, 2 minor and 2 patch digits: 10203
        // gives V1.02.03 and 10200 gives V1.02; digits beyond the fifth are ignored, and a
        // negative code makes parseInt throw.
        String digits = String.format("%05d", versionCode);
        int major = Integer.parseInt(digits.substring(0, 1));  // 第1位
        int minor = Integer.parseInt(digits.substring(1, 3));  // 2-3位
        int patch = Integer.parseInt(digits.substring(3, 5));  // 4-5位

        if (patch == 0) {
            return String.format("V%d.%02d", major, minor);
        } else {
            return String.format("V%d.%02d.%02d", major, minor, patch);
        }
    }


    public static int pxToDp(Context context,int px){
        float density = (context).getResources().getDisplayMetrics().density;
        // Rounds to the nearest whole dp, e.g. 3 px at density 2.0 is 1.5, returned as 2.
        return Math.round(px / density);
    }

    public static int dpToPx(Context context,int dpValue){
        float density = (context).getResources().getDisplayMetrics().density;
        return Math.round(dpValue * density);
    }



    public static String getCurrentSystemLanguage(Context context) {
        // Takes the first entry of the configuration's locale list and returns its language code,
        // such as "en".
        return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }


    /**
     * 延迟显示软键盘
     * @param context 上下文环境
     * @param view 需要获取焦点的View
     * @param delayMillis 延迟时间（毫秒）
     */
    public static void showSoftInputWithDelay(Context context, View view, long delayMillis) {
        // Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread.
        new Handler().postDelayed(() -> {
            showSoftInput(context, view);
        }, delayMillis);
    }

    /**
     * 显示软键盘
     * @param context 上下文环境
     * @param view 需要获取焦点的View
     */
    private static void showSoftInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) 
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * 获取 Dialog 中当前获取焦点的 View，如果未找到则返回默认 View
     * @param dialog 给定的 Dialog 对象
     * @param defaultViewId 默认 View 的 ID
     * @return 获取焦点的 View 或默认 View
     */
    public static View getDialogFocusView(Dialog dialog, int defaultViewId) {
        View focusView = dialog.getCurrentFocus();
        // Falls back to the default id, which can itself yield null if the dialog has no such
        // view.
        return focusView == null ? dialog.findViewById(defaultViewId) : focusView;
    }

}
