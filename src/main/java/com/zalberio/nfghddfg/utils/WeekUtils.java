/*
 * Converts weekday selections between three forms: day numbers 1–7 with Monday as 1, comma-joined
 * localized day names, and a 7-bit mask. Every name lookup goes through the Context string
 * resources, and getWeekDays supplies the index-to-name table. convertWeekDataToString takes a
 * list, a bracketed string or a plain comma string and routes each to the matching converter. The
 * mask helpers stand apart and only test bits.
 */
package com.zalberio.nfghddfg.utils;

import android.content.Context;

import com.zalberio.nfghddfg.R;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

/**
 * 星期工具类
 * 提供星期相关的转换方法
 */
public class WeekUtils {
    
    private static final String TAG = "WeekUtils";
    
    // 星期掩码常量
    public static final int MONDAY = 1;
    /**
     * Each mask is a distinct power of two so days can be OR-ed into one int. These differ from
     * the 1–7 day numbers the converters use: Wednesday is 4 here but 3 there.
     */
    public static final int TUESDAY = 2;
    public static final int WEDNESDAY = 4;
    public static final int THURSDAY = 8;
    public static final int FRIDAY = 16;
    public static final int SATURDAY = 32;
    public static final int SUNDAY = 64;

    /**
     * A List goes straight to convertWeekArrayToString. A string wrapped in brackets is split by
     * hand. Any other string is treated as comma-separated day numbers. Any other type returns "".
     */
    @SuppressWarnings("unchecked")
    public static String convertWeekDataToString(Object value, Context context) {
        if (value == null) return "";
        
        if (value instanceof List) {
            return convertWeekArrayToString((List<Integer>) value, context);
        } else if (value instanceof String) {
            String strValue = (String) value;
            // 检查是否为JSON数组格式的字符串
            if (strValue.startsWith("[") && strValue.endsWith("]")) {
                try {
                    // 手动解析JSON数组格式 "[3,4,5,1,2]"
                    String content = strValue.substring(1, strValue.length() - 1);
                    // "[]" ends here. "[ ]" gets past this check, but its single token fails to
                    // parse, so the list is empty and the result is still "".
                    if (content.isEmpty()) {
                        return "";
                    }
                    
                    String[] numbers = content.split(",");
                    List<Integer> dayList = new ArrayList<>();
                    for (String number : numbers) {
                        try {
                            int day = Integer.parseInt(number.trim());
                            dayList.add(day);
                        } catch (NumberFormatException e) {
                            // A bad token is logged and skipped, so "[1,x,3]" still yields the
                            // names for days 1 and 3.
                            LogUtils.e(TAG, "Invalid number in week array: " + number);
                        }
                    }
                    return convertWeekArrayToString(dayList, context);
                } catch (Exception e) {
                    LogUtils.e(TAG, "Failed to parse JSON array: " + strValue, e);
                    return "";
                }
            } else {
                // 逗号分隔的数字字符串
                return convertWeekValueToString(strValue, context);
            }
        }
        return "";
    }

    /**
     * Maps each trimmed localized name to its day number, keeping input order and duplicates.
     * Names that match no resource are dropped silently.
     */
    public static List<Integer> convertWeekStringToArray(String weekString, Context context) {
        List<Integer> result = new ArrayList<>();
        if (weekString == null || weekString.isEmpty()) return result;
        
        String[] weeks = weekString.split(",");
        for (String week : weeks) {
            week = week.trim();
            if (week.equals(context.getString(R.string.monday))) result.add(1);
            else if (week.equals(context.getString(R.string.tuesday))) result.add(2);
            else if (week.equals(context.getString(R.string.wednesday))) result.add(3);
            else if (week.equals(context.getString(R.string.thursday))) result.add(4);
            else if (week.equals(context.getString(R.string.friday))) result.add(5);
            else if (week.equals(context.getString(R.string.saturday))) result.add(6);
            else if (week.equals(context.getString(R.string.sunday))) result.add(7);
        }
        return result;
    }

    public static String convertWeekArrayToString(List<Integer> weekArray, Context context) {
        if (weekArray == null || weekArray.isEmpty()) return "";
        
        StringJoiner joiner = new StringJoiner(",");
        String[] weekDays = getWeekDays(context);
        
        for (Integer day : weekArray) {
            // Null entries and numbers outside 1–7 are skipped without logging.
            if (day != null && day >= 1 && day <= 7) {
                // The table starts at Monday, so day 1 reads index 0. For example, [3,1] becomes
                // the Wednesday name, then the Monday name.
                joiner.add(weekDays[day - 1]);
            }
        }
        return joiner.toString();
    }

    /**
     * Does the same name matching as convertWeekStringToArray but returns numbers as text, e.g.
     * Monday and Sunday names give "1,7". It is the inverse of convertWeekValueToString.
     */
    public static String convertWeekStringToValue(String weekString, Context context) {
        if (weekString == null || weekString.isEmpty()) return "";
        
        StringJoiner joiner = new StringJoiner(",");
        String[] displayDays = weekString.split(",");
        
        for (String day : displayDays) {
            day = day.trim();
            if (day.equals(context.getString(R.string.monday))) joiner.add("1");
            else if (day.equals(context.getString(R.string.tuesday))) joiner.add("2");
            else if (day.equals(context.getString(R.string.wednesday))) joiner.add("3");
            else if (day.equals(context.getString(R.string.thursday))) joiner.add("4");
            else if (day.equals(context.getString(R.string.friday))) joiner.add("5");
            else if (day.equals(context.getString(R.string.saturday))) joiner.add("6");
            else if (day.equals(context.getString(R.string.sunday))) joiner.add("7");
        }
        
        return joiner.toString();
    }

    /**
     * "2, 7" parses to indexes 1 and 6, giving the Tuesday and Sunday names. "0" or "8" fall
     * outside the table and are skipped quietly.
     */
    public static String convertWeekValueToString(String weekValue, Context context) {
        if (weekValue == null || weekValue.isEmpty()) return "";
        
        StringJoiner joiner = new StringJoiner(",");
        String[] values = weekValue.split(",");
        String[] weekDays = getWeekDays(context);
        
        for (String value : values) {
            try {
                int index = Integer.parseInt(value.trim()) - 1;
                if (index >= 0 && index < weekDays.length) {
                    joiner.add(weekDays[index]);
                }
            } catch (NumberFormatException e) {
                // Unlike the other methods, this one takes both the log tag and the message from
                // string resources.
                LogUtils.e(context.getString(R.string.week_utils_tag), context.getString(R.string.invalid_week_number, value));
            }
        }
        return joiner.toString();
    }

    /**
     * Builds a new array on each call. Order is fixed, Monday through Sunday, because callers
     * index it with day number minus one.
     */
    public static String[] getWeekDays(Context context) {
        return new String[]{
            context.getString(R.string.monday),
            context.getString(R.string.tuesday),
            context.getString(R.string.wednesday),
            context.getString(R.string.thursday),
            context.getString(R.string.friday),
            context.getString(R.string.saturday),
            context.getString(R.string.sunday)
        };
    }

    /**
     * 从周数据获取选中的天数数量
     *
     * @param weekData 周数据位图
     * @return 选中的天数
     */
    public static int getSelectedDaysCount(int weekData) {
        // Only the low seven bits are counted; higher bits are ignored. For example, 69 has bits
        // 1, 4 and 64 set, which is Monday, Wednesday and Sunday, so the count is 3.
        int count = 0;
        if ((weekData & 1) != 0) count++;      // 周一 (1)
        if ((weekData & 2) != 0) count++;      // 周二 (2)
        if ((weekData & 4) != 0) count++;      // 周三 (4)
        if ((weekData & 8) != 0) count++;      // 周四 (8)
        if ((weekData & 16) != 0) count++;     // 周五 (16)
        if ((weekData & 32) != 0) count++;     // 周六 (32)
        if ((weekData & 64) != 0) count++;     // 周日 (64)
        return count;
    }

    /**
     * 从周数据获取某个特定的天是否选中
     *
     * @param weekData 周数据位图
     * @param dayFlag 天的标志（MONDAY, TUESDAY等）
     * @return 是否选中
     */
    public static boolean isDaySelected(int weekData, int dayFlag) {
        // If dayFlag combines several days, this returns true when any one of them is set. For
        // example, weekData 5 with MONDAY|TUESDAY (3) gives 5&3 = 1, so true. A dayFlag of 0
        // always gives false.
        return (weekData & dayFlag) != 0;
    }
}
