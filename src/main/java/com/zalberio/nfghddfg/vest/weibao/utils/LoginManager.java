/*
 * Logs the app in with a random identifier that is kept per install, and publishes the returned
 * access token. login reads or creates the identifier under a lock, posts it through the Retrofit
 * ApiService with enqueue, and returns at once. A response that succeeds at both the HTTP and the
 * application level hands the token to TokenManager and then calls onSuccess. Every other outcome
 * calls onFailure once with a message for the user. Only one instance exists, so the stored
 * identifier and the service object are shared by all callers.
 */
package com.zalberio.nfghddfg.vest.weibao.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zalberio.nfghddfg.vest.weibao.base.BaseResponse;
import com.zalberio.nfghddfg.vest.weibao.model.AppAuthLoginRespVO;
import com.zalberio.nfghddfg.vest.weibao.model.AppLoginReqVO;
import com.zalberio.nfghddfg.vest.weibao.network.ApiService;
import com.zalberio.nfghddfg.vest.weibao.network.RetrofitManager;

import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 登录管理器
 * 负责处理用户登录逻辑，并保存登录返回的accessToken
 */
public class LoginManager {
    private static final String TAG = "LoginManager";
    /**
     * Created on the first getInstance call; the context passed to later calls is ignored.
     */
    private static LoginManager instance;
    private final Context context;
    private final ApiService apiService;

    private LoginManager(Context context) {
        // The application context is kept so the long-lived singleton does not hold on to an
        // Activity.
        this.context = context.getApplicationContext();
        this.apiService = RetrofitManager.getInstance().createService(ApiService.class);
    }

    /**
     * The double check lets the lock be taken only while instance is still null.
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
     * 登录回调接口
     */
    public interface LoginCallback {
        /**
         * Called on the Retrofit callback, after the token has been handed to TokenManager.
         */
        void onSuccess(AppAuthLoginRespVO loginData);
        void onFailure(String errorMsg);
    }

    /**
     * 登录方法
     * @param callback 登录回调
     */
    public void login(LoginCallback callback) {
        // 生成设备标识用于登录
        String deviceId = getDeviceId();
        
        // The identifier is made once and kept, so every login sends the same one.
        AppLoginReqVO loginReqVO = new AppLoginReqVO(0, deviceId);
        
        // The request carries the stored identifier together with a fixed first argument.
        Call<BaseResponse<AppAuthLoginRespVO>> call = apiService.login(loginReqVO);
        call.enqueue(new Callback<BaseResponse<AppAuthLoginRespVO>>() {
            @Override
            public void onResponse(Call<BaseResponse<AppAuthLoginRespVO>> call, Response<BaseResponse<AppAuthLoginRespVO>> response) {
                // An HTTP 2xx with a body is necessary but not enough: the body's own success flag
                // is checked next.
                if (response.isSuccessful() && response.body() != null) {
                    BaseResponse<AppAuthLoginRespVO> baseResponse = response.body();
                    if (baseResponse.isSuccess()) {
                        AppAuthLoginRespVO loginData = baseResponse.getData();
                        if (loginData != null) {
                            // 保存accessToken
                            TokenManager.setUserAccessToken(loginData.getAccessToken());
                            
                            // Only reads the user ID; nothing from the response is stored here.
                            saveUserInfo(loginData);
                            
                            // 登录成功日志
                            Log.i(TAG, "登录成功，用户ID: " + loginData.getUserId());
                            
                            callback.onSuccess(loginData);
                        } else {
                            String error = "登录响应数据为空";
                            Log.e(TAG, error);
                            callback.onFailure(error);
                        }
                    } else {
                        // Falls back to a generic message when the server sends no text.
                        String error = baseResponse.getMsg() != null ? baseResponse.getMsg() : "登录失败";
                        Log.e(TAG, "登录失败: " + error);
                        callback.onFailure(error);
                    }
                } else {
                    // The HTTP status goes only to the log; the callback receives a fixed message.
                    String error = "登录请求失败: " + response.code();
                    Log.e(TAG, error);
                    callback.onFailure("网络请求失败");
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<AppAuthLoginRespVO>> call, Throwable t) {
                String error = "登录请求异常";
                Log.e(TAG, error, t);
                // The throwable's message is appended as is and may be the text "null".
                callback.onFailure("网络连接失败: " + t.getMessage());
            }
        });
    }

    /**
     * 生成随机UUID作为设备标识
     * @return 设备标识
     */
    private synchronized String getDeviceId() {
        // The "device_id" entry in the "login_manager" preferences file holds the identifier
        // between launches.
        SharedPreferences prefs = context.getSharedPreferences("login_manager", Context.MODE_PRIVATE);
        String randomId = prefs.getString("device_id", null);
        // Being synchronized, two overlapping first calls on this instance cannot both see null
        // and store different identifiers; apply writes to disk in the background.
        if (randomId == null) {
            randomId = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", randomId).apply();
        }
        // Logged under LogUtils' default tag because this is the single-argument overload.
        LogUtils.d("UUID:" + randomId);
        return randomId;
    }

    /**
     * 处理登录返回的用户信息，目前仅读取用户ID，未做保存
     * @param loginData 登录响应数据
     */
    private void saveUserInfo(AppAuthLoginRespVO loginData) {
        // The returned ID is discarded.
        loginData.getUserId();
    }
}
