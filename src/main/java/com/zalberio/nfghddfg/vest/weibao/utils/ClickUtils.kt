package com.zalberio.nfghddfg.vest.weibao.utils

import android.view.View
import java.util.concurrent.ConcurrentHashMap

/**
 * 防误触点击工具类
 * 用于防止用户快速连续点击导致的误操作
 */
object ClickUtils {
    
    private const val DEFAULT_INTERVAL = 500L // 默认连续点击间隔（毫秒）
    
    // 用于存储每个View的上次点击时间
    private val lastClickTimeMap = ConcurrentHashMap<Int, Long>()
    
    /**
     * 检查是否可以点击
     * @param view 要检查的View
     * @return true-可以点击，false-距离上次点击时间太短
     */
    fun canClick(view: View): Boolean {
        return canClick(view, DEFAULT_INTERVAL)
    }
    
    /**
     * 检查是否可以点击
     * @param view 要检查的View
     * @param interval 点击间隔（毫秒）
     * @return true-可以点击，false-距离上次点击时间太短
     */
    fun canClick(view: View, interval: Long): Boolean {
        // Records are keyed by view id. Views that share an id, including View.NO_ID, share one
        // throttle.
        val viewId = view.id
        val currentTime = System.currentTimeMillis()
        // With no record the time counts as 0, so the first click passes.
        val lastClickTime = lastClickTimeMap[viewId] ?: 0
        
        // The check is strictly greater, so a click exactly interval ms later is rejected. If the
        // wall clock jumps backwards, clicks stay blocked until it catches up.
        return if (currentTime - lastClickTime > interval) {
            // Only accepted clicks update the time, so the interval counts from the last accepted
            // click, not the last tap.
            lastClickTimeMap[viewId] = currentTime
            true
        } else {
            false
        }
    }
    
    /**
     * 为View设置防误触点击监听器
     * @param view 目标View
     * @param listener 点击监听器
     */
    fun setOnClickListener(view: View, listener: View.OnClickListener) {
        setOnClickListener(view, DEFAULT_INTERVAL, listener)
    }
    
    /**
     * 为View设置防误触点击监听器
     * @param view 目标View
     * @param interval 点击间隔（毫秒）
     * @param listener 点击监听器
     */
    fun setOnClickListener(view: View, interval: Long, listener: View.OnClickListener) {
        // This replaces any listener already set on the view.
        view.setOnClickListener { v ->
            if (canClick(v, interval)) {
                listener.onClick(v)
            }
        }
    }
    
    /**
     * 清除指定View的点击记录
     * @param view View
     */
    fun clearClickRecord(view: View) {
        lastClickTimeMap.remove(view.id)
    }
    
    /**
     * 清除所有点击记录
     */
    fun clearAllClickRecords() {
        lastClickTimeMap.clear()
    }
    
    /**
     * 获取指定View的最后点击时间
     * @param view View
     * @return 最后点击时间（毫秒时间戳），如果没有点击记录返回0
     */
    fun getLastClickTime(view: View): Long {
        return lastClickTimeMap[view.id] ?: 0L
    }
}
