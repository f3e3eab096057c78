package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.databinding.ActivityWatermarkPhotoEditBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import java.text.SimpleDateFormat
import java.util.Locale

class WWAWatermarkPhotoEditActivity : BaseActivity<ActivityWatermarkPhotoEditBinding>() {
    
    /**
     * Tokens are split on a single space, and the temperature is the first token containing °C. "阴
     * 18°C" -> "阴18°C", "25°C" -> "晴25°C", "多云" -> "多云20°C", "" -> "晴20°C".
     */
    private fun formatWeatherForLife20(weather: String): String {
        // 格式: "晴 20°C" -> "晴20°C" (用于生活类分类)
        val parts = weather.trim().split(" ")
        val weatherText = if (parts.size > 1) {
            parts[0] // 只取 "晴" 部分
        } else if (weather.contains("°C") && parts.size == 1) {
            "晴" // 如果只有温度，默认显示 "晴"
        } else if (weather.isEmpty()) {
            "晴" // 默认显示"晴"
        } else {
            weather
        }
        
        // 提取温度部分
        val temperature = parts.find { it.contains("°C") } ?: "20°C"
        
        // 返回: "晴" + 温度值
        return "$weatherText$temperature"
    }
    
    private fun formatLocationForDutyRecord31(address: String): String {
        if (address.isEmpty()) return "深圳市, 南山区, 南山街道"
        
        // 从地址中提取城市、区、街道
        return try {
            // Any exception here, including one from extractCityDistrictStreet, is logged and
            // replaced by the default location. Empty pieces are skipped, so a missing district
            // joins only city and street.
            val (city, district, street) = extractCityDistrictStreet(address)
            val parts = mutableListOf<String>()
            if (city.isNotEmpty()) parts.add(city)
            if (district.isNotEmpty()) parts.add(district)
            if (street.isNotEmpty()) parts.add(street)
            if (parts.isNotEmpty()) {
                parts.joinToString(", ")
            } else {
                // 尝试从地址中提取
                if (address.contains("深圳市") && address.contains("南山区") && address.contains("街道")) {
                    // 从地址中提取街道
                    val streetMatch = Regex("([^街道]+街道)").find(address)
                    val streetName = streetMatch?.groupValues?.get(1) ?: "南山街道"
                    "深圳市, 南山区, $streetName"
                } else {
                    "深圳市, 南山区, 南山街道" // 默认示例格式
                }
            }
        } catch (e: Exception) {
            LogUtils.e("WatermarkPhotoEdit", "格式化位置失败: ${e.message}")
            "深圳市, 南山区, 南山街道"
        }
    }
    
    private fun formatDayWeatherForDutyRecord30(date: String, weather: String): String {
        // 格式: 星期一 晴 或 星期一 阴
        // 从日期中提取星期几
        val weekDay = when {
            date.contains("星期一") -> "星期一"
            date.contains("星期二") -> "星期二"
            date.contains("星期三") -> "星期三"
            date.contains("星期四") -> "星期四"
            date.contains("星期五") -> "星期五"
            date.contains("星期六") -> "星期六"
            date.contains("星期日") -> "星期日"
            else -> "星期四" // 默认
        }
        
        // 提取天气：从 "阴 20°C" 中提取 "阴"，期望输出 "星期一 阴"
        val weatherParts = weather.trim().split(" ")
        val weatherText = if (weatherParts.size > 1) {
            weatherParts[0] // 只取 "阴" 部分
        } else if (weather.contains("°C") && weatherParts.size == 1) {
            "晴" // 如果只有温度，默认显示 "晴"
        } else if (weather.isEmpty()) {
            "晴" // 默认显示"晴"
        } else {
            weather
        }
        
        // 返回: "星期一 阴" 这样的格式
        return "$weekDay $weatherText"
    }
    
    private fun formatDateForCheckRecord7(date: String): String {
        // 格式: 星期三 2026-01-07
        // 从日期字符串 "2026/01/07  星期三" 中提取
        try {
            // "EEEE" is parsed with the device locale, so Chinese day names only parse under a
            // Chinese locale. Otherwise the exception is logged and the text-split fallback below
            // runs.
            val inputFormat = SimpleDateFormat("yyyy/MM/dd  EEEE", Locale.getDefault())
            val parsedDate = inputFormat.parse(date)
            if (parsedDate != null) {
                // The weekday is copied from the input text, not computed from the parsed date, so
                // a day name that disagrees with the date is kept as written.
                val weekDay = when {
                    date.contains("星期一") -> "星期一"
                    date.contains("星期二") -> "星期二"
                    date.contains("星期三") -> "星期三"
                    date.contains("星期四") -> "星期四"
                    date.contains("星期五") -> "星期五"
                    date.contains("星期六") -> "星期六"
                    date.contains("星期日") -> "星期日"
                    else -> "星期三"
                }
                // 提取日期部分并转换为 yyyy-MM-dd 格式
                val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                val formattedDate = dateFormat.format(parsedDate)
                return "$weekDay $formattedDate"
            }
        } catch (e: Exception) {
            LogUtils.e("WatermarkPhotoEdit", "格式化日期失败: ${e.message}")
        }
        // 尝试从字符串中提取
        val dateParts = date.split("  ")
        return if (dateParts.size >= 2) {
            val weekDay = when {
                date.contains("星期一") -> "星期一"
                date.contains("星期二") -> "星期二"
                date.contains("星期三") -> "星期三"
                date.contains("星期四") -> "星期四"
                date.contains("星期五") -> "星期五"
                date.contains("星期六") -> "星期六"
                date.contains("星期日") -> "星期日"
                else -> "星期三"
            }
            val datePart = dateParts[0].replace("/", "-")
            "$weekDay $datePart"
        } else {
            "星期三 2026-01-07"
        }
    }
    
    private fun formatDateForAttendanceCheck8(date: String): String {
        // 格式: 2026-01-07 (只需要日期，不需要星期)
        try {
            val inputFormat = SimpleDateFormat("yyyy/MM/dd  EEEE", Locale.getDefault())
            val parsedDate = inputFormat.parse(date)
            if (parsedDate != null) {
                val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                return dateFormat.format(parsedDate)
            }
        } catch (e: Exception) {
            LogUtils.e("WatermarkPhotoEdit", "格式化日期失败: ${e.message}")
        }
        // 尝试从字符串中提取
        val dateParts = date.split("  ")
        // split always returns at least one element, so input without a double space comes back
        // whole, with slashes turned into dashes.
        return if (dateParts.isNotEmpty()) {
            dateParts[0].replace("/", "-")
        } else {
            "2026-01-07"
        }
    }
    
    private fun extractWeekDay(date: String): String {
        return when {
            date.contains("星期一") -> "星期一"
            date.contains("星期二") -> "星期二"
            date.contains("星期三") -> "星期三"
            date.contains("星期四") -> "星期四"
            date.contains("星期五") -> "星期五"
            date.contains("星期六") -> "星期六"
            date.contains("星期日") -> "星期日"
            else -> {
                // 尝试从日期字符串中解析
                try {
                    // This is only reached when no Chinese day name appears in the text. The
                    // result is in the default locale's language, and it is an empty string when
                    // parsing fails.
                    val inputFormat = SimpleDateFormat("yyyy/MM/dd  EEEE", Locale.getDefault())
                    val date = inputFormat.parse(date)
                    if (date != null) {
                        val weekDayFormat = SimpleDateFormat("EEEE", Locale.getDefault())
                        weekDayFormat.format(date)
                    } else ""
                } catch (e: Exception) {
                    LogUtils.e("WatermarkPhotoEdit", "提取星期失败: ${e.message}")
                    ""
                }
            }
        }
    }
    
    // 自定义: 深圳市·南山区
    private fun formatLocationForCustom25(address: String): String {
        // Fields are filled in this order: the district right after the city, any district, the
        // "•"/"·" split, then the comma split. Each later step only fills a field that is still
        // empty, so the first match wins.
        if (address.isEmpty()) return "深圳市·南山区"
        
        // 从地址中提取城市和区
        // 需要提取出城市和区，格式化为 "深圳市·南山区"
        
        val cityPattern = Regex("([^市•·,，]+市)")
        val cityMatch = cityPattern.find(address)
        var city = cityMatch?.groupValues?.get(1) ?: ""
        
        var district = ""
        if (city.isNotEmpty()) {
            // 尝试匹配区名
            val districtPattern = Regex("$city([^区•·,，]+区)")
            val districtMatch = districtPattern.find(address)
            district = districtMatch?.groupValues?.get(1) ?: ""
        }
        
        // 如果还没找到区，尝试直接匹配（不包含"市"前缀）
        if (district.isEmpty()) {
            val districtPattern2 = Regex("([^市区•·,，]+区)")
            val districtMatch2 = districtPattern2.find(address)
            district = districtMatch2?.groupValues?.get(1) ?: ""
            if (district.isNotEmpty() && city.isNotEmpty() && district.contains(city)) {
                // 如果区名包含城市名，移除城市名
                district = district.replace(city, "")
            }
        }
        
        // 尝试用 • 或 · 分割地址
        if ((address.contains("•") || address.contains("·"))) {
            // When both bullet characters appear, the split uses "•".
            val separator = if (address.contains("•")) "•" else "·"
            val parts = address.split(separator).map { it.trim() }.filter { it.isNotEmpty() }
            if (city.isEmpty() && parts.isNotEmpty() && parts[0].endsWith("市")) {
                city = parts[0]
            }
            if (district.isEmpty() && parts.size >= 2) {
                val districtPart = parts[1]
                district = if (city.isNotEmpty() && districtPart.contains(city)) {
                    districtPart.replace(city, "")
                } else {
                    districtPart
                }
                // A second segment that does not end in 区 is discarded, so other text is never
                // shown as the district.
                if (!district.endsWith("区")) {
                    // 如果第二部分不以"区"结尾，可能不是区名，清空district
                    district = ""
                }
            }
        }
        
        // 如果地址包含逗号，尝试用逗号分割
        if (address.contains(",") || address.contains("，")) {
            // The ASCII comma wins when both kinds appear, and only the first two segments are
            // examined.
            val separator = if (address.contains(",")) "," else "，"
            val parts = address.split(separator).map { it.trim() }.filter { it.isNotEmpty() }
            for (i in parts.indices) {
                when {
                    i == 0 && parts[i].endsWith("市") && city.isEmpty() -> city = parts[i]
                    i == 1 && parts[i].endsWith("区") && district.isEmpty() -> {
                        district = if (city.isNotEmpty() && parts[i].contains(city)) {
                            parts[i].replace(city, "")
                        } else {
                            parts[i]
                        }
                    }
                }
            }
        }
        
        // 格式: "深圳市·南山区" (中间用·分隔)
        return if (city.isNotEmpty() && district.isNotEmpty()) {
            // 确保district不包含city
            val cleanDistrict = if (district.contains(city)) {
                district.replace(city, "")
            } else {
                district
            }
            "$city·$cleanDistrict"  // 使用·分隔
        } else if (city.isNotEmpty()) {
            // With no district, the city is returned alone, without a separator.
            city
        } else if (district.isNotEmpty()) {
            district
        } else {
            "深圳市·南山区"  // 默认示例格式
        }
    }
    
}
