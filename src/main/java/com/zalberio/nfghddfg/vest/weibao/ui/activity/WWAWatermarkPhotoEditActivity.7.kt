package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.databinding.ActivityWatermarkPhotoEditBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import kotlin.Triple

class WWAWatermarkPhotoEditActivity : BaseActivity<ActivityWatermarkPhotoEditBinding>() {

    // 只取日期部分，转换为.格式，如 2026.01.07
    private fun formatDateForDateLocation18(date: String): String {
        try {
            // The input has two spaces between the date and the weekday. The weekday is parsed
            // with the device locale, so a Chinese weekday may fail to parse on other locales and
            // drop to the fallback.
            val inputFormat = java.text.SimpleDateFormat("yyyy/MM/dd  EEEE", java.util.Locale.getDefault())
            val outputFormat = java.text.SimpleDateFormat("yyyy.MM.dd", java.util.Locale.getDefault())
            val dateObj = inputFormat.parse(date)
            return if (dateObj != null) {
                outputFormat.format(dateObj)
            } else {
                // The fallback keeps the text before the double space and swaps "/" for ".":
                // "2026/01/07  星期三" gives "2026.01.07".
                date.split("  ").takeIf { it.isNotEmpty() }?.get(0)?.replace("/", ".") ?: "2026.01.07"
            }
        } catch (e: Exception) {
            LogUtils.e("WatermarkPhotoEdit", "格式化日期失败: ${e.message}")
            return date.split("  ").takeIf { it.isNotEmpty() }?.get(0)?.replace("/", ".") ?: "2026.01.07"
        }
    }
    
    // 日期格式 2026/01/06
    private fun formatDateForArrival26(date: String): String {
        try {
            val inputFormat = java.text.SimpleDateFormat("yyyy/MM/dd  EEEE", java.util.Locale.getDefault())
            val outputFormat = java.text.SimpleDateFormat("yyyy/MM/dd", java.util.Locale.getDefault())
            val dateObj = inputFormat.parse(date)
            return if (dateObj != null) {
                outputFormat.format(dateObj)
            } else {
                // The fallback keeps the text before the double space unchanged.
                date.split("  ").takeIf { it.isNotEmpty() }?.get(0) ?: "2025/05/09"
            }
        } catch (e: Exception) {
            LogUtils.e("WatermarkPhotoEdit", "格式化日期失败: ${e.message}")
            return date.split("  ").takeIf { it.isNotEmpty() }?.get(0) ?: "2025/05/09"
        }
    }

    // 日期格式 2026/01/06
    private fun formatDateForDate19(date: String): String {
        try {
            val inputFormat = java.text.SimpleDateFormat("yyyy/MM/dd  EEEE", java.util.Locale.getDefault())
            val outputFormat = java.text.SimpleDateFormat("yyyy/MM/dd", java.util.Locale.getDefault())
            val dateObj = inputFormat.parse(date)
            return if (dateObj != null) {
                outputFormat.format(dateObj)
            } else {
                // The fallback keeps the text before the double space unchanged.
                date.split("  ").takeIf { it.isNotEmpty() }?.get(0) ?: "2025/12/30"
            }
        } catch (e: Exception) {
            LogUtils.e("WatermarkPhotoEdit", "格式化日期失败: ${e.message}")
            return date.split("  ").takeIf { it.isNotEmpty() }?.get(0) ?: "2025/12/30"
        }
    }

    // 星期 + 天气信息，如 星期三 晴 19°C
    private fun formatDayWeatherForDate19(date: String, weather: String): String {
        // The weekday is matched as text in the input, not computed from the date. It is "星期二"
        // when none is found.
        val weekDay = when {
            date.contains("星期一") -> "星期一"
            date.contains("星期二") -> "星期二"
            date.contains("星期三") -> "星期三"
            date.contains("星期四") -> "星期四"
            date.contains("星期五") -> "星期五"
            date.contains("星期六") -> "星期六"
            date.contains("星期日") -> "星期日"
            else -> "星期二"
        }
        // The weather text is split on single spaces. The first token holding "°C" is the
        // temperature, and the first token is the condition when there is more than one token.
        val parts = weather.trim().split(" ")
        val temp = parts.firstOrNull { it.contains("°C") } ?: "19°C"
        val weatherStatus = if (parts.size > 1) {
            parts[0]
        } else {
            // One "°C" token on its own gives "晴". For example, "19°C" gives "星期三 晴 19°C", and "雨"
            // gives "星期三 雨 19°C".
            if (weather.contains("°C") && parts.size == 1) {
                "晴"
            } else {
                // An empty weather string splits into one empty token, so it ends up here as "晴".
                weather.ifEmpty { "晴" }
            }
        }
        return "$weekDay $weatherStatus $temp"
    }

    // 只取星期，如 星期一
    private fun formatWeekDayForLife20(date: String): String {
        return when {
            date.contains("星期一") -> "星期一"
            date.contains("星期二") -> "星期二"
            date.contains("星期三") -> "星期三"
            date.contains("星期四") -> "星期四"
            date.contains("星期五") -> "星期五"
            date.contains("星期六") -> "星期六"
            date.contains("星期日") -> "星期日"
            else -> "星期二"
        }
    }
    
    // 日期时间格式：2026-01-07 星期三 15:33
    private fun formatDateTimeForDutyRecord31(date: String, time: String): String {
        try {
            val inputFormat = java.text.SimpleDateFormat("yyyy/MM/dd  EEEE", java.util.Locale.getDefault())
            val outputFormat = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
            val dateObj = inputFormat.parse(date)
            // A null parse or an exception falls through to the string fallback below.
            if (dateObj != null) {
                val dateStr = outputFormat.format(dateObj)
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
                return "$dateStr $weekDay $time"
            }
        } catch (e: Exception) {
            LogUtils.e("WatermarkPhotoEdit", "格式化日期时间失败: ${e.message}")
        }
        // 兜底：按原始字符串拆分，否则使用默认值
        val dateParts = date.split("  ")
        // The fallback needs the double space: "2026/01/07  星期三" with "15:33" gives "2026-01-07
        // 星期三 15:33".
        if (dateParts.size >= 2) {
            val dateStr = dateParts[0].replace("/", "-")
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
            return "$dateStr $weekDay $time"
        }
        // Without a double space, the fixed date is used and only the time comes from the input.
        return "2026-01-07 星期三 $time"
    }

    // 从地址中提取市、区、街道
    private fun extractCityDistrictStreet(address: String): Triple<String, String, String> {
        // An empty address returns three empty strings without running any pattern.
        if (address.isEmpty()) {
            return Triple("","","")
        }
        
        var city = ""
        var district = ""
        var street = ""
        
        try {
    
            // 使用正则表达式查找市、区、街道
            // 市：匹配"XX市"，不含"•"、"·"和逗号
            val cityRegex = Regex("""([^市•·,，]+市)""")
            // The city is the longest run ending in 市 with no 市 or separator inside, so a province
            // prefix stays in it: "广东省深圳市南山区粤海街道" gives city "广东省深圳市".
            val cityMatch = cityRegex.find(address)
            if (cityMatch != null) {
                city = cityMatch.groupValues[1]
            }
            // The district is first looked for right after the city text, which gives "南山区" in the
            // example above. The city is put into the pattern as regex text.
            val districtRegex = Regex("""$city([^区•·,，]+区)""")
            val districtMatch = districtRegex.find(address)
            if (districtMatch != null) {
                district = districtMatch.groupValues[1]
            } else {
                val anyDistrictRegex = Regex("""([^市区•·,，]+区)""")
                val anyDistrictMatch = anyDistrictRegex.find(address)
                if (anyDistrictMatch != null) {
                    val matched = anyDistrictMatch.groupValues[1]
                    // 如果找到的区包含市名，去掉市名部分
                    district = if (city.isNotEmpty() && matched.contains(city)) {
                        matched.replace(city, "")
                    } else {
                        matched
                    }
                }
            }
            
            // This run may contain 区, so it can take in the district. In the example above it
            // matches "南山区粤海街道", and removing the district leaves "粤海街道".
            val streetRegex = Regex("""([^市•·,，]+(?:街道|镇|乡|路|大道))""")
            val streetMatch = streetRegex.find(address)
            if (streetMatch != null) {
                var matched = streetMatch.groupValues[1]
                // 如果找到的街道包含市名或区名，去掉这些部分
                if (city.isNotEmpty() && matched.contains(city)) {
                    matched = matched.replace(city, "")
                }
                if (district.isNotEmpty() && matched.contains(district)) {
                    matched = matched.replace(district, "")
                }
                street = matched.trim()
            }
            
            // 尝试使用"•"或"·"分割，补充未找到的部分
            if ((address.contains("•") || address.contains("·"))) {
                // When both "•" and "·" appear, only "•" is used to split.
                val parts = address.split(if (address.contains("•")) "•" else "·")
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                
                // 如果还没找到市，从第一部分提取
                if (city.isEmpty() && parts.isNotEmpty() && parts[0].endsWith("市")) {
                    city = parts[0]
                }
                // 如果还没找到区，从第二部分提取
                if (district.isEmpty() && parts.size >= 2) {
                    var part2 = parts[1]
                    // 如果包含市名，去掉市名部分
                    if (city.isNotEmpty() && part2.contains(city)) {
                        part2 = part2.replace(city, "")
                    }
                    if (part2.endsWith("区")) {
                        district = part2
                    }
                }
                // 如果还没找到街道，从第三部分提取
                if (street.isEmpty() && parts.size >= 3) {
                    var part3 = parts[2]
                    // 如果包含市名或区名，去掉这些部分
                    if (city.isNotEmpty() && part3.contains(city)) {
                        part3 = part3.replace(city, "")
                    }
                    if (district.isNotEmpty() && part3.contains(district)) {
                        part3 = part3.replace(district, "")
                    }
                    if (part3.contains("街道") || part3.contains("镇") || part3.contains("乡") || part3.contains("路") || part3.contains("大道")) {
                        street = part3.trim()
                    }
                }
            }
            
            if ((address.contains(",") || address.contains("，"))) {
                // When both commas appear, only the ASCII "," is used to split.
                val parts = address.split(if (address.contains(",")) "," else "，")
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                
                parts.forEachIndexed { index, part ->
                    when (index) {
                        0 -> {
                            // 第一部分通常是省市
                            if (part.endsWith("市") && city.isEmpty()) {
                                city = part
                            }
                        }
                        1 -> {
                            // 第二部分可能是区（如果前面没找到）
                            if (part.endsWith("区") && district.isEmpty()) {
                                var partStr = part
                                if (city.isNotEmpty() && partStr.contains(city)) {
                                    partStr = partStr.replace(city, "")
                                }
                                district = partStr
                            }
                        }
                        // Unlike the "•" branch, the third part is taken as the street without
                        // checking for a 街道, 镇, 乡, 路 or 大道 suffix.
                        2 -> {
                            // 第三部分通常是街道
                            if (street.isEmpty()) {
                                var partStr = part
                                if (city.isNotEmpty() && partStr.contains(city)) {
                                    partStr = partStr.replace(city, "")
                                }
                                if (district.isNotEmpty() && partStr.contains(district)) {
                                    partStr = partStr.replace(district, "")
                                }
                                street = partStr.trim()
                            }
                        }
                    }
                }
            }
            
        } catch (e: Exception) {
            // Fields found before the exception are kept and still returned.
            LogUtils.e("WatermarkPhotoEdit", "提取地址信息失败: ${e.message}")
        }
        
        return Triple(city, district, street)
    }
    
    // 日期格式 2027/01/07 星期三
    private fun formatDateForCheck24(date: String): String {
        try {
            val inputFormat = java.text.SimpleDateFormat("yyyy/MM/dd  EEEE", java.util.Locale.getDefault())
            val outputFormatDate = java.text.SimpleDateFormat("yyyy/MM/dd", java.util.Locale.getDefault())
            val outputFormatWeekDay = java.text.SimpleDateFormat("EEEE", java.util.Locale.getDefault())
            val dateObj = inputFormat.parse(date)
            if (dateObj != null) {
                val datePart = outputFormatDate.format(dateObj)
                // The weekday here is taken from the parsed date in the device locale, not copied
                // from the input.
                val weekDay = outputFormatWeekDay.format(dateObj)
                return "$datePart $weekDay"
            }
        } catch (e: Exception) {
            LogUtils.e("WatermarkPhotoEdit", "格式化日期失败: ${e.message}")
        }
        // 兜底：按原始字符串拆分，否则使用默认值
        val dateParts = date.split("  ")
        // The fallback copies the weekday text as given, turning the double space into one.
        if (dateParts.size >= 2) {
            val datePart = dateParts[0]
            val weekDay = dateParts[1]
            return "$datePart $weekDay"
        }
        return "2027/01/07 星期三"
    }
}
