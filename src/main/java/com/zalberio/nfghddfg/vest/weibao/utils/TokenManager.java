/*
 * Static facade over MMKVManager for the access and refresh tokens, which TokenExpirationManager
 * uses to test, read and clear them.
 */
package com.zalberio.nfghddfg.vest.weibao.utils;

/**
 * Token管理工具类
 * 用于管理Token的存储和检查
 */
public class TokenManager {
    
    /**
     * 设置Token
     */
    public static void setUserAccessToken(String token) {
        MMKVManager.setUserAccessToken(token);
    }
    
    /**
     * 获取Token
     */
    public static String getUserAccessToken() {
        return MMKVManager.getUserAccessToken();
    }
    
    /**
     * 清除Token
     */
    public static void clearUserAccessToken() {
        // Clearing the access token also clears the cached user info, so no stale profile outlives
        // a logout or expiry; clearUserRefreshToken does not do this.
        MMKVManager.clearUserAccessToken();
        // 同时清除用户信息缓存
        UserInfoManager.Companion.getInstance().clearCachedUserInfo();
    }
    
    /**
     * 检查Token是否存在
     */
    public static boolean hasUserAccessToken() {
        String token = MMKVManager.getUserAccessToken();
        // An empty string counts as no token, the same as null.
        return token != null && !token.isEmpty();
    }
    
    /**
     * 设置刷新Token（refresh token）
     */
    public static void setUserRefreshToken(String refreshToken) {
        MMKVManager.setUserRefreshToken(refreshToken);
    }
    
    /**
     * 获取刷新Token
     */
    public static String getUserRefreshToken() {
        return MMKVManager.getUserRefreshToken();
    }
    
    /**
     * 清除刷新Token
     */
    public static void clearUserRefreshToken() {
        MMKVManager.clearUserRefreshToken();
    }
    
}
