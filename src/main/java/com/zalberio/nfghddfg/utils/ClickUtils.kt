package com.zalberio.nfghddfg.utils

import android.view.View
import java.util.concurrent.ConcurrentHashMap

/**
 * 按钮防抖动点击工具类
 * 用于防止用户快速重复点击按钮
 */
object ClickUtils {
    
    // 存储最后一次操作时间的Map
    private val lastClickTimeMap = ConcurrentHashMap<Int, Long>()
    
    // 默认防抖动间隔（毫秒）
    private const val DEFAULT_INTERVAL = 500L
    
    /**
     * 判断是否可以执行点击操作（使用默认防抖动间隔）
     * @param view 按钮视图
     * @return true表示可以操作，false表示操作过于频繁
     */
    fun canClick(view: View): Boolean {
        return canClick(view, DEFAULT_INTERVAL)
    }
    
    /**
     * 判断是否可以执行点击操作
     * @param view 按钮视图
     * @param interval 防抖动间隔（毫秒）
     * @return true表示可以操作，false表示操作过于频繁
     */
    fun canClick(view: View, interval: Long): Boolean {
        // Keyed by view id: views sharing an id, including View.NO_ID, share one throttle.
        val viewId = view.id
        // Wall-clock time; if the clock moves backwards, clicks stay blocked until it passes the
        // stored time plus interval.
        val currentTime = System.currentTimeMillis()
        val lastTime = lastClickTimeMap[viewId] ?: 0L
        
        // Strict comparison: with 500 ms, a click exactly 500 ms after the last accepted one is
        // rejected, while 501 ms passes. Rejected clicks leave the stored time unchanged.
        return if (currentTime - lastTime > interval) {
            lastClickTimeMap[viewId] = currentTime
            true
        } else {
            false
        }
    }
    
    /**
     * 设置按钮点击监听器（集成防抖动功能，使用默认防抖动间隔）
     * @param view 按钮视图
     * @param listener 点击监听器
     */
    fun setOnClickListener(view: View, listener: View.OnClickListener) {
        view.setOnClickListener { v ->
            if (canClick(v)) {
                listener.onClick(v)
            }
        }
    }
    
    /**
     * 设置按钮点击监听器（集成防抖动功能）
     * @param view 按钮视图
     * @param interval 防抖动间隔（毫秒）
     * @param listener 点击监听器
     */
    fun setOnClickListener(view: View, interval: Long, listener: View.OnClickListener) {
        view.setOnClickListener { v ->
            if (canClick(v, interval)) {
                listener.onClick(v)
            }
        }
    }
    
    /**
     * 清除指定按钮的点击记录
     * @param view 按钮视图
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
     * 获取指定按钮最后一次点击时间
     * @param view 按钮视图
     * @return 最后一次点击时间戳，未点击过返回0
     */
    fun getLastClickTime(view: View): Long {
        return lastClickTimeMap[view.id] ?: 0L
    }
}
