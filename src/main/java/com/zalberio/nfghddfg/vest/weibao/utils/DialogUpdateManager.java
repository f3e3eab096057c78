/*
 * Checks a server for a newer app version and drives the update flow through one listener.
 * checkUpdate sends the current version code asynchronously and routes the reply to
 * onUpdateAvailable, onNoUpdate or onUpdateError. showUpdateDialog takes an UpdateInfo, such as
 * the one delivered by onUpdateAvailable, and builds an UpdateDialog with a DialogDownloadManager
 * bound to it; the download starts when the user taps update, and results come back through
 * onDownloadComplete or onDownloadError. installApk takes a file, such as the one from
 * onDownloadComplete, and hands it to the system installer. The context, dialog and download
 * manager are shared fields that later calls read or replace, so cancelDownload and
 * cleanDownloadedApk only act after showUpdateDialog has run.
 */
package com.zalberio.nfghddfg.vest.weibao.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.vest.weibao.api.UpdateApi;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjAppRenewRespVO;
import com.zalberio.nfghddfg.vest.weibao.model.UpdateInfo;
import com.zalberio.nfghddfg.vest.weibao.model.UpdateRequest;
import com.zalberio.nfghddfg.vest.weibao.model.UpdateResponse;
import com.zalberio.nfghddfg.vest.weibao.network.RetrofitManager;
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.UpdateDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 基于Dialog的版本更新管理器
 */
public class DialogUpdateManager {
    private static final String TAG = "DialogUpdateManager";
    
    /**
     * Holds the application context from the constructor, so no Activity is kept unless
     * setActivityContext supplies one; string lookups, the dialog and the install intent all use
     * whichever context is current.
     */
    private Context context;
    private UpdateApi updateApi;
    /**
     * The dialog from the most recent showUpdateDialog call; it is null until then, and
     * dismissDialog, installApk and the cancel button all act on it.
     */
    private UpdateDialog updateDialog;
    /**
     * Created together with updateDialog and tied to it; cancelDownload and cleanDownloadedApk do
     * nothing while it is null.
     */
    private DialogDownloadManager downloadManager;
    /**
     * Only one listener is held, and every callback site null-checks it, so with none set the
     * results are only logged.
     */
    private OnUpdateListener updateListener;
    
    /**
     * Update-check results come from checkUpdate, download results are forwarded from
     * DialogDownloadManager, and install results come from installApk.
     */
    public interface OnUpdateListener {
        void onUpdateAvailable(UpdateInfo updateInfo);
        void onNoUpdate();
        void onUpdateError(String error);
        void onDownloadComplete(File apkFile);
        void onDownloadError(String error);
        void onInstallComplete();
        void onInstallError(String error);
    }
    
    public DialogUpdateManager(Context context) {
        this.context = context.getApplicationContext();
        // updateApi is created once here, and checkUpdate relies on it being non-null.
        initRetrofit();
    }
    
    /**
     * 初始化Retrofit
     */
    private void initRetrofit() {
        // 使用RetrofitManager提供的服务
        updateApi = RetrofitManager.getInstance().createService(UpdateApi.class);
    }
    
    /**
     * 设置更新监听器
     */
    public void setOnUpdateListener(OnUpdateListener listener) {
        // Replaces any earlier listener. Callbacks still in flight read the field when they fire,
        // so they reach the new listener.
        this.updateListener = listener;
    }
    
    /**
     * 检查更新（主要入口方法）
     */
    public void checkUpdate() {
        // Only the synchronous setup is guarded here; exceptions thrown later inside the Retrofit
        // callbacks are not caught by this block.
        try {
            // 获取当前应用版本
            int currentVersionCode = AppVersionUtils.getVersionCode(context);
            // The request sends the version as "V" plus the code, so version code 12 goes out as
            // "V12", alongside the fixed values 2, "android" and "cn".
            LogUtils.d(TAG, "检查更新 - 当前版本码: " + currentVersionCode);
            
            // 创建请求数据
            UpdateRequest request = new UpdateRequest(2, "android", "V" + currentVersionCode, "cn");
            
            // 发起网络请求
            Call<UpdateResponse> call = updateApi.checkUpdate(request);
            // enqueue returns at once. The result arrives later in onResponse or onFailure, and
            // each path ends in at most one listener callback.
            call.enqueue(new Callback<UpdateResponse>() {
                @Override
                public void onResponse(Call<UpdateResponse> call, Response<UpdateResponse> response) {
                    // A 2xx status with an empty body is treated like an HTTP error and reported
                    // with the status code.
                    if (response.isSuccessful() && response.body() != null) {
                        UpdateResponse updateResponse = response.body();
                        handleUpdateResponse(updateResponse, currentVersionCode);
                    } else {
                        String errorMsg = context.getString(R.string.server_response_error, response.code());
                        LogUtils.e(TAG, errorMsg);
                        if (updateListener != null) {
                            updateListener.onUpdateError(errorMsg);
                        }
                    }
                }
                
                @Override
                public void onFailure(Call<UpdateResponse> call, Throwable t) {
                    // Request failures are reported as an update error, the same callback used for
                    // HTTP and server-side errors, with the throwable's message in the text.
                    String errorMsg = context.getString(R.string.network_request_failed_with_reason, t.getMessage());
                    LogUtils.e(TAG, errorMsg, t);
                    
                    LogUtils.d(TAG, "网络请求失败，尝试使用模拟数据");
                    if (updateListener != null) {
                        updateListener.onUpdateError(errorMsg);
                    }
                }
            });
            
        } catch (Exception e) {
            String errorMsg = context.getString(R.string.check_update_exception_with_reason, e.getMessage());
            LogUtils.e(TAG, errorMsg, e);
            if (updateListener != null) {
                updateListener.onUpdateError(errorMsg);
            }
        }
    }
    
    /**
     * 处理更新响应
     */
    private void handleUpdateResponse(UpdateResponse response, int currentVersionCode) {
        LogUtils.d(TAG, "服务器返回更新响应: " + response.toString());
        
        // The checks run in order: the server's failure flag first, then hasUpdate, then missing
        // data. Only a response that passes all three reaches onUpdateAvailable.
        if (!response.isSuccess()) {
            String errorMsg = context.getString(R.string.server_error_with_reason, response.getMsg());
            LogUtils.e(TAG, errorMsg);
            if (updateListener != null) {
                updateListener.onUpdateError(errorMsg);
            }
            return;
        }
        
        if (!response.hasUpdate()) {
            if (updateListener != null) {
                updateListener.onNoUpdate();
            }
            return;
        }
        
        UpdateResponse.UpdateData data = response.getData();
        // A response that claims an update but carries no data or no UpdateInfo is reported as no
        // update rather than as an error.
        if (data == null || data.getUpdateInfo() == null) {
            if (updateListener != null) {
                updateListener.onNoUpdate();
            }
            return;
        }
        
        UpdateInfo updateInfo = data.getUpdateInfo();
        
        // 通知更新可用
        if (updateListener != null) {
            updateListener.onUpdateAvailable(updateInfo);
        }
    }
    
    
    /**
     * 处理更新响应（用于模拟数据）
     */
    private void handleUpdateResponse(UpdateInfo updateInfo, int currentVersionCode) {
        LogUtils.d(TAG, "模拟数据更新信息: " + updateInfo.toString());
        
        String currentVersion = "V" + currentVersionCode;
        String serverVersion = updateInfo.getCurversion();
        
        // 如果服务器版本不等于当前版本，说明有更新
        if (serverVersion != null && !serverVersion.equals(currentVersion)) {
            // 通知更新可用
            if (updateListener != null) {
                updateListener.onUpdateAvailable(updateInfo);
            }
        } else {
            if (updateListener != null) {
                updateListener.onNoUpdate();
            }
        }
    }
    
    /**
     * 显示更新对话框
     */
    public void showUpdateDialog(UpdateInfo updateInfo) {
        LogUtils.d(TAG, "开始显示更新对话框");
        
        // With the application context this only checks for non-null, so the lifecycle checks
        // apply only after setActivityContext has supplied an Activity.
        if (!isActivityValid()) {
            LogUtils.w(TAG, "Activity is not valid, cannot show update dialog");
            return;
        }
        LogUtils.d(TAG, "Activity状态检查通过");
        
        // 关闭已存在的对话框
        if (updateDialog != null && updateDialog.isShowing()) {
            // Only one update dialog is kept at a time: an open one is dismissed before the dialog
            // and download manager fields are replaced.
            LogUtils.d(TAG, "关闭已存在的对话框");
            updateDialog.dismiss();
        }
        
        // 创建更新对话框
        LogUtils.d(TAG, "创建新的UpdateDialog");
        // The dialog works on SzkjAppRenewRespVO, so the UpdateInfo is converted first; the
        // original updateInfo is still used for the download URL and version.
        SzkjAppRenewRespVO updateInfoNew = convertUpdateInfoToNewFormat(updateInfo);
        updateDialog = new UpdateDialog(context, updateInfoNew);
        
        // 创建下载管理器
        LogUtils.d(TAG, "创建DialogDownloadManager");
        // Bound to this new dialog, and replaces any manager left from an earlier call.
        downloadManager = new DialogDownloadManager(context, updateDialog);
        
        // 设置下载监听器
        downloadManager.setOnDownloadListener(new DialogDownloadManager.OnDownloadListener() {
            @Override
            public void onDownloadComplete(File apkFile) {
                LogUtils.d(TAG, "下载完成: " + apkFile.getAbsolutePath());
                if (updateListener != null) {
                    updateListener.onDownloadComplete(apkFile);
                }
            }
            
            @Override
            public void onDownloadError(String error) {
                LogUtils.e(TAG, "下载失败: " + error);
                if (updateListener != null) {
                    updateListener.onDownloadError(error);
                }
            }
        });
        
        // 设置对话框点击监听器
        updateDialog.setOnUpdateListener(new UpdateDialog.OnUpdateListener() {
            @Override
            public void onUpdate() {
                LogUtils.d(TAG, "用户点击更新按钮");
                if (downloadManager != null) {
                    // Uses the updateInfo passed to this call, captured by the anonymous listener,
                    // for both the URL and the version string.
                    downloadManager.startDownload(updateInfo.getDownloadUrl(), updateInfo.getCurversion());
                }
            }
            
            @Override
            public void onCancel() {
                LogUtils.d(TAG, "用户点击取消按钮");
                // Cancelling before dismissing stops any running download when the user backs out.
                if (downloadManager != null) {
                    downloadManager.cancelDownload();
                }
                if (updateDialog != null) {
                    updateDialog.dismiss();
                }
            }
        });
        
        // 显示对话框
        LogUtils.d(TAG, "准备显示对话框");
        try {
            // A failure to show is only logged; no listener callback reports it.
            updateDialog.show();
            LogUtils.d(TAG, "对话框显示成功");
        } catch (Exception e) {
            LogUtils.e(TAG, "显示对话框失败", e);
        }
    }
    
    /**
     * 检查Activity是否有效
     */
    private boolean isActivityValid() {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // A finishing, destroyed or reconfiguring Activity all count as invalid.
            return !activity.isFinishing() && !activity.isDestroyed() && !activity.isChangingConfigurations();
        }
        return context != null;
    }
    
    /**
     * 检查上下文是否有效
     */
    private boolean isContextValid() {
        return context != null && (!(context instanceof Activity) || !((Activity) context).isFinishing());
    }
    
    
    /**
     * 将旧的UpdateInfo转换为新的SzkjAppRenewRespVO格式
     */
    private com.zalberio.nfghddfg.vest.weibao.model.SzkjAppRenewRespVO convertUpdateInfoToNewFormat(UpdateInfo oldInfo) {
        com.zalberio.nfghddfg.vest.weibao.model.SzkjAppRenewRespVO newInfo = 
            new com.zalberio.nfghddfg.vest.weibao.model.SzkjAppRenewRespVO();
        
        // 从版本字符串中提取版本号
        try {
            String versionStr = oldInfo.getCurversion();
            // "V12" gives code 12, while "12" or null gives 100; "V1.2" makes parseInt throw
            // NumberFormatException and also ends at 100.
            if (versionStr != null && versionStr.startsWith("V")) {
                // 提取V后面的数字作为版本码
                String versionCode = versionStr.substring(1);
                newInfo.setCode(Integer.parseInt(versionCode));
            } else {
                newInfo.setCode(100); // 默认版本码
            }
        } catch (Exception e) {
            newInfo.setCode(100); // 解析失败时使用默认值
        }
        
        // 设置强制更新标志
        newInfo.setMandatory(oldInfo.isForceUpdate() ? 1 : 0);
        
        // 设置下载链接
        newInfo.setUrl(oldInfo.getDownloadUrl());
        
        // 设置更新内容
        if (oldInfo.getUpdateContent() != null && !oldInfo.getUpdateContent().isEmpty()) {
            // The items are joined one per line and the trailing newline is trimmed, so ["Fix A",
            // "Fix B"] becomes "Fix A\nFix B"; a null or empty list gives the fixed default text.
            StringBuilder content = new StringBuilder();
            for (String item : oldInfo.getUpdateContent()) {
                content.append(item).append("\n");
            }
            newInfo.setContent(content.toString().trim());
        } else {
            newInfo.setContent("应用更新");
        }
        
        // 设置其他字段
        newInfo.setAppCode("1000"); // 默认应用代码
        
        // 设置创建时间（使用当前时间）
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        // The pattern writes a literal Z, so the formatter's time zone is set to UTC to make that
        // suffix true.
        sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        newInfo.setCreateTime(sdf.format(new Date()));
        
        return newInfo;
    }
    
    /**
     * 安装APK（准备下载完成后调用）
     */
    public void installApk(File apkFile) {
        try {
            // Each failure path reports through onInstallError and returns without throwing. A
            // missing or empty file stops before any intent is built.
            LogUtils.d(TAG, "开始安装APK: " + apkFile.getAbsolutePath());
            
            // 检查文件是否存在
            if (!apkFile.exists()) {
                String error = context.getString(R.string.apk_file_not_exists, apkFile.getAbsolutePath());
                LogUtils.e(TAG, error);
                if (updateListener != null) {
                    updateListener.onInstallError(error);
                }
                return;
            }
            
            // 检查文件大小
            long fileSize = apkFile.length();
            LogUtils.d(TAG, "APK文件大小: " + fileSize + " bytes");
            if (fileSize == 0) {
                String error = context.getString(R.string.apk_file_empty, apkFile.getAbsolutePath());
                LogUtils.e(TAG, error);
                if (updateListener != null) {
                    updateListener.onInstallError(error);
                }
                return;
            }
            
            // 关闭下载对话框
            if (updateDialog != null) {
                updateDialog.dismiss();
            }
            
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK is required because the context may be the application context, which
            // cannot start an activity without it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            Uri apkUri;
            
            // 使用 FileProvider，authority 由包名动态生成
            String authority = context.getPackageName() + ".fileprovider";
            LogUtils.d(TAG, "使用FileProvider authority: " + authority);
            // getUriForFile throws IllegalArgumentException when no provider matches the authority
            // or the file lies outside its configured paths; the first catch reports that case
            // with its own message.
            apkUri = FileProvider.getUriForFile(context, authority, apkFile);
            LogUtils.d(TAG, "获取到APK URI: " + apkUri);
            
            // 设置安装参数
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // Lets the installer read the content URI, which it could not open without this grant.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            
            // 启动安装
            context.startActivity(intent);
            LogUtils.d(TAG, "启动APK安装成功");
            
            // 通知安装完成
            if (updateListener != null) {
                // Fires once the installer activity has been started, not after the package is
                // actually installed.
                updateListener.onInstallComplete();
            }
            
            // 关闭对话框
            if (updateDialog != null) {
                updateDialog.dismiss();
            }
            
        } catch (IllegalArgumentException e) {
            String error = context.getString(R.string.file_provider_config_error, e.getMessage());
            LogUtils.e(TAG, error, e);
            if (updateListener != null) {
                updateListener.onInstallError(error);
            }
        } catch (Exception e) {
            String error = context.getString(R.string.install_apk_failed_with_reason, e.getMessage());
            LogUtils.e(TAG, error, e);
            if (updateListener != null) {
                updateListener.onInstallError(error);
            }
        }
    }
    
    /**
     * 取消下载
     */
    public void cancelDownload() {
        // Does nothing until showUpdateDialog has created a download manager.
        if (downloadManager != null) {
            downloadManager.cancelDownload();
        }
    }
    
    /**
     * 清理下载的APK文件
     */
    public void cleanDownloadedApk() {
        // Uses the same guard as cancelDownload; the deletion itself is left to
        // DialogDownloadManager.
        if (downloadManager != null) {
            downloadManager.cleanDownloadedApk();
        }
    }
    
    /**
     * 隐藏更新对话框
     */
    public void dismissDialog() {
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
    }
    
    /**
     * 在Activity生命周期中设置正确的Context
     */
    public void setActivityContext(Context context) {
        // Non-Activity contexts are ignored, so this cannot switch back to the application
        // context. Once set, the Activity is also used for string lookups and the install intent.
        if (context instanceof Activity) {
            this.context = context;
        }
    }
}
