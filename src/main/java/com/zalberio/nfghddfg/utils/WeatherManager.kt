/*
 * Fetches the current weather for a device location from the AMap REST API and reports a weather
 * text and a temperature string through a callback. The Retrofit service is built lazily on first
 * use, with 10-second connect, read and write timeouts. fetchWeather formats the location as
 * "longitude,latitude", enqueues an asynchronous call and maps each outcome to exactly one
 * callback method. A volatile flag, shared by all calls, switches every later fetch to a fixed
 * default once the API reports an invalid key. Nothing in this object sets the flag back to true.
 */
package com.zalberio.nfghddfg.utils

import android.location.Location
import com.zalberio.nfghddfg.model.WeatherResponse
import com.zalberio.nfghddfg.network.WeatherApiService
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object WeatherManager {
    private const val TAG = "WeatherManager"
    private const val WEATHER_BASE_URL = "https://restapi.amap.com/"
    private const val AMAP_API_KEY = "YOUR_AMAP_API_KEY"
    
    @Volatile
    private var isApiKeyValid = true
    
    /**
     * For each fetchWeather call, one of these two methods is invoked once. The temperature is
     * passed as the raw string from the response, for example "20".
     */
    interface WeatherCallback {
        fun onSuccess(weather: String, temperature: String)
        fun onFailure(error: String)
    }
    
    /**
     * Kotlin's default synchronized lazy builds this once, so concurrent first calls share a
     * single client and service.
     */
    private val weatherApiService: WeatherApiService by lazy {
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()
        
        val retrofit = Retrofit.Builder()
            .baseUrl(WEATHER_BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        
        retrofit.create(WeatherApiService::class.java)
    }
    
    /**
     * A null location fails right away on the caller's thread. Otherwise the method returns at
     * once and the result arrives later through the callback.
     */
    fun fetchWeather(location: Location?, callback: WeatherCallback) {
        if (location == null) {
            LogUtils.w(TAG, "位置信息为空，无法获取天气")
            callback.onFailure("位置信息为空")
            return
        }
        
        if (!isApiKeyValid) {
            LogUtils.d(TAG, "API Key 无效，使用默认天气")
            // The fixed default is reported through onSuccess, so callers cannot tell it apart
            // from real data.
            callback.onSuccess("晴", "20")
            return
        }
        
        val longitude = location.longitude
        val latitude = location.latitude
        // Longitude comes first and is not rounded. For example, longitude 116.4 and latitude 39.9
        // give "116.4,39.9".
        val locationCode = "${longitude},${latitude}"
        
        LogUtils.d(TAG, "开始获取天气信息，位置: $locationCode")
        
        val call = weatherApiService.getWeather(locationCode, AMAP_API_KEY, "base")
        
        call.enqueue(object : Callback<WeatherResponse> {
            override fun onResponse(call: Call<WeatherResponse>, response: Response<WeatherResponse>) {
                if (response.isSuccessful) {
                    val weatherResponse = response.body()
                    // Only status "1" counts as success. A missing body or any other status falls
                    // through to the error branch.
                    if (weatherResponse != null && weatherResponse.status == "1") {
                        // Only the first entry of lives is used. A null or empty list leads to
                        // onFailure.
                        val weatherData = weatherResponse.lives?.firstOrNull()
                        if (weatherData != null) {
                            // Missing fields in that entry are replaced one by one with defaults,
                            // so a partial entry still succeeds.
                            val weather = weatherData.weather ?: "晴"
                            val temperature = weatherData.temperature ?: "20"
                            
                            LogUtils.d(TAG, "获取天气成功: $weather, 温度: $temperature°C")
                            callback.onSuccess(weather, temperature)
                        } else {
                            LogUtils.w(TAG, "天气数据为空")
                            callback.onFailure("天气数据为空")
                        }
                    } else {
                        val errorInfo = weatherResponse?.info ?: "未知错误"
                        // A case-insensitive match on INVALID_USER_KEY, or on 无效 anywhere in info,
                        // disables the API for later calls. Any other text, including the 未知错误
                        // fallback, goes to onFailure unchanged.
                        LogUtils.w(TAG, "天气API返回失败: $errorInfo")
                        
                        // 密钥无效时停用后续请求，改用默认天气
                        if (errorInfo.contains("INVALID_USER_KEY", ignoreCase = true) || errorInfo.contains("无效", ignoreCase = true)) {
                            LogUtils.e(TAG, "API Key 无效，后续将使用默认天气")
                            isApiKeyValid = false
                            callback.onSuccess("晴", "20")
                        } else {
                            callback.onFailure(errorInfo)
                        }
                    }
                } else {
                    // The body of a non-2xx response is not read and the flag is left untouched.
                    // For example, a 404 is reported as "请求失败: 404".
                    LogUtils.e(TAG, "天气API请求失败: ${response.code()}")
                    callback.onFailure("请求失败: ${response.code()}")
                }
            }
            
            // Transport errors land here, such as a timeout after 10 seconds or no network. A null
            // message becomes 网络异常.
            override fun onFailure(call: Call<WeatherResponse>, t: Throwable) {
                LogUtils.e(TAG, "天气API请求异常: ${t.message}")
                callback.onFailure(t.message ?: "网络异常")
            }
        })
    }
}
