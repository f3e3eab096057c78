package com.zalberio.nfghddfg.model

/**
 * The weather service's reply: status "1" is success, info tells why not, lives holds the
 * current weather.
 */
data class WeatherResponse(
    val status: String? = null,
    val info: String? = null,
    val lives: List<Live>? = null
) {
    data class Live(val weather: String? = null, val temperature: String? = null)
}
