package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.databinding.ActivityWatermarkPhotoEditBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class WWAWatermarkPhotoEditActivity : BaseActivity<ActivityWatermarkPhotoEditBinding>() {

    /**
     * Turns "yyyy/MM/dd  星期X" into "yyyy.MM.dd 星期X", e.g. "2026/01/07  星期三" gives "2026.01.07
     * 星期三".
     */
    private fun formatDateForLocationCheck6(date: String): String {
        return try {
            // EEEE is parsed with the device default locale, so weekday names like 星期三 match only
            // under a Chinese locale. Elsewhere parse throws, and the catch block builds the
            // result from the raw text instead.
            val inputFormat = SimpleDateFormat("yyyy/MM/dd  EEEE", Locale.getDefault())
            val date2 = inputFormat.parse(date)
            if (date2 != null) {
                // The weekday comes from the raw input, not the parsed Date, so whatever weekday
                // the caller wrote is echoed back. If no name is found the result is empty and the
                // output ends with a trailing space.
                val weekDay = when {
                    date.contains("星期一") -> "星期一"
                    date.contains("星期二") -> "星期二"
                    date.contains("星期三") -> "星期三"
                    date.contains("星期四") -> "星期四"
                    date.contains("星期五") -> "星期五"
                    date.contains("星期六") -> "星期六"
                    date.contains("星期日") -> "星期日"
                    else -> ""
                }
                val outputFormat = SimpleDateFormat("yyyy.MM.dd", Locale.getDefault())
                "${outputFormat.format(date2)} $weekDay"
            } else {
                // The split uses exactly two spaces, as the input pattern does. With a single
                // space there is only one part, so the fixed default string is returned.
                val parts = date.split("  ")
                if (parts.size >= 2) {
                    // Only the slashes are swapped and the digits are not checked, so "2026/1/7"
                    // gives "2026.1.7".
                    val dateStr = parts[0].replace("/", ".")
                    val weekDay = when {
                        date.contains("星期一") -> "星期一"
                        date.contains("星期二") -> "星期二"
                        date.contains("星期三") -> "星期三"
                        date.contains("星期四") -> "星期四"
                        date.contains("星期五") -> "星期五"
                        date.contains("星期六") -> "星期六"
                        date.contains("星期日") -> "星期日"
                        else -> ""
                    }
                    "$dateStr $weekDay"
                } else {
                    "2026.01.04 星期六"
                }
            }
        } catch (e: Exception) {
            // The catch block repeats the split fallback, so any exception yields the same shape
            // of output as a failed parse.
            LogUtils.e("WatermarkPhotoEdit", "格式化日期失败: ${e.message}")
            val parts = date.split("  ")
            if (parts.size >= 2) {
                val dateStr = parts[0].replace("/", ".")
                val weekDay = when {
                    date.contains("星期一") -> "星期一"
                    date.contains("星期二") -> "星期二"
                    date.contains("星期三") -> "星期三"
                    date.contains("星期四") -> "星期四"
                    date.contains("星期五") -> "星期五"
                    date.contains("星期六") -> "星期六"
                    date.contains("星期日") -> "星期日"
                    else -> ""
                }
                "$dateStr $weekDay"
            } else {
                "2026.01.04 星期六"
            }
        }
    }

    /**
     * Same conversion as formatDateForLocationCheck6 but with a different fixed default string.
     */
    private fun formatDateForAttendanceCheck9(date: String): String {
        return try {
            val inputFormat = SimpleDateFormat("yyyy/MM/dd  EEEE", Locale.getDefault())
            val date2 = inputFormat.parse(date)
            if (date2 != null) {
                val weekDay = when {
                    date.contains("星期一") -> "星期一"
                    date.contains("星期二") -> "星期二"
                    date.contains("星期三") -> "星期三"
                    date.contains("星期四") -> "星期四"
                    date.contains("星期五") -> "星期五"
                    date.contains("星期六") -> "星期六"
                    date.contains("星期日") -> "星期日"
                    else -> ""
                }
                val outputFormat = SimpleDateFormat("yyyy.MM.dd", Locale.getDefault())
                "${outputFormat.format(date2)} $weekDay"
            } else {
                val parts = date.split("  ")
                if (parts.size >= 2) {
                    val dateStr = parts[0].replace("/", ".")
                    val weekDay = when {
                        date.contains("星期一") -> "星期一"
                        date.contains("星期二") -> "星期二"
                        date.contains("星期三") -> "星期三"
                        date.contains("星期四") -> "星期四"
                        date.contains("星期五") -> "星期五"
                        date.contains("星期六") -> "星期六"
                        date.contains("星期日") -> "星期日"
                        else -> ""
                    }
                    "$dateStr $weekDay"
                } else {
                    "2026.01.07 星期三"
                }
            }
        } catch (e: Exception) {
            LogUtils.e("WatermarkPhotoEdit", "格式化日期失败: ${e.message}")
            val parts = date.split("  ")
            if (parts.size >= 2) {
                val dateStr = parts[0].replace("/", ".")
                val weekDay = when {
                    date.contains("星期一") -> "星期一"
                    date.contains("星期二") -> "星期二"
                    date.contains("星期三") -> "星期三"
                    date.contains("星期四") -> "星期四"
                    date.contains("星期五") -> "星期五"
                    date.contains("星期六") -> "星期六"
                    date.contains("星期日") -> "星期日"
                    else -> ""
                }
                "$dateStr $weekDay"
            } else {
                "2026.01.07 星期三"
            }
        }
    }

    /**
     * The date loses its weekday and the time is appended verbatim, e.g. ("2026/01/17  星期六",
     * "14:40") gives "2026.01.17 14:40".
     */
    private fun formatDateTimeForWorkPhoto10(date: String, time: String): String {
        return try {
            val inputFormat = SimpleDateFormat("yyyy/MM/dd  EEEE", Locale.getDefault())
            val date2 = inputFormat.parse(date)
            if (date2 != null) {
                val outputFormat = SimpleDateFormat("yyyy.MM.dd", Locale.getDefault())
                "${outputFormat.format(date2)} $time"
            } else {
                val parts = date.split("  ")
                // Input without the double space yields one part holding the whole string, so the
                // full text, including any weekday, is kept with slashes swapped.
                if (parts.isNotEmpty()) {
                    "${parts[0].replace("/", ".")} $time"
                } else {
                    "2026.01.17 14:40"
                }
            }
        } catch (e: Exception) {
            LogUtils.e("WatermarkPhotoEdit", "格式化日期时间失败: ${e.message}")
            val parts = date.split("  ")
            if (parts.isNotEmpty()) {
                "${parts[0].replace("/", ".")} $time"
            } else {
                "2026.01.17 14:40"
            }
        }
    }

    /**
     * Unlike formatDateTimeForWorkPhoto10, the fixed default here still carries the caller's time.
     */
    private fun formatDateTimeForCustom33(date: String, time: String): String {
        return try {
            val inputFormat = SimpleDateFormat("yyyy/MM/dd  EEEE", Locale.getDefault())
            val date2 = inputFormat.parse(date)
            if (date2 != null) {
                val outputFormat = SimpleDateFormat("yyyy.MM.dd", Locale.getDefault())
                "${outputFormat.format(date2)} $time"
            } else {
                val parts = date.split("  ")
                if (parts.isNotEmpty()) {
                    "${parts[0].replace("/", ".")} $time"
                } else {
                    "2026.01.07 $time"
                }
            }
        } catch (e: Exception) {
            LogUtils.e("WatermarkPhotoEdit", "格式化日期时间失败: ${e.message}")
            val parts = date.split("  ")
            if (parts.isNotEmpty()) {
                "${parts[0].replace("/", ".")} $time"
            } else {
                "2026.01.07 $time"
            }
        }
    }

    private fun formatLocationForCustom33(address: String): String {
        return "我在这里"
    }

    /**
     * Dash-separated output, e.g. "2026/01/17  星期六" gives "2026-01-17".
     */
    private fun formatDateForWorkCheckIn11(date: String): String {
        return try {
            val inputFormat = SimpleDateFormat("yyyy/MM/dd  EEEE", Locale.getDefault())
            val date2 = inputFormat.parse(date)
            if (date2 != null) {
                val outputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                outputFormat.format(date2)
            } else {
                val parts = date.split("  ")
                if (parts.isNotEmpty()) {
                    parts[0].replace("/", "-")
                } else {
                    "2026-01-17"
                }
            }
        } catch (e: Exception) {
            LogUtils.e("WatermarkPhotoEdit", "格式化日期失败: ${e.message}")
            val parts = date.split("  ")
            if (parts.isNotEmpty()) {
                parts[0].replace("/", "-")
            } else {
                "2026-01-17"
            }
        }
    }

    /**
     * Falls back to 星期三 rather than an empty string, so callers always get a weekday name.
     */
    private fun formatWeekDayForWorkCheckIn11(date: String): String {
        return when {
            date.contains("星期一") -> "星期一"
            date.contains("星期二") -> "星期二"
            date.contains("星期三") -> "星期三"
            date.contains("星期四") -> "星期四"
            date.contains("星期五") -> "星期五"
            date.contains("星期六") -> "星期六"
            date.contains("星期日") -> "星期日"
            else -> "星期三"
        }
    }

    private fun formatDateWeekForWorkCheckOut12(date: String): String {
        return try {
            val inputFormat = SimpleDateFormat("yyyy/MM/dd  EEEE", Locale.getDefault())
            val date2 = inputFormat.parse(date)
            if (date2 != null) {
                val outputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                val dateStr = outputFormat.format(date2)
                val weekDay = formatWeekDayForWorkCheckIn11(date)
                "$dateStr $weekDay"
            } else {
                val parts = date.split("  ")
                // This fallback needs both the date and the weekday part, whereas
                // formatDateForWorkCheckIn11 accepts a date alone.
                if (parts.size >= 2) {
                    val dateStr = parts[0].replace("/", "-")
                    val weekDay = formatWeekDayForWorkCheckIn11(date)
                    "$dateStr $weekDay"
                } else {
                    "2026-01-17 星期三"
                }
            }
        } catch (e: Exception) {
            LogUtils.e("WatermarkPhotoEdit", "格式化日期星期失败: ${e.message}")
            val parts = date.split("  ")
            if (parts.size >= 2) {
                val dateStr = parts[0].replace("/", "-")
                val weekDay = formatWeekDayForWorkCheckIn11(date)
                "$dateStr $weekDay"
            } else {
                "2026-01-17 星期三"
            }
        }
    }

    /**
     * Reduces an address to "市•区", e.g. "广东省深圳市南山区科技园" gives "广东省深圳市•南山区". An empty input returns
     * the fixed default.
     */
    private fun formatLocationForWorkCheck(location: String): String {
        if (location.isEmpty()) {
            return "深圳市•南山区"
        }

        // 城市：提取以"市"结尾的部分
        val cityRegex = Regex("([^市•·,，]+市)")
        // 省 is not in the excluded set, so a province prefix stays inside the city match, as in
        // the example above.
        val cityMatch = cityRegex.find(location)
        var city = cityMatch?.groupValues?.get(1) ?: ""

        // 区：从原地址中提取以"区"结尾的部分
        var district = ""
        if (city.isNotEmpty()) {
            // 先尝试从城市之后提取区
            val districtRegex = Regex("$city([^区•·,，]+区)")
            val districtMatch = districtRegex.find(location)
            if (districtMatch != null) {
                district = districtMatch.groupValues[1]
            }
        }

        // 如果没找到区，尝试直接提取
        if (district.isEmpty()) {
            // 市 is excluded so the match cannot run back across the city, e.g. "深圳市•南山区" gives
            // "南山区".
            val districtRegex2 = Regex("([^市区•·,，]+区)")
            val districtMatch2 = districtRegex2.find(location)
            if (districtMatch2 != null) {
                district = districtMatch2.groupValues[1]
                // 如果district包含city，去掉city部分
                if (city.isNotEmpty() && district.contains(city)) {
                    district = district.replace(city, "")
                }
            }
        }

        // 如果使用•分隔，也尝试分割
        if (location.contains("•") || location.contains("·")) {
            // When both separators are present, • wins. Parts are trimmed and blanks dropped, so
            // "深圳市 • 南山区" gives ["深圳市", "南山区"].
            val separator = if (location.contains("•")) "•" else "·"
            val parts = location.split(separator).map { it.trim() }.filter { it.isNotEmpty() }
            if (parts.isNotEmpty()) {
                // 检查第一部分是否是市
                if (city.isEmpty() && parts[0].endsWith("市")) {
                    city = parts[0]
                }
                // 检查第二部分是否是区
                if (district.isEmpty() && parts.size >= 2) {
                    val part1 = parts[1]
                    if (city.isNotEmpty() && part1.contains(city)) {
                        val part1WithoutCity = part1.replace(city, "")
                        if (part1WithoutCity.endsWith("区")) {
                            district = part1WithoutCity
                        }
                    } else if (part1.endsWith("区")) {
                        district = part1
                    }
                }
            }
        }

        // The output always uses • whatever the input separator was. If only one of city and
        // district was found, it is returned alone.
        return when {
            city.isNotEmpty() && district.isNotEmpty() -> {
                val districtClean = if (district.contains(city)) {
                    district.replace(city, "")
                } else {
                    district
                }
                "$city•$districtClean"
            }
            city.isNotEmpty() -> city
            district.isNotEmpty() -> district
            else -> "深圳市•南山区"
        }
    }

    private fun formatDateForWorkPatrol15(date: String): String {
        return try {
            val inputFormat = SimpleDateFormat("yyyy/MM/dd  EEEE", Locale.getDefault())
            val date2 = inputFormat.parse(date)
            if (date2 != null) {
                val outputFormat = SimpleDateFormat("yyyy.MM.dd", Locale.getDefault())
                outputFormat.format(date2)
            } else {
                val parts = date.split("  ")
                if (parts.isNotEmpty()) {
                    parts[0].replace("/", ".")
                } else {
                    "2026.01.08"
                }
            }
        } catch (e: Exception) {
            LogUtils.e("WatermarkPhotoEdit", "格式化日期失败: ${e.message}")
            val parts = date.split("  ")
            if (parts.isNotEmpty()) {
                parts[0].replace("/", ".")
            } else {
                "2026.01.08"
            }
        }
    }

    /**
     * Month and day come without leading zeros, e.g. "2026/01/07  星期三" gives "1月7日". The fallback
     * builds the same shape by hand.
     */
    private fun formatDateForDateOnly17(date: String): String {
        return try {
            val inputFormat = SimpleDateFormat("yyyy/MM/dd  EEEE", Locale.getDefault())
            val date2 = inputFormat.parse(date)
            if (date2 != null) {
                val outputFormat = SimpleDateFormat("M月d日", Locale.getDefault())
                outputFormat.format(date2)
            } else {
                val parts = date.split("  ")
                if (parts.isNotEmpty()) {
                    val dateParts = parts[0].split("/")
                    if (dateParts.size >= 3) {
                        // Month and day fall back to 1 and 7 independently, e.g. "2026/ab/09"
                        // gives month 1 and day 9.
                        val month = dateParts[1].toIntOrNull() ?: 1
                        val day = dateParts[2].toIntOrNull() ?: 7
                        "$month\u6708$day\u65e5"
                    } else {
                        "1\u67087\u65e5"
                    }
                } else {
                    "1\u67087\u65e5"
                }
            }
        } catch (e: Exception) {
            LogUtils.e("WatermarkPhotoEdit", "格式化日期失败: ${e.message}")
            val parts = date.split("  ")
            if (parts.isNotEmpty()) {
                val dateParts = parts[0].split("/")
                if (dateParts.size >= 3) {
                    val month = dateParts[1].toIntOrNull() ?: 1
                    val day = dateParts[2].toIntOrNull() ?: 7
                    "$month\u6708$day\u65e5"
                } else {
                    "1\u67087\u65e5"
                }
            } else {
                "1\u67087\u65e5"
            }
        }
    }

    /**
     * The year comes from the parsed Date and the weekday from the raw text. After a successful
     * parse a missing weekday becomes empty, while both fallback paths use 星期三.
     */
    private fun formatYearWeekForDateOnly17(date: String): String {
        return try {
            val inputFormat = SimpleDateFormat("yyyy/MM/dd  EEEE", Locale.getDefault())
            val date2 = inputFormat.parse(date)
            if (date2 != null) {
                val outputFormat = SimpleDateFormat("yyyy", Locale.getDefault())
                val year = outputFormat.format(date2)
                val weekDay = when {
                    date.contains("星期一") -> "星期一"
                    date.contains("星期二") -> "星期二"
                    date.contains("星期三") -> "星期三"
                    date.contains("星期四") -> "星期四"
                    date.contains("星期五") -> "星期五"
                    date.contains("星期六") -> "星期六"
                    date.contains("星期日") -> "星期日"
                    else -> ""
                }
                "$year $weekDay"
            } else {
                val parts = date.split("  ")
                if (parts.size >= 2) {
                    val dateParts = parts[0].split("/")
                    // The year text is taken as written and is not checked to be numeric.
                    val year = dateParts[0]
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
                    "$year $weekDay"
                } else {
                    "2026 星期三"
                }
            }
        } catch (e: Exception) {
            LogUtils.e("WatermarkPhotoEdit", "格式化年份星期失败: ${e.message}")
            val parts = date.split("  ")
            if (parts.size >= 2) {
                val dateParts = parts[0].split("/")
                val year = dateParts[0]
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
                "$year $weekDay"
            } else {
                "2026 星期三"
            }
        }
    }

}
