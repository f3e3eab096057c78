package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.databinding.ActivityWatermarkPhotoEditBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.bean.SensitiveWordResult
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class WWAWatermarkPhotoEditActivity : BaseActivity<ActivityWatermarkPhotoEditBinding>() {

    private val LOG_TAG = "WatermarkPhotoEdit"


    private val publicRepository = PublicRepository()

    /**
     * This handler is bound to the main looper, so the delayed checks start on the UI thread.
     */
    private val sensitiveWordCheckHandler = Handler(Looper.getMainLooper())

    private var sensitiveWordCheckRunnable: Runnable? = null

    private fun setupSensitiveWordCheckForEditTexts(dialogView: View, contentType: String) {
        // The content type must match one of these exact strings. Any other type attaches no
        // check.
        when (contentType) {
            "物业快捷输入16" -> {
                // Fields missing from this dialog's layout are skipped without error.
                dialogView.findViewById<EditText>(R.id.etNotes)?.let {
                    setupEditTextSensitiveWordCheck(it, "备注")
                }
            }
            "工程记录45" -> {
                dialogView.findViewById<EditText>(R.id.etProjectName)?.let {
                    setupEditTextSensitiveWordCheck(it, "工程名称")
                }
                dialogView.findViewById<EditText>(R.id.etConstructionUnit)?.let {
                    setupEditTextSensitiveWordCheck(it, "施工单位")
                }
            }
            "考勤备注5" -> {
                dialogView.findViewById<EditText>(R.id.etNotes)?.let {
                    setupEditTextSensitiveWordCheck(it, "备注")
                }
            }
        }
    }


    private fun setupEditTextSensitiveWordCheck(editText: EditText, fieldName: String) {
        // 如果已经设置过监听器，先移除
        editText.tag?.let { oldWatcher ->
            if (oldWatcher is TextWatcher) {
                editText.removeTextChangedListener(oldWatcher)
            }
        }

        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // 不需要处理
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // 不需要处理
            }

            override fun afterTextChanged(s: Editable?) {
                // Trimming means whitespace-only input is never checked. The trimmed text is what
                // gets sent.
                val text = s?.toString()?.trim() ?: ""
                // This returns before the cancel below. Clearing a field leaves an earlier queued
                // check in place, and that check still runs with the old text.
                if (text.isEmpty()) {
                    return
                }

                // 取消之前的延迟检测
                sensitiveWordCheckRunnable?.let {
                    sensitiveWordCheckHandler.removeCallbacks(it)
                }

                // 延迟500ms检测
                sensitiveWordCheckRunnable = Runnable {
                    checkSensitiveWord(text, fieldName) { _ ->
                    }
                }
                sensitiveWordCheckRunnable?.let {
                    // Each keystroke restarts the 500 ms wait, so the request goes out only after
                    // 500 ms without edits. The text captured in the closure is the trimmed value
                    // from that last edit.
                    sensitiveWordCheckHandler.postDelayed(it, 500)
                }
            }
        }

        editText.tag = textWatcher
        editText.addTextChangedListener(textWatcher)
    }

    /**
     * 检测敏感词
     *
     * @param text 要检测的文本
     * @param fieldName 字段名称（用于日志）
     * @param callback 检测结果回调（true表示包含敏感词，false表示安全）
     */
    private fun checkSensitiveWord(text: String, fieldName: String, callback: (Boolean) -> Unit) {
            if (text.isEmpty()) {
                callback(false)
                return
            }

            LogUtils.d(LOG_TAG, "检测${fieldName}敏感词: $text")

            publicRepository.checkSensitiveWord(
                text,
                object : BaseRepository.OnResponseListener<SensitiveWordResult> {
                    override fun onSuccess(result: SensitiveWordResult) {
                        val isSensitive = result.sensitive
                        if (isSensitive) {
                            LogUtils.w(LOG_TAG, "${fieldName}包含敏感词: ${result.keywords.joinToString(", ")}")
                        } else {
                            LogUtils.d(LOG_TAG, "${fieldName}未检测到敏感词")
                        }
                        callback(isSensitive)
                    }

                    // A failed request reports false, the same as clean text.
                    override fun onError(error: String) {
                        LogUtils.e(LOG_TAG, "${fieldName}敏感词检测失败: $error")
                        // 失败时返回false（不阻止输入）
                        callback(false)
                    }
                }
            )
    }


    private fun extractTemperature(weather: String): String {
        // This takes the first run of digits followed by °C. "多云 18°C" gives "18°C", and "-3°C"
        // gives "3°C" because the minus sign is not matched. If nothing matches, it returns
        // "26°C".
        val regex = Regex("(\\d+)°C")
        val matchResult = regex.find(weather)
        return matchResult?.value ?: "26°C"
    }

    private fun formatTimeDateForWeather2(time: String, date: String): String {
        try {
            // The two spaces in the pattern must match the input. EEEE parses only the default
            // locale's full weekday names, and any other input throws and falls through to the
            // string split below.
            val sdf = java.text.SimpleDateFormat("yyyy/MM/dd  EEEE", Locale.getDefault())
            val dateObj = sdf.parse(date)
            if (dateObj != null) {
                val dayOfWeek = when {
                    // The weekday comes from the text, not from the parsed date, so a weekday that
                    // does not match the date is kept as written.
                    date.contains("星期一") -> "周一"
                    date.contains("星期二") -> "周二"
                    date.contains("星期三") -> "周三"
                    date.contains("星期四") -> "周四"
                    date.contains("星期五") -> "周五"
                    date.contains("星期六") -> "周六"
                    date.contains("星期日") -> "周日"
                    else -> ""
                }
                val dateFormat = java.text.SimpleDateFormat("M/d", Locale.getDefault())
                val formattedDate = dateFormat.format(dateObj)
                return "$time $dayOfWeek $formattedDate"
            }
        } catch (e: Exception) {
            LogUtils.e(LOG_TAG, "格式化时间日期失败: ${e.message}")
        }
        // 解析失败，尝试从字符串中提取
        val parts = date.split("  ")
        if (parts.size >= 2) {
            val datePart = parts[0]
            val dateParts = datePart.split("/")
            if (dateParts.size == 3) {
                // Numbers lose their leading zeros here. With "09:30" and "2026/01/07  星期三", the
                // result is "09:30 周三 1/7".
                val month = dateParts[1].toIntOrNull() ?: 5
                val day = dateParts[2].toIntOrNull() ?: 13
                val dayOfWeek = when {
                    date.contains("星期一") -> "周一"
                    date.contains("星期二") -> "周二"
                    date.contains("星期三") -> "周三"
                    date.contains("星期四") -> "周四"
                    date.contains("星期五") -> "周五"
                    date.contains("星期六") -> "周六"
                    date.contains("星期日") -> "周日"
                    else -> ""
                }
                return "$time $dayOfWeek $month/$day"
            }
        }
        // 默认值
        return "$time 周三 5/13"
    }

    private fun formatDateForTimeLocationWeather3(date: String): String {
        try {
            // 从 "2026/01/07  星期三" 转换为 "2026-01-07"
            val sdf = SimpleDateFormat("yyyy/MM/dd  EEEE", Locale.getDefault())
            val dateObj = sdf.parse(date)
            if (dateObj != null) {
                val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                return dateFormat.format(dateObj)
            }
        } catch (e: Exception) {
            LogUtils.e(LOG_TAG, "格式化日期失败: ${e.message}")
        }
        // 如果解析失败，尝试直接替换
        val parts = date.split("  ")
        return if (parts.isNotEmpty()) {
            // Input without a double space comes back whole, with every slash replaced by a dash.
            parts[0].replace("/", "-")
        } else {
            "2027-01-07" // 默认值
        }
    }

    /**
     * 从日期字符串中提取星期，重新拼接天气信息
     */
    private fun formatDayWeatherForTimeLocationWeather3(date: String, weather: String): String {
        val dayOfWeek = when {
            date.contains("星期一") -> "星期一"
            date.contains("星期二") -> "星期二"
            date.contains("星期三") -> "星期三"
            date.contains("星期四") -> "星期四"
            date.contains("星期五") -> "星期五"
            date.contains("星期六") -> "星期六"
            date.contains("星期日") -> "星期日"
            else -> "星期三"
        }

        // 从天气字符串中提取天气状况和温度，只保留一个空格
        // 先按空格分割，取第一部分作为天气状况、含°C的部分作为温度，然后用一个空格重新拼接
        val cleanWeather = weather.trim().split(" ")
        // If no token contains °C, the temperature falls back to "14°C", even when a condition is
        // present.
        val temperature = cleanWeather.find { it.contains("°C") } ?: "14°C"
        val weatherCondition: String = when {
            cleanWeather.size > 1 -> {
                // 如果有多个部分，取第一个（通常是天气状况）
                cleanWeather[0]
            }
            weather.contains("°C") && cleanWeather.size == 1 -> {
                // 如果只有一个部分且包含温度，说明天气状况可能为空或需要默认值
                "晴"
            }
            else -> {
                // 否则直接使用原天气字符串，为空时用默认值
                if (weather.isNotEmpty()) {
                    // This branch keeps the untrimmed string. For input like "阴" the output is
                    // "星期三 阴 14°C" when the date has no weekday.
                    weather.toString()
                } else {
                    "晴"
                }
            }
        }

        // 确保只有一个空格：星期 + 一个空格 + 天气状况 + 一个空格 + 温度
        return "$dayOfWeek $weatherCondition $temperature"
    }

    /**
     * 获取当前时间并精确到秒
     */

    private fun getTimeWithSeconds(): String {
        // A new formatter is created on each call, so no SimpleDateFormat instance is shared.
        val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        return sdf.format(Date())
    }

    /**
     * 从日期字符串中提取日期和星期，格式化为 "日期 星期"
     */
    private fun formatDateForAttendanceCheck4(date: String): String {
        try {
            val sdf = SimpleDateFormat("yyyy/MM/dd  EEEE", Locale.getDefault())
            val dateObj = sdf.parse(date)
            if (dateObj != null) {
                val dayOfWeek = when {
                    date.contains("星期一") -> "星期一"
                    date.contains("星期二") -> "星期二"
                    date.contains("星期三") -> "星期三"
                    date.contains("星期四") -> "星期四"
                    date.contains("星期五") -> "星期五"
                    date.contains("星期六") -> "星期六"
                    date.contains("星期日") -> "星期日"
                    else -> ""
                }
                val dateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
                val formattedDate = dateFormat.format(dateObj)
                return "$formattedDate $dayOfWeek"
            }
        } catch (e: Exception) {
            LogUtils.e(LOG_TAG, "格式化日期失败: ${e.message}")
        }
        // 如果解析失败，尝试直接从字符串中提取
        val parts = date.split("  ")
        if (parts.size >= 2) {
            // The fallback keeps slashes, giving "2026/01/07 星期三".
            val datePart = parts[0] // "2026/01/07"
            val dayOfWeek = when {
                date.contains("星期一") -> "星期一"
                date.contains("星期二") -> "星期二"
                date.contains("星期三") -> "星期三"
                date.contains("星期四") -> "星期四"
                date.contains("星期五") -> "星期五"
                date.contains("星期六") -> "星期六"
                date.contains("星期日") -> "星期日"
                else -> ""
            }
            return "$datePart $dayOfWeek"
        }
        // 默认值
        return "2026/01/07 星期三"
    }

    /**
     * 从日期字符串中提取日期和星期，格式化为 "星期 日期"（用于考勤备注）
     * 格式：星期一 2026-01-17 (注意：日期使用 - 连接，不是 /)
     */
    private fun formatDateForAttendanceNote5(date: String): String {
        try {
            val sdf = SimpleDateFormat("yyyy/MM/dd  EEEE", Locale.getDefault())
            val dateObj = sdf.parse(date)
            if (dateObj != null) {
                val dayOfWeek = when {
                    date.contains("星期一") -> "星期一"
                    date.contains("星期二") -> "星期二"
                    date.contains("星期三") -> "星期三"
                    date.contains("星期四") -> "星期四"
                    date.contains("星期五") -> "星期五"
                    date.contains("星期六") -> "星期六"
                    date.contains("星期日") -> "星期日"
                    else -> ""
                }
                val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                val formattedDate = dateFormat.format(dateObj)
                return "$dayOfWeek $formattedDate"
            }
        } catch (e: Exception) {
            LogUtils.e(LOG_TAG, "格式化日期失败: ${e.message}")
        }
        // 如果解析失败，尝试直接从字符串中提取
        val parts = date.split("  ")
        if (parts.size >= 2) {
            // This fallback turns "2026/01/07  星期一" into "星期一 2026-01-07".
            val datePart = parts[0].replace("/", "-") // "2026/01/07" -> "2026-01-07"
            val dayOfWeek = when {
                date.contains("星期一") -> "星期一"
                date.contains("星期二") -> "星期二"
                date.contains("星期三") -> "星期三"
                date.contains("星期四") -> "星期四"
                date.contains("星期五") -> "星期五"
                date.contains("星期六") -> "星期六"
                date.contains("星期日") -> "星期日"
                else -> ""
            }
            return "$dayOfWeek $datePart"
        }
        // 默认值
        return "星期三 2026-01-17"
    }

}
