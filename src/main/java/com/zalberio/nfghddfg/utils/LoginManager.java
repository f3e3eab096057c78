/*
 * Logs the device in against the backend with a persistent random device id and reports the
 * outcome through LoginCallback. getInstance builds one manager holding the application context
 * and an ApiService from RetrofitManager. login reads or creates the id, sends it asynchronously,
 * and on success hands the access token to TokenManager before calling back. Every path of a login
 * call ends in exactly one onSuccess or onFailure.
 */
package com.zalberio.nfghddfg.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zalberio.nfghddfg.base.BaseResponse;
import com.zalberio.nfghddfg.model.AppAuthLoginRespVO;
import com.zalberio.nfghddfg.model.AppLoginReqVO;
import com.zalberio.nfghddfg.network.ApiService;
import com.zalberio.nfghddfg.network.RetrofitManager;

import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 登录管理器
 * 负责用户登录、凭证管理等功能
 */
public class LoginManager {
    
    private static final String TAG = "LoginManager";
    private static LoginManager instance;
    private final Context context;
    private final ApiService apiService;
    
    private LoginManager(Context context) {
        // Keeping the application context means that an activity passed to getInstance is not held
        // by the singleton.
        this.context = context.getApplicationContext();
        this.apiService = RetrofitManager.getInstance().createService(ApiService.class);
    }
    
    /**
     * Only the first caller's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static LoginManager getInstance(Context context) {
        if (instance == null) {
            synchronized (LoginManager.class) {
                if (instance == null) {
                    instance = new LoginManager(context);
                }
            }
        }
        return instance;
    }
    
    /**
     * 执行登录
     * @param callback 登录结果回调
     */
    public void login(final LoginCallback callback) {
        // 获取设备UUID
        String deviceId = getDeviceId();
        
        // 创建登录请求
        AppLoginReqVO request = new AppLoginReqVO(0, deviceId);
        
        // 执行登录请求
        apiService.login(request).enqueue(new Callback<BaseResponse<AppAuthLoginRespVO>>() {
            @Override
            public void onResponse(Call<BaseResponse<AppAuthLoginRespVO>> call, 
                                 Response<BaseResponse<AppAuthLoginRespVO>> response) {
                // Keeps three failure cases apart: a non-2xx code or empty body, a body whose
                // isSuccess is false, and a success with null data. Only the HTTP case logs the
                // status code, and the caller gets a fixed text for it.
                if (response.isSuccessful() && response.body() != null) {
                    BaseResponse<AppAuthLoginRespVO> baseResponse = response.body();
                    if (baseResponse.isSuccess()) {
                        AppAuthLoginRespVO loginData = baseResponse.getData();
                        if (loginData != null) {
                            // 保存用户凭证
                            TokenManager.setUserAccessToken(loginData.getAccessToken());
                            
                            // 保存用户信息
                            saveUserInfo(loginData);
                            
                            // The token has been handed to TokenManager before onSuccess runs, so
                            // it is stored by the time the callback sees the data.
                            Log.i(TAG, "登录成功，用户ID: " + loginData.getUserId());
                            callback.onSuccess(loginData);
                        } else {
                            String errorMsg = "登录响应数据为空";
                            Log.e(TAG, errorMsg);
                            callback.onFailure(errorMsg);
                        }
                    } else {
                        // The server's message is passed on when present; otherwise the generic
                        // text is used.
                        String errorMsg = baseResponse.getMsg() != null ? baseResponse.getMsg() : "登录失败";
                        Log.e(TAG, "登录失败: " + errorMsg);
                        callback.onFailure(errorMsg);
                    }
                } else {
                    String errorMsg = "网络请求失败";
                    Log.e(TAG, "登录请求失败: " + response.code());
                    callback.onFailure(errorMsg);
                }
            }
            
            @Override
            public void onFailure(Call<BaseResponse<AppAuthLoginRespVO>> call, Throwable t) {
                // Retrofit calls this for transport errors and also when the response body cannot
                // be converted.
                String errorMsg = "网络连接失败: " + t.getMessage();
                Log.e(TAG, "登录请求异常", t);
                callback.onFailure(errorMsg);
            }
        });
    }
    
    /**
     * 生成随机UUID作为设备标识
     * @return UUID字符串
     */
    private synchronized String getDeviceId() {
        // A random UUID is made once and kept in preferences, so every login sends the same
        // device id.
        SharedPreferences prefs = context.getSharedPreferences("login_manager", Context.MODE_PRIVATE);
        // Only a missing key counts as absent; a stored empty string would be reused.
        String uuid = prefs.getString("device_id", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // apply writes asynchronously, but the in-memory preferences already hold the value,
            // so a later call in this process reads the same id.
            prefs.edit().putString("device_id", uuid).apply();
        }
        // Logged under DEFAULT_TAG, because the one-argument LogUtils.d takes no tag.
        LogUtils.d("UUID:" + uuid);
        return uuid;
    }
    
    /**
     * 保存用户信息
     * @param loginData 登录响应数据
     */
    private void saveUserInfo(AppAuthLoginRespVO loginData) {
        loginData.getUserId();
    }
    
    /**
     * 登录回调接口
     */
    public interface LoginCallback {
        /**
         * 登录成功
         * @param loginData 登录响应数据
         */
        void onSuccess(AppAuthLoginRespVO loginData);
        
        /**
         * 登录失败
         * @param errorMsg 错误信息
         */
        void onFailure(String errorMsg);
    }
}
