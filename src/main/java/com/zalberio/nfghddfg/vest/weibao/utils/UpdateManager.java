/*
 * Asks an update endpoint whether a newer build exists and reports the outcome through one
 * listener. checkUpdate builds a request from the channel values, a "V"-prefixed version name and
 * a platform string, then enqueues it with Retrofit. The callback turns a successful body into
 * onUpdateAvailable or onNoUpdate, and turns a server-side failure flag, an HTTP error or a
 * transport failure into onUpdateError with a localized message. Set the listener before calling
 * checkUpdate, because results that arrive while it is null are dropped. Two static helpers read
 * the force-update flag and the content text from the returned data without failing on null.
 */
package com.zalberio.nfghddfg.vest.weibao.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.vest.weibao.api.UpdateApi;
import com.zalberio.nfghddfg.vest.weibao.model.UpdateRequest;
import com.zalberio.nfghddfg.vest.weibao.model.UpdateResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 应用更新管理器
 * 负责检查和处理应用更新逻辑
 */
public class UpdateManager {
    
    private static final String TAG = "UpdateManager";
    
    /**
     * Used only for string resources and package queries; it is stored as given, so passing an
     * Activity ties this object to that Activity.
     */
    private Context context;
    private UpdateApi updateApi;
    /**
     * Read when a callback fires, not when the request is sent, so a listener set or replaced in
     * between receives the result; null means results are discarded.
     */
    private OnUpdateListener updateListener;
    
    /**
     * 更新监听器接口
     */
    public interface OnUpdateListener {
        void onUpdateAvailable(UpdateResponse.UpdateData updateData);
        void onNoUpdate();
        void onUpdateError(String error);
    }
    
    public UpdateManager(Context context, UpdateApi updateApi) {
        this.context = context;
        this.updateApi = updateApi;
    }
    
    public void setUpdateListener(OnUpdateListener listener) {
        this.updateListener = listener;
    }
    
    /**
     * 使用自动判断的平台类型检查更新
     * @param channelId 渠道ID
     */
    public void checkUpdate(int channelId, String channelCode) {
        // A null platform makes the three-argument overload derive it from the debug state.
        checkUpdate(channelId, channelCode, null);
    }
    
    /**
     * 检查更新
     * @param channelId 渠道ID
     * @param channelCode 渠道代码
     * @param platform 指定平台类型，如果为null则自动判断
     */
    public void checkUpdate(int channelId, String channelCode, String platform) {
        // The try covers only building and enqueueing the request; exceptions thrown inside the
        // asynchronous callbacks are not caught here.
        try {
            // 获取当前版本号
            String currentVersion = getCurrentVersion();
            
            // 获取平台类型
            if (platform == null) {
                // Only the local parameter is reassigned; for example, null in a debuggable build
                // becomes "androiddebug".
                platform = getPlatformType();
            }
            
            // 构建请求参数
            UpdateRequest request = new UpdateRequest(channelId, platform, currentVersion, channelCode);
            
            LogUtils.d(TAG, "检查更新请求: " + request.toString());
            
            // 发送请求
            updateApi.checkUpdate(request).enqueue(new Callback<UpdateResponse>() {
                @Override
                public void onResponse(Call<UpdateResponse> call, Response<UpdateResponse> response) {
                    // A 2xx response with an empty body is reported the same way as an HTTP error,
                    // with response.code(), for example 200.
                    if (response.isSuccessful() && response.body() != null) {
                        UpdateResponse updateResponse = response.body();
                        LogUtils.d(TAG, "更新检查响应: " + updateResponse.toString());
                        
                        // isSuccess is the server's own status inside the body, separate from the
                        // HTTP status checked above.
                        if (updateResponse.isSuccess()) {
                            if (updateResponse.hasUpdate()) {
                                // 有新版本
                                if (updateListener != null) {
                                    updateListener.onUpdateAvailable(updateResponse.getData());
                                }
                            } else {
                                // 没有新版本
                                if (updateListener != null) {
                                    updateListener.onNoUpdate();
                                }
                            }
                        } else {
                            // 服务器返回错误
                            if (updateListener != null) {
                                // The server's msg text is placed into the localized error string.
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
                    LogUtils.e(TAG, "更新检查失败", t);
                    if (updateListener != null) {
                        // onFailure runs when no usable HTTP response exists, such as a connection
                        // error, so only the throwable's message is reported.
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
     * 获取当前应用版本号
     */
    private String getCurrentVersion() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // For example, versionName "2.3.1" is sent as "V2.3.1".
            return "V" + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(TAG, "获取版本信息失败", e);
            // Returned when the package cannot be found, so the request still carries a version
            // value.
            return "V1.0.0"; // 默认版本号
        }
    }
    
    /**
     * 获取平台类型
     * 根据Debug模式返回不同的平台标识
     */
    private String getPlatformType() {
        // 检查是否为Debug模式
        if (isDebugMode()) {
            // Sent as the platform for debug builds, so the server can answer them separately from
            // the release value below.
            return "androiddebug";
        } else {
            return "android";
        }
    }
    
    /**
     * 检查是否为Debug模式
     */
    private boolean isDebugMode() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // 检查BuildConfig.DEBUG标志
            try {
                // Reads the DEBUG constant by reflection from a class named after the package; any
                // failure here, such as the class or field being absent, falls back to the
                // debuggable flag in the application info.
                Class<?> buildConfigClass = Class.forName(context.getPackageName() + ".BuildConfig");
                java.lang.reflect.Field debugField = buildConfigClass.getField("DEBUG");
                return debugField.getBoolean(null);
            } catch (Exception e) {
                // 如果无法访问BuildConfig，使用备用方法
                LogUtils.d(TAG, "无法访问BuildConfig，使用备用方法检测Debug模式");
                return (packageInfo.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "检测Debug模式失败", e);
            // If package info itself cannot be read, the build is treated as release, so the
            // platform becomes "android".
            return false;
        }
    }
    
    /**
     * 检查是否为强制更新
     */
    public static boolean isForceUpdate(UpdateResponse.UpdateData updateData) {
        // The three conditions short-circuit, so null data or null update info yields false
        // instead of an exception.
        return updateData != null && 
               updateData.getUpdateInfo() != null && 
               updateData.getUpdateInfo().isForceUpdate();
    }
    
    /**
     * 获取更新内容
     */
    public static String getUpdateContentString(UpdateResponse.UpdateData updateData) {
        // Returns an empty string rather than null for missing data, so callers can display the
        // result directly.
        if (updateData != null && updateData.getUpdateInfo() != null) {
            return updateData.getUpdateInfo().getUpdateContentString();
        }
        return "";
    }
}
