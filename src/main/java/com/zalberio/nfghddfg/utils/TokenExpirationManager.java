/*
 * Periodically checks whether the stored user access token is still accepted by the server, and
 * logs the user out when it is not. startMonitoring schedules checkTokenValidity on a
 * single-thread scheduler, first after five minutes and then every five minutes. Each check calls
 * the login-check request. A non-network error clears all tokens, stops monitoring and restarts
 * the splash activity as a new task. stopMonitoring shuts the scheduler down, so each later start
 * or interval change builds a fresh one. The isMonitoring flag, guarded by the synchronized
 * methods, stops one manager from scheduling twice.
 */
package com.zalberio.nfghddfg.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalberio.nfghddfg.base.BaseRepository;
import com.zalberio.nfghddfg.model.SzkjUserRespAPPVO;
import com.zalberio.nfghddfg.repository.PublicRepository;
import com.zalberio.nfghddfg.ui.activity.MFCSplashActivity;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Token过期监听管理器
 * 定时检查token是否过期，过期时自动登出并跳转到登录页面
 */
public class TokenExpirationManager {

    private static final String TAG = "TokenExpirationManager";

    // 写死的定时器时长：5分钟（300000毫秒）
    private static final int MONITOR_INTERVAL_MINUTES = 5; // 5分钟轮询一次

    /**
     * Cleared by release, so the next getInstance builds a new manager.
     */
    private static TokenExpirationManager instance;

    /**
     * Holds the application context, which outlives activities and is used later to start the
     * splash activity.
     */
    private final Context context;
    private final PublicRepository publicRepository;
    private ScheduledExecutorService scheduler;
    /**
     * Also used as the guard against scheduling a second repeating task on the same scheduler.
     */
    private boolean isMonitoring = false;

    public TokenExpirationManager(Context context) {
        this.context = context.getApplicationContext();
        this.publicRepository = new PublicRepository();
        createScheduler();
    }

    /**
     * 创建新的定时器线程池
     */
    private void createScheduler() {
        // A live scheduler is shut down before being replaced, so two schedulers never run side by
        // side from here.
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
        }
        // One thread, so checks never overlap each other.
        scheduler = Executors.newScheduledThreadPool(1);
    }

    /**
     * 获取单例实例
     */
    public static synchronized TokenExpirationManager getInstance(Context context) {
        // The context passed on later calls is ignored once the instance exists.
        if (instance == null) {
            instance = new TokenExpirationManager(context);
        }
        return instance;
    }

    /**
     * 开始监听token过期
     * 只在登录状态下开始监听
     */
    public synchronized void startMonitoring() {
        if (isMonitoring) {
            Log.d(TAG, "Token监听已在运行中");
            return;
        }

        // Without a token there is nothing to verify, and the flag stays false so a later call can
        // start monitoring.
        if (!TokenManager.hasUserAccessToken()) {
            Log.d(TAG, "没有token，跳过监听");
            return;
        }

        // 检查定时器是否已关闭
        if (scheduler == null || scheduler.isShutdown()) {
            // Needed because stopMonitoring shuts the scheduler down, and a shut-down executor
            // rejects new tasks.
            Log.d(TAG, "线程池已关闭，重新创建");
            createScheduler();
        }

        Log.d(TAG, "开始监听token过期");
        isMonitoring = true;

        // The initial delay is 5 minutes, so the first check runs 5 minutes after start, not
        // immediately.
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                checkTokenValidity();
            }
        }, 5, MONITOR_INTERVAL_MINUTES, TimeUnit.MINUTES);
    }

    /**
     * 停止监听token过期
     */
    public synchronized void stopMonitoring() {
        if (!isMonitoring) {
            return;
        }

        Log.d(TAG, "停止监听token过期");
        // Cleared before shutdown so that startMonitoring can schedule again on a recreated
        // scheduler.
        isMonitoring = false;
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
        }
    }

    /**
     * 检查token有效性
     */
    private void checkTokenValidity() {
        if (!TokenManager.hasUserAccessToken()) {
            Log.d(TAG, "没有token，停止监听");
            // Called from the scheduler's own thread. shutdown lets this run finish and stops
            // future runs.
            stopMonitoring();
            return;
        }

        // The request is asynchronous; its outcome arrives through the listener below.
        Log.d(TAG, "检查token有效性");

        // 使用PublicRepository检查token有效性
        publicRepository.checkLogin(Map.of("token", TokenManager.getUserAccessToken()),
                new BaseRepository.OnResponseListener<SzkjUserRespAPPVO>() {
                    @Override
                    public void onSuccess(SzkjUserRespAPPVO data) {
                        // A successful check changes nothing, so the repeating schedule simply
                        // continues.
                        Log.d(TAG, "Token验证成功，用户信息: " + (data != null ? data.getNickname() : "null"));
                        // token有效，继续监听
                    }

                    @Override
                    public void onError(int code, String message) {
                        Log.w(TAG, "Token验证失败: " + message);

                        // 检查是否是网络错误
                        if (NetworkUtils.isNetworkError(message)) {
                            // Network failures keep the token and the schedule, so the next period
                            // checks again.
                            Log.w(TAG, "网络错误，跳过token验证");
                            // 网络错误时不应该清除token，只是跳过本次检查
                            return;
                        }

                        Log.w(TAG, "Token已过期，清除token并跳转到登录页面");
                        // Any other error code or message is treated as an expired token.
                        handleTokenExpiration();
                    }
                });

        // 10秒后输出超时日志
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Logged 10 seconds after every check regardless of the result; it does not cancel
                // or change the pending request.
                Log.d(TAG, "Token验证超时，跳过本次检查");
            }
        }, 10000);
    }

    /**
     * 处理token过期
     */
    private void handleTokenExpiration() {
        // 清除所有token和用户状态
        TokenManager.clearAll();

        // 停止监听
        stopMonitoring();

        // 跳转到登录页面（SplashActivity）
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(context, MFCSplashActivity.class);
                    // NEW_TASK is required to start an activity from an application context.
                    // CLEAR_TASK removes the existing back stack so the user cannot return to
                    // logged-in screens.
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
     * 立即检查token有效性
     */
    public void checkTokenValidityImmediately() {
        // Returning early means an immediate check without a token leaves a running monitor alone,
        // whereas the periodic path would stop it.
        if (!TokenManager.hasUserAccessToken()) {
            Log.d(TAG, "没有token可检查");
            return;
        }

        Log.d(TAG, "立即检查token有效性");
        // Runs on the caller's thread rather than the scheduler.
        checkTokenValidity();
    }

    /**
     * 设置监听间隔
     *
     * @param minutes 监听间隔（分钟）
     */
    public synchronized void setMonitoringInterval(int minutes) {
        // Stopping shuts down the old scheduler, cancelling the previous period before the new one
        // starts.
        if (isMonitoring) {
            stopMonitoring();
        }

        // 检查定时器是否已关闭，如果是则重新创建
        if (scheduler == null || scheduler.isShutdown()) {
            createScheduler();
        }

        // minutes must be positive, because scheduleAtFixedRate rejects a zero or negative period
        // with IllegalArgumentException. Unlike startMonitoring, this path does not check for a
        // token first.
        Log.d(TAG, "设置监听间隔为 " + minutes + " 分钟");

        // 重新开始监听
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                checkTokenValidity();
            }
        }, minutes, minutes, TimeUnit.MINUTES);
        // Set after scheduling, so a rejected period leaves the flag false.
        isMonitoring = true;
    }

    /**
     * 获取是否正在监听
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
            // Any check still running is interrupted, not just prevented from repeating.
            scheduler.shutdownNow();
        }
        if (instance != null) {
            // Clearing the singleton lets getInstance create a new manager with a fresh scheduler.
            instance = null;
        }
    }
}
