/*
 * Drives the in-app update flow from version check to installer launch. checkUpdate asks
 * PublicRepository for the latest release, and handleUpdateResponse compares its version code with
 * the installed one, reporting the outcome through OnUpdateListener. The caller then passes that
 * release to showUpdateDialog. Choosing update in the dialog starts a download through
 * AppDownloadManager, whose progress feeds the dialog, and the finished file goes to the system
 * package installer. The listener, dialog and downloader live in fields, which release dismisses,
 * releases and clears.
 */
package com.zalberio.nfghddfg.vest.weibao.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjAppRenewRespVO;
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository;
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.UpdateDialog;

import java.io.File;

/**
 * 应用更新管理类
 * 用于检查和处理应用更新
 */
public class NewAppUpdateManager {
    
    private static final String TAG = "NewAppUpdateManager";
    
    /**
     * This holds the application context, so keeping it in this object does not keep an Activity
     * alive.
     */
    private Context context;
    private PublicRepository publicRepository;
    private AppDownloadManager downloadManager;
    /**
     * Set by showUpdateDialog and read by the download callbacks to show progress or dismiss the
     * dialog. It is null before the dialog is shown and after release.
     */
    private UpdateDialog updateDialog;
    
    /**
     * 更新回调接口
     */
    public interface OnUpdateListener {
        void onUpdateAvailable(SzkjAppRenewRespVO updateInfo);
        void onNoUpdate();
        void onUpdateError(String message);
        void onDownloadComplete(File apkFile);
        void onDownloadError(String message);
        void onInstallComplete();
        void onInstallError(String message);
    }
    
    private OnUpdateListener updateListener;
    
    public NewAppUpdateManager(Context context) {
        this.context = context.getApplicationContext();
        this.publicRepository = new PublicRepository();
        this.downloadManager = new AppDownloadManager(context);
    }
    
    /**
     * 设置更新监听器
     */
    public void setOnUpdateListener(OnUpdateListener listener) {
        this.updateListener = listener;
    }
    
    /**
     * 检查应用更新
     */
    public void checkUpdate() {
        try {
            LogUtils.d(TAG, "开始检查应用更新");
            
            // The surrounding try only catches exceptions thrown directly by checkAppUpdate.
            // Failures reported later arrive through onError.
            publicRepository.checkAppUpdate(new BaseRepository.OnResponseListener<SzkjAppRenewRespVO>() {
                @Override
                public void onSuccess(SzkjAppRenewRespVO data) {
                    LogUtils.d(TAG, "API调用成功，返回数据: " + (data != null ? "非空" : "空"));
                    // A null body is reported as no update, not as an error.
                    if (data != null) {
                        LogUtils.d(TAG, "获取到更新信息: " + data.toString());
                        handleUpdateResponse(data);
                    } else {
                        LogUtils.w(TAG, "API返回的更新信息为空");
                        if (updateListener != null) {
                            updateListener.onNoUpdate();
                        }
                    }
                }
                
                @Override
                public void onError(int code, String msg) {
                    LogUtils.e(TAG, "检查更新失败: " + msg);
                    if (updateListener != null) {
                        updateListener.onUpdateError("检查更新失败: " + msg);
                    }
                }
            });
            
        } catch (Exception e) {
            LogUtils.e(TAG, "检查更新异常", e);
            if (updateListener != null) {
                updateListener.onUpdateError("检查更新异常: " + e.getMessage());
            }
        }
    }
    
    /**
     * 处理更新响应
     */
    private void handleUpdateResponse(SzkjAppRenewRespVO updateInfo) {
        if (updateInfo == null) {
            LogUtils.w(TAG, "更新信息为空");
            if (updateListener != null) {
                updateListener.onNoUpdate();
            }
            return;
        }
        
        // 检查是否有可用更新
        if (isUpdateAvailable(updateInfo)) {
            LogUtils.d(TAG, "检测到可用更新，版本号: " + updateInfo.getCode());
            if (updateListener != null) {
                updateListener.onUpdateAvailable(updateInfo);
            }
        } else {
            LogUtils.d(TAG, "无可用更新");
            if (updateListener != null) {
                updateListener.onNoUpdate();
            }
        }
    }
    
    /**
     * 检查是否有可用更新
     */
    private boolean isUpdateAvailable(SzkjAppRenewRespVO updateInfo) {
        // A release without a download URL is treated as no update, since there would be nothing
        // to fetch.
        if (updateInfo == null || !updateInfo.hasDownloadUrl()) {
            return false;
        }
        
        try {
            // 获取当前版本号
            int currentVersion = AppVersionUtils.getVersionCode(context);
            Integer newVersion = updateInfo.getCode();
            
            // The null check comes before unboxing. Installed 12 with server code 13 gives true,
            // while an equal code, a lower code or a null code gives false.
            if (newVersion != null && newVersion > currentVersion) {
                LogUtils.d(TAG, "发现新版本: 当前=" + currentVersion + ", 最新=" + newVersion);
                return true;
            }
            
        } catch (Exception e) {
            // If reading the installed version throws, the error is only logged and the result is
            // no update rather than an error callback.
            LogUtils.e(TAG, "版本比较失败", e);
        }
        
        return false;
    }
    
    /**
     * 显示更新对话框
     */
    public void showUpdateDialog(SzkjAppRenewRespVO updateInfo) {
        if (updateInfo == null) {
            LogUtils.w(TAG, "更新信息为空，无法显示对话框");
            return;
        }
        
        LogUtils.d(TAG, "显示更新对话框");
        
        // 创建并显示更新对话框
        updateDialog = new UpdateDialog(context, updateInfo);
        updateDialog.setOnUpdateListener(new UpdateDialog.OnUpdateListener() {
            @Override
            public void onUpdate() {
                LogUtils.d(TAG, "用户选择更新，开始下载");
                startDownload(updateInfo);
            }
            
            @Override
            public void onCancel() {
                LogUtils.d(TAG, "用户取消更新");
                // Cancelling only produces log lines here, for mandatory and optional updates
                // alike. This callback takes no other action.
                if (updateInfo.isMandatoryUpdate()) {
                    LogUtils.w(TAG, "强制更新不允许取消");
                }
            }
        });
        updateDialog.show();
    }
    
    /**
     * 开始下载
     */
    private void startDownload(SzkjAppRenewRespVO updateInfo) {
        // The URL is checked again because showUpdateDialog accepts release info that never passed
        // through isUpdateAvailable.
        if (!updateInfo.hasDownloadUrl()) {
            LogUtils.e(TAG, "下载地址为空");
            if (updateListener != null) {
                updateListener.onDownloadError("下载地址为空");
            }
            return;
        }
        
        // The same URL is the download source. The saved file name embeds the version code, so
        // code 13 gives a name ending in _13.apk.
        LogUtils.d(TAG, "开始下载更新，URL: " + updateInfo.getUrl());
        
        // 设置下载监听器
        downloadManager.setOnDownloadListener(new AppDownloadManager.OnDownloadListener() {
            @Override
            public void onProgress(int progress) {
                LogUtils.d(TAG, "下载进度: " + progress + "%");
                if (updateDialog != null) {
                    updateDialog.updateProgress(progress);
                }
            }
            
            @Override
            public void onSuccess(File apkFile) {
                // On success the steps run in order: close the dialog, notify the listener, then
                // launch the installer.
                LogUtils.d(TAG, "下载完成: " + apkFile.getAbsolutePath());
                if (updateDialog != null) {
                    updateDialog.dismiss();
                }
                if (updateListener != null) {
                    updateListener.onDownloadComplete(apkFile);
                }
                installApk(apkFile);
            }
            
            @Override
            public void onError(String message) {
                LogUtils.e(TAG, "下载失败: " + message);
                if (updateDialog != null) {
                    updateDialog.dismiss();
                }
                if (updateListener != null) {
                    updateListener.onDownloadError(message);
                }
            }
        });
        
        // 开始下载
        downloadManager.downloadApk(updateInfo.getUrl(), "DreamYouth_" + updateInfo.getCode() + ".apk");
    }
    
    /**
     * 安装APK
     */
    private void installApk(File apkFile) {
        try {
            LogUtils.d(TAG, "开始安装APK: " + apkFile.getAbsolutePath());
            
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK is needed because the activity is started from an application context
            // rather than an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            // The authority "<package>.fileprovider" must match a declared FileProvider whose
            // paths cover the APK. Otherwise getUriForFile throws IllegalArgumentException and the
            // catch reports onInstallError.
            Uri uri = FileProvider.getUriForFile(context, 
                    context.getPackageName() + ".fileprovider", apkFile);
            
            // This grants the installer read access to the content URI, which it needs to open a
            // file it could not reach by path.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            
            context.startActivity(intent);
            
            LogUtils.d(TAG, "APK安装启动成功");
            if (updateListener != null) {
                updateListener.onInstallComplete();
            }
            
        } catch (Exception e) {
            LogUtils.e(TAG, "APK安装失败", e);
            if (updateListener != null) {
                updateListener.onInstallError("APK安装失败: " + e.getMessage());
            }
        }
    }
    
    /**
     * 释放资源
     */
    public void release() {
        // After this runs, the dialog, downloader and listener are gone, so a further update flow
        // needs a new manager instance.
        if (updateDialog != null) {
            updateDialog.dismiss();
            updateDialog = null;
        }
        
        if (downloadManager != null) {
            downloadManager.release();
            downloadManager = null;
        }
        
        updateListener = null;
    }
}
