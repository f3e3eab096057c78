package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.preference.PreferenceManager
import com.zalberio.nfghddfg.databinding.ActivityWatermarkPhotoEditBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.WatermarkAdapter
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.WatermarkImageRes
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class WWAWatermarkPhotoEditActivity : BaseActivity<ActivityWatermarkPhotoEditBinding>() {
    
    private lateinit var watermarkAdapter: WatermarkAdapter
    // 当前选中的水印信息
    private var currentWatermarkTemplate: WatermarkAdapter.WatermarkItem? = null
    
    /**
     * Tab index 0 to 3 maps to recent, work, general and life, the same mapping
     * updateWatermarkDataByTab uses. Any other index highlights no tab but still loads the work
     * list through the else branch.
     */
    private fun updateWatermarkTabState(selectedIndex: Int) {
        updateSingleTab(binding.tabWatermarkRecent, binding.underlineWatermarkRecent, selectedIndex == 0)
        updateSingleTab(binding.tabWatermarkWork, binding.underlineWatermarkWork, selectedIndex == 1)
        updateSingleTab(binding.tabWatermarkGeneral, binding.underlineWatermarkGeneral, selectedIndex == 2)
        updateSingleTab(binding.tabWatermarkLife, binding.underlineWatermarkLife, selectedIndex == 3)
        
        // 根据选中的标签切换水印数据
        updateWatermarkDataByTab(selectedIndex)
    }
    
    private fun updateSingleTab(textView: android.widget.TextView, underline: android.view.View, isSelected: Boolean) {
        if (isSelected) {
            textView.setTextColor(android.graphics.Color.parseColor("#007AFF"))
            textView.setTypeface(null, android.graphics.Typeface.BOLD)
            underline.visibility = android.view.View.VISIBLE
            
            // 设置下划线宽度：与文字宽度一致
            textView.post {
                // Runs in a posted callback so it happens after the current layout pass. Width
                // comes from the text paint, not the view, and is truncated: 84.7 px becomes 84.
                // Empty text measures 0 and leaves the underline at its previous width.
                val textWidth = textView.paint.measureText(textView.text.toString()).toInt()
                if (textWidth > 0) {
                    val params = underline.layoutParams
                    params.width = textWidth
                    underline.layoutParams = params
                }
            }
        } else {
            textView.setTextColor(android.graphics.Color.parseColor("#000000"))
            textView.setTypeface(null, android.graphics.Typeface.NORMAL)
            // GONE rather than INVISIBLE, so unselected underlines take no layout space.
            underline.visibility = android.view.View.GONE
        }
    }
    
    /**
     * Starts on index 1, the work tab. This must run after the adapter is created.
     */
    private fun setupWatermarkData() {
        // 初始化时选中干活标签，显示干活水印
        updateWatermarkTabState(1)
    }
    
    /**
     * 根据标签切换水印数据
     */
    private fun updateWatermarkDataByTab(tabIndex: Int) {
        // Unknown indices fall back to the work list.
        val watermarks = when (tabIndex) {
            0 -> getRecentWatermarks() // 最近
            1 -> getWorkWatermarks() // 干活
            2 -> getGeneralWatermarks() // 通用
            3 -> getLifeWatermarks() // 生活
            else -> getWorkWatermarks()
        }
        // watermarkAdapter is lateinit. Any tab update before it is assigned throws
        // UninitializedPropertyAccessException.
        watermarkAdapter.setData(watermarks)
    }
    
    /**
     * 获取最近使用的水印
     */
    private fun getRecentWatermarks(): List<WatermarkAdapter.WatermarkItem> {
        val recentLabels = getRecentWatermarkLabels()
        // Also covers a missing or unreadable preference, because getRecentWatermarkLabels()
        // returns an empty list in both cases.
        if (recentLabels.isEmpty()) {
            // 如果没有最近使用的，返回通用标签下的水印
            return getGeneralWatermarks()
        }
        
        // 获取所有水印
        val allWatermarks = getAllWatermarksWithoutRecent()
        
        // 过滤出最近使用的水印，并按照使用时间排序（最近使用的在前）
        // labels列表已经是按照最近使用时间排序的（最新的在前）
        val recentWatermarks = mutableListOf<WatermarkAdapter.WatermarkItem>()
        
        // Walks the saved labels in stored order, so the result is newest first. Labels no longer
        // present in any tab are skipped silently.
        recentLabels.forEach { label ->
            // 找到对应标签的水印
            val watermark = allWatermarks.find { it.label == label }
            if (watermark != null) {
                recentWatermarks.add(watermark)
            }
        }
        
        // Every stored label can be stale, for example after a rename. The recent tab then shows
        // the general list instead of staying empty.
        return if (recentWatermarks.isEmpty()) {
            // 如果过滤后为空，返回通用标签下的水印
            getGeneralWatermarks()
        } else {
            recentWatermarks
        }
    }
    
    /**
     * 获取所有水印（不包含最近）
     */
    private fun getAllWatermarksWithoutRecent(): List<WatermarkAdapter.WatermarkItem> {
        val allWatermarks = mutableListOf<WatermarkAdapter.WatermarkItem>()
        allWatermarks.addAll(getWorkWatermarks())
        allWatermarks.addAll(getGeneralWatermarks())
        allWatermarks.addAll(getLifeWatermarks())
        
        // 去重（根据label）
        val seen = mutableSetOf<String>()
        // Keeps only the first item for each label, in the order work, general, life. Labels
        // repeated across tabs, such as "执勤巡逻15" in work and general, resolve to the work entry.
        // The label is the only key the recent list stores, so two different templates must never
        // share a label.
        return allWatermarks.filter { seen.add(it.label) }
    }
    
    /**
     * 保存水印标签到最近使用列表
     * 每次调用都会将水印移动到最前面（最近使用的在最上层）
     * 最多保存10条记录
     */
    private fun saveWatermarkToRecent(watermarkLabel: String) {
        // Empty labels are never recorded.
        if (watermarkLabel.isEmpty()) return
        
        try {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            // Move-to-front update. Saving "出发27" onto ["打卡1","出发27"] gives ["出发27","打卡1"]. Saving
            // a new label onto 10 entries gives 11, and the oldest is then dropped.
            val recentLabels = getRecentWatermarkLabels().toMutableList()
            
            // 先移除该标签（如果已存在），确保每次使用都移动到最前面
            recentLabels.remove(watermarkLabel)
            
            // 添加到最前面（最近使用的在最上层）
            recentLabels.add(0, watermarkLabel)
            
            // 最多保留10条
            if (recentLabels.size > 10) {
                // Removes exactly one entry. Each call adds at most one label, so a stored list of
                // up to 10 stays capped at 10.
                recentLabels.removeAt(recentLabels.size - 1)
            }
            
            // Stored as a JSON string array, newest first, e.g. ["出发27","打卡1"].
            val json = Gson().toJson(recentLabels)
            // apply() writes in the background, but later reads through the same SharedPreferences
            // see the new value right away.
            prefs.edit().putString("recent_watermark_labels", json).apply()
            
            LogUtils.d("WatermarkPhotoEdit", "保存水印到最近使用: $watermarkLabel, 最近使用列表: $recentLabels")
        } catch (e: Exception) {
            LogUtils.e("WatermarkPhotoEdit", "保存最近使用水印失败: ${e.message}")
            e.printStackTrace()
        }
    }
    
    /**
     * 从SharedPreferences读取最近使用的水印标签列表
     */
    private fun getRecentWatermarkLabels(): List<String> {
        try {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            val json = prefs.getString("recent_watermark_labels", null)
            if (json != null) {
                val type = object : TypeToken<List<String>>() {}.type
                // Gson returns null for a JSON "null" value, so this maps it to an empty list.
                // Malformed JSON throws, is caught below, and also yields an empty list.
                return Gson().fromJson(json, type) ?: emptyList()
            }
        } catch (e: Exception) {
            LogUtils.e("WatermarkPhotoEdit", "读取最近使用水印失败: ${e.message}")
            e.printStackTrace()
        }
        return emptyList()
    }
    
    /**
     * 获取干活标签下的水印数据
     */
    private fun getWorkWatermarks(): List<WatermarkAdapter.WatermarkItem> {
        // Each label here is also the key persisted in the recent list. Renaming one makes saved
        // history for it match nothing, and the recent tab then drops it. A new list is built on
        // every call.
        return listOf(
            WatermarkAdapter.WatermarkItem("", "", "", "到达26", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.ARRIVAL_26),
            WatermarkAdapter.WatermarkItem("", "", "", "出发27", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.DEPARTURE_27),
            WatermarkAdapter.WatermarkItem("", "", "", "保安巡检28", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.SECURITY_PATROL_28),
            WatermarkAdapter.WatermarkItem("", "", "", "考勤打卡9", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.ATTENDANCE_CHECK_9),
            WatermarkAdapter.WatermarkItem("", "", "", "现场拍照10", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.WORK_PHOTO_10),
            WatermarkAdapter.WatermarkItem("", "", "", "执勤巡逻15", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.WORK_PATROL_15),
            WatermarkAdapter.WatermarkItem("", "", "", "上班打卡11", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.WORK_CHECK_IN_11),
            WatermarkAdapter.WatermarkItem("", "", "", "下班打卡12", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.WORK_CHECK_OUT_12),
            WatermarkAdapter.WatermarkItem("", "", "", "考勤打卡13", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.ATTENDANCE_CHECK_13),
            WatermarkAdapter.WatermarkItem("", "", "", "物业快捷输入16", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.PROPERTY_QUICK_INPUT_16),
            WatermarkAdapter.WatermarkItem("", "", "", "保洁29", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.CLEANING_29),
            WatermarkAdapter.WatermarkItem("", "", "", "执勤记录30", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.DUTY_RECORD_30),
            WatermarkAdapter.WatermarkItem("", "", "", "生活水印21", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.LIFE_21),
            WatermarkAdapter.WatermarkItem("", "", "", "输电线巡检44", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.POWER_LINE_44),
            WatermarkAdapter.WatermarkItem("", "", "", "工程记录45", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.PROJECT_RECORD_45)
        )
    }
    
    /**
     * 获取通用标签下的水印数据
     */
    private fun getGeneralWatermarks(): List<WatermarkAdapter.WatermarkItem> {
        return listOf(
            WatermarkAdapter.WatermarkItem("", "", "", "打卡1", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.CHECK_1),
            WatermarkAdapter.WatermarkItem("", "", "", "天气水印2", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.WEATHER_2),
            WatermarkAdapter.WatermarkItem("", "", "", "时间地点天气3", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.TIME_LOCATION_WEATHER_3),
            WatermarkAdapter.WatermarkItem("", "", "", "执勤巡逻15", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.WORK_PATROL_15),
            WatermarkAdapter.WatermarkItem("", "", "", "打卡记录7", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.CHECK_RECORD_7),
            WatermarkAdapter.WatermarkItem("", "", "", "考勤备注5", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.ATTENDANCE_NOTE_5),
            WatermarkAdapter.WatermarkItem("", "", "", "位置打卡6", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.LOCATION_CHECK_6),
            WatermarkAdapter.WatermarkItem("", "", "", "考勤打卡8", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.ATTENDANCE_CHECK_8),
            WatermarkAdapter.WatermarkItem("", "", "", "考勤打卡14", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.ATTENDANCE_CHECK_14),
            WatermarkAdapter.WatermarkItem("", "", "", "时间地点22", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.TIME_LOCATION_22),
            WatermarkAdapter.WatermarkItem("", "", "", "位置打卡23", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.LOCATION_CHECK_23),
            WatermarkAdapter.WatermarkItem("", "", "", "生活水印20", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.LIFE_20),
            WatermarkAdapter.WatermarkItem("", "", "", "日期水印19", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.DATE_19),
            WatermarkAdapter.WatermarkItem("", "", "", "打卡24", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.CHECK_24),
            WatermarkAdapter.WatermarkItem("", "", "", "自定义水印25", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.CUSTOM_25)
        )
    }
    
    /**
     * 获取生活标签下的水印数据
     */
    private fun getLifeWatermarks(): List<WatermarkAdapter.WatermarkItem> {
        return listOf(
            WatermarkAdapter.WatermarkItem("", "", "", "位置打卡6", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.LOCATION_CHECK_6),
            WatermarkAdapter.WatermarkItem("", "", "", "日期地点水印18", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.DATE_LOCATION_18),
            WatermarkAdapter.WatermarkItem("", "", "", "生活水印21", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.LIFE_21),
            WatermarkAdapter.WatermarkItem("", "", "", "时间水印32", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.TIME_32),
            WatermarkAdapter.WatermarkItem("", "", "", "自定义水印33", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.CUSTOM_33),
            WatermarkAdapter.WatermarkItem("", "", "", "文字控34", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.TEXT_CONTROL_34),
            WatermarkAdapter.WatermarkItem("", "", "", "头像水印35", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.AVATAR_35),
            WatermarkAdapter.WatermarkItem("", "", "", "美食日记36", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.FOOD_DIARY_36),
            WatermarkAdapter.WatermarkItem("", "", "", "减肥打卡37", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.WEIGHT_LOSS_37),
            WatermarkAdapter.WatermarkItem("", "", "", "减肥打卡38", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.WEIGHT_LOSS_38),
            WatermarkAdapter.WatermarkItem("", "", "", "健身打卡39", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.STEPS_39),
            WatermarkAdapter.WatermarkItem("", "", "", "宝宝记录40", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.WEIGHT_LOSS_40),
            WatermarkAdapter.WatermarkItem("", "", "", "日历41", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.CALENDAR_41),
            WatermarkAdapter.WatermarkItem("", "", "", "日历42", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.CALENDAR_42),
            WatermarkAdapter.WatermarkItem("", "", "", "时间水印43", WatermarkAdapter.WatermarkStyle.STYLE_CLASSIC, WatermarkImageRes.TIME_43)
        )
    }
    
    /**
     * 应用水印模板
     */
    private fun applyWatermarkTemplate(template: WatermarkAdapter.WatermarkItem) {
        currentWatermarkTemplate = template
        // The label and style are only logged here. Rendering and closing the panel follow, in
        // that order.
        LogUtils.d("WatermarkPhotoEdit", "应用水印模板: ${template.label}, 样式: ${template.style}")
        renderPhoto()
        hideWatermarkPanel()
    }
}
