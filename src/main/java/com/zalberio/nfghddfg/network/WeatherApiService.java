/*
 * Declares a Retrofit GET to v3/weather/weatherInfo that sends location, key and extensions as
 * query parameters and reads the reply as WeatherResponse.
 */
package com.zalberio.nfghddfg.network;

import com.zalberio.nfghddfg.model.WeatherResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The weather service's live-weather query.
 */
public interface WeatherApiService {

    @GET("v3/weather/weatherInfo")
    Call<WeatherResponse> getWeather(
        @Query("location") String location,
        @Query("key") String key,
        @Query("extensions") String extensions
    );
}
