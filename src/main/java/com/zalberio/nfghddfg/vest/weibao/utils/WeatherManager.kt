/*
 * Fetches current weather for a device Location through a lazily built Retrofit service and
 * reports it to a WeatherCallback as a weather string and a temperature string. fetchWeather
 * checks the location, then the shared isApiKeyValid flag, and only then enqueues an asynchronous
 * request. The Retrofit callback turns each outcome into a single onSuccess or onFailure call.
 * Once a response's info text looks like a rejected key, the flag is cleared for the rest of the
 * process. From then on every call gets the fixed fallback pair without any network access.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import android.location.Location
import com.zalberio.nfghddfg.vest.weibao.model.WeatherResponse
import com.zalberio.nfghddfg.vest.weibao.network.WeatherApiService
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object WeatherManager {
    private const val TAG = "WeatherManager"
    private const val AMAP_API_KEY = "YOUR_AMAP_API_KEY"
    private const val WEATHER_BASE_URL = "https://restapi.amap.com/"
    // 标记API Key是否有效，如果请求返回Key无效，则后续使用默认值
    @Volatile
    private var isApiKeyValid = true

    /**
     * Built on first use, so the HTTP client and converter exist only once a request is actually
     * made; connect, read and write each time out after 10 seconds.
     */
    private val weatherApiService: WeatherApiService by lazy {
        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()

        Retrofit.Builder()
            .baseUrl(WEATHER_BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(WeatherApiService::class.java)
    }

    /**
     * The null-location and invalid-key shortcuts call back synchronously on the caller's thread,
     * while network results arrive on the thread Retrofit uses for its callbacks.
     */
    interface WeatherCallback {
        fun onSuccess(weather: String, temperature: String)
        fun onFailure(error: String)
    }

    fun fetchWeather(location: Location?, callback: WeatherCallback) {
        if (location == null) {
            LogUtils.w(TAG, "位置信息为空，无法获取天气")
            callback.onFailure("位置信息为空")
            return
        }

        // 如果 API Key 已被标记无效，直接使用默认值，不发送网络请求
        if (!isApiKeyValid) {
            LogUtils.d(TAG, "API Key 无效，使用默认天气")
            callback.onSuccess("晴", "20") // 默认晴天，20度
            return
        }

        // Longitude comes first, then latitude, separated by a comma; for example, longitude 116.4
        // and latitude 39.9 give "116.4,39.9".
        val locationCode = "${location.longitude},${location.latitude}"
        LogUtils.d(TAG, "开始获取天气信息，位置: $locationCode")

        weatherApiService.getWeather(locationCode, AMAP_API_KEY, "base")
            .enqueue(object : Callback<WeatherResponse> {
                override fun onResponse(call: Call<WeatherResponse>, response: Response<WeatherResponse>) {
                    if (response.isSuccessful) {
                        val weatherResponse = response.body()
                        // Only a status of "1" counts as success; a null body or any other status
                        // goes to the info-based branch below.
                        if (weatherResponse != null && weatherResponse.status == "1") {
                            val lives = weatherResponse.lives
                            if (!lives.isNullOrEmpty()) {
                                // Only the first entry of lives is read, and a missing field falls
                                // back to the same defaults the invalid-key path uses.
                                val weatherData = lives[0]
                                val weather = weatherData.weather ?: "晴"
                                val temperature = weatherData.temperature ?: "20"


                                LogUtils.d(TAG, "获取天气成功: $weather, 温度: ${temperature}°C")
                                callback.onSuccess(weather, temperature)
                            } else {
                                LogUtils.w(TAG, "天气数据为空")
                                callback.onFailure("天气数据为空")
                            }
                        } else {
                            val info = weatherResponse?.info ?: "未知错误"
                            LogUtils.w(TAG, "天气API返回失败: $info")
                            
                            // 检查是否是API Key无效导致的
                            if (info.contains("INVALID_USER_KEY", ignoreCase = true) || 
                                info.contains("无效", ignoreCase = true)) {
                                LogUtils.e(TAG, "API Key 无效，后续将使用默认天气")
                                isApiKeyValid = false // 标记 Key 无效
                                // 使用默认天气
                                callback.onSuccess("晴", "20")
                            } else {
                                callback.onFailure(info)
                            }
                        }
                    } else {
                        // Non-2xx HTTP responses land here; for example, a 404 is reported with
                        // code 404 in the failure message.
                        LogUtils.e(TAG, "天气API请求失败: ${response.code()}")
                        callback.onFailure("请求失败: ${response.code()}")
                    }
                }

                // Transport-level errors such as timeouts arrive here, and a fixed message is used
                // when the throwable carries none.
                override fun onFailure(call: Call<WeatherResponse>, t: Throwable) {
                    LogUtils.e(TAG, "天气API请求异常: ${t.message}")
                    callback.onFailure(t.message ?: "网络异常")
                }
            })
    }
}
