/*
 * Checks a server for a newer app version, shows an update dialog, drives the APK download and
 * launches the system installer, reporting each stage to one optional listener. checkUpdate sends
 * the installed version code through Retrofit, and handleUpdateResponse maps the reply to
 * onUpdateAvailable, onNoUpdate or onUpdateError. The caller passes an UpdateInfo to
 * showUpdateDialog, which builds a fresh dialog and download manager and ties the update button to
 * the download. The caller later passes the downloaded file to installApk. The dialog and download
 * manager are fields set only in showUpdateDialog, so cancelDownload, cleanDownloadedApk and
 * dismissDialog do nothing before it runs.
 */
package com.zalberio.nfghddfg.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.api.UpdateApi;
import com.zalberio.nfghddfg.model.SzkjAppRenewRespVO;
import com.zalberio.nfghddfg.model.UpdateInfo;
import com.zalberio.nfghddfg.model.UpdateRequest;
import com.zalberio.nfghddfg.model.UpdateResponse;
import com.zalberio.nfghddfg.network.RetrofitManager;
import com.zalberio.nfghddfg.ui.dialog.UpdateDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 完整的应用更新管理器
 * 整合更新检查、弹窗显示、下载、安装的完整流程
 */
public class DialogUpdateManager {
    private static final String TAG = "DialogUpdateManager";

    /**
     * Starts as the application context. setActivityContext can swap in an Activity, which changes
     * what isActivityValid checks and which context builds the dialog, the error strings and the
     * install intent.
     */
    private Context context;
    private UpdateApi updateApi;
    private UpdateDialog updateDialog;
    private DialogDownloadManager downloadManager;
    /**
     * Optional; every callback site null-checks it, so events raised while it is unset are dropped
     * rather than queued, and it should be set before checkUpdate.
     */
    private OnUpdateListener updateListener;

    /**
     * Check results come from checkUpdate, download results are forwarded from the
     * DialogDownloadManager created in showUpdateDialog, and install results come from installApk.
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
        // Keeping the application context means a long-lived manager does not hold on to an
        // Activity; one is used only if setActivityContext supplies it.
        this.context = context.getApplicationContext();
        initRetrofit();
    }

    private void initRetrofit() {
        // 使用RetrofitManager统一管理网络请求
        updateApi = RetrofitManager.getInstance().createService(UpdateApi.class);
    }

    public void setOnUpdateListener(OnUpdateListener listener) {
        this.updateListener = listener;
    }

    /**
     * 检查应用更新
     */
    public void checkUpdate() {
        // The catch below covers only synchronous failures, such as reading the version code or
        // building the request; network failures arrive later through onFailure.
        try {
            // 获取当前应用版本码
            int currentVersion = AppVersionUtils.getVersionCode(context);

            LogUtils.d(TAG, "检查更新 - 当前版本码: " + currentVersion);

            // 构建请求参数
            UpdateRequest request = new UpdateRequest(2, "android", "V" + currentVersion, "cn");
            
            // 调用更新检查API
            updateApi.checkUpdate(request).enqueue(new Callback<UpdateResponse>() {
                @Override
                public void onResponse(Call<UpdateResponse> call, Response<UpdateResponse> response) {
                    // Only a 2xx reply with a body reaches handleUpdateResponse; anything else is
                    // reported as an error with the HTTP status, e.g. 500, formatted into the
                    // message.
                    if (response.isSuccessful() && response.body() != null) {
                        UpdateResponse updateResponse = response.body();
                        handleUpdateResponse(updateResponse, currentVersion);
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
                    String errorMsg = context.getString(R.string.network_request_failed_with_reason, t.getMessage());
                    LogUtils.e(TAG, errorMsg, t);

                    LogUtils.d(TAG, "网络请求失败，尝试使用模拟数据");

                    // Transport failures such as timeouts are reported with the throwable's
                    // message, and no further attempt is made.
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
     * 处理服务器返回的更新响应
     */
    private void handleUpdateResponse(UpdateResponse response, int currentVersion) {
        LogUtils.d(TAG, "服务器返回更新响应: " + response.toString());

        // There are three outcomes. A successful reply with update info gives onUpdateAvailable. A
        // successful reply with no update, or with missing data or update info, gives onNoUpdate.
        // An unsuccessful reply gives onUpdateError with the server's message. currentVersion is
        // not consulted here.
        if (response.isSuccess()) {
            if (response.hasUpdate()) {
                // 服务器确认有更新
                UpdateResponse.UpdateData data = response.getData();
                if (data != null && data.getUpdateInfo() != null) {
                    if (updateListener != null) {
                        updateListener.onUpdateAvailable(data.getUpdateInfo());
                    }
                } else {
                    if (updateListener != null) {
                        updateListener.onNoUpdate();
                    }
                }
            } else {
                // 服务器确认无更新
                if (updateListener != null) {
                    updateListener.onNoUpdate();
                }
            }
        } else {
            // 服务器返回错误
            String errorMsg = context.getString(R.string.server_error_with_reason, response.getMsg());
            LogUtils.e(TAG, errorMsg);
            if (updateListener != null) {
                updateListener.onUpdateError(errorMsg);
            }
        }
    }

    /**
     * 处理模拟数据（用于测试）
     */
    private void handleUpdateResponse(UpdateInfo updateInfo, int currentVersion) {
        // Decides locally by string equality, not ordering: any target differing from "V" plus the
        // current code counts as an update. So "V106" against code 105 gives onUpdateAvailable,
        // while a null target or "V105" gives onNoUpdate.
        LogUtils.d(TAG, "模拟数据更新信息: " + updateInfo.toString());

        // 构建当前版本字符串
        String currentVersionStr = "V" + currentVersion;
        String targetVersion = updateInfo.getCurversion();

        // 比较版本，如果目标版本不等于当前版本则有更新
        if (targetVersion != null && !targetVersion.equals(currentVersionStr)) {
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
     * 显示更新弹窗
     */
    public void showUpdateDialog(final UpdateInfo updateInfo) {
        LogUtils.d(TAG, "开始显示更新对话框");

        // 只检查Activity是否有效，不检查Dialog创建能力
        if (!isActivityValid()) {
            LogUtils.w(TAG, "Activity is not valid, cannot show update dialog");
            return;
        }
        LogUtils.d(TAG, "Activity状态检查通过");

        // 如果已经有对话框显示，先关闭
        if (updateDialog != null && updateDialog.isShowing()) {
            LogUtils.d(TAG, "关闭已存在的对话框");
            updateDialog.dismiss();
        }

        // 转换UpdateInfo为新格式
        LogUtils.d(TAG, "创建新的UpdateDialog");
        // The dialog is built from the converted SzkjAppRenewRespVO, while the download below
        // still reads the URL and version straight from updateInfo.
        SzkjAppRenewRespVO renewResp = convertUpdateInfoToNewFormat(updateInfo);
        updateDialog = new UpdateDialog(context, renewResp);

        // 初始化下载管理器
        LogUtils.d(TAG, "创建DialogDownloadManager");
        downloadManager = new DialogDownloadManager(context, updateDialog);
        // The listener only logs and forwards; installing is left to the caller, who can pass the
        // file from onDownloadComplete to installApk.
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

        // 设置更新对话框监听器
        updateDialog.setOnUpdateListener(new UpdateDialog.OnUpdateListener() {
            @Override
            public void onUpdate() {
                LogUtils.d(TAG, "用户点击更新按钮");
                // 直接开始下载
                if (downloadManager != null) {
                    downloadManager.startDownload(updateInfo.getDownloadUrl(), updateInfo.getCurversion());
                }
            }

            @Override
            public void onCancel() {
                LogUtils.d(TAG, "用户点击取消按钮");
                // Cancel asks the download manager to stop before the dialog is closed.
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
        // show can throw if the window cannot be attached, for example from a context without a
        // valid window token. The failure is only logged, and no listener callback is made.
        try {
            updateDialog.show();
            LogUtils.d(TAG, "对话框显示成功");
        } catch (Exception e) {
            LogUtils.e(TAG, "显示对话框失败", e);
        }
    }

    /**
     * 检查Context是否有效（Activity或Application）
     */
    private boolean isActivityValid() {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing()
                    && !activity.isDestroyed()
                    && !activity.isChangingConfigurations();
        }
        return context != null;
    }

    /**
     * 检查Context是否有效
     */
    private boolean isContextValid() {
        // Looser than isActivityValid: it rejects only a null context or a finishing Activity,
        // ignoring the destroyed and configuration-change states.
        return context != null && (!(context instanceof Activity) || !((Activity) context).isFinishing());
    }
    
    /**
     * 将UpdateInfo转换为SzkjAppRenewRespVO格式
     */
    private SzkjAppRenewRespVO convertUpdateInfoToNewFormat(UpdateInfo updateInfo) {
        SzkjAppRenewRespVO renewResp = new SzkjAppRenewRespVO();

        // 从curversion提取版本号（去掉V前缀）
        try {
            String versionStr = updateInfo.getCurversion();
            if (versionStr != null && versionStr.startsWith("V")) {
                renewResp.setCode(Integer.parseInt(versionStr.substring(1))); // 去掉V前缀
            } else {
                renewResp.setCode(100); // 默认值
            }
        } catch (Exception e) {
            renewResp.setCode(100); // 默认值
        }

        renewResp.setMandatory(updateInfo.isForceUpdate() ? 1 : 0);
        renewResp.setUrl(updateInfo.getDownloadUrl());

        // 将updateContent列表转换为content文本
        if (updateInfo.getUpdateContent() != null && !updateInfo.getUpdateContent().isEmpty()) {
            StringBuilder contentBuilder = new StringBuilder();
            for (String content : updateInfo.getUpdateContent()) {
                contentBuilder.append(content).append("\n");
            }
            renewResp.setContent(contentBuilder.toString().trim());
        } else {
            renewResp.setContent("应用更新"); // 默认内容
        }

        renewResp.setAppCode("1000"); // 默认应用编号

        // 设置默认创建时间
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String defaultCreateTime = utcFormat.format(new Date());
        renewResp.setCreateTime(defaultCreateTime);

        return renewResp;
    }
    
    /**
     * 安装APK文件
     */
    public void installApk(File apkFile) {
        // Every failure is reported through onInstallError. onInstallComplete means only that the
        // installer screen was launched, not that the package was installed.
        try {
            LogUtils.d(TAG, "开始安装APK: " + apkFile.getAbsolutePath());

            // 检查文件是否存在
            if (!apkFile.exists()) {
                String errorMsg = context.getString(R.string.apk_file_not_exists, apkFile.getAbsolutePath());
                LogUtils.e(TAG, errorMsg);
                if (updateListener != null) {
                    updateListener.onInstallError(errorMsg);
                }
                return;
            }

            // 检查文件大小
            long fileSize = apkFile.length();
            LogUtils.d(TAG, "APK文件大小: " + fileSize + " bytes");
            if (fileSize == 0) {
                String errorMsg = context.getString(R.string.apk_file_empty, apkFile.getAbsolutePath());
                LogUtils.e(TAG, errorMsg);
                if (updateListener != null) {
                    updateListener.onInstallError(errorMsg);
                }
                return;
            }

            // 关闭下载进度对话框
            if (updateDialog != null) {
                updateDialog.dismiss();
            }

            Intent installIntent;
            Uri apkUri;

            // 使用FileProvider
            installIntent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK is required because the context is normally the application context, which
            // cannot start an activity without it.
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // 获取FileProvider URI
            String authority = context.getPackageName() + ".fileprovider";
            LogUtils.d(TAG, "使用FileProvider authority: " + authority);
            apkUri = FileProvider.getUriForFile(
                context,
                authority,
                apkFile
            );
            LogUtils.d(TAG, "获取到APK URI: " + apkUri);

            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // Grants the installer temporary read access to the content URI; without it the
            // package installer cannot open the file.
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            context.startActivity(installIntent);
            LogUtils.d(TAG, "启动APK安装成功");

            if (updateListener != null) {
                updateListener.onInstallComplete();
            }

            // 启动安装后关闭下载确认弹窗
            if (updateDialog != null) {
                updateDialog.dismiss();
            }

        } catch (IllegalArgumentException e) {
            String errorMsg = context.getString(R.string.file_provider_config_error, e.getMessage());
            LogUtils.e(TAG, errorMsg, e);
            if (updateListener != null) {
                updateListener.onInstallError(errorMsg);
            }
        } catch (Exception e) {
            String errorMsg = context.getString(R.string.install_apk_failed_with_reason, e.getMessage());
            LogUtils.e(TAG, errorMsg, e);
            if (updateListener != null) {
                updateListener.onInstallError(errorMsg);
            }
        }
    }
    
    /**
     * 取消下载
     */
    public void cancelDownload() {
        if (downloadManager != null) {
            downloadManager.cancelDownload();
        }
    }
    
    /**
     * 清理下载的APK文件
     */
    public void cleanDownloadedApk() {
        if (downloadManager != null) {
            downloadManager.cleanDownloadedApk();
        }
    }
    
    /**
     * 关闭弹窗
     */
    public void dismissDialog() {
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
    }
    
    /**
     * 设置Activity Context（如果需要在Activity中使用）
     */
    public void setActivityContext(Context activityContext) {
        // Non-Activity contexts are ignored, so once an Activity is set this method cannot return
        // the manager to the application context. The Activity is then held for the manager's
        // lifetime.
        if (activityContext instanceof Activity) {
            this.context = activityContext;
        }
    }
}
