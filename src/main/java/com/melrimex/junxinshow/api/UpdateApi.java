/*
 * Retrofit interface for the app update service: a GET for the latest version by platform and
 * channel, a POST that sends an UpdateRequest body and gets an UpdateResponse, and a GET that
 * reports an update action and discards any response body.
 */
package com.melrimex.junxinshow.api;

import com.melrimex.junxinshow.model.UpdateInfo;
import com.melrimex.junxinshow.model.UpdateRequest;
import com.melrimex.junxinshow.model.UpdateResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface UpdateApi {
    
    // 获取最新版本信息
    @GET("api/app/latest_version")
    Call<UpdateInfo> getLatestVersion(
        @Query("platform") String platform,
        @Query("channel") String channel
    );

    // 检查更新（POST请求，提交当前版本信息）
    @POST("v1/app/checkupdate")
    Call<UpdateResponse> checkUpdate(@Body UpdateRequest request);

    // 上报更新状态
    @GET("api/app/update_report")
    Call<Void> reportUpdateStatus(
        @Query("version_code") int versionCode,
        @Query("version_name") String versionName,
        @Query("action") String action,
        @Query("user_id") String userId
    );
}
