/*
 * Asks the update server, through a Retrofit UpdateApi, whether a different build is published,
 * and routes the answer to a single OnUpdateListener. checkUpdate reads the installed version code
 * and sends it as "V" plus the code. When the server returns a body, handleUpdateResponse compares
 * the server's curversion to that string and posts the result to the main looper before calling
 * the listener. Transport and HTTP failures are reported straight from the Retrofit callback
 * instead. Dialog display, download and install are delegated to a DialogUpdateManager created in
 * the constructor; its listener installs the APK as soon as a download completes.
 */
package com.zalberio.nfghddfg.vest.weibao.utils;

import android.content.Context;
import android.util.Log;

import com.zalberio.nfghddfg.vest.weibao.api.UpdateApi;
import com.zalberio.nfghddfg.vest.weibao.model.UpdateInfo;
import com.zalberio.nfghddfg.vest.weibao.model.UpdateRequest;
import com.zalberio.nfghddfg.vest.weibao.model.UpdateResponse;
import com.zalberio.nfghddfg.vest.weibao.network.RetrofitManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppUpdateManager {
    private static final String TAG = "AppUpdateManager";
    
    /**
     * Holds the application context rather than an Activity, so this manager can outlive screens.
     * It is also the context that showUpdateDialog hands to the dialog manager.
     */
    private Context context;
    private UpdateApi updateApi;
    private DialogUpdateManager dialogUpdateManager;
    /**
     * Single receiver of check results. It may be null, in which case results are only logged or
     * dropped.
     */
    private OnUpdateListener updateListener;
    
    public interface OnUpdateListener {
        void onUpdateAvailable(UpdateInfo updateInfo);
        void onNoUpdate();
        void onUpdateError(String error);
    }
    
    public AppUpdateManager(Context context) {
        this.context = context.getApplicationContext();
        // Both helpers are built eagerly, so the API service and the dialog manager exist before
        // any public method runs.
        initRetrofit();
        initDialogUpdateManager();
    }
    
    private void initRetrofit() {
        updateApi = RetrofitManager.getInstance().createService(UpdateApi.class);
    }
    
    private void initDialogUpdateManager() {
        dialogUpdateManager = new DialogUpdateManager(context);
        // Events from the dialog manager are handled here. Results of its own checks are re-posted
        // to the main thread, and a finished download triggers installation without asking the
        // caller.
        dialogUpdateManager.setOnUpdateListener(new DialogUpdateManager.OnUpdateListener() {
            @Override
            public void onUpdateAvailable(UpdateInfo updateInfo) {
                // 确保在新的消息循环中执行，并检查context有效性
                android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
                // Posting defers the dialog to a later main-thread message, so it is shown on the
                // UI thread even when this callback arrives on another thread.
                handler.post(() -> {
                    if (isContextValid()) {
                        dialogUpdateManager.showUpdateDialog(updateInfo);
                    } else {
                        Log.w(TAG, "Context is not valid, cannot show update dialog");
                    }
                });
            }
            
            @Override
            public void onNoUpdate() {
                // 确保在新的消息循环中执行，并检查context有效性
                android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
                handler.post(() -> {
                    if (isContextValid() && updateListener != null) {
                        updateListener.onNoUpdate();
                    }
                });
            }
            
            @Override
            public void onUpdateError(String error) {
                // 确保在新的消息循环中执行，并检查context有效性
                android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
                handler.post(() -> {
                    if (isContextValid() && updateListener != null) {
                        updateListener.onUpdateError(error);
                    }
                });
            }
            
            @Override
            public void onDownloadComplete(java.io.File apkFile) {
                // 下载完成后自动安装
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
    
    /**
     * 检查context是否有效
     */
    private boolean isContextValid() {
        // 有监听器时视为有效
        if (updateListener != null) {
            return true;
        }
        
        // 检查context是否为null
        return context != null;
    }
    
    public void setOnUpdateListener(OnUpdateListener listener) {
        this.updateListener = listener;
    }
    
    /**
     * 检查应用更新
     */
    public void checkUpdate() {
        try {
            int versionCode = AppVersionUtils.getVersionCode(context);
            Log.d(TAG, "检查更新 - 当前版本码: " + versionCode);
            
            // Example: an installed version code of 15 is sent as "V15". The other three arguments
            // are the same fixed values for every request.
            UpdateRequest request = new UpdateRequest(2,"android","V"+versionCode,"cn");
            
            Log.d(TAG, "发送更新请求: " + request.toString());
            
            // enqueue runs the request asynchronously, so checkUpdate returns before any listener
            // callback fires.
            updateApi.checkUpdate(request).enqueue(new Callback<UpdateResponse>() {
                @Override
                public void onResponse(Call<UpdateResponse> call, Response<UpdateResponse> response) {
                    Log.d(TAG, "收到服务器响应: " + response.code());
                    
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
                    String errorMsg = "网络请求失败: " + t.getMessage();
                    Log.e(TAG, errorMsg, t);
                    
                    Log.d(TAG, "网络请求失败，尝试使用模拟数据");

                    // A network failure reaches the listener as an error carrying the exception
                    // message.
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
        
        // isSuccess is the server's own success flag inside the body, separate from the HTTP
        // status checked earlier.
        if (response.isSuccess()) {
            UpdateInfo updateInfo = response.getUpdateInfo();
            Log.d(TAG, "获取到更新信息: " + (updateInfo != null ? updateInfo.toString() : "null"));
            
            // A missing update info is treated the same as an unchanged version and leads to
            // onNoUpdate.
            if (updateInfo != null && isUpdateAvailable(updateInfo)) {
                Log.d(TAG, "检测到可用更新，准备显示对话框");
                
                // 确保在新的消息循环中执行UI操作，并检查状态
                android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
                handler.post(() -> {
                    Log.d(TAG, "在主线程中执行UI操作");
                    // The listener is read again when the posted message runs. If it was cleared
                    // or replaced in between, the current value decides who, if anyone, is told.
                    if (isContextValid() && updateListener != null) {
                        Log.d(TAG, "Context有效，通知更新可用");
                        updateListener.onUpdateAvailable(updateInfo);
                    } else {
                        Log.w(TAG, "Context无效或监听器为空，无法通知更新可用");
                    }
                });
            } else {
                Log.d(TAG, "无可用更新");
                // 确保在新的消息循环中执行，并检查状态
                android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
                handler.post(() -> {
                    if (isContextValid() && updateListener != null) {
                        updateListener.onNoUpdate();
                    } else {
                        Log.w(TAG, "Context无效或监听器为空，无法通知无更新");
                    }
                });
            }
        } else {
            String errorMsg = response.getMsg();
            Log.w(TAG, "服务器返回错误: " + errorMsg);
            // 确保在新的消息循环中执行，并检查状态
            android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
            handler.post(() -> {
                if (isContextValid() && updateListener != null) {
                    // The message is read from the response again inside the posted task. It is
                    // the same response object, so the text matches errorMsg.
                    updateListener.onUpdateError(response.getMsg());
                } else {
                    Log.w(TAG, "Context无效或监听器为空，无法通知更新错误");
                }
            });
        }
    }
    
    /**
     * 处理更新响应（模拟数据）
     */
    private void handleUpdateResponse(UpdateInfo updateInfo, int versionCode) {
        // Uses the same string rule as isUpdateAvailable, but with a version code supplied by the
        // caller. The listener is called directly, without posting to the main thread.
        Log.d(TAG, "模拟数据更新信息: " + updateInfo.toString());
        
        // 简单的版本比较逻辑：版本号不同即视为有更新
        String currentVersion = "V" + versionCode;
        String availableVersion = updateInfo.getCurversion();
        boolean isUpdateAvailable = availableVersion != null && !availableVersion.equals(currentVersion);
        
        if (isUpdateAvailable) {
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
        if (dialogUpdateManager != null) {
            // 有监听器时为对话框设置context
            if (updateListener != null) {
                dialogUpdateManager.setActivityContext(context);
            }
            dialogUpdateManager.showUpdateDialog(updateInfo);
        }
    }
    
    /**
     * 显示更新对话框（使用指定Activity Context）
     */
    public void showUpdateDialog(UpdateInfo updateInfo, Context activityContext) {
        if (dialogUpdateManager != null) {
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
     * 清理下载的APK文件
     */
    public void cleanDownloadedApk() {
        if (dialogUpdateManager != null) {
            dialogUpdateManager.cleanDownloadedApk();
        }
    }
    
    /**
     * 关闭对话框
     */
    public void dismissDialog() {
        if (dialogUpdateManager != null) {
            dialogUpdateManager.dismissDialog();
        }
    }
    
    /**
     * 报告更新状态
     */
    public void reportUpdateStatus(int status, String updateId, String version, String remark) {
        try {
            // Fire-and-forget: success and failure are only logged. Nothing is retried or reported
            // to the listener.
            updateApi.reportUpdateStatus(status, updateId, version, remark).enqueue(new Callback<Void>() {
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
     * 检查是否有可用更新
     */
    private boolean isUpdateAvailable(UpdateInfo updateInfo) {
        if (updateInfo == null) {
            return false;
        }
        
        try {
            int currentVersionCode = AppVersionUtils.getVersionCode(context);
            String currentVersion = "V" + currentVersionCode;
            
            // 比较版本号
            String availableVersion = updateInfo.getCurversion();
            // Plain string inequality, not an ordering. With "V15" installed, a server value of
            // "V16" and one of "V14" both count as an update, while "V15" does not.
            if (availableVersion != null && !availableVersion.equals(currentVersion)) {
                return true;  // 版本号不同就显示更新
            }
        } catch (Exception e) {
            // If the version code cannot be read, the answer falls back to no update.
            Log.e(TAG, "获取当前版本号失败", e);
        }
        
        return false;
    }
}
