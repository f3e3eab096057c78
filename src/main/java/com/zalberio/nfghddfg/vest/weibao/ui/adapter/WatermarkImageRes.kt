/*
 * Maps each numbered watermark kind to a drawable resource id that image views can display. Every
 * one of the 45 constants, numbered 1 to 45, resolves to the same id,
 * R.drawable.placeholder_watermark_weibao, so which constant is chosen has no visible effect on
 * what is drawn. Callers read the values directly, and there are no methods, lookups or mutable
 * state.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import com.zalberio.nfghddfg.R

/**
 * As a Kotlin object this is a single, lazily created instance whose properties are set the first
 * time any of them is read. Each property holds an Int resource id, not a loaded image.
 */
object WatermarkImageRes {
    /**
     * The trailing number keeps the names unique, because several descriptive names repeat;
     * ATTENDANCE_CHECK, for example, appears with 4, 8, 9, 13 and 14.
     */
    val CHECK_1: Int = R.drawable.placeholder_watermark_weibao
    val WEATHER_2: Int = R.drawable.placeholder_watermark_weibao
    val TIME_LOCATION_WEATHER_3: Int = R.drawable.placeholder_watermark_weibao
    val ATTENDANCE_CHECK_4: Int = R.drawable.placeholder_watermark_weibao
    val ATTENDANCE_NOTE_5: Int = R.drawable.placeholder_watermark_weibao
    val LOCATION_CHECK_6: Int = R.drawable.placeholder_watermark_weibao
    val CHECK_RECORD_7: Int = R.drawable.placeholder_watermark_weibao
    val ATTENDANCE_CHECK_8: Int = R.drawable.placeholder_watermark_weibao
    val ATTENDANCE_CHECK_9: Int = R.drawable.placeholder_watermark_weibao
    val WORK_PHOTO_10: Int = R.drawable.placeholder_watermark_weibao
    val WORK_CHECK_IN_11: Int = R.drawable.placeholder_watermark_weibao
    val WORK_CHECK_OUT_12: Int = R.drawable.placeholder_watermark_weibao
    val ATTENDANCE_CHECK_13: Int = R.drawable.placeholder_watermark_weibao
    val ATTENDANCE_CHECK_14: Int = R.drawable.placeholder_watermark_weibao
    val WORK_PATROL_15: Int = R.drawable.placeholder_watermark_weibao
    val PROPERTY_QUICK_INPUT_16: Int = R.drawable.placeholder_watermark_weibao
    val DATE_ONLY_17: Int = R.drawable.placeholder_watermark_weibao
    val DATE_LOCATION_18: Int = R.drawable.placeholder_watermark_weibao
    val DATE_19: Int = R.drawable.placeholder_watermark_weibao
    val LIFE_20: Int = R.drawable.placeholder_watermark_weibao
    val LIFE_21: Int = R.drawable.placeholder_watermark_weibao
    val TIME_LOCATION_22: Int = R.drawable.placeholder_watermark_weibao
    val LOCATION_CHECK_23: Int = R.drawable.placeholder_watermark_weibao
    val CHECK_24: Int = R.drawable.placeholder_watermark_weibao
    val CUSTOM_25: Int = R.drawable.placeholder_watermark_weibao
    val ARRIVAL_26: Int = R.drawable.placeholder_watermark_weibao
    val DEPARTURE_27: Int = R.drawable.placeholder_watermark_weibao
    val SECURITY_PATROL_28: Int = R.drawable.placeholder_watermark_weibao
    val CLEANING_29: Int = R.drawable.placeholder_watermark_weibao
    val DUTY_RECORD_30: Int = R.drawable.placeholder_watermark_weibao
    val DUTY_RECORD_31: Int = R.drawable.placeholder_watermark_weibao
    /**
     * Because the values are equal, comparing ids cannot tell two kinds apart: TIME_32 == TIME_43
     * is true. Code that must know which kind was picked has to keep the constant's name or
     * number, not its id.
     */
    val TIME_32: Int = R.drawable.placeholder_watermark_weibao
    val CUSTOM_33: Int = R.drawable.placeholder_watermark_weibao
    val TEXT_CONTROL_34: Int = R.drawable.placeholder_watermark_weibao
    val AVATAR_35: Int = R.drawable.placeholder_watermark_weibao
    val FOOD_DIARY_36: Int = R.drawable.placeholder_watermark_weibao
    val WEIGHT_LOSS_37: Int = R.drawable.placeholder_watermark_weibao
    val WEIGHT_LOSS_38: Int = R.drawable.placeholder_watermark_weibao
    val STEPS_39: Int = R.drawable.placeholder_watermark_weibao
    val WEIGHT_LOSS_40: Int = R.drawable.placeholder_watermark_weibao
    val CALENDAR_41: Int = R.drawable.placeholder_watermark_weibao
    val CALENDAR_42: Int = R.drawable.placeholder_watermark_weibao
    val TIME_43: Int = R.drawable.placeholder_watermark_weibao
    val POWER_LINE_44: Int = R.drawable.placeholder_watermark_weibao
    val PROJECT_RECORD_45: Int = R.drawable.placeholder_watermark_weibao
}
