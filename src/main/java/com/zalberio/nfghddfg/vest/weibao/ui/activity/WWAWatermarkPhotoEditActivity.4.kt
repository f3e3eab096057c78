package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.databinding.ActivityWatermarkPhotoEditBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Screen for editing a watermark photo. Each watermark layout is filled from one WatermarkData,
 * keyed by the watermark's display name.
 */
class WWAWatermarkPhotoEditActivity: BaseActivity<ActivityWatermarkPhotoEditBinding>() {

    /**
     * 填充不同的水印数据
     */
    private fun fillWatermarkData(outerView: View, watermarkName: String, data: WatermarkData) {
        // The branch is picked by exact string match on the full name, including its number
        // suffix. Any name not listed here, even one differing only by a space or a digit, falls
        // to the else branch.
        when (watermarkName) {
            "考勤备注5" -> {
                // Every lookup uses ?. so a layout without a given id is skipped rather than
                // failing. Ids that the other layouts lack can be set here harmlessly.
                outerView.findViewById<TextView>(R.id.tvCheckTime)?.text = data.time
                outerView.findViewById<TextView>(R.id.tvLocationNote)?.text = "地点不可更改"
                // Only this branch uses this date formatter. Its output goes to tvDate alone, with
                // no weekday appended.
                val dateText = formatDateForAttendanceNote5(data.date)
                outerView.findViewById<TextView>(R.id.tvDate)?.text = dateText
                // Only the hint is set, so text the user has already typed into etNotes is kept
                // when the watermark is refilled.
                outerView.findViewById<EditText>(R.id.etNotes)?.hint = "可备注内容"
            }

            "保安巡检28" -> {
                outerView.findViewById<TextView>(R.id.tvTime)?.text = data.time
                val weekDayText = extractWeekDay(data.date)
                outerView.findViewById<TextView>(R.id.tvWeekDay)?.text = weekDayText
                // formatDateForAttendanceCheck8 is shared by many watermark names despite its own
                // name. Changing its output changes every layout that calls it.
                val dateText = formatDateForAttendanceCheck8(data.date)
                outerView.findViewById<TextView>(R.id.tvDate)?.text = dateText
            }

            "保洁29" -> {
                outerView.findViewById<TextView>(R.id.tvTime)?.text = data.time
                val dateText = formatDateForAttendanceCheck8(data.date)
                val weekDay = formatWeekDayForLife20(data.date)
                // Date and weekday are joined with one space. If the weekday text comes back
                // empty, the view ends with a trailing space.
                outerView.findViewById<TextView>(R.id.tvDate)?.text = "$dateText $weekDay"
            }

            "执勤记录30" -> {
                outerView.findViewById<TextView>(R.id.tvTitle)?.text = "执勤记录"
                outerView.findViewById<TextView>(R.id.tvTime)?.text = data.time
                val dateText = formatDateForAttendanceCheck8(data.date)
                outerView.findViewById<TextView>(R.id.tvDate)?.text = dateText
                val dayWeather = formatDayWeatherForDutyRecord30(data.date, data.weather)
                outerView.findViewById<TextView>(R.id.tvDayWeather)?.text = dayWeather
                // ifEmpty falls back only on a zero-length detailAddress. A whitespace-only
                // address is kept and shown as is.
                val rawLocation = data.detailAddress.ifEmpty { data.locationName }
                // formatLocationForWorkCheck is reused by many names besides the work check ones,
                // so edits to it affect all of them.
                val formattedLocation = formatLocationForWorkCheck(rawLocation)
                outerView.findViewById<TextView>(R.id.tvLocation)?.text = formattedLocation
            }

            "执勤记录31" -> {
                outerView.findViewById<TextView>(R.id.tvTitle)?.text = "执勤记录"
                // Date and time go into a single view here, so there is no separate tvTime to
                // fill.
                val dateTimeText = formatDateTimeForDutyRecord31(data.date, data.time)
                outerView.findViewById<TextView>(R.id.tvDateTime)?.text = dateTimeText
                val rawLocation = data.detailAddress.ifEmpty { data.locationName }
                val formattedLocation = formatLocationForDutyRecord31(rawLocation)
                outerView.findViewById<TextView>(R.id.tvLocation)?.text = formattedLocation
            }

            "打卡记录7" -> {
                outerView.findViewById<TextView>(R.id.tvCheckTime)?.text = data.time
                val dateText = formatDateForCheckRecord7(data.date)
                outerView.findViewById<TextView>(R.id.tvDate)?.text = dateText
            }

            "上班打卡11" -> {
                outerView.findViewById<TextView>(R.id.tvCheckTime)?.text = data.time
                // 日期处理
                val dateText = formatDateForWorkCheckIn11(data.date)
                outerView.findViewById<TextView>(R.id.tvDate)?.text = dateText
                // 星期处理
                val weekDay = formatWeekDayForWorkCheckIn11(data.date)
                outerView.findViewById<TextView>(R.id.tvWeekDay)?.text = weekDay
                // 打卡类型
                outerView.findViewById<TextView>(R.id.tvCheckType)?.text = "上班打卡"
                // 地点
                val rawLocation = data.detailAddress.ifEmpty { data.locationName }
                val formattedLocation = formatLocationForWorkCheck(rawLocation)
                outerView.findViewById<TextView>(R.id.tvLocation)?.text = formattedLocation
            }

            "下班打卡12" -> {
                outerView.findViewById<TextView>(R.id.tvCheckTime)?.text = data.time
                // 日期处理
                val dateWeekText = formatDateWeekForWorkCheckOut12(data.date)
                outerView.findViewById<TextView>(R.id.tvDate)?.text = dateWeekText
                // 打卡类型
                outerView.findViewById<TextView>(R.id.tvCheckType)?.text = "下班打卡"
                // 地点
                val rawLocation = data.detailAddress.ifEmpty { data.locationName }
                val formattedLocation = formatLocationForWorkCheck(rawLocation)
                outerView.findViewById<TextView>(R.id.tvLocation)?.text = formattedLocation
            }

            "考勤打卡13", "考勤打卡14" -> {
                outerView.findViewById<TextView>(R.id.tvCheckTime)?.text = data.time
                // 地点
                outerView.findViewById<TextView>(R.id.tvLocation)?.text = data.detailAddress.ifEmpty { data.locationName }
                outerView.findViewById<TextView>(R.id.tvDate)?.text = data.date
            }

            "位置打卡23" -> {
                outerView.findViewById<TextView>(R.id.tvCheckTime)?.text = data.time
                // 日期处理
                val dateText = formatDateForAttendanceCheck8(data.date)
                val weekDay = extractWeekDay(data.date)
                val formattedDateWeek = "$dateText $weekDay"
                outerView.findViewById<TextView>(R.id.tvDate)?.text = formattedDateWeek

                // 地点处理
                val rawLocation = data.detailAddress.ifEmpty { data.locationName }
                // Only this branch uses the location formatter for 23. The date row reuses the
                // shared formatter 8 plus the extracted weekday.
                val formattedLocation = formatLocationForLocationCheck23(rawLocation)
                outerView.findViewById<TextView>(R.id.tvLocation)?.text = formattedLocation
            }

            "生活水印20" -> {
                outerView.apply {
                    findViewById<TextView>(R.id.tvTime)?.text = data.time
                    val dateText = formatDateForDate19(data.date)
                    findViewById<TextView>(R.id.tvDate)?.text = dateText
                    val weekDay = formatWeekDayForLife20(data.date)
                    findViewById<TextView>(R.id.tvWeekDay)?.text = weekDay
                    val rawLocation = data.detailAddress.ifEmpty { data.locationName }
                    val formattedLocation = formatLocationForWorkCheck(rawLocation)
                    findViewById<TextView>(R.id.tvLocation)?.text = formattedLocation
                    val weatherText = formatWeatherForLife20(data.weather)
                    findViewById<TextView>(R.id.tvWeather)?.text = weatherText
                }
            }

            "生活水印21" -> {
                outerView.apply {
                    // 固定标题
                    findViewById<TextView>(R.id.tvTitle)?.text = "「生活记录」"
                    findViewById<TextView>(R.id.tvTime)?.text = data.time
                    val dateText = formatDateForDate19(data.date)
                    findViewById<TextView>(R.id.tvDate)?.text = dateText
                    val weekDay = formatWeekDayForLife20(data.date)
                    findViewById<TextView>(R.id.tvWeekDay)?.text = weekDay
                    val rawLocation = data.detailAddress.ifEmpty { data.locationName }
                    val formattedLocation = formatLocationForWorkCheck(rawLocation)
                    findViewById<TextView>(R.id.tvLocation)?.text = formattedLocation
                }
            }

            "文字控34" -> {
                // tvTime gets fixed text in this layout, not the photo time. The date and the
                // location share tvDate instead.
                outerView.findViewById<TextView>(R.id.tvTime)?.text = "我是文字控"
                val dateText = formatDateForWorkPatrol15(data.date)
                val rawLocation = data.detailAddress.ifEmpty { data.locationName }
                // The location formatter named for 36 is also used by 26, 27 and 35. All four show
                // the same address shape.
                val locationText = formatLocationForFoodDiary36(rawLocation)
                // Date and location are joined by one space in one view. An empty location leaves
                // a trailing space.
                outerView.findViewById<TextView>(R.id.tvDate)?.text = "$dateText $locationText"
            }

            "打卡24" -> {
                // 打卡状态
                outerView.findViewById<TextView>(R.id.tvCheckIn)?.text = "✓ 打卡"
                outerView.findViewById<TextView>(R.id.tvCheckTime)?.text = data.time
                // 日期
                val dateText = formatDateForCheck24(data.date)
                outerView.findViewById<TextView>(R.id.tvDate)?.text = dateText
                // 地址
                val rawLocation = data.detailAddress.ifEmpty { data.locationName }
                // This branch reuses the 31 location formatter, so both layouts show the address
                // the same way.
                val formattedLocation = formatLocationForDutyRecord31(rawLocation)
                outerView.findViewById<TextView>(R.id.tvLocation)?.text = formattedLocation
            }

            "日期地点水印18" -> {
                outerView.apply {
                    val dateText = formatDateForDateLocation18(data.date)
                    findViewById<TextView>(R.id.tvDate)?.text = dateText

                    // 地址处理
                    val rawLocation = data.detailAddress.ifEmpty { data.locationName }
                    val cleanAddress = formatLocationForWorkCheck(rawLocation)
                    findViewById<TextView>(R.id.tvLocation)?.text = cleanAddress
                }
            }

            "日期水印19" -> {
                outerView.apply {
                    findViewById<TextView>(R.id.tvTime)?.text = data.time
                    val dateText = formatDateForDate19(data.date)
                    findViewById<TextView>(R.id.tvDate)?.text = dateText
                    // 星期+天气
                    val dayWeather = formatDayWeatherForDate19(data.date, data.weather)
                    findViewById<TextView>(R.id.tvDayWeather)?.text = dayWeather
                }
            }

            "纯日期水印17" -> {
                val dateText = formatDateForDateOnly17(data.date)
                outerView.findViewById<TextView>(R.id.tvDate)?.text = dateText
                // This is the only branch that fills tvYearWeek.
                val yearWeek = formatYearWeekForDateOnly17(data.date)
                outerView.findViewById<TextView>(R.id.tvYearWeek)?.text = yearWeek
            }

            "时间地点22" -> {
                outerView.findViewById<TextView>(R.id.tvTime)?.text = data.time
                val dateText = formatDateForDate19(data.date)
                val weekDay = formatWeekDayForLife20(data.date)
                outerView.findViewById<TextView>(R.id.tvDate)?.text = "$dateText $weekDay"
                val rawLocation = data.detailAddress.ifEmpty { data.locationName }
                val formattedLocation = formatLocationForWorkCheck(rawLocation)
                outerView.findViewById<TextView>(R.id.tvLocation)?.text = formattedLocation
            }

            "执勤巡逻15" -> {
                outerView.findViewById<TextView>(R.id.tvTitle)?.text = "执勤巡逻"
                outerView.findViewById<TextView>(R.id.tvCheckTime)?.text = data.time
                val dateText = formatDateForWorkPatrol15(data.date)
                outerView.findViewById<TextView>(R.id.tvDate)?.text = dateText
                outerView.findViewById<TextView>(R.id.tvLocationLabel)?.text = "地 点"
                val rawLocation = data.detailAddress.ifEmpty { data.locationName }
                // The short location form is shared only with 考勤打卡9.
                val shortLocation = formatLocationForShortDisplay(rawLocation)
                outerView.findViewById<TextView>(R.id.tvLocation)?.text = shortLocation
                outerView.findViewById<TextView>(R.id.tvRemarksLabel)?.text = "备 注"
                outerView.findViewById<TextView>(R.id.tvRemarks)?.text = "已完成巡逻"
                outerView.findViewById<TextView>(R.id.tvPatrolContent)?.text = "治安巡逻"
            }

            "考勤打卡4" -> {
                // This shows the clock time at the moment of filling, with seconds, not data.time.
                // The stamp can therefore differ from the time stored with the photo.
                val nowTime = getTimeWithSeconds()  // 时分秒
                outerView.findViewById<TextView>(R.id.tvCheckTime)?.text = nowTime
                val dateText = formatDateForAttendanceCheck4(data.date)
                outerView.findViewById<TextView>(R.id.tvDate)?.text = dateText
                // The address is placed raw, with no formatter.
                outerView.findViewById<TextView>(R.id.tvLocation)?.text = data.detailAddress.ifEmpty { data.locationName }
            }

            "考勤打卡8" -> {
                outerView.findViewById<TextView>(R.id.tvCheckTime)?.text = data.time
                val dateText = formatDateForAttendanceCheck8(data.date)
                outerView.findViewById<TextView>(R.id.tvDate)?.text = dateText
            }

            "考勤打卡9" -> {
                outerView.findViewById<TextView>(R.id.tvCheckTime)?.text = data.time
                val dateText = formatDateForAttendanceCheck9(data.date)
                outerView.findViewById<TextView>(R.id.tvDate)?.text = dateText
                // 地点
                val rawLocation = data.detailAddress.ifEmpty { data.locationName }
                val shortLocation = formatLocationForShortDisplay(rawLocation)
                outerView.findViewById<TextView>(R.id.tvLocation)?.text = shortLocation
            }

            "健身打卡39" -> {
                outerView.findViewById<TextView>(R.id.tvTime)?.text = data.time
                val dateText = formatDateForAttendanceCheck8(data.date)
                outerView.findViewById<TextView>(R.id.tvDate)?.text = dateText
            }

            "出发27" -> {
                // 出发27 and 到达26 differ only in this title. Their time and address lines use the
                // same formatters and the same "时间:" and "地点:" prefixes, so keep the two in step.
                outerView.findViewById<TextView>(R.id.text1)?.text = "运输--出发"

                // 提取星期
                val weekDay = extractWeekDay(data.date)
                val currentTime = data.time
                val dateText = formatDateForArrival26(data.date)
                // The line reads date, weekday, then time, each separated by one space, after a
                // fixed prefix.
                outerView.findViewById<TextView>(R.id.tvTime)?.text = "时间:$dateText $weekDay $currentTime"

                val rawLocation = data.detailAddress.ifEmpty { data.locationName }
                val formattedAddr = formatLocationForFoodDiary36(rawLocation)
                outerView.findViewById<TextView>(R.id.tvAddress)?.text = "地点:$formattedAddr"
            }

            "到达26" -> {
                outerView.findViewById<TextView>(R.id.text1)?.text = "运输--到达"

                // 提取日期与星期
                val weekDay = extractWeekDay(data.date)
                val currentTime = data.time
                val dateText = formatDateForArrival26(data.date)
                outerView.findViewById<TextView>(R.id.tvTime)?.text = "时间:$dateText $weekDay $currentTime"

                val rawLocation = data.detailAddress.ifEmpty { data.locationName }
                val formattedAddr = formatLocationForFoodDiary36(rawLocation)
                outerView.findViewById<TextView>(R.id.tvAddress)?.text = "地点:$formattedAddr"
            }

            "日历41", "日历42" -> {
                outerView.findViewById<TextView>(R.id.tvTime)?.text = data.time
                val dateText = formatDateForAttendanceCheck8(data.date)
                outerView.findViewById<TextView>(R.id.tvDate)?.text = dateText
            }

            "宝宝记录40", "减肥打卡37", "减肥打卡38" -> {
                outerView.findViewById<TextView>(R.id.tvTime)?.text = data.time
                val dateText = formatDateForAttendanceCheck8(data.date)
                outerView.findViewById<TextView>(R.id.tvDate)?.text = dateText
            }

            "工程记录45" -> {
                outerView.apply {
                    // 固定标题
                    findViewById<TextView>(R.id.tvTitle)?.text = "工程记录"

                    // 工程名称
                    findViewById<TextView>(R.id.tvProjectNameLabel)?.text = "工程名称:"
                    findViewById<EditText>(R.id.etProjectName)?.apply {
                        hint = "请输入工程名称"
                    }

                    // 施工单位
                    findViewById<TextView>(R.id.tvConstructionUnitLabel)?.text = "施工单位:"
                    findViewById<EditText>(R.id.etConstructionUnit)?.apply {
                        hint = "请输入单位名称"
                    }
                }
            }

            "时间水印32" -> {
                val dateText = formatDateForAttendanceCheck8(data.date)
                outerView.findViewById<TextView>(R.id.tvDate)?.text = dateText
                // Like 考勤打卡4, this takes the current time with seconds when filled and ignores
                // data.time.
                val nowTime = getTimeWithSeconds()
                outerView.findViewById<TextView>(R.id.tvTime)?.text = nowTime
            }

            "时间水印43" -> {
                outerView.findViewById<TextView>(R.id.tvTime)?.text = data.time
                val dateText = formatDateForAttendanceCheck8(data.date)
                outerView.findViewById<TextView>(R.id.tvDate)?.text = dateText
            }

            "输电线巡检44" -> {
                outerView.findViewById<TextView>(R.id.tvTime)?.text = data.time
                val weekDayText = extractWeekDay(data.date)
                outerView.findViewById<TextView>(R.id.tvWeekDay)?.text = weekDayText
                val dateText = formatDateForAttendanceCheck8(data.date)
                outerView.findViewById<TextView>(R.id.tvDate)?.text = dateText
            }

            "头像水印35", "美食日记36" -> {
                outerView.findViewById<TextView>(R.id.tvTime)?.text = data.time
                val dateText = formatDateForAttendanceCheck8(data.date)
                outerView.findViewById<TextView>(R.id.tvDate)?.text = dateText
                val weekDay = extractWeekDay(data.date)
                outerView.findViewById<TextView>(R.id.tvWeekDay)?.text = weekDay

                // 地址
                val rawLocation = data.detailAddress.ifEmpty { data.locationName }
                val formattedAddr = formatLocationForFoodDiary36(rawLocation)
                outerView.findViewById<TextView>(R.id.tvAddress)?.text = formattedAddr
            }

            "时间地点天气3" -> {
                outerView.findViewById<TextView>(R.id.tvTime)?.text = data.time
                val dateText = formatDateForTimeLocationWeather3(data.date)
                outerView.findViewById<TextView>(R.id.tvDate)?.text = dateText
                val dayWeather = formatDayWeatherForTimeLocationWeather3(data.date, data.weather)
                outerView.findViewById<TextView>(R.id.tvDayWeather)?.text = dayWeather
                // 地址
                outerView.findViewById<TextView>(R.id.tvLocation)?.text = data.detailAddress.ifEmpty { data.locationName }
            }

            "自定义水印33" -> {
                val dateTimeText = formatDateTimeForCustom33(data.date, data.time)
                outerView.findViewById<TextView>(R.id.tvDateTime)?.text = dateTimeText
                val locationText = formatLocationForCustom33(data.detailAddress.ifEmpty { data.locationName })
                outerView.findViewById<TextView>(R.id.tvLocation)?.text = locationText
                outerView.findViewById<TextView>(R.id.tvMood)?.text = "今天真开心"
            }

            "物业快捷输入16" -> {
                // 解析日期源
                val inputFormat = SimpleDateFormat("yyyy/MM/dd  EEEE", Locale.getDefault())
                // The input pattern expects two spaces before the full weekday name. Both patterns
                // use the default locale, so the weekday must be spelled in that locale for
                // parsing to succeed. Otherwise the catch path below is taken.
                val outputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

                try {
                    // SimpleDateFormat.parse(String) throws ParseException when the text does not
                    // match. Both failure routes end in the same fallback text.
                    val parsedDate = inputFormat.parse(data.date)
                    if (parsedDate != null) {
                        val dateText = outputFormat.format(parsedDate)

                        // 获取星期
                        val weekText = when {
                            data.date.contains("星期一") -> "星期一"
                            data.date.contains("星期二") -> "星期二"
                            data.date.contains("星期三") -> "星期三"
                            data.date.contains("星期四") -> "星期四"
                            data.date.contains("星期五") -> "星期五"
                            data.date.contains("星期六") -> "星期六"
                            data.date.contains("星期日") -> "星期日"
                            else -> ""
                        }

                        outerView.findViewById<TextView>(R.id.tvDateTime)?.apply {
                            text = "$dateText $weekText ${data.time}"
                        }
                    } else {
                        // The fallback replaces every "/" with "-" and keeps the rest of
                        // data.date, weekday included, before the time.
                        outerView.findViewById<TextView>(R.id.tvDateTime)?.text = data.date.replace("/", "-") + " " + data.time
                    }
                } catch (e: Exception) {
                    // 兜底逻辑
                    outerView.findViewById<TextView>(R.id.tvDateTime)?.text = data.date.replace("/", "-") + " " + data.time
                }

                // 设置巡检类型和备注输入框
                outerView.findViewById<TextView>(R.id.tvInspectionType)?.text = "巡检类型:绿化管理"
                // The hint is set after the date, so a date failure never prevents the notes hint
                // from being applied.
                outerView.findViewById<EditText>(R.id.etNotes)?.hint = "一键快捷输入备注"
            }

            "打卡1" -> {
                outerView.findViewById<TextView>(R.id.tvCheckTime)?.text = data.time
                // Date and weather are joined by two spaces. An empty weather value leaves those
                // spaces at the end.
                val dateWeatherText = data.date + "  " + data.weather
                outerView.findViewById<TextView>(R.id.tvDateWeather)?.text = dateWeatherText
                // 地址
                outerView.findViewById<TextView>(R.id.tvLocation)?.text = data.detailAddress.ifEmpty { data.locationName }
            }

            "自定义水印25" -> {
                outerView.findViewById<TextView>(R.id.tvTime)?.text = data.time

                val dateText = formatDateForWorkPatrol15(data.date)
                // Date uses the 15 formatter here; the weekday comes from extractWeekDay on the
                // same raw date.
                val weekDay = extractWeekDay(data.date)
                // 同一行显示日期和星期
                outerView.findViewById<TextView>(R.id.tvDate)?.text = "时间:" + dateText + " " + weekDay

                // 地址
                val rawLocation = data.detailAddress.ifEmpty { data.locationName }
                // Only this branch uses the 25 location formatter. The prefix "地标:" is added after
                // formatting.
                val locationText = formatLocationForCustom25(rawLocation)
                outerView.findViewById<TextView>(R.id.tvAddress)?.text = "地标:" + locationText
            }

            "位置打卡6" -> {
                outerView.findViewById<TextView>(R.id.tvCheckIn)?.text = "打卡"
                outerView.findViewById<TextView>(R.id.tvCheckTime)?.text = data.time
                outerView.findViewById<TextView>(R.id.tvLocation)?.text = data.detailAddress.ifEmpty { data.locationName }
                // Only this branch uses the 6 date formatter.
                val dateText = formatDateForLocationCheck6(data.date)
                outerView.findViewById<TextView>(R.id.tvDate)?.text = dateText
            }

            "现场拍照10" -> {
                // 标题
                outerView.findViewById<TextView>(R.id.tvTitle)?.text = "现场拍照"

                // 时间标签
                outerView.findViewById<TextView>(R.id.tvTimeLabel)?.text = "时间"

                // 日期时间行
                val dateTimeText = formatDateTimeForWorkPhoto10(data.date, data.time)
                outerView.findViewById<TextView>(R.id.tvDateTime)?.text = dateTimeText

                // 地点标签
                outerView.findViewById<TextView>(R.id.tvLocationLabel)?.text = "地点"

                // 地点值
                val rawLocation = data.detailAddress.ifEmpty { data.locationName }
                val formattedLocation = formatLocationForWorkCheck(rawLocation)
                outerView.findViewById<TextView>(R.id.tvLocation)?.text = formattedLocation
            }

            "天气水印2" -> {
                // 温度
                val temperatureText = extractTemperature(data.weather)
                outerView.findViewById<TextView>(R.id.tvTemperature)?.text = temperatureText

                // 时间和日期
                val timeDateText = formatTimeDateForWeather2(data.time, data.date)
                outerView.findViewById<TextView>(R.id.tvTimeDate)?.text = timeDateText

                // 地点信息
                outerView.findViewById<TextView>(R.id.tvLocation)?.text = data.detailAddress.ifEmpty { data.locationName }
            }

            else -> {
                // Unknown names get both location fields raw, with no fallback between them.
                // tvAddress can end up empty while tvLocation shows the name.
                outerView.findViewById<TextView>(R.id.tvLocation)?.text = data.locationName
                outerView.findViewById<TextView>(R.id.tvAddress)?.text = data.detailAddress
            }
        }
        // 为输入框设置敏感词检查
        setupSensitiveWordCheckForEditTexts(outerView, watermarkName)
    }

}
