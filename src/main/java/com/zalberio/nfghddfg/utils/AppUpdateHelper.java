/*
 * Wraps one NewAppUpdateManager in a lazily created, process-wide helper and passes update checks
 * through to it. Each checkUpdate call replaces the manager's listener and then starts the check,
 * so only the most recent caller's callbacks fire. The no-argument form logs every event and opens
 * the manager's update dialog itself when an update is found. The listener form logs each event
 * and relays it to the caller without showing a dialog. release tears down the manager and clears
 * the shared instance, so the next getInstance builds a fresh helper.
 */
package com.zalberio.nfghddfg.utils;

import android.content.Context;

import com.zalberio.nfghddfg.model.SzkjAppRenewRespVO;

import java.io.File;

/**
 * 应用更新助手 - 简化版的更新检查工具
 * 封装更新检查，并在有更新时显示更新对话框
 */
public class AppUpdateHelper {
    
    private static final String TAG = "AppUpdateHelper";
    
    /**
     * Shared instance, created lazily by getInstance and set back to null by release.
     */
    private static AppUpdateHelper instance;
    /**
     * Holds the application context rather than the caller's, so the long-lived singleton does not
     * retain a passed-in Activity.
     */
    private Context context;
    private NewAppUpdateManager updateManager;
    
    private AppUpdateHelper(Context context) {
        this.context = context.getApplicationContext();
        // The manager receives the context exactly as passed in, not the application context
        // stored just above.
        this.updateManager = new NewAppUpdateManager(context);
    }
    
    /**
     * Double-checked creation: the unlocked null test skips the lock once an instance exists, and
     * the second test inside the lock stops two racing threads from each building one. Only the
     * first caller's context is used; contexts passed on later calls are ignored.
     */
    public static AppUpdateHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (AppUpdateHelper.class) {
                if (instance == null) {
                    instance = new AppUpdateHelper(context);
                }
            }
        }
        return instance;
    }
    
    /**
     * 检查更新 - 主要接口
     */
    public void checkUpdate() {
        LogUtils.d(TAG, "开始检查应用更新");
        
        // Installing the listener overwrites any listener left by an earlier check, so it has to
        // happen before updateManager.checkUpdate starts the request.
        updateManager.setOnUpdateListener(new NewAppUpdateManager.OnUpdateListener() {
            @Override
            public void onUpdateAvailable(SzkjAppRenewRespVO updateInfo) {
                LogUtils.d(TAG, "检测到可用更新: " + updateInfo.toString());
                // 默认显示更新对话框
                updateManager.showUpdateDialog(updateInfo);
            }
            
            @Override
            public void onNoUpdate() {
                LogUtils.d(TAG, "无可用更新");
            }
            
            @Override
            public void onUpdateError(String error) {
                LogUtils.e(TAG, "检查更新失败: " + error);
            }
            
            @Override
            public void onDownloadComplete(File apkFile) {
                LogUtils.d(TAG, "下载完成: " + apkFile.getAbsolutePath());
            }
            
            @Override
            public void onDownloadError(String error) {
                LogUtils.e(TAG, "下载失败: " + error);
            }
            
            @Override
            public void onInstallComplete() {
                LogUtils.d(TAG, "安装启动成功");
            }
            
            @Override
            public void onInstallError(String error) {
                LogUtils.e(TAG, "安装失败: " + error);
            }
        });
        
        updateManager.checkUpdate();
    }
    
    /**
     * 带回调的检查更新
     */
    public void checkUpdate(OnUpdateCheckListener listener) {
        LogUtils.d(TAG, "开始检查应用更新（带回调）");
        
        // listener may be null, in which case every callback only logs. Unlike the no-argument
        // form, no dialog is opened here, so the caller decides whether to call showUpdateDialog.
        updateManager.setOnUpdateListener(new NewAppUpdateManager.OnUpdateListener() {
            @Override
            public void onUpdateAvailable(SzkjAppRenewRespVO updateInfo) {
                LogUtils.d(TAG, "检测到可用更新: " + updateInfo.toString());
                if (listener != null) {
                    listener.onUpdateAvailable(updateInfo);
                }
            }
            
            @Override
            public void onNoUpdate() {
                LogUtils.d(TAG, "无可用更新");
                if (listener != null) {
                    listener.onNoUpdate();
                }
            }
            
            @Override
            public void onUpdateError(String error) {
                LogUtils.e(TAG, "检查更新失败: " + error);
                if (listener != null) {
                    listener.onUpdateError(error);
                }
            }
            
            @Override
            public void onDownloadComplete(File apkFile) {
                LogUtils.d(TAG, "下载完成: " + apkFile.getAbsolutePath());
                if (listener != null) {
                    listener.onDownloadComplete(apkFile);
                }
            }
            
            @Override
            public void onDownloadError(String error) {
                LogUtils.e(TAG, "下载失败: " + error);
                if (listener != null) {
                    listener.onDownloadError(error);
                }
            }
            
            @Override
            public void onInstallComplete() {
                LogUtils.d(TAG, "安装启动成功");
                if (listener != null) {
                    listener.onInstallComplete();
                }
            }
            
            @Override
            public void onInstallError(String error) {
                LogUtils.e(TAG, "安装失败: " + error);
                if (listener != null) {
                    listener.onInstallError(error);
                }
            }
        });
        
        updateManager.checkUpdate();
    }
    
    /**
     * 手动显示更新对话框
     */
    public void showUpdateDialog(SzkjAppRenewRespVO updateInfo) {
        // Null info is dropped instead of being handed to the manager.
        if (updateInfo != null) {
            updateManager.showUpdateDialog(updateInfo);
        }
    }
    
    /**
     * 释放资源
     */
    public void release() {
        if (updateManager != null) {
            updateManager.release();
        }
        // Clearing the instance makes the next getInstance build a new helper and manager; a
        // caller still holding this helper keeps the released manager.
        instance = null;
    }
    
    /**
     * 更新检查回调接口
     */
    public interface OnUpdateCheckListener {
        /**
         * Mirrors the seven NewAppUpdateManager.OnUpdateListener callbacks one for one, and each
         * is relayed unchanged by checkUpdate(listener).
         */
        void onUpdateAvailable(SzkjAppRenewRespVO updateInfo);
        void onNoUpdate();
        void onUpdateError(String error);
        void onDownloadComplete(File apkFile);
        void onDownloadError(String error);
        void onInstallComplete();
        void onInstallError(String error);
    }
}
