/*
 * Stores the user's access and refresh tokens as strings in the default MMKV instance. init must
 * run first: until then kv is null, setters and clears do nothing, and getters return an empty
 * string.
 */
package com.zalberio.nfghddfg.utils;

import android.content.Context;

import com.tencent.mmkv.MMKV;

public class MMKVManager {
    /**
     * Shared by all the static methods and set only by init, which rebinds it to the default
     * instance each time it is called.
     */
    private static MMKV kv;
    
    // 用户凭证相关 key
    private static final String USER_ACCESS_TOKEN_KEY = "userAccessToken";
    private static final String USER_REFRESH_TOKEN_KEY = "userRefreshToken";

    // 初始化 MMKV
    public static void init(Context context) {
        MMKV.initialize(context);
        kv = MMKV.defaultMMKV();
    }
    
    // ==================== 用户凭证相关方法 ====================
    
    /**
     * 设置用户访问令牌
     * @param accessToken 用户访问令牌
     */
    public static void setUserAccessToken(String accessToken) {
        if (kv != null) {
            kv.encode(USER_ACCESS_TOKEN_KEY, accessToken);
        }
    }
    
    /**
     * 获取用户访问令牌
     * @return 用户访问令牌，如果不存在则返回空字符串
     */
    public static String getUserAccessToken() {
        if (kv != null) {
            // An empty string comes back both for a missing key and before init, so callers cannot
            // tell these two cases apart.
            return kv.decodeString(USER_ACCESS_TOKEN_KEY, "");
        }
        return "";
    }
    
    /**
     * 清除用户访问令牌
     */
    public static void clearUserAccessToken() {
        if (kv != null) {
            kv.removeValueForKey(USER_ACCESS_TOKEN_KEY);
        }
    }
    
    // ==================== 用户刷新令牌相关方法 ====================
    
    /**
     * 设置用户刷新令牌
     * @param refreshToken 用户刷新令牌
     */
    public static void setUserRefreshToken(String refreshToken) {
        if (kv != null) {
            // Uses its own key, so setting or clearing the refresh token leaves the access token
            // in place.
            kv.encode(USER_REFRESH_TOKEN_KEY, refreshToken);
        }
    }
    
    /**
     * 获取用户刷新令牌
     * @return 用户刷新令牌，如果不存在则返回空字符串
     */
    public static String getUserRefreshToken() {
        if (kv != null) {
            return kv.decodeString(USER_REFRESH_TOKEN_KEY, "");
        }
        return "";
    }
    
    /**
     * 清除用户刷新令牌
     */
    public static void clearUserRefreshToken() {
        if (kv != null) {
            kv.removeValueForKey(USER_REFRESH_TOKEN_KEY);
        }
    }
}
