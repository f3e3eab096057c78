package com.zalberio.nfghddfg.vest.weibao.utils;

import android.util.Log;

/**
 * Android 日志工具类
 * 封装Android系统的日志API，提供完整的日志管理功能
 */
public class LogUtils {
    
    // 默认TAG
    private static final String DEFAULT_TAG = "DreamYouth";
    
    // 日志级别控制 - 始终输出日志
    public static final boolean DEBUG = true;
    
    // Android限制tag长度不能超过23个字符
    private static final int MAX_TAG_LENGTH = 23;
    
    /**
     * 验证并截断Tag，确保符合Android日志系统的长度限制
     * @param tag 原始Tag
     * @return 符合长度限制的Tag
     */
    private static String getValidTag(String tag) {
        // Null or empty tags fall back to DEFAULT_TAG, so callers may pass null.
        if (tag == null || tag.isEmpty()) {
            return DEFAULT_TAG;
        }
        
        // 如果tag超过23个字符，截取前23个字符
        if (tag.length() > MAX_TAG_LENGTH) {
            // Keeps the first 23 characters, so a 30-character tag loses its last 7.
            // "ImageValidationUtils" is 20 characters and passes unchanged.
            tag = tag.substring(0, MAX_TAG_LENGTH);
        }
        
        return tag;
    }
    
    /**
     * 根据Class获取TAG
     * @param clazz 调用日志的类
     * @return TAG
     */
    public static String getTag(Class<?> clazz) {
        // Uses the simple name, which is empty for anonymous classes and then falls back to
        // DEFAULT_TAG.
        return getValidTag(clazz.getSimpleName());
    }
    
    /**
     * 根据Object获取TAG
     * @param obj 调用日志的对象
     * @return TAG
     */
    public static String getTag(Object obj) {
        return getValidTag(obj.getClass().getSimpleName());
    }
    
    // ==================== Verbose Logs ====================
    /**
     * 输出Verbose级别日志
     * @param tag TAG
     * @param msg 日志内容
     */
    public static void v(String tag, String msg) {
        Log.v(getValidTag(tag), msg);
    }
    
    /**
     * 输出Verbose级别日志
     * @param tag TAG
     * @param msg 日志内容
     * @param tr 异常
     */
    public static void v(String tag, String msg, Throwable tr) {
        Log.v(getValidTag(tag), msg, tr);
    }
    
    /**
     * 输出Verbose级别日志（使用默认TAG）
     * @param msg 日志内容
     */
    public static void v(String msg) {
        // DEFAULT_TAG is shorter than 23 characters, so the default-tag overloads skip
        // getValidTag.
        Log.v(DEFAULT_TAG, msg);
    }
    
    /**
     * 输出Verbose级别日志（使用默认TAG）
     * @param msg 日志内容
     * @param tr 异常
     */
    public static void v(String msg, Throwable tr) {
        Log.v(DEFAULT_TAG, msg, tr);
    }
    
    // ==================== Debug Logs ====================
    /**
     * 输出Debug级别日志
     * @param tag TAG
     * @param msg 日志内容
     */
    public static void d(String tag, String msg) {
        // A call with exactly two strings binds here, not to the varargs format overload, so a '%'
        // in msg is logged literally. A literal null second argument is ambiguous with d(String,
        // Throwable) and does not compile.
        Log.d(getValidTag(tag), msg);
    }
    
    /**
     * 输出Debug级别日志
     * @param tag TAG
     * @param msg 日志内容
     * @param tr 异常
     */
    public static void d(String tag, String msg, Throwable tr) {
        Log.d(getValidTag(tag), msg, tr);
    }
    
    /**
     * 输出Debug级别日志（使用默认TAG）
     * @param msg 日志内容
     */
    public static void d(String msg) {
        Log.d(DEFAULT_TAG, msg);
    }
    
    /**
     * 输出Debug级别日志（使用默认TAG）
     * @param msg 日志内容
     * @param tr 异常
     */
    public static void d(String msg, Throwable tr) {
        Log.d(DEFAULT_TAG, msg, tr);
    }
    
    // ==================== Info Logs ====================
    /**
     * 输出Info级别日志
     * @param tag TAG
     * @param msg 日志内容
     */
    public static void i(String tag, String msg) {
        Log.i(getValidTag(tag), msg);
    }
    
    /**
     * 输出Info级别日志
     * @param tag TAG
     * @param msg 日志内容
     * @param tr 异常
     */
    public static void i(String tag, String msg, Throwable tr) {
        Log.i(getValidTag(tag), msg, tr);
    }
    
    /**
     * 输出Info级别日志（使用默认TAG）
     * @param msg 日志内容
     */
    public static void i(String msg) {
        Log.i(DEFAULT_TAG, msg);
    }
    
    /**
     * 输出Info级别日志（使用默认TAG）
     * @param msg 日志内容
     * @param tr 异常
     */
    public static void i(String msg, Throwable tr) {
        Log.i(DEFAULT_TAG, msg, tr);
    }
    
    // ==================== Warn Logs ====================
    /**
     * 输出Warn级别日志
     * @param tag TAG
     * @param msg 日志内容
     */
    public static void w(String tag, String msg) {
        Log.w(getValidTag(tag), msg);
    }
    
    /**
     * 输出Warn级别日志
     * @param tag TAG
     * @param msg 日志内容
     * @param tr 异常
     */
    public static void w(String tag, String msg, Throwable tr) {
        Log.w(getValidTag(tag), msg, tr);
    }
    
    /**
     * 输出Warn级别日志（使用默认TAG）
     * @param msg 日志内容
     */
    public static void w(String msg) {
        Log.w(DEFAULT_TAG, msg);
    }
    
    /**
     * 输出Warn级别日志（使用默认TAG）
     * @param msg 日志内容
     * @param tr 异常
     */
    public static void w(String msg, Throwable tr) {
        Log.w(DEFAULT_TAG, msg, tr);
    }
    
    // ==================== Error Logs ====================
    /**
     * 输出Error级别日志
     * @param tag TAG
     * @param msg 日志内容
     */
    public static void e(String tag, String msg) {
        Log.e(getValidTag(tag), msg);
    }
    
    /**
     * 输出Error级别日志
     * @param tag TAG
     * @param msg 日志内容
     * @param tr 异常
     */
    public static void e(String tag, String msg, Throwable tr) {
        Log.e(getValidTag(tag), msg, tr);
    }
    
    /**
     * 输出Error级别日志（使用默认TAG）
     * @param msg 日志内容
     */
    public static void e(String msg) {
        Log.e(DEFAULT_TAG, msg);
    }
    
    /**
     * 输出Error级别日志（使用默认TAG）
     * @param msg 日志内容
     * @param tr 异常
     */
    public static void e(String msg, Throwable tr) {
        Log.e(DEFAULT_TAG, msg, tr);
    }
    
    // ==================== 格式化日志方法 ====================
    /**
     * 格式化输出Debug日志
     * @param tag TAG
     * @param format 格式化字符串
     * @param args 参数
     */
    public static void d(String tag, String format, Object... args) {
        // String.format throws if the format and the args do not match, and that exception reaches
        // the caller. The same holds for the i, w and e format overloads.
        Log.d(getValidTag(tag), String.format(format, args));
    }
    
    /**
     * 格式化输出Info日志
     * @param tag TAG
     * @param format 格式化字符串
     * @param args 参数
     */
    public static void i(String tag, String format, Object... args) {
        Log.i(getValidTag(tag), String.format(format, args));
    }
    
    /**
     * 格式化输出Warn日志
     * @param tag TAG
     * @param format 格式化字符串
     * @param args 参数
     */
    public static void w(String tag, String format, Object... args) {
        Log.w(getValidTag(tag), String.format(format, args));
    }
    
    /**
     * 格式化输出Error日志
     * @param tag TAG
     * @param format 格式化字符串
     * @param args 参数
     */
    public static void e(String tag, String format, Object... args) {
        Log.e(getValidTag(tag), String.format(format, args));
    }
    
    // ==================== 便捷方法 ====================
    /**
     * 输出方法开始执行的日志
     * @param tag TAG
     * @param methodName 方法名
     */
    public static void method(String tag, String methodName) {
        Log.d(getValidTag(tag), "Method: " + methodName);
    }
    
    /**
     * 输出方法开始执行的日志（带参数）
     * @param tag TAG
     * @param methodName 方法名
     * @param params 参数
     */
    public static void method(String tag, String methodName, Object... params) {
        StringBuilder sb = new StringBuilder("Method: ").append(methodName);
        // A null or empty params array logs just the method name, the same as the two-argument
        // overload.
        if (params != null && params.length > 0) {
            sb.append(" - Params: ");
            for (int i = 0; i < params.length; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                // Each param is appended through String.valueOf, so null params print as "null".
                sb.append(params[i]);
            }
        }
        Log.d(getValidTag(tag), sb.toString());
    }
    
    /**
     * 输出JSON格式日志
     * @param tag TAG
     * @param json JSON字符串
     */
    public static void json(String tag, String json) {
        Log.d(getValidTag(tag), "JSON: " + json);
    }
    
    /**
     * 输出网络请求日志
     * @param tag TAG
     * @param url 请求URL
     * @param method 请求方法
     */
    public static void network(String tag, String url, String method) {
        Log.d(getValidTag(tag), String.format("Network: %s %s", method, url));
    }
    
    /**
     * 输出网络响应日志
     * @param tag TAG
     * @param url 请求URL
     * @param code 响应码
     * @param response 响应内容
     */
    public static void network(String tag, String url, int code, String response) {
        Log.d(getValidTag(tag), String.format("Network Response: %s - Code: %d - Response: %s", 
            url, code, response));
    }
    
    /**
     * 输出异常堆栈日志
     * @param tag TAG
     * @param message 消息
     * @param throwable 异常
     */
    public static void exception(String tag, String message, Throwable throwable) {
        Log.e(getValidTag(tag), "Exception: " + message, throwable);
    }
    
    /**
     * 输出性能监控日志
     * @param tag TAG
     * @param operation 操作名
     * @param startTime 开始时间（毫秒时间戳）
     */
    public static void performance(String tag, String operation, long startTime) {
        // startTime must come from System.currentTimeMillis(); a value from nanoTime or
        // elapsedRealtime gives a meaningless duration.
        long duration = System.currentTimeMillis() - startTime;
        Log.d(getValidTag(tag), String.format("Performance: %s took %dms", operation, duration));
    }
    
    /**
     * 输出内存使用日志
     * @param tag TAG
     * @param message 消息
     * @param beforeMemory 操作前内存（字节）
     * @param afterMemory 操作后内存（字节）
     */
    public static void memory(String tag, String message, long beforeMemory, long afterMemory) {
        // Inputs are bytes and are divided by 1024 here; a negative Diff means usage went down.
        // For example, 2097152 to 3145728 bytes logs 2048KB, 3072KB and Diff 1024KB.
        long used = afterMemory - beforeMemory;
        Log.d(getValidTag(tag), String.format("Memory: %s - Before: %dKB, After: %dKB, Diff: %dKB", 
            message, beforeMemory / 1024, afterMemory / 1024, used / 1024));
    }
    
    /**
     * 获取当前内存使用量（KB）
     * @return 内存使用量
     */
    public static long getCurrentMemory() {
        Runtime runtime = Runtime.getRuntime();
        // The result is already in KB, whereas memory() expects bytes.
        return (runtime.totalMemory() - runtime.freeMemory()) / 1024;
    }
    
    /**
     * 输出内存信息日志
     * @param tag TAG
     */
    public static void printMemory(String tag) {
        Runtime runtime = Runtime.getRuntime();
        long totalMemory = runtime.totalMemory() / 1024;
        long freeMemory = runtime.freeMemory() / 1024;
        long maxMemory = runtime.maxMemory() / 1024;
        // Used is computed from the truncated KB values, so it can differ by 1KB from (total -
        // free) / 1024.
        long usedMemory = totalMemory - freeMemory;
        
        Log.d(getValidTag(tag), String.format("Memory Info - Used: %dKB, Free: %dKB, Total: %dKB, Max: %dKB",
            usedMemory, freeMemory, totalMemory, maxMemory));
    }
}
