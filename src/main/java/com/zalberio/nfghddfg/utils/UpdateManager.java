/*
 * Asks a server over Retrofit whether a newer build exists and reports the outcome through one
 * OnUpdateListener. checkUpdate builds an UpdateRequest from the installed versionName prefixed
 * with V, the caller's app id and channel, and a platform string derived from the debug state,
 * then enqueues it. The callback sorts the response into available, no update or error. The
 * listener is read only when a result arrives, so it can be set or replaced before the response
 * comes back, and a null listener drops results silently. The static helpers read UpdateData
 * without an instance.
 */
package com.zalberio.nfghddfg.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.api.UpdateApi;
import com.zalberio.nfghddfg.model.UpdateRequest;
import com.zalberio.nfghddfg.model.UpdateResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 更新管理器
 * 封装更新检查逻辑
 */
public class UpdateManager {
    private static final String TAG = "UpdateManager";
    
    /**
     * Used before the request and again inside the callbacks for error strings, so it must remain
     * usable until the response arrives.
     */
    private Context context;
    private UpdateApi updateApi;
    private OnUpdateListener updateListener;
    
    /**
     * 更新监听器
     */
    public interface OnUpdateListener {
        /**
         * 有新版本
         */
        void onUpdateAvailable(UpdateResponse.UpdateData updateData);
        
        /**
         * 无新版本
         */
        void onNoUpdate();
        
        /**
         * 更新检查失败
         */
        void onUpdateError(String error);
    }
    
    /**
     * 构造函数
     */
    public UpdateManager(Context context, UpdateApi updateApi) {
        this.context = context;
        this.updateApi = updateApi;
    }
    
    /**
     * 设置更新监听器
     */
    public void setUpdateListener(OnUpdateListener listener) {
        this.updateListener = listener;
    }
    
    /**
     * 检查更新
     * 
     * @param appId 应用ID
     * @param channel 渠道标识
     */
    public void checkUpdate(int appId, String channel) {
        // Passing a null platform makes the three-argument overload choose androiddebug or android
        // from the debug check.
        checkUpdate(appId, channel, null);
    }
    
    /**
     * 检查更新
     * 
     * @param appId 应用ID
     * @param channel 渠道标识
     * @param platform 平台标识（可选，默认根据Debug模式自动判断）
     */
    public void checkUpdate(int appId, String channel, String platform) {
        // Only failures thrown while building or enqueueing the call land in the catch below; the
        // callbacks run later, outside this try.
        try {
            String versionName = getCurrentVersion();
            // 如果没有指定platform，则根据Debug模式自动判断
            if (platform == null) {
                platform = getPlatformType();
            }
            
            UpdateRequest request = new UpdateRequest(appId, platform, versionName, channel);
            
            LogUtils.d(TAG, "检查更新请求: " + request.toString());
            
            updateApi.checkUpdate(request).enqueue(new Callback<UpdateResponse>() {
                @Override
                public void onResponse(Call<UpdateResponse> call, Response<UpdateResponse> response) {
                    // A 2xx status with an empty body is handled like a failed status and reported
                    // with its HTTP code.
                    if (response.isSuccessful() && response.body() != null) {
                        UpdateResponse updateResponse = response.body();
                        LogUtils.d(TAG, "更新检查响应: " + updateResponse.toString());
                        
                        // isSuccess is the server's own status flag; hasUpdate is consulted only
                        // when it holds, and the server's msg is surfaced otherwise.
                        if (updateResponse.isSuccess()) {
                            if (updateResponse.hasUpdate()) {
                                // 有新版本
                                if (updateListener != null) {
                                    updateListener.onUpdateAvailable(updateResponse.getData());
                                }
                            } else {
                                // 无新版本
                                if (updateListener != null) {
                                    updateListener.onNoUpdate();
                                }
                            }
                        } else {
                            // 服务器返回错误
                            if (updateListener != null) {
                                updateListener.onUpdateError(context.getString(R.string.server_error_with_reason, updateResponse.getMsg()));
                            }
                        }
                    } else {
                        // 网络请求失败
                        if (updateListener != null) {
                            updateListener.onUpdateError(context.getString(R.string.network_request_failed_with_code, response.code()));
                        }
                    }
                }
                
                @Override
                public void onFailure(Call<UpdateResponse> call, Throwable t) {
                    // Reached when no usable HTTP response exists, such as a connection failure,
                    // so only the throwable's message is reported.
                    LogUtils.e(TAG, "更新检查失败", t);
                    if (updateListener != null) {
                        updateListener.onUpdateError(context.getString(R.string.network_request_exception_with_reason, t.getMessage()));
                    }
                }
            });
            
        } catch (Exception e) {
            LogUtils.e(TAG, "检查更新异常", e);
            if (updateListener != null) {
                updateListener.onUpdateError(context.getString(R.string.check_update_exception_with_reason, e.getMessage()));
            }
        }
    }
    
    /**
     * 获取当前版本号
     */
    private String getCurrentVersion() {
        // Example: versionName 2.3.1 becomes V2.3.1; if the package cannot be found, the fixed
        // V1.0.0 is sent instead.
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return "V" + versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(TAG, "获取版本信息失败", e);
            return "V1.0.0";
        }
    }
    
    /**
     * 获取平台类型
     */
    private String getPlatformType() {
        // 检查是否是Debug模式
        if (isDebugMode()) {
            return "androiddebug";
        } else {
            return "android";
        }
    }
    
    /**
     * 检查是否是Debug模式
     */
    private boolean isDebugMode() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            
            // 检查BuildConfig
            try {
                // Reads BuildConfig.DEBUG from a class named after the package; if that class or
                // field is missing, the manifest's debuggable flag decides instead. Any outer
                // failure yields false, which maps to the android platform.
                Class<?> buildConfigClass = Class.forName(context.getPackageName() + ".BuildConfig");
                java.lang.reflect.Field debugField = buildConfigClass.getField("DEBUG");
                return debugField.getBoolean(null);
            } catch (Exception e) {
                // 如果无法访问BuildConfig，使用包管理器方法
                LogUtils.d(TAG, "无法访问BuildConfig，使用备用方法检测Debug模式");
                return (packageInfo.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "检测Debug模式失败", e);
            // 如果检测失败，默认返回false
            return false;
        }
    }
    
    /**
     * 判断是否为强制更新
     */
    public static boolean isForceUpdate(UpdateResponse.UpdateData updateData) {
        // Null data or null update info counts as not forced, so callers need no null checks.
        return updateData != null && updateData.getUpdateInfo() != null && updateData.getUpdateInfo().isForceUpdate();
    }
    
    /**
     * 获取更新内容
     */
    public static String getUpdateContentString(UpdateResponse.UpdateData updateData) {
        if (updateData != null && updateData.getUpdateInfo() != null) {
            return updateData.getUpdateInfo().getUpdateContentString();
        }
        // Missing data yields an empty string rather than null.
        return "";
    }
}
