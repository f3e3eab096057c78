/*
 * Stores the user's access and refresh tokens in the default MMKV instance. init must run first.
 * Before it does, every setter does nothing and every getter returns an empty string.
 */
package com.zalberio.nfghddfg.vest.weibao.utils;

import android.content.Context;

import com.tencent.mmkv.MMKV;

/**
 * MMKV管理器
 * 负责管理MMKV实例，提供统一的key-value存储接口
 * 特别是管理用户accessToken和refreshToken
 */
public class MMKVManager {

    /**
     * Null until init runs; every accessor checks it instead of failing.
     */
    private static MMKV kv;
    
    // 定义 key
    private static final String USER_ACCESS_TOKEN_KEY = "userAccessToken";
    private static final String USER_REFRESH_TOKEN_KEY = "userRefreshToken";
    
    /**
     * 初始化 MMKV
     */
    public static void init(Context context) {
        // 1. 初始化 MMKV
        MMKV.initialize(context);

        // 2. 默认实例
        kv = MMKV.defaultMMKV();
    }

    public static void setUserAccessToken(String userAccessToken){

        if (kv != null) {
            kv.encode(USER_ACCESS_TOKEN_KEY,userAccessToken);
        }
    }

    public static String getUserAccessToken(){
        String accessToken = "";
        if (kv != null) {
            // A missing key also yields "", so callers cannot distinguish "never set" from "not
            // initialized".
            accessToken = kv.decodeString(USER_ACCESS_TOKEN_KEY,"");
        }
        return accessToken;
    }


    /**
     * Removes the key, so the next read returns the "" default.
     */
    public static void clearUserAccessToken(){
        if (kv != null) {
            kv.removeValueForKey(USER_ACCESS_TOKEN_KEY);
        }
    }


    public static void setUserRefreshToken(String userRefreshToken){
        if (kv != null) {
            kv.encode(USER_REFRESH_TOKEN_KEY,userRefreshToken);
        }
    }

    public static String getUserRefreshToken(){
        String refreshToken = "";
        if (kv != null) {
            refreshToken = kv.decodeString(USER_REFRESH_TOKEN_KEY,"");
        }
        return refreshToken;
    }

    public static void clearUserRefreshToken(){
        if (kv != null) {
            kv.removeValueForKey(USER_REFRESH_TOKEN_KEY);
        }
    }

}
