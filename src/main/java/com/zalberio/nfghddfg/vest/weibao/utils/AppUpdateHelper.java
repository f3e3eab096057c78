/*
 * Wraps a NewAppUpdateManager behind a lazily created, process-wide singleton, so callers can
 * start an update check with one call. Each checkUpdate variant first hands the manager a new
 * anonymous listener and only then calls the manager's checkUpdate. Events from that check
 * therefore go to whichever listener was set last. The no-argument variant logs every event and,
 * when an update is found, asks the manager to show its dialog. The listener variant logs each
 * event and forwards it to the caller instead. release tears down the manager and clears the
 * singleton, so the next getInstance builds a fresh pair.
 */
package com.zalberio.nfghddfg.vest.weibao.utils;

import android.content.Context;

import com.zalberio.nfghddfg.vest.weibao.model.SzkjAppRenewRespVO;

/**
 * 应用更新辅助类
 * 提供简单易用的接口来使用新的更新系统
 */
public class AppUpdateHelper {
    private static final String TAG = "AppUpdateHelper";
    
    /**
     * Shared singleton. It is cleared by release, after which getInstance creates a new helper,
     * even if a different Context is passed.
     */
    private static AppUpdateHelper instance;
    private Context context;
    private NewAppUpdateManager updateManager;
    
    private AppUpdateHelper(Context context) {
        // The application context is kept so the singleton does not hold an Activity. The manager
        // below, however, is built from the context argument as passed, not from this field.
        this.context = context.getApplicationContext();
        this.updateManager = new NewAppUpdateManager(context);
    }
    
    /**
     * 获取单例实例
     */
    public static AppUpdateHelper getInstance(Context context) {
        // Double-checked creation: the outer check skips locking once the helper exists, and the
        // inner check stops two threads that both saw null from each building one. The first
        // caller's context decides the manager's context; later arguments are ignored.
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
     * 检查更新（使用默认回调）
     */
    public void checkUpdate() {
        LogUtils.d(TAG, "开始检查应用更新");
        // The listener is installed before the check starts, so that the result callbacks of this
        // check are delivered to it.
        updateManager.setOnUpdateListener(new NewAppUpdateManager.OnUpdateListener() {
            @Override
            public void onUpdateAvailable(SzkjAppRenewRespVO updateInfo) {
                LogUtils.d(TAG, "检测到可用更新: " + updateInfo.toString());
                // Here the helper itself shows the dialog; the callback variant leaves that choice
                // to its caller.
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
            public void onDownloadComplete(java.io.File apkFile) {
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
     * 检查更新（带回调）
     */
    public void checkUpdate(OnUpdateCheckListener listener) {
        LogUtils.d(TAG, "开始检查应用更新（带回调）");
        // Every event is logged first and then passed to the caller's listener when one was given.
        // A null listener makes this a log-only check that, unlike the no-argument variant, never
        // shows the dialog.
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
            public void onDownloadComplete(java.io.File apkFile) {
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
     * 显示更新对话框（手动调用）
     */
    public void showUpdateDialog(SzkjAppRenewRespVO updateInfo) {
        // A null update info is silently ignored rather than passed to the manager.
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
        // Clearing the static reference lets a later getInstance start over with a new manager
        // after this one has been released.
        instance = null;
    }
    
    /**
     * 更新检查回调接口
     */
    public interface OnUpdateCheckListener {
        void onUpdateAvailable(SzkjAppRenewRespVO updateInfo);
        void onNoUpdate();
        void onUpdateError(String error);
        void onDownloadComplete(java.io.File apkFile);
        void onDownloadError(String error);
        void onInstallComplete();
        void onInstallError(String error);
    }
}
