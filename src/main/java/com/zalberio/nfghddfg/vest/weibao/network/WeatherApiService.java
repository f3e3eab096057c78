package com.zalberio.nfghddfg.vest.weibao.network;

import com.zalberio.nfghddfg.vest.weibao.model.WeatherResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * 天气API服务接口
 */
public interface WeatherApiService {
    
    /**
     * 获取天气
     * @param location 位置
     * @param key API密钥
     * @param extensions 返回类型
     */
    @GET("v3/weather/weatherInfo")
    Call<WeatherResponse> getWeather(
        @Query("location") String location,
        @Query("key") String key,
        @Query("extensions") String extensions
    );
}
