/*
 * Periodically checks the stored access token against the server. When the check fails with a
 * non-network error, it clears both tokens and restarts the app at the splash screen.
 * startMonitoring schedules checkTokenValidity on a single-thread scheduler. stopMonitoring shuts
 * that scheduler down, and the next start or setMonitoringInterval builds a new one. The
 * isMonitoring flag prevents double scheduling, and all state lives on the one instance handed out
 * by getInstance.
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
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Token过期监听管理器
 * 专门负责监听token过期状态，当token过期时自动跳转到启动页重新登录
 */
public class TokenExpirationManager {
    
    private static final String TAG = "TokenExpirationManager";
    private static TokenExpirationManager instance;
    
    private ScheduledExecutorService scheduler;
    private final Context context;
    private final PublicRepository publicRepository;
    /**
     * Set true only after a periodic task is scheduled and false when monitoring stops.
     */
    private boolean isMonitoring = false;
    
    /**
     * 构造函数，初始化定时任务执行器
     * @param context 上下文
     */
    public TokenExpirationManager(Context context) {
        // Only the application context is kept, so the instance can outlive activities and still
        // start the splash activity itself.
        this.context = context.getApplicationContext();
        this.publicRepository = new PublicRepository();
        createScheduler();
    }

    /**
     * 创建或重新创建定时任务执行器
     */
    private void createScheduler() {
        // 如果已存在且未关闭，先关闭
        if (scheduler != null && !scheduler.isShutdown()) {
            // A live executor is shut down before being replaced so its thread can end; periodic
            // tasks on it stop by default on shutdown.
            scheduler.shutdown();
        }
        // 创建新的执行器
        scheduler = Executors.newScheduledThreadPool(1);
    }
    
    /**
     * 获取单例实例
     * @param context 上下文
     * @return TokenExpirationManager实例
     */
    public static synchronized TokenExpirationManager getInstance(Context context) {
        // The context matters only on the first call; later calls return the existing instance
        // whatever they pass, until release clears it.
        if (instance == null) {
            instance = new TokenExpirationManager(context);
        }
        return instance;
    }
    
    /**
     * 开始监听token过期
     * 每5分钟检查一次token有效性，5分钟间隔
     */
    public synchronized void startMonitoring() {
        if (isMonitoring) {
            Log.d(TAG, "Token监听已在运行中");
            return;
        }
        
        // 检查是否有token
        if (!TokenManager.hasUserAccessToken()) {
            // Without a token nothing is scheduled and isMonitoring stays false, so a later call
            // after login can still start monitoring.
            Log.d(TAG, "没有token，跳过监听");
            return;
        }
        
        // 检查scheduler是否已关闭，如果关闭则重新创建
        if (scheduler == null || scheduler.isShutdown()) {
            // stopMonitoring shuts the executor down permanently, so a restart needs a fresh one.
            Log.d(TAG, "线程池已关闭，重新创建");
            createScheduler();
        }
        
        Log.d(TAG, "开始监听token过期");
        // The first check runs 5 minutes after starting, not immediately;
        // checkTokenValidityImmediately gives an instant check.
        isMonitoring = true;
        
        // 每5分钟检查一次token有效性
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                checkTokenValidity();
            }
        }, 5, 5, TimeUnit.MINUTES);
    }
    
    /**
     * 停止监听token过期
     */
    public synchronized void stopMonitoring() {
        if (!isMonitoring) {
            return;
        }
        
        Log.d(TAG, "停止监听token过期");
        isMonitoring = false;
        
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
        }
    }
    
    /**
     * 检查token有效性
     * 调用API接口验证token是否有效，无效时自动跳转
     */
    private void checkTokenValidity() {
        // Runs on the scheduler thread, so a token removed elsewhere ends monitoring on the next
        // tick.
        if (!TokenManager.hasUserAccessToken()) {
            Log.d(TAG, "没有token，停止监听");
            stopMonitoring();
            return;
        }
        
        Log.d(TAG, "检查token有效性");
        
        // 调用token验证接口
        publicRepository.checkLogin(Map.of("token", TokenManager.getUserAccessToken()), new BaseRepository.OnResponseListener<SzkjUserRespAPPVO>() {
            @Override
            public void onSuccess(SzkjUserRespAPPVO szkjUserRespAPPVO) {
                Log.d(TAG, "Token验证成功，用户信息: " + 
                    (szkjUserRespAPPVO != null ? szkjUserRespAPPVO.getNickname() : "null"));
            }
            
            @Override
            public void onError(int errorCode, String errorMessage) {
                // Only failures that NetworkUtils.isNetworkError classifies as network errors keep
                // the token; any other error, including a server rejection, is handled as expiry.
                Log.w(TAG, "Token验证失败: " + errorMessage);
                
                // 检查是否是网络错误，网络错误不清除token
                if (NetworkUtils.isNetworkError(errorMessage)) {
                    Log.w(TAG, "网络错误，跳过token验证");
                } else {
                    Log.w(TAG, "Token已过期，清除token并跳转到登录页面");
                    handleTokenExpiration();
                }
            }
        });
        
        // 10秒后记录超时日志
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // This delayed task only logs; it neither cancels the request nor stops a later
                // callback from acting.
                Log.d(TAG, "Token验证超时，跳过本次检查");
            }
        }, 10000);
    }
    
    /**
     * 处理token过期
     */
    private void handleTokenExpiration() {
        // 清除token
        TokenManager.clearUserAccessToken();
        // Both tokens are cleared before the splash screen starts, so hasUserAccessToken is
        // already false there and any pending tick stops itself.
        TokenManager.clearUserRefreshToken();
        
        // 停止监听
        stopMonitoring();
        
        // 在主线程中跳转到登录页面
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // 跳转到SplashActivity，让它重新触发登录
                    Intent intent = new Intent(context, QZSplashActivity.class);
                    // NEW_TASK is required when starting from the application context; CLEAR_TASK
                    // removes existing activities so the user cannot navigate back into screens
                    // that used the old token.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                    
                    Log.i(TAG, "已跳转到SplashActivity重新登录");
                } catch (Exception e) {
                    Log.e(TAG, "跳转到登录页面失败: " + e.getMessage(), e);
                }
            }
        });
    }
    
    /**
     * 手动检查token有效性
     * 用于立即检查token状态
     */
    public void checkTokenValidityImmediately() {
        if (!TokenManager.hasUserAccessToken()) {
            Log.d(TAG, "没有token可检查");
            return;
        }
        
        // Runs the check on the calling thread instead of the scheduler; the result goes through
        // the same success and error handling.
        Log.d(TAG, "立即检查token有效性");
        checkTokenValidity();
    }
    
    /**
     * 设置监听间隔
     * @param intervalMinutes 间隔分钟数
     */
    public synchronized void setMonitoringInterval(int intervalMinutes) {
        if (isMonitoring) {
            // Stopping shuts the current executor down, so the new task never runs alongside the
            // old one.
            stopMonitoring();
        }
        
        // 确保scheduler已创建
        if (scheduler == null || scheduler.isShutdown()) {
            createScheduler();
        }
        
        // Unlike startMonitoring, this schedules even with no stored token; the first tick then
        // finds none and stops. A zero or negative interval makes scheduleAtFixedRate throw
        // IllegalArgumentException, leaving isMonitoring false.
        Log.d(TAG, "设置监听间隔为 " + intervalMinutes + " 分钟");
        
        // 重新启动监听
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                checkTokenValidity();
            }
        }, intervalMinutes, intervalMinutes, TimeUnit.MINUTES);
        
        isMonitoring = true;
    }
    
    /**
     * 获取监听状态
     * @return true表示正在监听，false表示未监听
     */
    public boolean isMonitoring() {
        return isMonitoring;
    }
    
    /**
     * 释放资源
     */
    public void release() {
        stopMonitoring();
        if (scheduler != null && !scheduler.isShutdown()) {
            // shutdownNow also interrupts a check in progress; after the singleton is cleared,
            // getInstance builds a new manager.
            scheduler.shutdownNow();
        }
        if (instance != null) {
            instance = null;
        }
    }
}
