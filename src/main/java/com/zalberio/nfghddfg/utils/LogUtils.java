/*
 * Wraps android.util.Log so that every call passes through one DEBUG switch and one tag rule.
 * Calls that take a tag run it through getValidTag, which replaces a null or empty tag with
 * DEFAULT_TAG and cuts longer tags to 23 characters; calls without a tag log under DEFAULT_TAG
 * directly. Besides the five levels, helpers turn method calls, JSON, network lines, timings and
 * heap figures into debug or error lines.
 */
package com.zalberio.nfghddfg.utils;

import android.util.Log;

/**
 * 日志工具类
 * 提供统一的日志输出接口，支持不同级别的日志输出
 */
public class LogUtils {
    
    // 默认TAG长度限制（Android要求TAG长度不超过23个字符）
    private static final int MAX_TAG_LENGTH = 23;
    
    // 默认TAG
    private static final String DEFAULT_TAG = "DreamYouth";
    
    // 是否启用调试日志
    public static final boolean DEBUG = true;
    
    /**
     * 获取有效的TAG
     * @param tag 原始TAG
     * @return 处理后的TAG
     */
    private static String getValidTag(String tag) {
        // Null and empty both fall back to DEFAULT_TAG, so a caller passing an unset tag still
        // gets a usable one.
        if (tag == null || tag.isEmpty()) {
            return DEFAULT_TAG;
        }
        
        // 如果TAG长度超过限制，截取前面的部分
        if (tag.length() > MAX_TAG_LENGTH) {
            // Keeps the first 23 characters: a 30-character tag loses its last 7, and a tag of
            // exactly 23 is returned as it is.
            return tag.substring(0, MAX_TAG_LENGTH);
        }
        
        return tag;
    }
    
    /**
     * 获取类名作为TAG
     * @param clazz 类
     * @return 处理后的TAG
     */
    public static String getTag(Class<?> clazz) {
        // getSimpleName is empty for anonymous classes, so those classes log under DEFAULT_TAG.
        return getValidTag(clazz.getSimpleName());
    }
    
    /**
     * 获取对象类名作为TAG
     * @param object 对象
     * @return 处理后的TAG
     */
    public static String getTag(Object object) {
        // object must be non-null, because getClass is called on it directly.
        return getValidTag(object.getClass().getSimpleName());
    }
    
    // ==================== 基础日志方法 ====================
    
    /**
     * 详细日志（VERBOSE）
     */
    public static void v(String tag, String message) {
        // Every method in this class returns without logging when DEBUG is false; because DEBUG is
        // final and true, all calls currently log.
        if (DEBUG) {
            Log.v(getValidTag(tag), message);
        }
    }
    
    public static void v(String tag, String message, Throwable throwable) {
        if (DEBUG) {
            Log.v(getValidTag(tag), message, throwable);
        }
    }
    
    public static void v(String message) {
        if (DEBUG) {
            // The message-only overloads skip getValidTag and use DEFAULT_TAG as it is.
            Log.v(DEFAULT_TAG, message);
        }
    }
    
    public static void v(String message, Throwable throwable) {
        if (DEBUG) {
            Log.v(DEFAULT_TAG, message, throwable);
        }
    }
    
    /**
     * 调试日志（DEBUG）
     */
    public static void d(String tag, String message) {
        if (DEBUG) {
            // A call with two Strings picks this overload over the varargs d(tag, format, args)
            // below, because Java prefers a fixed-arity match, so the message never goes through
            // String.format.
            Log.d(getValidTag(tag), message);
        }
    }
    
    public static void d(String tag, String message, Throwable throwable) {
        if (DEBUG) {
            // A Throwable as third argument likewise picks this overload, so its stack trace is
            // logged and not formatted into the text.
            Log.d(getValidTag(tag), message, throwable);
        }
    }
    
    public static void d(String message) {
        if (DEBUG) {
            Log.d(DEFAULT_TAG, message);
        }
    }
    
    public static void d(String message, Throwable throwable) {
        if (DEBUG) {
            Log.d(DEFAULT_TAG, message, throwable);
        }
    }

    /**
     * 信息日志（INFO）
     */
    public static void i(String tag, String message) {
        if (DEBUG) {
            Log.i(getValidTag(tag), message);
        }
    }
    
    public static void i(String tag, String message, Throwable throwable) {
        if (DEBUG) {
            Log.i(getValidTag(tag), message, throwable);
        }
    }
    
    public static void i(String message) {
        if (DEBUG) {
            Log.i(DEFAULT_TAG, message);
        }
    }
    
    public static void i(String message, Throwable throwable) {
        if (DEBUG) {
            Log.i(DEFAULT_TAG, message, throwable);
        }
    }
    
    /**
     * 警告日志（WARN）
     */
    public static void w(String tag, String message) {
        if (DEBUG) {
            Log.w(getValidTag(tag), message);
        }
    }

    public static void w(String tag, String message, Throwable throwable) {
        if (DEBUG) {
            Log.w(getValidTag(tag), message, throwable);
        }
    }

    public static void w(String message) {
        if (DEBUG) {
            Log.w(DEFAULT_TAG, message);
        }
    }

    public static void w(String message, Throwable throwable) {
        if (DEBUG) {
            Log.w(DEFAULT_TAG, message, throwable);
        }
    }
    
    /**
     * 错误日志（ERROR）
     */
    public static void e(String tag, String message) {
        if (DEBUG) {
            Log.e(getValidTag(tag), message);
        }
    }

    public static void e(String tag, String message, Throwable throwable) {
        if (DEBUG) {
            Log.e(getValidTag(tag), message, throwable);
        }
    }

    public static void e(String message) {
        if (DEBUG) {
            Log.e(DEFAULT_TAG, message);
        }
    }
    
    public static void e(String message, Throwable throwable) {
        if (DEBUG) {
            Log.e(DEFAULT_TAG, message, throwable);
        }
    }
    
    /**
     * 格式化消息的日志方法
     */
    public static void d(String tag, String format, Object... args) {
        if (DEBUG) {
            // Reached only with at least one extra argument that is not a lone Throwable; a format
            // that does not match the arguments throws from String.format to the caller.
            Log.d(getValidTag(tag), String.format(format, args));
        }
    }
    
    public static void i(String tag, String format, Object... args) {
        if (DEBUG) {
            Log.i(getValidTag(tag), String.format(format, args));
        }
    }
    
    public static void w(String tag, String format, Object... args) {
        if (DEBUG) {
            Log.w(getValidTag(tag), String.format(format, args));
        }
    }
    
    public static void e(String tag, String format, Object... args) {
        if (DEBUG) {
            Log.e(getValidTag(tag), String.format(format, args));
        }
    }
    
    /**
     * 方法调用日志
     */
    public static void method(String tag, String methodName) {
        if (DEBUG) {
            Log.d(getValidTag(tag), "Method: " + methodName);
        }
    }
    
    public static void method(String tag, String methodName, Object... params) {
        if (DEBUG) {
            // Builds text such as "Method: load - Params: 1, null"; StringBuilder.append prints a
            // null param as null, and with no params only the method name is left.
            StringBuilder sb = new StringBuilder("Method: ").append(methodName);
            if (params != null && params.length > 0) {
                sb.append(" - Params: ");
                for (int i = 0; i < params.length; i++) {
                    if (i > 0) sb.append(", ");
                    sb.append(params[i]);
                }
            }
            Log.d(getValidTag(tag), sb.toString());
        }
    }
    
    /**
     * JSON格式日志
     */
    public static void json(String tag, String json) {
        if (DEBUG) {
            Log.d(getValidTag(tag), "JSON: " + json);
        }
    }
    
    /**
     * 网络请求日志
     */
    public static void network(String tag, String url, String method) {
        if (DEBUG) {
            // The method comes before the URL, as in "Network: GET /users".
            Log.d(getValidTag(tag), String.format("Network: %s %s", method, url));
        }
    }
    
    public static void network(String tag, String url, int responseCode, String response) {
        if (DEBUG) {
            Log.d(getValidTag(tag), String.format("Network Response: %s - Code: %d - Response: %s", 
                url, responseCode, response));
        }
    }
    
    /**
     * 异常日志
     */
    public static void exception(String tag, String message, Throwable throwable) {
        if (DEBUG) {
            // Always logs at error level with an "Exception: " prefix and attaches the stack
            // trace.
            Log.e(getValidTag(tag), "Exception: " + message, throwable);
        }
    }
    
    /**
     * 性能日志（输出从开始时间到现在的耗时）
     */
    public static void performance(String tag, String operation, long startTimeMs) {
        if (DEBUG) {
            // startTimeMs must come from System.currentTimeMillis for the difference to mean
            // elapsed time; a start of 1000 read at 1250 logs 250ms.
            long elapsed = System.currentTimeMillis() - startTimeMs;
            Log.d(getValidTag(tag), String.format("Performance: %s took %dms", operation, elapsed));
        }
    }
    
    /**
     * 内存使用日志（传入字节数，输出KB）
     */
    public static void memory(String tag, String operation, long beforeBytes, long afterBytes) {
        if (DEBUG) {
            // Each figure is divided on its own, and the diff is taken from the bytes before
            // dividing: before 1000 and after 2100 log 0KB, 2KB and a diff of 1KB, not 2.
            Log.d(getValidTag(tag), String.format("Memory: %s - Before: %dKB, After: %dKB, Diff: %dKB", 
                operation, beforeBytes / 1024, afterBytes / 1024, (afterBytes - beforeBytes) / 1024));
        }
    }
    
    /**
     * 获取当前内存使用情况
     */
    public static long getCurrentMemory() {
        Runtime runtime = Runtime.getRuntime();
        // Not gated by DEBUG; the subtraction is done before the division into KB.
        return (runtime.totalMemory() - runtime.freeMemory()) / 1024; // KB
    }
    
    /**
     * 打印内存使用情况
     */
    public static void printMemory(String tag) {
        if (DEBUG) {
            Runtime runtime = Runtime.getRuntime();
            long total = runtime.totalMemory() / 1024; // KB
            long free = runtime.freeMemory() / 1024; // KB
            long max = runtime.maxMemory() / 1024; // KB
            // Here used comes from values already divided into KB, so it can differ by one from
            // getCurrentMemory for the same heap state.
            long used = total - free;
            
            Log.d(getValidTag(tag), String.format("Memory Info - Used: %dKB, Free: %dKB, Total: %dKB, Max: %dKB", 
                used, free, total, max));
        }
    }
    
}
