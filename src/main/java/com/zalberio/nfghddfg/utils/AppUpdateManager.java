/*
 * Asks the server whether a different build is available and reports the outcome to a single
 * OnUpdateListener. Showing the dialog, downloading, installing and cleaning up are handed to a
 * DialogUpdateManager. checkUpdate reads the installed version code and sends it as "V" plus the
 * code through Retrofit. handleUpdateResponse then compares the returned curversion string with
 * that same form, and any mismatch counts as an update. Outcomes that reach handleUpdateResponse
 * are posted to the main looper before the listener runs, while HTTP and network errors call the
 * listener straight from the Retrofit callback. The constructor wires the DialogUpdateManager's
 * own callbacks so that a finished download is installed at once.
 */
package com.zalberio.nfghddfg.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalberio.nfghddfg.api.UpdateApi;
import com.zalberio.nfghddfg.model.UpdateInfo;
import com.zalberio.nfghddfg.model.UpdateRequest;
import com.zalberio.nfghddfg.model.UpdateResponse;
import com.zalberio.nfghddfg.network.RetrofitManager;

import java.io.File;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 应用更新管理器
 * 负责检查版本更新、显示更新对话框、下载APK文件
 */
public class AppUpdateManager {
    
    private static final String TAG = "AppUpdateManager";
    
    /**
     * Application context taken in the constructor; it is used for the version lookup and passed
     * to the dialog manager.
     */
    private Context context;
    private UpdateApi updateApi;
    private DialogUpdateManager dialogUpdateManager;
    /**
     * The only outcome listener; null means results are just logged. It also decides
     * isContextValid and whether the one-argument showUpdateDialog sets a context.
     */
    private OnUpdateListener updateListener;
    
    public interface OnUpdateListener {
        void onUpdateAvailable(UpdateInfo updateInfo);
        void onNoUpdate();
        void onUpdateError(String error);
    }
    
    public AppUpdateManager(Context context) {
        this.context = context.getApplicationContext();
        initRetrofit();
        initDialogUpdateManager();
    }
    
    private void initRetrofit() {
        // The service comes from the shared RetrofitManager, so the base URL and HTTP client are
        // configured there.
        updateApi = RetrofitManager.getInstance().createService(UpdateApi.class);
    }
    
    private void initDialogUpdateManager() {
        dialogUpdateManager = new DialogUpdateManager(context);
        // These are the dialog manager's own callbacks. An available update opens its dialog
        // directly instead of reaching updateListener, while no-update and error are posted to the
        // main looper and forwarded to updateListener.
        dialogUpdateManager.setOnUpdateListener(new DialogUpdateManager.OnUpdateListener() {
            @Override
            public void onUpdateAvailable(UpdateInfo updateInfo) {
                // 在主线程中显示对话框
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (isContextValid()) {
                        dialogUpdateManager.showUpdateDialog(updateInfo);
                    } else {
                        Log.w(TAG, "Context is not valid, cannot show update dialog");
                    }
                });
            }
            
            @Override
            public void onNoUpdate() {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (isContextValid() && updateListener != null) {
                        updateListener.onNoUpdate();
                    }
                });
            }
            
            @Override
            public void onUpdateError(String error) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (isContextValid() && updateListener != null) {
                        updateListener.onUpdateError(error);
                    }
                });
            }
            
            @Override
            public void onDownloadComplete(File apkFile) {
                // 下载完成后直接安装
                dialogUpdateManager.installApk(apkFile);
            }
            
            @Override
            public void onDownloadError(String error) {
                Log.e(TAG, "下载失败: " + error);
            }
            
            @Override
            public void onInstallComplete() {
                Log.d(TAG, "安装完成");
            }
            
            @Override
            public void onInstallError(String error) {
                Log.e(TAG, "安装失败: " + error);
            }
        });
    }
    
    public void setOnUpdateListener(OnUpdateListener listener) {
        this.updateListener = listener;
    }
    
    /**
     * 检查是否有新版本
     */
    public void checkUpdate() {
        // The try catches only failures raised while building or enqueuing the call; failures
        // during the request arrive later in onFailure.
        try {
            // 获取当前APK版本号
            int versionCode = AppVersionUtils.getVersionCode(context);
            Log.d(TAG, "检查更新 - 当前版本码: " + versionCode);
            
            // 构建请求参数
            UpdateRequest updateRequest = new UpdateRequest(
                2,
                "android",
                "V" + versionCode,
                "cn"
            );
            
            // The version field uses the same "V"+code form that isUpdateAvailable compares
            // against, e.g. version code 15 is sent as "V15".
            Log.d(TAG, "发送更新请求: " + updateRequest.toString());
            
            // 发送请求
            Call<UpdateResponse> call = updateApi.checkUpdate(updateRequest);
            // enqueue returns at once; the outcome is delivered to one of the two methods below.
            call.enqueue(new Callback<UpdateResponse>() {
                @Override
                public void onResponse(Call<UpdateResponse> call, Response<UpdateResponse> response) {
                    Log.d(TAG, "收到服务器响应: " + response.code());
                    // A non-2xx status or an empty body is reported as an error carrying the HTTP
                    // code, e.g. a 500 response yields the message ending in ": 500".
                    if (response.isSuccessful() && response.body() != null) {
                        UpdateResponse updateResponse = response.body();
                        Log.d(TAG, "响应数据: " + updateResponse.toString());
                        handleUpdateResponse(updateResponse);
                    } else {
                        String errorMsg = "服务器响应错误: " + response.code();
                        Log.e(TAG, errorMsg);
                        if (updateListener != null) {
                            updateListener.onUpdateError(errorMsg);
                        }
                    }
                }
                
                @Override
                public void onFailure(Call<UpdateResponse> call, Throwable t) {
                    // Transport failures report the throwable's message and call the listener
                    // directly rather than posting to the main looper.
                    String errorMsg = "网络请求失败: " + t.getMessage();
                    Log.e(TAG, errorMsg, t);
                    Log.d(TAG, "网络请求失败，尝试使用模拟数据");
                    
                    if (updateListener != null) {
                        updateListener.onUpdateError(errorMsg);
                    }
                }
            });
            
        } catch (Exception e) {
            String errorMsg = "检查更新异常: " + e.getMessage();
            Log.e(TAG, errorMsg, e);
            if (updateListener != null) {
                updateListener.onUpdateError(errorMsg);
            }
        }
    }
    
    /**
     * 处理更新响应
     */
    private void handleUpdateResponse(UpdateResponse response) {
        Log.d(TAG, "处理更新响应: " + (response != null ? response.toString() : "null"));
        if (response == null) {
            Log.w(TAG, "响应数据为空");
            if (updateListener != null) {
                updateListener.onUpdateError("响应数据为空");
            }
            return;
        }
        
        // isSuccess is the server's own status in the body, separate from the HTTP code checked in
        // onResponse; when it is false, getMsg is passed to onUpdateError.
        if (response.isSuccess()) {
            UpdateInfo updateInfo = response.getUpdateInfo();
            Log.d(TAG, "获取到更新信息: " + (updateInfo != null ? updateInfo.toString() : "null"));
            
            // A null info and an equal version string both lead to onNoUpdate.
            if (updateInfo != null && isUpdateAvailable(updateInfo)) {
                Log.d(TAG, "检测到可用更新，准备显示对话框");
                // 在主线程中显示对话框
                new Handler(Looper.getMainLooper()).post(() -> {
                    Log.d(TAG, "在主线程中执行UI操作");
                    if (isContextValid() && updateListener != null) {
                        Log.d(TAG, "Context有效，通知更新可用");
                        updateListener.onUpdateAvailable(updateInfo);
                    } else {
                        Log.w(TAG, "Context无效或监听器为空，无法通知更新可用");
                    }
                });
            } else {
                Log.d(TAG, "无可用更新");
                // 在主线程中通知无更新
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (isContextValid() && updateListener != null) {
                        updateListener.onNoUpdate();
                    } else {
                        Log.w(TAG, "Context无效或监听器为空，无法通知无更新");
                    }
                });
            }
        } else {
            Log.w(TAG, "服务器返回错误: " + response.getMsg());
            // 在主线程中通知更新错误
            new Handler(Looper.getMainLooper()).post(() -> {
                if (isContextValid() && updateListener != null) {
                    updateListener.onUpdateError(response.getMsg());
                } else {
                    Log.w(TAG, "Context无效或监听器为空，无法通知更新错误");
                }
            });
        }
    }
    
    /**
     * 处理模拟更新信息
     */
    private void handleUpdateResponse(UpdateInfo updateInfo, int versionCode) {
        Log.d(TAG, "模拟数据更新信息: " + updateInfo.toString());
        String currentVersion = "V" + versionCode;
        String curversion = updateInfo.getCurversion();
        if (curversion != null && !curversion.equals(currentVersion)) {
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
     * 检查更新是否可用
     */
    private boolean isUpdateAvailable(UpdateInfo updateInfo) {
        // The test is string inequality, not ordering. Any curversion other than "V"+code returns
        // true, including an older one such as "V14" when the installed code is 15. A null
        // curversion returns false, and so does any exception while reading the installed version.
        if (updateInfo == null) {
            return false;
        }
        
        try {
            // 获取当前版本号
            String currentVersion = "V" + AppVersionUtils.getVersionCode(context);
            String curversion =updateInfo.getCurversion();
            
            // 比较版本号
            if (curversion != null && !curversion.equals(currentVersion)) {
                return true;
            }
            
            return false;
        } catch (Exception e) {
            Log.e(TAG, "获取当前版本号失败", e);
            return false;
        }
    }
    
    /**
     * 显示更新对话框
     */
    public void showUpdateDialog(UpdateInfo updateInfo) {
        // The stored context is passed to the dialog manager only when a listener is set; without
        // one, setActivityContext is not called before the dialog is shown.
        if (dialogUpdateManager != null) {
            // 设置上下文
            if (updateListener != null) {
                dialogUpdateManager.setActivityContext(context);
            }
            dialogUpdateManager.showUpdateDialog(updateInfo);
        }
    }
    
    /**
     * 显示更新对话框（带Activity上下文）
     */
    public void showUpdateDialog(UpdateInfo updateInfo, Context activityContext) {
        // 先设置上下文，再显示对话框
        if (dialogUpdateManager != null) {
            // Unlike the one-argument form, this always passes the caller's context, and sets it
            // before the dialog is shown.
            dialogUpdateManager.setActivityContext(activityContext);
            dialogUpdateManager.showUpdateDialog(updateInfo);
        }
    }
    
    /**
     * 取消下载
     */
    public void cancelDownload() {
        if (dialogUpdateManager != null) {
            dialogUpdateManager.cancelDownload();
        }
    }
    
    /**
     * 清理已下载的APK文件
     */
    public void cleanDownloadedApk() {
        if (dialogUpdateManager != null) {
            dialogUpdateManager.cleanDownloadedApk();
        }
    }
    
    /**
     * 销毁对话框
     */
    public void dismissDialog() {
        if (dialogUpdateManager != null) {
            dialogUpdateManager.dismissDialog();
        }
    }
    
    /**
     * 上报更新状态
     */
    public void reportUpdateStatus(int opStatus, String opError, String intType, String versionNo) {
        // The report is fire-and-forget and its outcome is only logged; onResponse logs success
        // for every HTTP status, since Retrofit calls it for error codes too.
        try {
            Call<Void> call = updateApi.reportUpdateStatus(opStatus, opError, intType, versionNo);
            call.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    Log.d(TAG, "更新状态报告成功");
                }
                
                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    Log.e(TAG, "更新状态报告失败", t);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "报告更新状态异常", e);
        }
    }
    
    /**
     * 检查Context是否有效
     */
    private boolean isContextValid() {
        // Returns true whenever a listener is set, without looking at context; only with no
        // listener does it test context for null. Callers that also require a non-null listener
        // therefore proceed exactly when a listener is set.
        if (updateListener != null) {
            return true;
        }
        return context != null;
    }
}
