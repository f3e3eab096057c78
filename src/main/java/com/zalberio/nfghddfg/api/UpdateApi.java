/*
 * Declares the Retrofit endpoints for app updates: a POST that checks for an update using a
 * request body, a GET that fetches the latest version for a platform and channel, and a GET that
 * reports an update action.
 */
package com.zalberio.nfghddfg.api;

import com.zalberio.nfghddfg.model.UpdateInfo;
import com.zalberio.nfghddfg.model.UpdateRequest;
import com.zalberio.nfghddfg.model.UpdateResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface UpdateApi {

    @POST("v1/app/checkupdate")
    Call<UpdateResponse> checkUpdate(@Body UpdateRequest request);



    @GET("api/app/latest_version")
    Call<UpdateInfo> getLatestVersion(
            @Query("platform") String platform,
            @Query("channel") String channel
    );


    /**
     * The Void result means only the HTTP outcome matters; no response body is parsed.
     */
    @GET("api/app/update_report")
    Call<Void> reportUpdateStatus(
            @Query("version_code") int versionCode,
            @Query("version_name") String versionName,
            @Query("action") String action,
            @Query("user_id") String userId
    );
}
