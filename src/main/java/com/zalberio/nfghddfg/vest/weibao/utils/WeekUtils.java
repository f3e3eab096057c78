/*
 * Converts weekdays between three forms: day numbers 1 to 7 (a List, a bracketed "[1,2]" string or
 * a plain "1,2" string), comma-joined localized names from string resources, and a separate bit
 * mask built from the day constants. Day number n maps to entry n-1 of getWeekDays, and the
 * name-to-number methods compare against the same resources, so they round-trip only within one
 * locale. Unparseable or out-of-range entries are skipped rather than failing the whole
 * conversion. The mask constants are not day numbers: day number 4 is Thursday, while mask value 4
 * is WEDNESDAY.
 */
package com.zalberio.nfghddfg.vest.weibao.utils;

import android.content.Context;

import com.zalberio.nfghddfg.R;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

/**
 * 星期相关的通用工具类
 * 处理星期数据的不同格式：字符串数组、数值字符串、原始数字
 */
public class WeekUtils {
    
    private static final String TAG = "WeekUtils";
    
    // 定义常量
    public static final int MONDAY = 1;     // 1 << 0
    /**
     * Each constant is a distinct bit, so days combine by OR: MONDAY | WEDNESDAY | SUNDAY is 1 + 4
     * + 64 = 69, and all seven days give 127.
     */
    public static final int TUESDAY = 2;    // 1 << 1
    public static final int WEDNESDAY = 4;  // 1 << 2
    public static final int THURSDAY = 8;   // 1 << 3
    public static final int FRIDAY = 16;    // 1 << 4
    public static final int SATURDAY = 32;  // 1 << 5
    public static final int SUNDAY = 64;    // 1 << 6

    /**
     * 将星期数据转换为字符串表示
     * 支持的输入格式：整数列表、JSON数组字符串、数值字符串
     * 
     * @param weekData 星期数据（List<Integer>、String或其他格式）
     * @param context 用于获取本地化字符串的上下文
     * @return 转换后的星期字符串，如"星期一,星期二"
     */
    public static String convertWeekDataToString(Object weekData, Context context) {
        // Null gives an empty string; otherwise the runtime type picks the parser, and types other
        // than List and String also end with an empty string.
        if (weekData == null) {
            return "";
        }
        
        // 如果是List类型
        if (weekData instanceof List) {
            // The cast is unchecked; a list holding non-Integer elements throws ClassCastException
            // when convertWeekArrayToString iterates it.
            @SuppressWarnings("unchecked")
            List<Integer> intWeekList = (List<Integer>) weekData;
            return convertWeekArrayToString(intWeekList, context);
        }
        
        // 如果是字符串类型
        if (weekData instanceof String) {
            String weekDataStr = (String) weekData;
            
            // 判断是否为JSON数组格式 (如"[1,2,3]")
            if (weekDataStr.startsWith("[") && weekDataStr.endsWith("]")) {
                try {
                    // 去掉方括号并分割
                    String content = weekDataStr.substring(1, weekDataStr.length() - 1);
                    if (content.isEmpty()) {
                        return "";
                    }
                    
                    // 分割出各个数字
                    String[] numbers = content.split(",");
                    List<Integer> weekIntList = new ArrayList<>();
                    
                    // A bad entry is logged and skipped, so "[1,x,3]" still yields the Monday and
                    // Wednesday names.
                    for (String num : numbers) {
                        try {
                            weekIntList.add(Integer.parseInt(num.trim()));
                        } catch (NumberFormatException e) {
                            LogUtils.e(TAG, "Invalid number in week array: " + num);
                        }
                    }
                    
                    return convertWeekArrayToString(weekIntList, context);
                } catch (Exception e) {
                    // Any other exception during conversion is logged and reported as an empty
                    // string instead of propagating.
                    LogUtils.e(TAG, "Failed to parse JSON array: " + weekDataStr, e);
                    return "";
                }
            }
            // 判断是否为数值字符串
            else {
                return convertWeekValueToString(weekDataStr, context);
            }
        }
        
        return "";
    }

    /**
     * 将星期名称字符串转换为星期数组
     * 格式为：星期一,星期二,星期天
     *
     * @param weekString 星期字符串（例如："星期一,星期二"）
     * @return 转换后的星期数组
     */
    public static List<Integer> convertWeekStringToArray(String weekString,Context context) {
        List<Integer> weekDays = new ArrayList<>();
        
        if (weekString != null && !weekString.isEmpty()) {
            String[] days = weekString.split(",");
            for (String day : days) {
                // 去除字符串开头和结尾的空格
                String cleanDay = day.trim();

                // Tokens are matched exactly, after trimming, against names in the context's
                // current locale; unmatched tokens are dropped, duplicates and input order are
                // kept, and null or empty input gives an empty list.
                if (cleanDay.equals(context.getString(R.string.monday))) {
                    weekDays.add(1);
                } else if (cleanDay.equals(context.getString(R.string.tuesday))) {
                    weekDays.add(2);
                } else if (cleanDay.equals(context.getString(R.string.wednesday))) {
                    weekDays.add(3);
                } else if (cleanDay.equals(context.getString(R.string.thursday))) {
                    weekDays.add(4);
                } else if (cleanDay.equals(context.getString(R.string.friday))) {
                    weekDays.add(5);
                } else if (cleanDay.equals(context.getString(R.string.saturday))) {
                    weekDays.add(6);
                } else if (cleanDay.equals(context.getString(R.string.sunday))) {
                    weekDays.add(7);
                }
            }
        }
        return weekDays;
    }

    /**
     * 将星期数组（1-7）转换为星期名称字符串
     * 格式为：星期一,星期二,...
     * 
     * @param weekArray 星期数组
     * @return 转换后的星期名称字符串
     */
    public static String convertWeekArrayToString(List<Integer> weekArray,final Context context) {
        if (weekArray == null || weekArray.isEmpty()) {
            return "";
        }
        
        StringJoiner joiner = new StringJoiner(",");
        final String[] weekDays = getWeekDays(context);
        
        for (Integer dayIndex : weekArray) {
            // Null and out-of-range entries are skipped, so [3,1,9] gives the Wednesday and Monday
            // names in that order, and an all-invalid list gives an empty string.
            if (dayIndex != null && dayIndex >= 1 && dayIndex <= 7) {
                joiner.add(weekDays[dayIndex - 1]);
            }
        }
        
        return joiner.toString();
    }
    
    /**
     * 将字符串表示的星期转换为存储格式的字符串
     * 格式为：1,2,3,...,7
     *
     * @param weekString 星期数组
     * @return 转换后的存储字符串
     */
    public static String convertWeekStringToValue(String weekString,final Context context) {
        if (weekString == null || weekString.isEmpty()) {
            return "";
        }

        StringJoiner joiner = new StringJoiner(",");
        String[] displayDays = weekString.split(",");
        for (String dayName : displayDays){
            String day = dayName.trim();

            // Inverse of convertWeekValueToString for the same locale: the Monday and Sunday names
            // give "1,7"; unrecognized names add nothing.
            if (day.equals(context.getString(R.string.monday))) {
                joiner.add("1");
            } else if (day.equals(context.getString(R.string.tuesday))) {
                joiner.add("2");
            } else if (day.equals(context.getString(R.string.wednesday))) {
                joiner.add("3");
            } else if (day.equals(context.getString(R.string.thursday))) {
                joiner.add("4");
            } else if (day.equals(context.getString(R.string.friday))) {
                joiner.add("5");
            } else if (day.equals(context.getString(R.string.saturday))) {
                joiner.add("6");
            } else if (day.equals(context.getString(R.string.sunday))) {
                joiner.add("7");
            }
        }

        return joiner.toString();
    }
    
    /**
     * 将数值字符串转换为星期名称字符串
     * 处理格式为"1,2,3"的情况
     * 
     * @param weekValues 数值字符串，如"1,2,3"
     * @param context 用于获取本地化字符串的上下文
     * @return 转换后的星期名称字符串
     */
    public static String convertWeekValueToString(String weekValues, Context context) {
        if (weekValues == null || weekValues.isEmpty()) {
            return "";
        }
        
        StringJoiner joiner = new StringJoiner(",");
        String[] valueArray = weekValues.split(",");
        
        // 获取本地化星期名称
        String[] weekDays = getWeekDays(context);
        
        for (String valueStr : valueArray) {
            try {
                int value = Integer.parseInt(valueStr.trim());
                // Numbers outside 1 to 7 are dropped silently while non-numeric tokens are logged,
                // so "1, 3,9,a" gives the Monday and Wednesday names and one log entry.
                if (value >= 1 && value <= 7) {
                    joiner.add(weekDays[value - 1]);
                }
            } catch (NumberFormatException e) {
                // Both the log tag and the message come from string resources, with the failing
                // token filled into the invalid_week_number format.
                LogUtils.e(context.getString(R.string.week_utils_tag), context.getString(R.string.invalid_week_number, valueStr));
            }
        }
        
        return joiner.toString();
    }

    public static String[] getWeekDays(final Context context){
        // Builds a new array on each call, indexed by day number minus one, using the context's
        // current locale.
        return new String[]{
                context.getString(R.string.monday),        // 1
                context.getString(R.string.tuesday),        // 2
                context.getString(R.string.wednesday),        // 3
                context.getString(R.string.thursday),        // 4
                context.getString(R.string.friday),        // 5
                context.getString(R.string.saturday),      // 6
                context.getString(R.string.sunday)         // 7
        };
    }
    
    /**
     * 获取星期选择的数量
     *
     * @param daysMask 星期位掩码
     * @return 星期选择的数量
     */
    public static int getSelectedDaysCount(int daysMask) {
        int count = 0;
        // Tests only the seven day bits, so higher bits are ignored: 69 counts 3 and 128 counts 0.
        if ((daysMask & MONDAY) != 0) count++;
        if ((daysMask & TUESDAY) != 0) count++;
        if ((daysMask & WEDNESDAY) != 0) count++;
        if ((daysMask & THURSDAY) != 0) count++;
        if ((daysMask & FRIDAY) != 0) count++;
        if ((daysMask & SATURDAY) != 0) count++;
        if ((daysMask & SUNDAY) != 0) count++;
        return count;
    }
    
    /**
     * 检查特定日期是否被选中
     *
     * @param daysMask 星期位掩码
     * @param day 要检查的日期常量
     * @return 如果日期被选中返回true，否则返回false
     */
    public static boolean isDaySelected(int daysMask, int day) {
        // True if any bit of day is set in the mask, so a combined day like TUESDAY | WEDNESDAY
        // (6) against mask 5 returns true through the shared 4 bit.
        return (daysMask & day) != 0;
    }
}
