package com.zalberio.nfghddfg.vest.weibao.api;

import com.zalberio.nfghddfg.vest.weibao.model.UpdateInfo;
import com.zalberio.nfghddfg.vest.weibao.model.UpdateRequest;
import com.zalberio.nfghddfg.vest.weibao.model.UpdateResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * 应用更新 API 接口
 */
public interface UpdateApi {
    
    /**
     * 获取最新版本信息
     * @param platform 平台
     * @param currentChannel 当前渠道
     * @return 更新信息
     */
    @GET("api/app/latest_version")
    Call<UpdateInfo> getLatestVersion(
            @Query("platform") String platform,
            @Query("channel") String currentChannel
    );
    
    /**
     * 上报更新状态
     * @param versionCode 版本号
     * @param versionName 版本名
     * @param action 操作
     * @param userId 用户ID
     * @return 上报结果
     */
    @GET("api/app/update_report")
    Call<Void> reportUpdateStatus(
            @Query("version_code") int versionCode,
            @Query("version_name") String versionName,
            @Query("action") String action,
            @Query("user_id") String userId
    );
    
    /**
     * 检查版本更新（POST 版本）
     * @param request 更新请求
     * @return 更新响应
     */
    @POST("v1/app/checkupdate")
    Call<UpdateResponse> checkUpdate(@Body UpdateRequest request);
}
