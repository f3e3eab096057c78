/*
 * Validates the stored access token through a login-check call and, when the check fails for a
 * reason other than a network error, moves to the refresh path. Unless a refresh is already in
 * progress, that path ends by clearing both tokens and restarting at the splash screen in a new,
 * cleared task. Callers get a process-wide instance through getInstance. All paths share the
 * isRefreshing flag, which makes checkAndRefreshToken and refreshToken return early while it is
 * set. checkTokenValidityImmediately only adds a token-presence guard before delegating to
 * checkAndRefreshToken.
 */
package com.zalberio.nfghddfg.vest.weibao.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO;
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QZSplashActivity;

import java.util.Map;

/**
 * Token刷新管理器
 * 负责检测token有效性和处理token刷新
 */
public class TokenRefreshManager {
    
    private static final String TAG = "TokenRefreshManager";
    
    /**
     * The single shared instance, created on the first getInstance call and kept in a static field
     * from then on.
     */
    private static TokenRefreshManager instance;
    private final Context context;
    private final PublicRepository publicRepository;
    private boolean isRefreshing = false;
    
    public TokenRefreshManager(Context context) {
        // The application context is held instead of the passed one so the singleton does not
        // retain an Activity. handleTokenExpired starts the splash screen from this context, which
        // is why it needs the NEW_TASK flag.
        this.context = context.getApplicationContext();
        this.publicRepository = new PublicRepository();
    }
    
    /**
     * Synchronized so two threads calling at once cannot build two instances; the context from the
     * first call is the one kept, and later arguments are ignored.
     */
    public static synchronized TokenRefreshManager getInstance(Context context) {
        if (instance == null) {
            instance = new TokenRefreshManager(context);
        }
        return instance;
    }
    
    /**
     * 检查并刷新token（如果需要）
     * 使用checkLogin接口判断token有效性
     */
    public void checkAndRefreshToken() {
        if (isRefreshing) {
            Log.d(TAG, "Token正在刷新中，跳过本次检查");
            return;
        }
        
        if (!TokenManager.hasUserAccessToken()) {
            Log.d(TAG, "没有token，无需刷新");
            return;
        }
        
        Log.d(TAG, "开始检查token有效性");
        
        // 使用checkLogin接口验证token有效性
        publicRepository.checkLogin(Map.of("token", TokenManager.getUserAccessToken()), new BaseRepository.OnResponseListener<SzkjUserRespAPPVO>() {
            @Override
            public void onSuccess(SzkjUserRespAPPVO userInfo) {
                // A successful check means the token is still accepted, so nothing happens beyond
                // logging and clearing the flag.
                Log.d(TAG, "Token验证成功，用户信息: " + (userInfo != null ? userInfo.getNickname() : "null"));
                isRefreshing = false;
            }
            
            @Override
            public void onError(int code, String message) {
                Log.w(TAG, "Token验证失败: " + message);
                // The flag is cleared before branching so that refreshToken's own isRefreshing
                // guard does not reject the call that follows.
                isRefreshing = false;
                
                // 检查是否是网络错误
                if (NetworkUtils.isNetworkError(message)) {
                    Log.w(TAG, "网络错误，跳过token验证");
                    return;
                }
                
                // 如果token无效，尝试刷新
                refreshToken();
            }
        });
    }
    
    /**
     * 刷新token（预留接口）
     * TODO: 实现具体的token刷新逻辑
     */
    private void refreshToken() {
        if (isRefreshing) {
            Log.d(TAG, "Token正在刷新中，跳过本次刷新");
            return;
        }
        
        // A missing or empty refresh token skips the delayed step and goes straight to expiry
        // handling.
        String refreshToken = TokenManager.getUserRefreshToken();
        if (refreshToken == null || refreshToken.isEmpty()) {
            Log.w(TAG, "没有刷新token，需要重新登录");
            handleTokenExpired();
            return;
        }
        
        Log.d(TAG, "开始刷新token");
        // Set before the delayed task is posted, so any check arriving during the one-second wait
        // returns early at either guard.
        isRefreshing = true;
        
        // TODO: 调用token刷新接口
        // 暂时模拟刷新过程
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // 模拟刷新失败，因为没有真实的刷新接口
            Log.w(TAG, "Token刷新接口未实现，需要重新登录");
            // Cleared before handleTokenExpired so later checks are not blocked once the user has
            // a new token.
            isRefreshing = false;
            handleTokenExpired();
        }, 1000);
    }
    
    /**
     * 处理token过期
     */
    private void handleTokenExpired() {
        Log.w(TAG, "Token已过期，清除token并跳转到登录页面");
        
        // 清除token
        TokenManager.clearUserAccessToken();
        // Both tokens are cleared before navigation, so hasUserAccessToken reports false and the
        // check methods return early until a new token is stored.
        TokenManager.clearUserRefreshToken();
        
        // 在主线程中执行跳转
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Intent intent = new Intent(context, QZSplashActivity.class);
                // NEW_TASK is required to start an activity from an application context, and
                // CLEAR_TASK drops the existing back stack so earlier screens cannot be returned
                // to.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
                Log.i(TAG, "已跳转到SplashActivity重新登录");
            } catch (Exception e) {
                // A failure to start the activity is only logged; the tokens stay cleared.
                Log.e(TAG, "跳转到登录页面失败: " + e.getMessage(), e);
            }
        });
    }
    
    /**
     * 立即检查token有效性
     * 用于某些需要立即验证token的场景
     */
    public void checkTokenValidityImmediately() {
        // Same presence check as inside checkAndRefreshToken, but it returns before that method
        // runs; the in-progress guard still applies inside the delegated call.
        if (!TokenManager.hasUserAccessToken()) {
            Log.d(TAG, "没有token可检查");
            return;
        }
        
        Log.d(TAG, "立即检查token有效性");
        checkAndRefreshToken();
    }
}
