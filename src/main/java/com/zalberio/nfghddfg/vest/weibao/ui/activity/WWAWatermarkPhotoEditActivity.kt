/*
 * Shows one photo from a file path, lets the user pick one of many layout-based overlay templates,
 * renders the chosen overlay into a copy of the photo, and saves the result to the gallery or
 * shares it. Callers launch the screen through start, whose extras handleIntent copies into plain
 * fields; initView then wires the buttons, fills the template grid, and loads and rotates the
 * photo. On each render the template's layout is inflated and its text views are filled, through a
 * label-keyed branch, from getWatermarkData and a large set of date, weather and address
 * formatters. The view is then drawn to a bitmap and pasted at the lower left of the photo copy.
 * Labels of saved templates persist as a JSON list in default SharedPreferences, and a few overlay
 * input fields get a debounced remote word check.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import androidx.recyclerview.widget.GridLayoutManager
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.databinding.ActivityWatermarkPhotoEditBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.WatermarkAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import android.preference.PreferenceManager
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.WatermarkImageRes
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.view.View
import androidx.exifinterface.media.ExifInterface
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import android.widget.EditText
import android.widget.TextView
import android.text.Editable
import android.text.TextWatcher
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import kotlin.Triple
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.LinearGradient
import android.graphics.RectF
import android.graphics.Shader
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider

/**
 * State lives in plain fields: the intent strings, the chosen template, the source bitmap and the
 * last rendered bitmap. renderPhoto derives the rendered bitmap from the source and the template,
 * so any change to a text field or to the template only shows after another renderPhoto call.
 */
class WWAWatermarkPhotoEditActivity : BaseActivity<ActivityWatermarkPhotoEditBinding>() {

    /**
     * Holds the extra keys that start and handleIntent share, plus REQUEST_CODE_LOCATION, the
     * request code that onActivityResult checks before reading a chosen place.
     */
    companion object {
        const val EXTRA_PHOTO_PATH = "photo_path"
        const val EXTRA_WATERMARK_TIME = "watermark_time"
        const val EXTRA_WATERMARK_DATE = "watermark_date"
        const val EXTRA_WATERMARK_ADDRESS = "watermark_address"
        const val EXTRA_WATERMARK_LABEL = "watermark_label"
        const val EXTRA_WATERMARK_LOCATION_NAME = "watermark_location_name"
        const val EXTRA_WATERMARK_DETAIL_ADDRESS = "watermark_detail_address"
        const val EXTRA_WATERMARK_WEATHER = "watermark_weather"
        private const val TAG = "WatermarkPhotoEdit"
        const val REQUEST_CODE_LOCATION = 1001

        /**
         * 启动照片编辑页面
         */
        fun start(
            context: Context,
            photoPath: String,
            watermarkTime: String = "",
            watermarkDate: String = "",
            watermarkAddress: String = "",
            watermarkLocationName: String = "",
            watermarkDetailAddress: String = "",
            watermarkWeather: String = "",
            watermarkLabel: String = ""
        ) {
            // The keys here are string literals spelled the same as the EXTRA_ constants that
            // handleIntent reads. Renaming one side without the other makes that value arrive
            // empty, because every read falls back to an empty string. Every parameter after
            // photoPath defaults to empty. The editor then shows the current time, the current
            // date or fixed sample text in its place.
            val intent = Intent(context, WWAWatermarkPhotoEditActivity::class.java).apply {
                putExtra("photo_path", photoPath)
                putExtra("watermark_time", watermarkTime)
                putExtra("watermark_date", watermarkDate)
                putExtra("watermark_address", watermarkAddress)
                putExtra("watermark_location_name", watermarkLocationName)
                putExtra("watermark_detail_address", watermarkDetailAddress)
                putExtra("watermark_weather", watermarkWeather)
                putExtra("watermark_label", watermarkLabel)
            }
            context.startActivity(intent)
        }
    }

    /**
     * Absolute file path of the source photo. loadPhoto closes the screen with a toast when it is
     * empty or the file does not exist.
     */
    private var originalPhotoPath: String = ""
    /**
     * Raw strings taken from the intent. getWatermarkData replaces any that are empty with the
     * current time, the current date or fixed text, and it does so again at every render.
     */
    private var watermarkTime: String = ""
    private var watermarkDate: String = ""
    /**
     * watermarkAddress is the fallback for both the location name and the detail address in
     * getWatermarkData. onActivityResult overwrites it together with those two.
     */
    private var watermarkAddress: String = ""
    private var watermarkLocationName: String = ""
    private var watermarkDetailAddress: String = ""
    /**
     * Expected to read as a condition and a temperature separated by one space, such as 晴 19°C.
     * Several formatters split it on a single space and look for the part containing °C.
     */
    private var watermarkWeather: String = ""

    /**
     * Only the label of this item is read when rendering. Null means the photo renders with no
     * overlay, which is also the state after onActivityResult clears it.
     */
    private var currentWatermarkTemplate: WatermarkAdapter.WatermarkItem? = null
    /**
     * The decoded, orientation-corrected source photo. Nothing is ever drawn onto it, so every
     * render starts from an unmarked copy.
     */
    private var currentPhotoBitmap: Bitmap? = null
    /**
     * The latest rendered result shown in ivPhoto. Save and share use it first and fall back to
     * currentPhotoBitmap.
     */
    private var editedPhotoBitmap: Bitmap? = null

    /**
     * Created in setupWatermarkPanel. No tab update may run before that, and initView's call order
     * guarantees it.
     */
    private lateinit var watermarkAdapter: WatermarkAdapter
    /**
     * Used only for the remote word check on overlay input fields.
     */
    private val publicRepository = PublicRepository()

    // 敏感词检测相关变量
    private val sensitiveWordCheckHandler = Handler(Looper.getMainLooper())
    /**
     * One pending check shared by every watched input field. Each new edit replaces it.
     */
    private var sensitiveWordCheckRunnable: Runnable? = null

    /**
     * Maps each template label to its overlay layout. Keys must match the labels in the item lists
     * exactly. addWatermark returns the photo without any overlay when a label has no entry here,
     * and fillWatermarkData branches on the same label strings.
     */
    private val watermarkLayoutMap = mapOf(
        "打卡1" to R.layout.watermark_check_1,
        "天气水印2" to R.layout.watermark_weather_2,
        "时间地点天气3" to R.layout.watermark_time_location_weather_3,
        "考勤打卡4" to R.layout.watermark_attendance_check_4,
        "考勤备注5" to R.layout.watermark_attendance_note_5,
        "位置打卡6" to R.layout.watermark_location_check_6,
        "打卡记录7" to R.layout.watermark_check_record_7,
        "考勤打卡8" to R.layout.watermark_attendance_check_8,
        "考勤打卡9" to R.layout.watermark_attendance_check_9,
        "现场拍照10" to R.layout.watermark_work_photo_10,
        "上班打卡11" to R.layout.watermark_work_check_in_11,
        "下班打卡12" to R.layout.watermark_work_check_out_12,
        "考勤打卡13" to R.layout.watermark_attendance_check_13,
        "考勤打卡14" to R.layout.watermark_attendance_check_14,
        "执勤巡逻15" to R.layout.watermark_work_patrol_15,
        "物业快捷输入16" to R.layout.watermark_property_quick_input_16,
        "纯日期水印17" to R.layout.watermark_date_only_17,
        "日期地点水印18" to R.layout.watermark_date_location_18,
        "日期水印19" to R.layout.watermark_date_19,
        "生活水印20" to R.layout.watermark_life_20,
        "生活水印21" to R.layout.watermark_life_21,
        "时间地点22" to R.layout.watermark_time_location_22,
        "位置打卡23" to R.layout.watermark_location_check_23,
        "打卡24" to R.layout.watermark_check_24,
        "自定义水印25" to R.layout.watermark_custom_25,
        "到达26" to R.layout.watermark_arrival_26,
        "出发27" to R.layout.watermark_departure_27,
        "保安巡检28" to R.layout.watermark_security_patrol_28,
        "保洁29" to R.layout.watermark_cleaning_29,
        "执勤记录30" to R.layout.watermark_duty_record_30,
        "执勤记录31" to R.layout.watermark_duty_record_31,
        "时间水印32" to R.layout.watermark_time_32,
        "自定义水印33" to R.layout.watermark_custom_33,
        "文字控34" to R.layout.watermark_text_control_34,
        "头像水印35" to R.layout.watermark_avatar_35,
        "美食日记36" to R.layout.watermark_food_diary_36,
        "减肥打卡37" to R.layout.watermark_weight_loss_37,
        "减肥打卡38" to R.layout.watermark_weight_loss_38,
        "健身打卡39" to R.layout.watermark_steps_39,
        "宝宝记录40" to R.layout.watermark_weight_loss_40,
        "日历41" to R.layout.watermark_calendar_41,
        "日历42" to R.layout.watermark_calendar_42,
        "时间水印43" to R.layout.watermark_time_43,
        "输电线巡检44" to R.layout.watermark_power_line_44,
        "工程记录45" to R.layout.watermark_project_record_45,
    )

    override fun getViewBinding(inflater: LayoutInflater): ActivityWatermarkPhotoEditBinding {
        return ActivityWatermarkPhotoEditBinding.inflate(inflater)
    }

    /**
     * The order matters. handleIntent fills the photo path and may pick a template before
     * loadPhoto reads that path, and setupWatermarkPanel creates the adapter before any tab update
     * uses it. A template applied inside handleIntent does not render yet, because the bitmap is
     * still null; the renderPhoto call in loadPhoto draws it later.
     */
    override fun initView() {
        LogUtils.d(TAG, "初始化照片编辑界面")

        handleIntent()
        setupClickListeners()
        setupWatermarkPanel()
        loadPhoto()
    }

    private fun handleIntent() {
        // A missing extra becomes an empty string, so later code tests isEmpty rather than null.
        originalPhotoPath = intent.getStringExtra(EXTRA_PHOTO_PATH) ?: ""
        watermarkTime = intent.getStringExtra(EXTRA_WATERMARK_TIME) ?: ""
        watermarkDate = intent.getStringExtra(EXTRA_WATERMARK_DATE) ?: ""
        watermarkAddress = intent.getStringExtra(EXTRA_WATERMARK_ADDRESS) ?: ""
        watermarkLocationName = intent.getStringExtra(EXTRA_WATERMARK_LOCATION_NAME) ?: ""
        watermarkDetailAddress = intent.getStringExtra(EXTRA_WATERMARK_DETAIL_ADDRESS) ?: ""
        watermarkWeather = intent.getStringExtra(EXTRA_WATERMARK_WEATHER) ?: ""
        val watermarkLabel = intent.getStringExtra(EXTRA_WATERMARK_LABEL) ?: ""

        LogUtils.d(TAG, "照片路径: $originalPhotoPath")
        LogUtils.d(
            TAG,
            "水印信息 - 地点名称: $watermarkLocationName, 详细地址: $watermarkDetailAddress, " +
                "模板: $watermarkLabel"
        )

        // A template is applied only when a label was passed. Otherwise the first render shows the
        // bare photo until the user picks a template.
        if (watermarkLabel.isNotEmpty()) {
            applyWatermarkTemplateByLabel(watermarkLabel)
        }
    }

    /**
     * 根据标签名称应用水印模板
     */
    private fun applyWatermarkTemplateByLabel(label: String) {
        // Searches every listed template. A label that appears in no list, or is spelled
        // differently, is only logged and leaves no template selected.
        val template = getAllWatermarks().find { it.label == label }
        if (template != null) {
            // Copies the intent's time, date and address into the item, but addWatermark reads
            // only the label. The overlay's text comes from the activity fields through
            // getWatermarkData.
            val watermarkItem = WatermarkAdapter.WatermarkItem(
                time = watermarkTime,
                date = watermarkDate,
                address = watermarkAddress,
                label = template.label,
                style = template.style,
                imageResId = template.imageResId
            )
            applyWatermarkTemplate(watermarkItem)
            LogUtils.d(TAG, "应用水印模板: ${template.label}")
        } else {
            LogUtils.w(TAG, "未找到水印模板: $label")
        }
    }

    /**
     * 获取所有水印模板列表
     */
    private fun getAllWatermarks(): List<WatermarkAdapter.WatermarkItem> {
        // Adds the work, general and life lists first, then the recent list. Recent items are
        // taken from those same lists, or from the general list, so distinctBy keeps the first
        // copy of each label. The result therefore carries the same labels as
        // getAllWatermarksWithoutRecent.
        val watermarks = mutableListOf<WatermarkAdapter.WatermarkItem>()
        watermarks.addAll(getAllWatermarksWithoutRecent())
        watermarks.addAll(getRecentWatermarks())
        return watermarks.distinctBy { it.label }
    }

    private fun setupClickListeners() {
        ClickUtils.setOnClickListener(binding.btnCloseContainer) {
            finish()
        }

        // The location button only calls selectLocation; a place reaches this screen only through
        // onActivityResult.
        ClickUtils.setOnClickListener(binding.btnLocationContainer) {
            selectLocation()
        }

        // Save and share both work on the last rendered bitmap, so the image shown on screen is
        // the one written out.
        ClickUtils.setOnClickListener(binding.btnSaveContainer) {
            savePhoto()
        }

        ClickUtils.setOnClickListener(binding.btnShareContainer) {
            sharePhoto()
        }

        // Toggles the template panel. Showing the panel hides the bottom bar, and hiding it brings
        // the bar back.
        ClickUtils.setOnClickListener(binding.btnWatermarkContainer) {
            toggleWatermarkPanel()
        }
    }

    private fun setupWatermarkPanel() {
        // Tab indexes 0 to 3 stand for recent, work, general and life. updateWatermarkTabState and
        // updateWatermarkDataByTab both use this numbering, so the two must stay in step.
        ClickUtils.setOnClickListener(binding.tabWatermarkRecent) {
            updateWatermarkTabState(0)
        }

        ClickUtils.setOnClickListener(binding.tabWatermarkWork) {
            updateWatermarkTabState(1)
        }

        ClickUtils.setOnClickListener(binding.tabWatermarkGeneral) {
            updateWatermarkTabState(2)
        }

        ClickUtils.setOnClickListener(binding.tabWatermarkLife) {
            updateWatermarkTabState(3)
        }

        ClickUtils.setOnClickListener(binding.btnCollapseWatermark) {
            hideWatermarkPanel()
        }

        // Shows the template grid in three columns.
        val layoutManager = GridLayoutManager(this, 3)
        binding.rvWatermarks.layoutManager = layoutManager

        // A tap applies the template at once, which re-renders the photo and closes the panel. The
        // tap does not add the label to the recent list; only a successful save does that.
        watermarkAdapter = WatermarkAdapter { item, position ->
            LogUtils.d(TAG, "选中水印模板: ${item.label}, position: $position")
            applyWatermarkTemplate(item)
        }

        binding.rvWatermarks.adapter = watermarkAdapter

        // Runs after the adapter is attached, because it pushes the first data set into it.
        setupWatermarkData()
    }
    
    /**
     * Restyles all four tabs on every call, so exactly one is highlighted, then replaces the
     * grid's data for the chosen index.
     */
    private fun updateWatermarkTabState(selectedIndex: Int) {
        updateSingleTab(binding.tabWatermarkRecent, binding.underlineWatermarkRecent, selectedIndex == 0)
        updateSingleTab(binding.tabWatermarkWork, binding.underlineWatermarkWork, selectedIndex == 1)
        updateSingleTab(binding.tabWatermarkGeneral, binding.underlineWatermarkGeneral, selectedIndex == 2)
        updateSingleTab(binding.tabWatermarkLife, binding.underlineWatermarkLife, selectedIndex == 3)
        
        // 根据选中的标签切换水印数据
        updateWatermarkDataByTab(selectedIndex)
    }
    
    /**
     * The selected tab gets blue bold text and a visible underline. Any other tab gets black
     * normal text, and its underline is set to GONE so it takes no space.
     */
    private fun updateSingleTab(textView: android.widget.TextView, underline: android.view.View, isSelected: Boolean) {
        if (isSelected) {
            textView.setTextColor(android.graphics.Color.parseColor("#007AFF"))
            textView.setTypeface(null, android.graphics.Typeface.BOLD)
            underline.visibility = android.view.View.VISIBLE
            
            // 设置下划线宽度：与文字宽度一致
            textView.post {
                // Runs in a post so that it executes after the pending layout pass, when the text
                // and paint are settled. measureText returns the label's pixel width, which
                // becomes the underline's width. A zero width leaves the underline's previous
                // width in place.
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
            underline.visibility = android.view.View.GONE
        }
    }
    
    /**
     * The panel opens on the work tab, index 1.
     */
    private fun setupWatermarkData() {
        // 初始化时选中干活标签，显示干活水印
        updateWatermarkTabState(1)
    }
    
    /**
     * 根据标签切换水印数据
     */
    private fun updateWatermarkDataByTab(tabIndex: Int) {
        // Any index outside 0 to 3 falls back to the work list.
        val watermarks = when (tabIndex) {
            0 -> getRecentWatermarks() // 最近
            1 -> getWorkWatermarks() // 干活
            2 -> getGeneralWatermarks() // 通用
            3 -> getLifeWatermarks() // 生活
            else -> getWorkWatermarks()
        }
        watermarkAdapter.setData(watermarks)
    }
    
    /**
     * 获取最近使用的水印
     */
    private fun getRecentWatermarks(): List<WatermarkAdapter.WatermarkItem> {
        // Stored labels come back newest first. With none stored, the recent tab shows the general
        // list rather than an empty grid.
        val recentLabels = getRecentWatermarkLabels()
        if (recentLabels.isEmpty()) {
            // 如果没有最近使用的，返回通用标签下的水印
            return getGeneralWatermarks()
        }
        
        // 获取所有水印
        val allWatermarks = getAllWatermarksWithoutRecent()
        
        // 过滤出最近使用的水印，并按照使用时间排序（最近使用的在前）
        // labels列表已经是按照最近使用时间排序的（最新的在前）
        val recentWatermarks = mutableListOf<WatermarkAdapter.WatermarkItem>()
        
        // Keeps the stored order. A stored label that no longer matches any listed template is
        // dropped silently, and if every label is dropped the general list is shown instead.
        recentLabels.forEach { label ->
            // 找到对应标签的水印
            val watermark = allWatermarks.find { it.label == label }
            if (watermark != null) {
                recentWatermarks.add(watermark)
            }
        }
        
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
        // The order of concatenation decides which copy of a shared label survives: work first,
        // then general, then life.
        val allWatermarks = mutableListOf<WatermarkAdapter.WatermarkItem>()
        allWatermarks.addAll(getWorkWatermarks())
        allWatermarks.addAll(getGeneralWatermarks())
        allWatermarks.addAll(getLifeWatermarks())
        
        // 去重（根据label）
        val seen = mutableSetOf<String>()
        // seen.add returns false for a repeated label, so the filter keeps only the first
        // occurrence. The three lists hold 45 entries in total. 执勤巡逻15, 位置打卡6 and 生活水印21 each
        // appear twice, which leaves 42 unique templates.
        return allWatermarks.filter { seen.add(it.label) }
    }
    
    /**
     * 保存水印标签到最近使用列表
     * 每次调用都会将水印移动到最前面（最近使用的在最上层）
     * 最多保存10条记录
     */
    private fun saveWatermarkToRecent(watermarkLabel: String) {
        // An empty label is ignored, so a save made with no template records nothing.
        if (watermarkLabel.isEmpty()) return
        
        try {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            // Reads the stored list and rewrites it as a whole under the same key.
            val recentLabels = getRecentWatermarkLabels().toMutableList()
            
            // 先移除该标签（如果已存在），确保每次使用都移动到最前面
            recentLabels.remove(watermarkLabel)
            
            // 添加到最前面（最近使用的在最上层）
            recentLabels.add(0, watermarkLabel)
            
            // 最多保留10条
            if (recentLabels.size > 10) {
                // The list held at most 10 labels before this call and has just gained one, so
                // removing one trailing item restores the cap. For example, 10 stored labels plus
                // a new one give 11, and the oldest is removed. A label that was already present
                // is moved to the front, not duplicated.
                recentLabels.removeAt(recentLabels.size - 1)
            }
            
            val json = Gson().toJson(recentLabels)
            // apply writes in the background. getRecentWatermarkLabels reads the same key and
            // expects a JSON array of strings.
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
            // A missing value yields an empty list. Malformed JSON also yields an empty list,
            // through the catch.
            val json = prefs.getString("recent_watermark_labels", null)
            if (json != null) {
                // The TypeToken keeps the List<String> element type available to Gson at runtime.
                // fromJson returns null for a JSON null, hence the elvis.
                val type = object : TypeToken<List<String>>() {}.type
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
        // Fifteen work templates. Each item has empty time, date and address and the classic
        // style; only the label and the grid image differ.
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
        // Fifteen general templates. 执勤巡逻15 also appears in the work list, and that work copy is
        // the one kept when the lists are merged.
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
        // Fifteen life templates. 位置打卡6 and 生活水印21 also appear in earlier lists, so the earlier
        // copies are the ones kept when the lists are merged.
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
        // The template must be set before renderPhoto, because addWatermark reads
        // currentWatermarkTemplate.
        currentWatermarkTemplate = template
        LogUtils.d("WatermarkPhotoEdit", "应用水印模板: ${template.label}, 样式: ${template.style}")
        renderPhoto()
        // Closing the panel brings the bottom bar back, so the result can be saved or shared.
        hideWatermarkPanel()
    }

    
    /**
     * 加载照片
     */
    private fun loadPhoto() {
        // A missing path ends the screen right away with a toast.
        if (originalPhotoPath.isEmpty()) {
            ToastUtil.show(this, "照片路径为空")
            finish()
            return
        }
        
        try {
            val photoFile = File(originalPhotoPath)
            if (!photoFile.exists()) {
                ToastUtil.show(this, "照片文件不存在")
                finish()
                return
            }
            
            // 加载Bitmap
            currentPhotoBitmap = BitmapFactory.decodeFile(originalPhotoPath)
            
            // 处理照片方向
            val exif = ExifInterface(originalPhotoPath)
            // Reads the EXIF orientation tag and defaults to normal when the file has none.
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            // decodeFile returns null for a file it cannot decode. The !! then throws, and the
            // catch below shows a toast and closes the screen.
            currentPhotoBitmap = rotateBitmap(currentPhotoBitmap!!, orientation)
            
            // The first render. It draws a template chosen in handleIntent, if there is one.
            renderPhoto()
        } catch (e: Exception) {
            LogUtils.e("WatermarkPhotoEdit", "加载照片失败: ${e.message}")
            e.printStackTrace()
            ToastUtil.show(this, "加载照片失败")
            finish()
        }
    }
    
    /**
     * 根据方向旋转图片
     */
    private fun rotateBitmap(bitmap: Bitmap, orientation: Int): Bitmap {
        // Maps each EXIF orientation to a single matrix operation. The transpose and transverse
        // values fall to else and leave the bitmap unchanged. For example, ROTATE_90 on a
        // 4000x3000 bitmap gives a 3000x4000 result.
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f) // 垂直翻转
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            else -> return bitmap
        }
        
        return try {
            // filter set to true smooths the pixels while the matrix is applied.
            val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            // createBitmap can hand back the same object when the matrix changes nothing, so the
            // source is recycled only when a new bitmap was made. Callers must replace their
            // reference with the return value and stop using the argument.
            if (rotatedBitmap != bitmap) {
                bitmap.recycle()
            }
            rotatedBitmap
        } catch (e: Exception) {
            LogUtils.e("WatermarkPhotoEdit", "旋转图片失败: ${e.message}")
            // On an exception the unrotated source is returned and loading continues.
            bitmap
        }
    }
    
    /**
     * 渲染照片（应用水印）
     */
    private fun renderPhoto() {
        // There is nothing to draw until loadPhoto has succeeded.
        val bitmap = currentPhotoBitmap ?: return
        // Every call makes a new full-size copy and replaces the field's previous value with it.
        editedPhotoBitmap = addWatermark(bitmap)
        binding.ivPhoto.setImageBitmap(editedPhotoBitmap)
    }
    
    /**
     * 添加水印
     */
    private fun addWatermark(originalBitmap: Bitmap): Bitmap {
        // 创建新的Bitmap
        val watermarkedBitmap = originalBitmap.copy(originalBitmap.config ?: Bitmap.Config.ARGB_8888, true)
        // The copy is mutable so the canvas can draw on it without touching currentPhotoBitmap. It
        // uses ARGB_8888 when the source reports no config.
        val canvas = Canvas(watermarkedBitmap)
        
        // With no template, the plain copy is returned.
        val template = currentWatermarkTemplate ?: return watermarkedBitmap
        
        // 加载水印布局
        val layoutRes = watermarkLayoutMap[template.label] ?: return watermarkedBitmap
        
        try {
            // Inflated with no parent, so the size comes entirely from the measure call below.
            val watermarkView = LayoutInflater.from(this).inflate(layoutRes, null)
            
            val watermarkData = getWatermarkData()
            
            // The text must be filled before measuring, because the filled strings decide how
            // large the view becomes.
            fillWatermarkData(watermarkView, template.label, watermarkData)
            
            // 测量水印View
            watermarkView.measure(
                View.MeasureSpec.makeMeasureSpec(originalBitmap.width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(originalBitmap.height, View.MeasureSpec.AT_MOST)
            )
            // AT_MOST lets the overlay size itself to its content without exceeding the photo's
            // width and height. Laying it out at the origin is required before draw; without it
            // the children would have no positions and nothing would appear.
            watermarkView.layout(0, 0, watermarkView.measuredWidth, watermarkView.measuredHeight)
            
            // 转换为Bitmap
            val watermarkBitmap = viewToBitmap(watermarkView) ?: return watermarkedBitmap
            
            // 计算左下角位置
            val padding = (originalBitmap.width * 0.02f).toInt()
            // Each margin is 2% of its own dimension. For example, a 4000x3000 photo with a
            // 600-px-tall overlay gives left 80, a vertical margin of 60 and top 3000 - 60 - 600 =
            // 2340. An overlay as tall as the photo would start above the top edge.
            val verticalPadding = (originalBitmap.height * 0.02f).toInt()
            val left = padding
            val top = originalBitmap.height - verticalPadding - watermarkBitmap.height
            
            // 绘制水印
            canvas.drawBitmap(watermarkBitmap, left.toFloat(), top.toFloat(), null)
            // The overlay bitmap is not needed once it has been drawn into the copy.
            watermarkBitmap.recycle()
        } catch (e: Exception) {
            LogUtils.e("WatermarkPhotoEdit", "添加水印失败: ${e.message}")
            e.printStackTrace()
        }
        
        // On any failure the copy is returned with whatever had been drawn by then, which is
        // normally nothing.
        return watermarkedBitmap
    }
    
    /**
     * 将View转换为Bitmap
     */
    private fun viewToBitmap(view: View): Bitmap? {
        return try {
            // Depends on measure and layout having run first. An unmeasured view reports zero
            // size, which leads to null.
            val width = view.measuredWidth
            val height = view.measuredHeight
            
            if (width <= 0 || height <= 0) {
                LogUtils.e("WatermarkPhotoEdit", "View 尺寸无效: width=$width, height=$height")
                return null
            }
            
            // ARGB_8888 keeps the overlay's transparent areas transparent when it is pasted onto
            // the photo.
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            view.draw(canvas)
            bitmap
        } catch (e: Exception) {
            LogUtils.e("WatermarkPhotoEdit", "View 转 Bitmap 失败: ${e.message}")
            e.printStackTrace()
            null
        }
    }
    
    /**
     * 获取水印数据（用于填充水印）
     */
    private fun getWatermarkData(): WatermarkData {
        // Built at every render, so an empty intent time shows the clock at render time and can
        // differ between two renders. The arguments follow the constructor order: time, date,
        // location name, detail address, weather. Both address fields fall back to
        // watermarkAddress.
        return WatermarkData(
            watermarkTime.ifEmpty { getCurrentTime() },
            watermarkDate.ifEmpty { getCurrentDate() },
            watermarkLocationName.ifEmpty { watermarkAddress },
            watermarkDetailAddress.ifEmpty { watermarkAddress },
            watermarkWeather.ifEmpty { "晴 19°C" }
        )
    }
    
    /**
     * 获取当前时间
     */
    private fun getCurrentTime(): String {
        // 24-hour hours and minutes in the default locale, for example 09:05.
        val format = SimpleDateFormat("HH:mm", Locale.getDefault())
        return format.format(Date())
    }
    
    /**
     * 获取当前日期
     */
    private fun getCurrentDate(): String {
        // Two spaces separate the date from the weekday name. The formatters below parse this
        // exact pattern and, when that fails, split on those two spaces, so changing either side
        // affects every template. EEEE gives the weekday in the default locale, while most
        // formatters look for Chinese weekday names.
        val format = SimpleDateFormat("yyyy/MM/dd  EEEE", Locale.getDefault())
        return format.format(Date())
    }
    


    /**
     * 填充不同的水印数据
     */
    private fun fillWatermarkData(outerView: View, watermarkName: String, data: WatermarkData) {
        // Each branch fills only the views its layout declares. findViewById with ?. skips any id
        // a layout lacks, so a mismatch leaves a field blank instead of crashing. Many branches
        // use detailAddress and fall back to locationName when it is empty.
        when (watermarkName) {
            "考勤备注5" -> {
                outerView.findViewById<TextView>(R.id.tvCheckTime)?.text = data.time
                outerView.findViewById<TextView>(R.id.tvLocationNote)?.text = "地点不可更改"
                // Produces the weekday first and then a dashed date, the opposite of the order in
                // the input string.
                val dateText = formatDateForAttendanceNote5(data.date)
                outerView.findViewById<TextView>(R.id.tvDate)?.text = dateText
                outerView.findViewById<EditText>(R.id.etNotes)?.hint = "可备注内容"
            }

            "保安巡检28" -> {
                outerView.findViewById<TextView>(R.id.tvTime)?.text = data.time
                // The weekday and the dashed date go into separate views here, while 保洁29 below
                // joins them in one line.
                val weekDayText = extractWeekDay(data.date)
                outerView.findViewById<TextView>(R.id.tvWeekDay)?.text = weekDayText
                val dateText = formatDateForAttendanceCheck8(data.date)
                outerView.findViewById<TextView>(R.id.tvDate)?.text = dateText
            }

            "保洁29" -> {
                outerView.findViewById<TextView>(R.id.tvTime)?.text = data.time
                val dateText = formatDateForAttendanceCheck8(data.date)
                // Combines the dashed date with the weekday from formatWeekDayForLife20, which has
                // its own fixed default when no weekday is found.
                val weekDay = formatWeekDayForLife20(data.date)
                outerView.findViewById<TextView>(R.id.tvDate)?.text = "$dateText $weekDay"
            }

            "执勤记录30" -> {
                outerView.findViewById<TextView>(R.id.tvTitle)?.text = "执勤记录"
                outerView.findViewById<TextView>(R.id.tvTime)?.text = data.time
                val dateText = formatDateForAttendanceCheck8(data.date)
                outerView.findViewById<TextView>(R.id.tvDate)?.text = dateText
                // The weekday and the weather condition share one view; the temperature is
                // dropped.
                val dayWeather = formatDayWeatherForDutyRecord30(data.date, data.weather)
                outerView.findViewById<TextView>(R.id.tvDayWeather)?.text = dayWeather
                // This location fallback pattern repeats in most branches: the detail address
                // first, then the short name.
                val rawLocation = data.detailAddress.ifEmpty { data.locationName }
                val formattedLocation = formatLocationForWorkCheck(rawLocation)
                outerView.findViewById<TextView>(R.id.tvLocation)?.text = formattedLocation
            }

            "执勤记录31" -> {
                outerView.findViewById<TextView>(R.id.tvTitle)?.text = "执勤记录"
                // Date, weekday and time on one line, built by formatDateTimeForDutyRecord31.
                val dateTimeText = formatDateTimeForDutyRecord31(data.date, data.time)
                outerView.findViewById<TextView>(R.id.tvDateTime)?.text = dateTimeText
                val rawLocation = data.detailAddress.ifEmpty { data.locationName }
                // Unlike 执勤记录30, this template shows city, district and street joined by commas.
                val formattedLocation = formatLocationForDutyRecord31(rawLocation)
                outerView.findViewById<TextView>(R.id.tvLocation)?.text = formattedLocation
            }

            "打卡记录7" -> {
                outerView.findViewById<TextView>(R.id.tvCheckTime)?.text = data.time
                // Produces the weekday followed by a dashed date.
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
                // Reduces the address to city and district joined by a bullet.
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
                // Both templates show the raw time, the unformatted address and the date string
                // exactly as generated, including its double space.
                outerView.findViewById<TextView>(R.id.tvCheckTime)?.text = data.time
                // 地点
                outerView.findViewById<TextView>(R.id.tvLocation)?.text = data.detailAddress.ifEmpty { data.locationName }
                outerView.findViewById<TextView>(R.id.tvDate)?.text = data.date
            }

            "位置打卡23" -> {
                outerView.findViewById<TextView>(R.id.tvCheckTime)?.text = data.time
                // 日期处理
                val dateText = formatDateForAttendanceCheck8(data.date)
                // The weekday can be empty here, because extractWeekDay may return an empty
                // string.
                val weekDay = extractWeekDay(data.date)
                val formattedDateWeek = "$dateText $weekDay"
                outerView.findViewById<TextView>(R.id.tvDate)?.text = formattedDateWeek

                // 地点处理
                val rawLocation = data.detailAddress.ifEmpty { data.locationName }
                // City and district are joined with no separator.
                val formattedLocation = formatLocationForLocationCheck23(rawLocation)
                outerView.findViewById<TextView>(R.id.tvLocation)?.text = formattedLocation
            }

            "生活水印20" -> {
                outerView.apply {
                    findViewById<TextView>(R.id.tvTime)?.text = data.time
                    // Slash date, weekday, city and district, and condition plus temperature, each
                    // in its own view.
                    val dateText = formatDateForDate19(data.date)
                    findViewById<TextView>(R.id.tvDate)?.text = dateText
                    val weekDay = formatWeekDayForLife20(data.date)
                    findViewById<TextView>(R.id.tvWeekDay)?.text = weekDay
                    val rawLocation = data.detailAddress.ifEmpty { data.locationName }
                    val formattedLocation = formatLocationForWorkCheck(rawLocation)
                    findViewById<TextView>(R.id.tvLocation)?.text = formattedLocation
                    // Produces the condition followed by the temperature with no space, for
                    // example 晴19°C from 晴 19°C.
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
                // Fixed text goes into the time view; the actual time is not shown by this
                // template.
                outerView.findViewById<TextView>(R.id.tvTime)?.text = "我是文字控"
                val dateText = formatDateForWorkPatrol15(data.date)
                val rawLocation = data.detailAddress.ifEmpty { data.locationName }
                val locationText = formatLocationForFoodDiary36(rawLocation)
                // A dotted date and the city and district share one view, separated by a space.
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
                // City, district and street are joined by commas.
                val formattedLocation = formatLocationForDutyRecord31(rawLocation)
                outerView.findViewById<TextView>(R.id.tvLocation)?.text = formattedLocation
            }

            "日期地点水印18" -> {
                outerView.apply {
                    // Shows a dotted date only; the weekday is dropped.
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
                // A month and day view plus a separate view for the year and weekday.
                val dateText = formatDateForDateOnly17(data.date)
                outerView.findViewById<TextView>(R.id.tvDate)?.text = dateText
                val yearWeek = formatYearWeekForDateOnly17(data.date)
                outerView.findViewById<TextView>(R.id.tvYearWeek)?.text = yearWeek
            }

            "时间地点22" -> {
                outerView.findViewById<TextView>(R.id.tvTime)?.text = data.time
                // A slash date and the weekday share one view.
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
                // A dotted date with no weekday.
                val dateText = formatDateForWorkPatrol15(data.date)
                outerView.findViewById<TextView>(R.id.tvDate)?.text = dateText
                outerView.findViewById<TextView>(R.id.tvLocationLabel)?.text = "地 点"
                val rawLocation = data.detailAddress.ifEmpty { data.locationName }
                // A short address capped at 12 characters plus an ellipsis.
                val shortLocation = formatLocationForShortDisplay(rawLocation)
                outerView.findViewById<TextView>(R.id.tvLocation)?.text = shortLocation
                outerView.findViewById<TextView>(R.id.tvRemarksLabel)?.text = "备 注"
                outerView.findViewById<TextView>(R.id.tvRemarks)?.text = "已完成巡逻"
                outerView.findViewById<TextView>(R.id.tvPatrolContent)?.text = "治安巡逻"
            }

            "考勤打卡4" -> {
                // Ignores data.time and shows the clock with seconds at render time.
                val nowTime = getTimeWithSeconds()  // 时分秒
                outerView.findViewById<TextView>(R.id.tvCheckTime)?.text = nowTime
                val dateText = formatDateForAttendanceCheck4(data.date)
                outerView.findViewById<TextView>(R.id.tvDate)?.text = dateText
                outerView.findViewById<TextView>(R.id.tvLocation)?.text = data.detailAddress.ifEmpty { data.locationName }
            }

            "考勤打卡8" -> {
                outerView.findViewById<TextView>(R.id.tvCheckTime)?.text = data.time
                val dateText = formatDateForAttendanceCheck8(data.date)
                outerView.findViewById<TextView>(R.id.tvDate)?.text = dateText
            }

            "考勤打卡9" -> {
                outerView.findViewById<TextView>(R.id.tvCheckTime)?.text = data.time
                // A dotted date followed by the weekday.
                val dateText = formatDateForAttendanceCheck9(data.date)
                outerView.findViewById<TextView>(R.id.tvDate)?.text = dateText
                // 地点
                val rawLocation = data.detailAddress.ifEmpty { data.locationName }
                // Uses the same 12-character short address as 执勤巡逻15.
                val shortLocation = formatLocationForShortDisplay(rawLocation)
                outerView.findViewById<TextView>(R.id.tvLocation)?.text = shortLocation
            }

            "健身打卡39" -> {
                // The same fields and formatter as the calendar and record templates further down.
                outerView.findViewById<TextView>(R.id.tvTime)?.text = data.time
                val dateText = formatDateForAttendanceCheck8(data.date)
                outerView.findViewById<TextView>(R.id.tvDate)?.text = dateText
            }

            "出发27" -> {
                // 出发27 and 到达26 differ only in this title. Both build one time line from a slash
                // date, the weekday and the time.
                outerView.findViewById<TextView>(R.id.text1)?.text = "运输--出发"

                // 提取星期
                val weekDay = extractWeekDay(data.date)
                val currentTime = data.time
                val dateText = formatDateForArrival26(data.date)
                outerView.findViewById<TextView>(R.id.tvTime)?.text = "时间:$dateText $weekDay $currentTime"

                val rawLocation = data.detailAddress.ifEmpty { data.locationName }
                // City and district joined by a bullet, with a prefix added on the line below.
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
                // Both calendar layouts share the time and a dashed date.
                outerView.findViewById<TextView>(R.id.tvTime)?.text = data.time
                val dateText = formatDateForAttendanceCheck8(data.date)
                outerView.findViewById<TextView>(R.id.tvDate)?.text = dateText
            }

            "宝宝记录40", "减肥打卡37", "减肥打卡38" -> {
                // Three layouts that share ids for time and date.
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
                    // Only hints are set. Any typed text lives in the inflated view, which is
                    // rebuilt at each render, so earlier input is not carried over.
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
                // Shows a dashed date plus the clock with seconds at render time, not data.time.
                val dateText = formatDateForAttendanceCheck8(data.date)
                outerView.findViewById<TextView>(R.id.tvDate)?.text = dateText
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
                // The weekday and the dashed date go into separate views.
                val weekDayText = extractWeekDay(data.date)
                outerView.findViewById<TextView>(R.id.tvWeekDay)?.text = weekDayText
                val dateText = formatDateForAttendanceCheck8(data.date)
                outerView.findViewById<TextView>(R.id.tvDate)?.text = dateText
            }

            "头像水印35", "美食日记36" -> {
                // Two layouts that share time, dashed date, weekday and address ids.
                outerView.findViewById<TextView>(R.id.tvTime)?.text = data.time
                val dateText = formatDateForAttendanceCheck8(data.date)
                outerView.findViewById<TextView>(R.id.tvDate)?.text = dateText
                val weekDay = extractWeekDay(data.date)
                outerView.findViewById<TextView>(R.id.tvWeekDay)?.text = weekDay

                // 地址
                val rawLocation = data.detailAddress.ifEmpty { data.locationName }
                // City and district joined by a bullet.
                val formattedAddr = formatLocationForFoodDiary36(rawLocation)
                outerView.findViewById<TextView>(R.id.tvAddress)?.text = formattedAddr
            }

            "时间地点天气3" -> {
                outerView.findViewById<TextView>(R.id.tvTime)?.text = data.time
                // A dashed date, then the weekday with condition and temperature in another view.
                val dateText = formatDateForTimeLocationWeather3(data.date)
                outerView.findViewById<TextView>(R.id.tvDate)?.text = dateText
                val dayWeather = formatDayWeatherForTimeLocationWeather3(data.date, data.weather)
                outerView.findViewById<TextView>(R.id.tvDayWeather)?.text = dayWeather
                // 地址
                outerView.findViewById<TextView>(R.id.tvLocation)?.text = data.detailAddress.ifEmpty { data.locationName }
            }

            "自定义水印33" -> {
                // A dotted date followed by the time.
                val dateTimeText = formatDateTimeForCustom33(data.date, data.time)
                outerView.findViewById<TextView>(R.id.tvDateTime)?.text = dateTimeText
                // The formatter ignores the address and always returns the same fixed phrase.
                val locationText = formatLocationForCustom33(data.detailAddress.ifEmpty { data.locationName })
                outerView.findViewById<TextView>(R.id.tvLocation)?.text = locationText
                // The mood text comes from this code, not from the layout.
                outerView.findViewById<TextView>(R.id.tvMood)?.text = "今天真开心"
            }

            "物业快捷输入16" -> {
                // 解析日期源
                val inputFormat = SimpleDateFormat("yyyy/MM/dd  EEEE", Locale.getDefault())
                // Parses the generated date format itself and writes the date with dashes.
                val outputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

                try {
                    // On a ParseException or any other exception, control lands in the catch,
                    // which replaces slashes with dashes and appends the time. That gives the
                    // date, the original double space and weekday, a space and the time.
                    val parsedDate = inputFormat.parse(data.date)
                    if (parsedDate != null) {
                        val dateText = outputFormat.format(parsedDate)

                        // 获取星期
                        val weekText = when {
                            // The weekday comes from the input text, so in a locale without
                            // Chinese weekday names it is empty.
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
                        // Used only if parse returns null. It produces the same output as the
                        // catch.
                        outerView.findViewById<TextView>(R.id.tvDateTime)?.text = data.date.replace("/", "-") + " " + data.time
                    }
                } catch (e: Exception) {
                    // 兜底逻辑
                    outerView.findViewById<TextView>(R.id.tvDateTime)?.text = data.date.replace("/", "-") + " " + data.time
                }

                // 设置巡检类型和备注输入框
                outerView.findViewById<TextView>(R.id.tvInspectionType)?.text = "巡检类型:绿化管理"
                // This hint is set on the same etNotes id that setupSensitiveWordCheckForEditTexts
                // watches.
                outerView.findViewById<EditText>(R.id.etNotes)?.hint = "一键快捷输入备注"
            }

            "打卡1" -> {
                outerView.findViewById<TextView>(R.id.tvCheckTime)?.text = data.time
                // The unformatted date, two spaces, then the full weather string.
                val dateWeatherText = data.date + "  " + data.weather
                outerView.findViewById<TextView>(R.id.tvDateWeather)?.text = dateWeatherText
                // 地址
                outerView.findViewById<TextView>(R.id.tvLocation)?.text = data.detailAddress.ifEmpty { data.locationName }
            }

            "自定义水印25" -> {
                outerView.findViewById<TextView>(R.id.tvTime)?.text = data.time

                // A dotted date and the weekday in one view, after a prefix.
                val dateText = formatDateForWorkPatrol15(data.date)
                val weekDay = extractWeekDay(data.date)
                // 同一行显示日期和星期
                outerView.findViewById<TextView>(R.id.tvDate)?.text = "时间:" + dateText + " " + weekDay

                // 地址
                val rawLocation = data.detailAddress.ifEmpty { data.locationName }
                // City and district joined by a middle dot.
                val locationText = formatLocationForCustom25(rawLocation)
                outerView.findViewById<TextView>(R.id.tvAddress)?.text = "地标:" + locationText
            }

            "位置打卡6" -> {
                // Fixed check-in text, the time, the raw address and a dotted date with the
                // weekday.
                outerView.findViewById<TextView>(R.id.tvCheckIn)?.text = "打卡"
                outerView.findViewById<TextView>(R.id.tvCheckTime)?.text = data.time
                outerView.findViewById<TextView>(R.id.tvLocation)?.text = data.detailAddress.ifEmpty { data.locationName }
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
                // Reached only for labels with no case above. It writes the raw name and the
                // detail address into whichever of the two views exist.
                outerView.findViewById<TextView>(R.id.tvLocation)?.text = data.locationName
                outerView.findViewById<TextView>(R.id.tvAddress)?.text = data.detailAddress
            }
        }
        // 为输入框设置敏感词检查
        setupSensitiveWordCheckForEditTexts(outerView, watermarkName)
    }

    /**
     * The same text as TAG. The word check and several formatters log with it.
     */
    private val LOG_TAG = "WatermarkPhotoEdit"

    /**
     * Only 物业快捷输入16, 工程记录45 and 考勤备注5 get watchers. The field names appear only in log lines.
     * fillWatermarkData calls this after every fill, so each newly inflated overlay gets its own
     * watchers.
     */
    private fun setupSensitiveWordCheckForEditTexts(dialogView: View, contentType: String) {
        when (contentType) {
            "物业快捷输入16" -> {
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

    /**
     * Attaches one debounced watcher to an input field. The watcher schedules a remote check of
     * the trimmed text 500 ms after the most recent edit.
     */
    private fun setupEditTextSensitiveWordCheck(editText: EditText, fieldName: String) {
        // 如果已经设置过监听器，先移除
        editText.tag?.let { oldWatcher ->
            if (oldWatcher is TextWatcher) {
                // The watcher is stored in the view's tag, so a second call on the same EditText
                // replaces it rather than stacking another. Any other tag previously set on that
                // view is overwritten.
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
                // An empty or all-space field posts nothing and leaves any pending check
                // untouched.
                val text = s?.toString()?.trim() ?: ""
                if (text.isEmpty()) {
                    return
                }

                // 取消之前的延迟检测
                sensitiveWordCheckRunnable?.let {
                    // Debounce: each edit cancels the previous pending check. The runnable is
                    // shared by every watched field, so an edit in one field also cancels a check
                    // still pending for another field.
                    sensitiveWordCheckHandler.removeCallbacks(it)
                }

                // 延迟500ms检测
                sensitiveWordCheckRunnable = Runnable {
                    // Captures the text as it was at this edit. The callback here ignores the
                    // result, so the check only produces log lines.
                    checkSensitiveWord(text, fieldName) { _ ->
                    }
                }
                sensitiveWordCheckRunnable?.let {
                    // With a 500 ms delay, three characters typed 100 ms apart lead to a single
                    // check of the full text, 500 ms after the last keystroke.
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
            // Empty text reports false without any network call.
            if (text.isEmpty()) {
                callback(false)
                return
            }

            LogUtils.d(LOG_TAG, "检测${fieldName}敏感词: $text")

            publicRepository.checkSensitiveWord(
                text,
                object : BaseRepository.OnResponseListener<Boolean> {
                    override fun onSuccess(result: Boolean?) {
                        // A null result counts as not sensitive.
                        val isSensitive = result == true
                        if (isSensitive) {
                            LogUtils.w(LOG_TAG, "${fieldName}包含敏感词")
                        } else {
                            LogUtils.d(LOG_TAG, "${fieldName}未检测到敏感词")
                        }
                        callback(isSensitive)
                    }

                    override fun onError(code: Int, error: String) {
                        LogUtils.e(LOG_TAG, "${fieldName}敏感词检测失败: $error")
                        // 失败时返回false（不阻止输入）
                        callback(false)
                    }
                }
            )
    }

    private fun extractTemperature(weather: String): String {
        // Finds the first run of digits directly followed by °C; for example, 晴 19°C yields 19°C.
        // With no match, including for an empty string, a fixed temperature is returned.
        val regex = Regex("(\\d+)°C")
        val matchResult = regex.find(weather)
        return matchResult?.value ?: "26°C"
    }

    /**
     * Builds the time, a short weekday and M/d from a date in the generated format. For example,
     * time 14:40 with month 03, day 05 and weekday 星期三 gives 14:40 周三 3/5.
     */
    private fun formatTimeDateForWeather2(time: String, date: String): String {
        try {
            // parse throws on text that does not fit the pattern. The catch logs it, and control
            // continues into the split-based fallback below.
            val sdf = java.text.SimpleDateFormat("yyyy/MM/dd  EEEE", Locale.getDefault())
            val dateObj = sdf.parse(date)
            if (dateObj != null) {
                // The weekday comes from a substring match on the input, not from the parsed date.
                // In a locale whose weekday names differ, it is empty.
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
                val dateFormat = java.text.SimpleDateFormat("M/d", Locale.getDefault())
                val formattedDate = dateFormat.format(dateObj)
                return "$time $dayOfWeek $formattedDate"
            }
        } catch (e: Exception) {
            LogUtils.e(LOG_TAG, "格式化时间日期失败: ${e.message}")
        }
        // 解析失败，尝试从字符串中提取
        val parts = date.split("  ")
        // The fallback splits on two spaces and then on slashes. toIntOrNull drops leading zeros,
        // so 03 becomes 3, and fixed numbers are used when a part is not numeric. A date with no
        // double space skips to the fixed default.
        if (parts.size >= 2) {
            val datePart = parts[0]
            val dateParts = datePart.split("/")
            if (dateParts.size == 3) {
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

    /**
     * Keeps only the date part, with dashes.
     */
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
        // split always returns at least one element, so this takes the text before the first
        // double space, or the whole string, and replaces slashes with dashes.
        return if (parts.isNotEmpty()) {
            parts[0].replace("/", "-")
        } else {
            "2027-01-07" // 默认值
        }
    }

    /**
     * 从日期字符串中提取星期，重新拼接天气信息
     */
    private fun formatDayWeatherForTimeLocationWeather3(date: String, weather: String): String {
        // The weekday comes from a substring match, with a fixed default when none is found.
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
        // Splits on single spaces. 晴 19°C gives the condition 晴 and the temperature 19°C, so a
        // Wednesday date reads 星期三 晴 19°C. A bare 19°C gets the condition 晴. A single word without
        // °C is kept as the condition and gets a fixed temperature.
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
        // Clock time with seconds at the moment of the call. It does not use the intent's time.
        val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        return sdf.format(Date())
    }

    /**
     * 从日期字符串中提取日期和星期，格式化为 "日期 星期"
     */
    private fun formatDateForAttendanceCheck4(date: String): String {
        // Produces a slash date and the weekday separated by a single space, where the input used
        // two.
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
        // The parsed branch reformats the date from the parsed value. The fallback below only
        // swaps separators in the original text.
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
            // The weekday can be empty here, while the fixed default further down always has one.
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

    /**
     * Produces a dotted date followed by the weekday. The catch repeats the logic of the else
     * branch, so a failed parse and a null result end in the same split-based text.
     */
    private fun formatDateForLocationCheck6(date: String): String {
        return try {
            val inputFormat = SimpleDateFormat("yyyy/MM/dd  EEEE", Locale.getDefault())
            val parsedDate = inputFormat.parse(date)
            if (parsedDate != null) {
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
                "${outputFormat.format(parsedDate)} $weekDay"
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
                    "2026.01.04 星期六"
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
                "2026.01.04 星期六"
            }
        }
    }

    /**
     * Same shape and logic as formatDateForLocationCheck6; only the fixed default differs.
     */
    private fun formatDateForAttendanceCheck9(date: String): String {
        return try {
            val inputFormat = SimpleDateFormat("yyyy/MM/dd  EEEE", Locale.getDefault())
            val parsedDate = inputFormat.parse(date)
            if (parsedDate != null) {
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
                "${outputFormat.format(parsedDate)} $weekDay"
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
     * Produces a dotted date followed by the time, for example <year>.03.05 14:40 for month 03,
     * day 05 and time 14:40. The weekday is dropped.
     */
    private fun formatDateTimeForWorkPhoto10(date: String, time: String): String {
        return try {
            val inputFormat = SimpleDateFormat("yyyy/MM/dd  EEEE", Locale.getDefault())
            val parsedDate = inputFormat.parse(date)
            if (parsedDate != null) {
                val outputFormat = SimpleDateFormat("yyyy.MM.dd", Locale.getDefault())
                "${outputFormat.format(parsedDate)} $time"
            } else {
                val parts = date.split("  ")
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
     * Same output as formatDateTimeForWorkPhoto10, but its fixed default keeps the given time.
     */
    private fun formatDateTimeForCustom33(date: String, time: String): String {
        return try {
            val inputFormat = SimpleDateFormat("yyyy/MM/dd  EEEE", Locale.getDefault())
            val parsedDate = inputFormat.parse(date)
            if (parsedDate != null) {
                val outputFormat = SimpleDateFormat("yyyy.MM.dd", Locale.getDefault())
                "${outputFormat.format(parsedDate)} $time"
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

    /**
     * Ignores its argument and always returns the same fixed phrase.
     */
    private fun formatLocationForCustom33(address: String): String {
        return "我在这里"
    }

    /**
     * A dashed date only; the weekday is dropped.
     */
    private fun formatDateForWorkCheckIn11(date: String): String {
        return try {
            val inputFormat = SimpleDateFormat("yyyy/MM/dd  EEEE", Locale.getDefault())
            val parsedDate = inputFormat.parse(date)
            if (parsedDate != null) {
                val outputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                outputFormat.format(parsedDate)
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
     * Substring match. A date with no Chinese weekday name gets a fixed weekday, so the result is
     * never empty.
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

    /**
     * Produces a dashed date followed by the weekday. The weekday comes from
     * formatWeekDayForWorkCheckIn11, so it is never empty.
     */
    private fun formatDateWeekForWorkCheckOut12(date: String): String {
        return try {
            val inputFormat = SimpleDateFormat("yyyy/MM/dd  EEEE", Locale.getDefault())
            val parsedDate = inputFormat.parse(date)
            if (parsedDate != null) {
                val outputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                val dateStr = outputFormat.format(parsedDate)
                val weekDay = formatWeekDayForWorkCheckIn11(date)
                "$dateStr $weekDay"
            } else {
                val parts = date.split("  ")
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
     * Reduces an address to city and district joined by a bullet. For example, A市B区C街道 gives the
     * city A市, the district B区 (the text between the city and the next 区), and the result A市•B区.
     * An empty input, or one where neither part is found, gives a fixed default.
     */
    private fun formatLocationForWorkCheck(location: String): String {
        if (location.isEmpty()) {
            return "深圳市•南山区"
        }

        // 城市：提取以"市"结尾的部分
        val cityRegex = Regex("([^市•·,，]+市)")
        // The city is the first run of characters other than 市, bullets and commas that ends in 市.
        val cityMatch = cityRegex.find(location)
        var city = cityMatch?.groupValues?.get(1) ?: ""

        // 区：从原地址中提取以"区"结尾的部分
        var district = ""
        if (city.isNotEmpty()) {
            // 先尝试从城市之后提取区
            val districtRegex = Regex(Regex.escape(city) + "([^区•·,，]+区)")
            // Regex.escape makes the city a literal, so any regex symbols inside it cannot change
            // the pattern. This only matches when the district directly follows the city.
            val districtMatch = districtRegex.find(location)
            if (districtMatch != null) {
                district = districtMatch.groupValues[1]
            }
        }

        // 如果没找到区，尝试直接提取
        if (district.isEmpty()) {
            // Fallback for separated text such as A市·B区. Because the run excludes 市, the city
            // cannot be part of the match, and the result is B区.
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
            // The U+2022 bullet is used when both bullet kinds appear. Only the first two pieces
            // are examined.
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

        // With both parts, they are joined by a bullet; with only one part, that part is returned
        // alone.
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

    /**
     * A dotted date with no weekday.
     */
    private fun formatDateForWorkPatrol15(date: String): String {
        return try {
            val inputFormat = SimpleDateFormat("yyyy/MM/dd  EEEE", Locale.getDefault())
            val parsedDate = inputFormat.parse(date)
            if (parsedDate != null) {
                val outputFormat = SimpleDateFormat("yyyy.MM.dd", Locale.getDefault())
                outputFormat.format(parsedDate)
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
     * Month and day without leading zeros: the M and d pattern letters do it in the parsed branch,
     * and toIntOrNull does it in the fallback. For example, month 03 and day 05 give 3 and 5.
     */
    private fun formatDateForDateOnly17(date: String): String {
        return try {
            val inputFormat = SimpleDateFormat("yyyy/MM/dd  EEEE", Locale.getDefault())
            val parsedDate = inputFormat.parse(date)
            if (parsedDate != null) {
                val outputFormat = SimpleDateFormat("M月d日", Locale.getDefault())
                outputFormat.format(parsedDate)
            } else {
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
     * The year plus the weekday. In the parsed branch the weekday is empty when no Chinese name is
     * found; the fallbacks use a fixed weekday instead.
     */
    private fun formatYearWeekForDateOnly17(date: String): String {
        return try {
            val inputFormat = SimpleDateFormat("yyyy/MM/dd  EEEE", Locale.getDefault())
            val parsedDate = inputFormat.parse(date)
            if (parsedDate != null) {
                val outputFormat = SimpleDateFormat("yyyy", Locale.getDefault())
                val year = outputFormat.format(parsedDate)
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

    // 只取日期部分，转换为.格式，如 2026.01.07
    private fun formatDateForDateLocation18(date: String): String {
        // A dotted date only. split never returns an empty list, so get(0) is the text before the
        // double space.
        try {
            val inputFormat = java.text.SimpleDateFormat("yyyy/MM/dd  EEEE", java.util.Locale.getDefault())
            val outputFormat = java.text.SimpleDateFormat("yyyy.MM.dd", java.util.Locale.getDefault())
            val dateObj = inputFormat.parse(date)
            return if (dateObj != null) {
                outputFormat.format(dateObj)
            } else {
                date.split("  ").takeIf { it.isNotEmpty() }?.get(0)?.replace("/", ".") ?: "2026.01.07"
            }
        } catch (e: Exception) {
            LogUtils.e("WatermarkPhotoEdit", "格式化日期失败: ${e.message}")
            return date.split("  ").takeIf { it.isNotEmpty() }?.get(0)?.replace("/", ".") ?: "2026.01.07"
        }
    }
    
    // 日期格式 2026/01/06
    private fun formatDateForArrival26(date: String): String {
        // Keeps the slashes and drops the weekday.
        try {
            val inputFormat = java.text.SimpleDateFormat("yyyy/MM/dd  EEEE", java.util.Locale.getDefault())
            val outputFormat = java.text.SimpleDateFormat("yyyy/MM/dd", java.util.Locale.getDefault())
            val dateObj = inputFormat.parse(date)
            return if (dateObj != null) {
                outputFormat.format(dateObj)
            } else {
                date.split("  ").takeIf { it.isNotEmpty() }?.get(0) ?: "2025/05/09"
            }
        } catch (e: Exception) {
            LogUtils.e("WatermarkPhotoEdit", "格式化日期失败: ${e.message}")
            return date.split("  ").takeIf { it.isNotEmpty() }?.get(0) ?: "2025/05/09"
        }
    }

    // 日期格式 2026/01/06
    private fun formatDateForDate19(date: String): String {
        // The same logic as formatDateForArrival26 with a different fixed default.
        try {
            val inputFormat = java.text.SimpleDateFormat("yyyy/MM/dd  EEEE", java.util.Locale.getDefault())
            val outputFormat = java.text.SimpleDateFormat("yyyy/MM/dd", java.util.Locale.getDefault())
            val dateObj = inputFormat.parse(date)
            return if (dateObj != null) {
                outputFormat.format(dateObj)
            } else {
                date.split("  ").takeIf { it.isNotEmpty() }?.get(0) ?: "2025/12/30"
            }
        } catch (e: Exception) {
            LogUtils.e("WatermarkPhotoEdit", "格式化日期失败: ${e.message}")
            return date.split("  ").takeIf { it.isNotEmpty() }?.get(0) ?: "2025/12/30"
        }
    }

    // 星期 + 天气信息，如 星期三 晴 19°C
    private fun formatDayWeatherForDate19(date: String, weather: String): String {
        // The weekday, then the condition and the temperature. For 晴 19°C on a Wednesday date this
        // gives 星期三 晴 19°C. The defaults differ from those of
        // formatDayWeatherForTimeLocationWeather3.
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
        val parts = weather.trim().split(" ")
        val temp = parts.firstOrNull { it.contains("°C") } ?: "19°C"
        val weatherStatus = if (parts.size > 1) {
            parts[0]
        } else {
            if (weather.contains("°C") && parts.size == 1) {
                "晴"
            } else {
                weather.ifEmpty { "晴" }
            }
        }
        return "$weekDay $weatherStatus $temp"
    }

    // 只取星期，如 星期一
    private fun formatWeekDayForLife20(date: String): String {
        // Substring match with its own fixed default weekday, so the result is never empty.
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
        // A dashed date, the weekday and the time. Any failure falls through to the split-based
        // fallback below.
        try {
            val inputFormat = java.text.SimpleDateFormat("yyyy/MM/dd  EEEE", java.util.Locale.getDefault())
            val outputFormat = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
            val dateObj = inputFormat.parse(date)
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
        return "2026-01-07 星期三 $time"
    }

    // 从地址中提取市、区、街道
    private fun extractCityDistrictStreet(address: String): Triple<String, String, String> {
        // Returns city, district and street, any of which may be empty. It finds the city and
        // district with the same regex rules as formatLocationForWorkCheck, then adds a street
        // match and fills gaps from bullet- or comma-separated pieces.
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
            val cityMatch = cityRegex.find(address)
            if (cityMatch != null) {
                city = cityMatch.groupValues[1]
            }
            // The district is first looked for right after the city text, which gives "南山区" in the
            // example above. The city is put into the pattern as plain text.
            val districtRegex = Regex(Regex.escape(city) + """([^区•·,，]+区)""")
            val districtMatch = districtRegex.find(address)
            if (districtMatch != null) {
                district = districtMatch.groupValues[1]
            } else {
                // Used when the district does not directly follow the city, for example when a
                // separator sits between them.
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
            
            // The street is the first run ending in 街道, 镇, 乡, 路 or 大道. For A市B区C街道 the run cannot
            // include 市, so it starts at B区C街道, and removing the district leaves C街道.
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
                // Bullet pieces only fill parts still empty. The first piece becomes the city if
                // it ends in 市, the second the district if it ends in 区, and the third the street
                // if it holds a street suffix.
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
            
            // Comma pieces are used by position: 0 for the city, 1 for the district, 2 for the
            // street. Unlike the bullet case, the third piece becomes the street with no suffix
            // check.
            if ((address.contains(",") || address.contains("，"))) {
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
            LogUtils.e("WatermarkPhotoEdit", "提取地址信息失败: ${e.message}")
        }
        
        // After an exception, whatever was found up to that point is returned.
        return Triple(city, district, street)
    }
    
    // 日期格式 2027/01/07 星期三
    private fun formatDateForCheck24(date: String): String {
        // The weekday here is formatted from the parsed date with EEEE, so it follows the default
        // locale rather than the input text. The fallback copies the second piece verbatim.
        try {
            val inputFormat = java.text.SimpleDateFormat("yyyy/MM/dd  EEEE", java.util.Locale.getDefault())
            val outputFormatDate = java.text.SimpleDateFormat("yyyy/MM/dd", java.util.Locale.getDefault())
            val outputFormatWeekDay = java.text.SimpleDateFormat("EEEE", java.util.Locale.getDefault())
            val dateObj = inputFormat.parse(date)
            if (dateObj != null) {
                val datePart = outputFormatDate.format(dateObj)
                val weekDay = outputFormatWeekDay.format(dateObj)
                return "$datePart $weekDay"
            }
        } catch (e: Exception) {
            LogUtils.e("WatermarkPhotoEdit", "格式化日期失败: ${e.message}")
        }
        // 兜底：按原始字符串拆分，否则使用默认值
        val dateParts = date.split("  ")
        if (dateParts.size >= 2) {
            val datePart = dateParts[0]
            val weekDay = dateParts[1]
            return "$datePart $weekDay"
        }
        return "2027/01/07 星期三"
    }
    
    /**
     * A bare temperature or an empty string uses 晴 as the condition. A single word without °C is
     * kept, and a fixed temperature is appended to it.
     */
    private fun formatWeatherForLife20(weather: String): String {
        // 格式: "晴 20°C" -> "晴20°C" (用于生活类分类)
        val parts = weather.trim().split(" ")
        val weatherText = if (parts.size > 1) {
            parts[0] // 只取 "晴" 部分
        } else if (weather.contains("°C") && parts.size == 1) {
            "晴" // 如果只有温度，默认显示 "晴"
        } else if (weather.isEmpty()) {
            "晴" // 默认显示"晴"
        } else {
            weather
        }
        
        // 提取温度部分
        val temperature = parts.find { it.contains("°C") } ?: "20°C"
        
        // 返回: "晴" + 温度值
        return "$weatherText$temperature"
    }
    
    /**
     * Joins whichever parts were found with a comma and a space. For example, A市B区C街道 gives A市,
     * B区, C街道. When no part is found, a fixed sample is returned, except when the specific place
     * names checked below are present.
     */
    private fun formatLocationForDutyRecord31(address: String): String {
        if (address.isEmpty()) return "深圳市, 南山区, 南山街道"
        
        // 从地址中提取城市、区、街道
        return try {
            val (city, district, street) = extractCityDistrictStreet(address)
            val parts = mutableListOf<String>()
            if (city.isNotEmpty()) parts.add(city)
            if (district.isNotEmpty()) parts.add(district)
            if (street.isNotEmpty()) parts.add(street)
            if (parts.isNotEmpty()) {
                parts.joinToString(", ")
            } else {
                // 尝试从地址中提取
                if (address.contains("深圳市") && address.contains("南山区") && address.contains("街道")) {
                    // 从地址中提取街道
                    val streetMatch = Regex("([^街道]+街道)").find(address)
                    // [^街道]+ excludes the characters 街 and 道 one by one, not the word as a whole.
                    val streetName = streetMatch?.groupValues?.get(1) ?: "南山街道"
                    "深圳市, 南山区, $streetName"
                } else {
                    "深圳市, 南山区, 南山街道" // 默认示例格式
                }
            }
        } catch (e: Exception) {
            LogUtils.e("WatermarkPhotoEdit", "格式化位置失败: ${e.message}")
            "深圳市, 南山区, 南山街道"
        }
    }
    
    /**
     * A bare temperature or an empty string gives the condition 晴. A single word without °C is
     * used as it is. The temperature is never included.
     */
    private fun formatDayWeatherForDutyRecord30(date: String, weather: String): String {
        // 格式: 星期一 晴 或 星期一 阴
        // 从日期中提取星期几
        val weekDay = when {
            date.contains("星期一") -> "星期一"
            date.contains("星期二") -> "星期二"
            date.contains("星期三") -> "星期三"
            date.contains("星期四") -> "星期四"
            date.contains("星期五") -> "星期五"
            date.contains("星期六") -> "星期六"
            date.contains("星期日") -> "星期日"
            else -> "星期四" // 默认
        }
        
        // 提取天气：从 "阴 20°C" 中提取 "阴"，期望输出 "星期一 阴"
        val weatherParts = weather.trim().split(" ")
        val weatherText = if (weatherParts.size > 1) {
            weatherParts[0] // 只取 "阴" 部分
        } else if (weather.contains("°C") && weatherParts.size == 1) {
            "晴" // 如果只有温度，默认显示 "晴"
        } else if (weather.isEmpty()) {
            "晴" // 默认显示"晴"
        } else {
            weather
        }
        
        // 返回: "星期一 阴" 这样的格式
        return "$weekDay $weatherText"
    }
    
    /**
     * The weekday followed by a dashed date, with a fixed weekday when none is found.
     */
    private fun formatDateForCheckRecord7(date: String): String {
        // 格式: 星期三 2026-01-07
        // 从日期字符串 "2026/01/07  星期三" 中提取
        try {
            val inputFormat = SimpleDateFormat("yyyy/MM/dd  EEEE", Locale.getDefault())
            val parsedDate = inputFormat.parse(date)
            if (parsedDate != null) {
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
                // 提取日期部分并转换为 yyyy-MM-dd 格式
                val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                val formattedDate = dateFormat.format(parsedDate)
                return "$weekDay $formattedDate"
            }
        } catch (e: Exception) {
            LogUtils.e("WatermarkPhotoEdit", "格式化日期失败: ${e.message}")
        }
        // 尝试从字符串中提取
        val dateParts = date.split("  ")
        return if (dateParts.size >= 2) {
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
            val datePart = dateParts[0].replace("/", "-")
            "$weekDay $datePart"
        } else {
            "星期三 2026-01-07"
        }
    }
    
    /**
     * Most branches of fillWatermarkData use this for a plain dashed date.
     */
    private fun formatDateForAttendanceCheck8(date: String): String {
        // 格式: 2026-01-07 (只需要日期，不需要星期)
        try {
            val inputFormat = SimpleDateFormat("yyyy/MM/dd  EEEE", Locale.getDefault())
            val parsedDate = inputFormat.parse(date)
            if (parsedDate != null) {
                val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                return dateFormat.format(parsedDate)
            }
        } catch (e: Exception) {
            LogUtils.e("WatermarkPhotoEdit", "格式化日期失败: ${e.message}")
        }
        // 尝试从字符串中提取
        val dateParts = date.split("  ")
        return if (dateParts.isNotEmpty()) {
            dateParts[0].replace("/", "-")
        } else {
            "2026-01-07"
        }
    }
    
    /**
     * Tries a substring match first. Only when no Chinese name is present does it parse the date
     * and format EEEE in the default locale, so it returns that locale's name, or an empty string
     * when parsing fails.
     */
    private fun extractWeekDay(date: String): String {
        return when {
            date.contains("星期一") -> "星期一"
            date.contains("星期二") -> "星期二"
            date.contains("星期三") -> "星期三"
            date.contains("星期四") -> "星期四"
            date.contains("星期五") -> "星期五"
            date.contains("星期六") -> "星期六"
            date.contains("星期日") -> "星期日"
            else -> {
                // 尝试从日期字符串中解析
                try {
                    val inputFormat = SimpleDateFormat("yyyy/MM/dd  EEEE", Locale.getDefault())
                    // This local shadows the date parameter for the rest of the block.
                    val date = inputFormat.parse(date)
                    if (date != null) {
                        val weekDayFormat = SimpleDateFormat("EEEE", Locale.getDefault())
                        weekDayFormat.format(date)
                    } else ""
                } catch (e: Exception) {
                    LogUtils.e("WatermarkPhotoEdit", "提取星期失败: ${e.message}")
                    ""
                }
            }
        }
    }
    
    // 自定义: 深圳市·南山区
    private fun formatLocationForCustom25(address: String): String {
        // Uses the same parsing rules as formatLocationForWorkCheck but joins with the middle dot
        // U+00B7. In the bullet case, a second piece that does not end in 区 clears the district.
        if (address.isEmpty()) return "深圳市·南山区"
        
        // 从地址中提取城市和区
        // 需要提取出城市和区，格式化为 "深圳市·南山区"
        
        val cityPattern = Regex("([^市•·,，]+市)")
        val cityMatch = cityPattern.find(address)
        var city = cityMatch?.groupValues?.get(1) ?: ""
        
        var district = ""
        if (city.isNotEmpty()) {
            // 尝试匹配区名
            val districtPattern = Regex(Regex.escape(city) + "([^区•·,，]+区)")
            val districtMatch = districtPattern.find(address)
            district = districtMatch?.groupValues?.get(1) ?: ""
        }
        
        // 如果还没找到区，尝试直接匹配（不包含"市"前缀）
        if (district.isEmpty()) {
            val districtPattern2 = Regex("([^市区•·,，]+区)")
            val districtMatch2 = districtPattern2.find(address)
            district = districtMatch2?.groupValues?.get(1) ?: ""
            if (district.isNotEmpty() && city.isNotEmpty() && district.contains(city)) {
                // 如果区名包含城市名，移除城市名
                district = district.replace(city, "")
            }
        }
        
        // 尝试用 • 或 · 分割地址
        if ((address.contains("•") || address.contains("·"))) {
            val separator = if (address.contains("•")) "•" else "·"
            val parts = address.split(separator).map { it.trim() }.filter { it.isNotEmpty() }
            if (city.isEmpty() && parts.isNotEmpty() && parts[0].endsWith("市")) {
                city = parts[0]
            }
            if (district.isEmpty() && parts.size >= 2) {
                val districtPart = parts[1]
                district = if (city.isNotEmpty() && districtPart.contains(city)) {
                    districtPart.replace(city, "")
                } else {
                    districtPart
                }
                if (!district.endsWith("区")) {
                    // 如果第二部分不以"区"结尾，可能不是区名，清空district
                    district = ""
                }
            }
        }
        
        // 如果地址包含逗号，尝试用逗号分割
        if (address.contains(",") || address.contains("，")) {
            // Comma pieces: index 0 can fill the city and index 1 the district, and only when they
            // are still empty.
            val separator = if (address.contains(",")) "," else "，"
            val parts = address.split(separator).map { it.trim() }.filter { it.isNotEmpty() }
            for (i in parts.indices) {
                when {
                    i == 0 && parts[i].endsWith("市") && city.isEmpty() -> city = parts[i]
                    i == 1 && parts[i].endsWith("区") && district.isEmpty() -> {
                        district = if (city.isNotEmpty() && parts[i].contains(city)) {
                            parts[i].replace(city, "")
                        } else {
                            parts[i]
                        }
                    }
                }
            }
        }
        
        // 格式: "深圳市·南山区" (中间用·分隔)
        return if (city.isNotEmpty() && district.isNotEmpty()) {
            // 确保district不包含city
            val cleanDistrict = if (district.contains(city)) {
                district.replace(city, "")
            } else {
                district
            }
            "$city·$cleanDistrict"  // 使用·分隔
        } else if (city.isNotEmpty()) {
            city
        } else if (district.isNotEmpty()) {
            district
        } else {
            "深圳市·南山区"  // 默认示例格式
        }
    }
    

    /**
     * Same parsing as formatLocationForFoodDiary36, but it joins city and district with no
     * separator, for example A市B区.
     */
    private fun formatLocationForLocationCheck23(address: String): String {
        if (address.isEmpty()) return "深圳市南山区"
        
        // 城市匹配
        val cityRegex = Regex("([^市•·,，]+市)")
        var city = cityRegex.find(address)?.groupValues?.get(1) ?: ""
        
        var district = ""
        if (city.isNotEmpty()) {
            val districtInCityRegex = Regex(Regex.escape(city) + "([^区•·,，]+区)")
            district = districtInCityRegex.find(address)?.groupValues?.get(1) ?: ""
        }
        if (district.isEmpty()) {
            val anyDistrictRegex = Regex("([^市区•·,，]+区)")
            val dMatch = anyDistrictRegex.find(address)?.groupValues?.get(1)
            if (dMatch != null) {
                district = if (city.isNotEmpty() && dMatch.contains(city)) dMatch.replace(city, "") else dMatch
            }
        }

        // 解析•结构
        if (address.contains("•") || address.contains("·")) {
            val parts = address.split(if (address.contains("•")) "•" else "·")
                .map { it.trim() }.filter { it.isNotEmpty() }
            if (city.isEmpty() && parts.isNotEmpty() && parts[0].endsWith("市")) {
                city = parts[0]
            }
            if (district.isEmpty() && parts.size >= 2) {
                val districtPart = parts[1]
                val cleanDistrictPart = if (city.isNotEmpty() && districtPart.contains(city)) districtPart.replace(city, "") else districtPart
                if (cleanDistrictPart.endsWith("区")) {
                    district = cleanDistrictPart
                }
            }
        }
        
        // 解析,结构
        if (address.contains(",") || address.contains("，")) {
            val parts = address.split(if (address.contains(",")) "," else "，")
                .map { it.trim() }.filter { it.isNotEmpty() }
            for ((idx, part) in parts.withIndex()) {
                when (idx) {
                    0 -> if (part.endsWith("市") && city.isEmpty()) city = part
                    1 -> if (part.endsWith("区") && district.isEmpty()) {
                        district = if (city.isNotEmpty() && part.contains(city)) part.replace(city, "") else part
                    }
                }
            }
        }

        // 最终组合
        return when {
            city.isNotEmpty() && district.isNotEmpty() -> {
                val finalDistrict = if (district.contains(city)) district.replace(city, "") else district
                city + finalDistrict
            }
            city.isNotEmpty() -> city
            district.isNotEmpty() -> district
            else -> "深圳市南山区"
        }
    }
    
    // 饭记专用：格式化地址显示
    private fun formatLocationForFoodDiary36(address: String): String {
        // Same as formatLocationForLocationCheck23 but joins with the bullet U+2022, and its
        // default uses that bullet too.
        if (address.isEmpty()) return "深圳市•南山区"
        
        // 城市匹配
        val cityRegex = Regex("([^市•·,，]+市)")
        var city = cityRegex.find(address)?.groupValues?.get(1) ?: ""
        
        var district = ""
        if (city.isNotEmpty()) {
            val districtInCityRegex = Regex(Regex.escape(city) + "([^区•·,，]+区)")
            district = districtInCityRegex.find(address)?.groupValues?.get(1) ?: ""
        }
        if (district.isEmpty()) {
            val anyDistrictRegex = Regex("([^市区•·,，]+区)")
            val dMatch = anyDistrictRegex.find(address)?.groupValues?.get(1)
            if (dMatch != null) {
                district = if (city.isNotEmpty() && dMatch.contains(city)) dMatch.replace(city, "") else dMatch
            }
        }

        // 解析•结构
        if (address.contains("•") || address.contains("·")) {
            val parts = address.split(if (address.contains("•")) "•" else "·")
                .map { it.trim() }.filter { it.isNotEmpty() }
            if (city.isEmpty() && parts.isNotEmpty() && parts[0].endsWith("市")) {
                city = parts[0]
            }
            if (district.isEmpty() && parts.size >= 2) {
                val districtPart = parts[1]
                val cleanDistrictPart = if (city.isNotEmpty() && districtPart.contains(city)) districtPart.replace(city, "") else districtPart
                if (cleanDistrictPart.endsWith("区")) {
                    district = cleanDistrictPart
                }
            }
        }
        
        // 解析,结构
        if (address.contains(",") || address.contains("，")) {
            val parts = address.split(if (address.contains(",")) "," else "，")
                .map { it.trim() }.filter { it.isNotEmpty() }
            for ((idx, part) in parts.withIndex()) {
                when (idx) {
                    0 -> if (part.endsWith("市") && city.isEmpty()) city = part
                    1 -> if (part.endsWith("区") && district.isEmpty()) {
                        district = if (city.isNotEmpty() && part.contains(city)) part.replace(city, "") else part
                    }
                }
            }
        }

        // 最终组合
        return when {
            city.isNotEmpty() && district.isNotEmpty() -> {
                val finalDistrict = if (district.contains(city)) district.replace(city, "") else district
                city + "•" + finalDistrict  // 饭记使用不同的分隔符
            }
            city.isNotEmpty() -> city
            district.isNotEmpty() -> district
            else -> "深圳市•南山区"
        }
    }
    
    // 简短地址：市 + 区 + 街道/镇/乡，超过12个字符时截断
    private fun formatLocationForShortDisplay(address: String): String {
        // Concatenates city, district and street with no separators and caps the result at 12
        // characters plus an ellipsis. For example, A市B区C街道 is 6 characters and stays unchanged,
        // while a 15-character result becomes its first 12 characters plus the ellipsis.
        if (address.isEmpty()) return "未知位置"
        try {
            // 城市匹配
            var city = Regex("([^市•·,，]+市)").find(address)?.groupValues?.get(1) ?: ""
            
            var district = if (city.isNotEmpty()) {
                Regex(Regex.escape(city) + "([^区•·,，]+区)").find(address)?.groupValues?.get(1) ?: ""
            } else {
                ""
            }
            if (district.isEmpty()) {
                val dMatch = Regex("([^市区•·,，]+区)").find(address)?.groupValues?.get(1)
                if (dMatch != null) {
                    district = if (city.isNotEmpty() && dMatch.contains(city)) dMatch.replace(city, "") else dMatch
                }
            }

            // 街道/镇/乡匹配
            var street = ""
            // Unlike extractCityDistrictStreet, roads ending in 路 or 大道 do not count as streets
            // here.
            val sMatch = Regex("([^市•·,，]+(?:街道|镇|乡))").find(address)?.groupValues?.get(1)
            if (sMatch != null) {
                val withoutCity = if (city.isNotEmpty() && sMatch.contains(city)) sMatch.replace(city, "") else sMatch
                street = (if (district.isNotEmpty() && withoutCity.contains(district)) withoutCity.replace(district, "") else withoutCity).trim()
            }

            // 解析•结构
            if (address.contains("•") || address.contains("·")) {
                val parts = address.split(if (address.contains("•")) "•" else "·")
                    .map { it.trim() }.filter { it.isNotEmpty() }
                if (city.isEmpty() && parts.isNotEmpty() && parts[0].endsWith("市")) {
                    city = parts[0]
                }
                if (district.isEmpty() && parts.size >= 2) {
                    var districtPart = parts[1]
                    if (city.isNotEmpty() && districtPart.contains(city)) {
                        districtPart = districtPart.replace(city, "")
                    }
                    if (districtPart.endsWith("区")) {
                        district = districtPart
                    }
                }
                if (street.isEmpty() && parts.size >= 3) {
                    val s = parts[2]
                    var cleanS = if (city.isNotEmpty() && s.contains(city)) s.replace(city, "") else s
                    if (district.isNotEmpty() && cleanS.contains(district)) {
                        cleanS = cleanS.replace(district, "")
                    }
                    if (cleanS.contains("街道") || cleanS.contains("镇") || cleanS.contains("乡")) {
                        street = cleanS.trim()
                    }
                }
            }

            // 最终组合
            val builder = StringBuilder()
            if (city.isNotEmpty()) {
                builder.append(city)
            }
            if (district.isNotEmpty()) {
                builder.append(if (district.contains(city)) district.replace(city, "") else district)
            }
            if (street.isNotEmpty()) {
                val withoutCity = if (city.isNotEmpty() && street.contains(city)) street.replace(city, "") else street
                builder.append((if (district.isNotEmpty() && withoutCity.contains(district)) withoutCity.replace(district, "") else withoutCity).trim())
            }
            val formatted = builder.toString()
            // When nothing was found, the raw address is cut to 12 characters instead.
            if (formatted.isEmpty()) {
                val head = address.take(12)
                return if (address.length > 12) "$head..." else head
            }
            return if (formatted.length > 12) formatted.take(12) + "..." else formatted
        } catch (e: Exception) {
            LogUtils.e("WatermarkPhotoEdit", "格式化地址失败: ${e.message}")
            return if (address.length > 12) address.take(12) + "..." else address
        }
    }
    
    /**
     * 绘制图片水印
     */
    private fun drawImageWatermark(canvas: Canvas, bitmap: Bitmap, imageResId: Int) {
        // Scales a drawable resource to 90% of the photo width, keeping its aspect ratio, and
        // draws it 5% in from the left and bottom edges. For example, a 4000x3000 photo and a
        // 500x100 image give 3600x720, drawn at x 200 and y 3000 - 150 - 720 = 2130.
        try {
            val watermarkBitmap = BitmapFactory.decodeResource(resources, imageResId)
            // decodeResource returns null for a resource it cannot decode as a bitmap. Nothing is
            // drawn in that case.
            if (watermarkBitmap == null) {
                return
            }
            
            // 计算图片水印的尺寸（占图片宽度的90%）
            val targetWidth = (bitmap.width * 0.9f).toInt()
            val targetHeight = ((watermarkBitmap.height * targetWidth).toFloat() / watermarkBitmap.width).toInt()
            
            // 缩放图片水印
            val scaledWatermark = Bitmap.createScaledBitmap(watermarkBitmap, targetWidth, targetHeight, true)
            
            // 计算水印位置（左下角，距离左边和底部各5%）
            val x = bitmap.width * 0.05f
            val marginY = bitmap.height * 0.05f
            val y = bitmap.height - marginY - scaledWatermark.height
            
            // 绘制图片水印
            canvas.drawBitmap(scaledWatermark, x, y, null)
            
            // 清理资源
            if (scaledWatermark != watermarkBitmap) {
                // createScaledBitmap can return the source itself when the size is unchanged. The
                // check prevents recycling the same object twice.
                scaledWatermark.recycle()
            }
            watermarkBitmap.recycle()
            
            LogUtils.d("WatermarkPhotoEdit", "绘制图片水印成功: $imageResId")
            
        } catch (e: Exception) {
            LogUtils.e("WatermarkPhotoEdit", "绘制图片水印失败: ${e.message}")
            e.printStackTrace()
        }
    }
    
    /**
     * 绘制经典样式
     */
    private fun drawClassicStyle(canvas: Canvas, bitmap: Bitmap, locationName: String, detailAddress: String) {
        // Two left-aligned lines: a bold black name above grey detail text. Sizes scale with the
        // photo height, and both offsets are 5% of it. A 3000-px-high photo gets 135 px and 84 px
        // text, the detail baseline at 2850 and the name baseline 175.5 px above it.
        val startX = bitmap.height * 0.05f
        val endY = bitmap.height - bitmap.height * 0.05f
        
        val mainNamePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = bitmap.height * 0.045f
            typeface = Typeface.DEFAULT_BOLD
        }
        val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#666666")
            textSize = bitmap.height * 0.028f
            typeface = Typeface.DEFAULT
        }
        
        canvas.drawText(locationName, startX, endY - mainNamePaint.textSize * 1.3f, mainNamePaint)
        canvas.drawText(detailAddress, startX, endY, detailPaint)
    }


    /**
     * Light text on a half-transparent black rounded rectangle. The box is as wide as the longer
     * of the two lines.
     */
    private fun drawModernStyle(canvas: Canvas, bitmap: Bitmap, locationName: String, detailAddress: String) {
        val leftMargin = bitmap.height * 0.05f
        val bottomMargin = bitmap.height * 0.05f
        val padding = bitmap.height * 0.02f
        
        val mainNamePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = bitmap.height * 0.045f
            typeface = Typeface.DEFAULT_BOLD
        }
        
        val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#E0E0E0")
            textSize = bitmap.height * 0.028f
            typeface = Typeface.DEFAULT
        }
        
        val lineSpacing = mainNamePaint.textSize * 1.3f
        val maxTextWidth = maxOf(
            mainNamePaint.measureText(locationName),
            detailPaint.measureText(detailAddress)
        )
        
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#80000000")
        }
        
        // For a 3000-px-high photo: margin 150, padding 60, line spacing 175.5. The box therefore
        // spans from y 2439 to 2910 and from x 90 to 210 plus the wider text's width.
        val bgRect = RectF(
            leftMargin - padding,
            bitmap.height - bottomMargin - lineSpacing * 2 - padding,
            leftMargin + maxTextWidth + padding,
            bitmap.height - bottomMargin + padding
        )
        // The box is drawn before the text so the text sits on top. The corner radius is a fixed 8
        // px whatever the photo size.
        canvas.drawRoundRect(bgRect, 8f, 8f, bgPaint)
        
        val detailY = bitmap.height - bottomMargin
        val mainNameY = detailY - lineSpacing
        
        canvas.drawText(locationName, leftMargin, mainNameY, mainNamePaint)
        canvas.drawText(detailAddress, leftMargin, detailY, detailPaint)
    }
    
    /**
     * Smaller grey text with no background and a tighter 1.2x line spacing. At a height of 3000
     * the text sizes are 105 px and 66 px.
     */
    private fun drawMinimalStyle(canvas: Canvas, bitmap: Bitmap, locationName: String, detailAddress: String) {
        val leftMargin = bitmap.height * 0.05f
        val bottomMargin = bitmap.height * 0.05f
        
        val mainNamePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#999999")
            textSize = bitmap.height * 0.035f
            typeface = Typeface.DEFAULT
        }
        
        val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#CCCCCC")
            textSize = bitmap.height * 0.022f
            typeface = Typeface.DEFAULT
        }
        
        val lineSpacing = mainNamePaint.textSize * 1.2f
        
        val detailY = bitmap.height - bottomMargin
        val mainNameY = detailY - lineSpacing
        
        canvas.drawText(locationName, leftMargin, mainNameY, mainNamePaint)
        canvas.drawText(detailAddress, leftMargin, detailY, detailPaint)
    }
    
    /**
     * Like the modern style but with larger bold text, 165 px and 96 px at a height of 3000, and a
     * darker box.
     */
    private fun drawBoldStyle(canvas: Canvas, bitmap: Bitmap, locationName: String, detailAddress: String) {
        val leftMargin = bitmap.height * 0.05f
        val bottomMargin = bitmap.height * 0.05f
        val padding = bitmap.height * 0.02f
        
        val mainNamePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = bitmap.height * 0.055f
            typeface = Typeface.DEFAULT_BOLD
        }
        
        val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#E0E0E0")
            textSize = bitmap.height * 0.032f
            typeface = Typeface.DEFAULT_BOLD
        }
        
        val lineSpacing = mainNamePaint.textSize * 1.3f
        val maxTextWidth = maxOf(
            mainNamePaint.measureText(locationName),
            detailPaint.measureText(detailAddress)
        )
        
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#CC000000")
        }
        
        val bgRect = RectF(
            leftMargin - padding,
            bitmap.height - bottomMargin - lineSpacing * 2 - padding,
            leftMargin + maxTextWidth + padding,
            bitmap.height - bottomMargin + padding
        )
        canvas.drawRoundRect(bgRect, 8f, 8f, bgPaint)
        
        val detailY = bitmap.height - bottomMargin
        val mainNameY = detailY - lineSpacing
        
        canvas.drawText(locationName, leftMargin, mainNameY, mainNamePaint)
        canvas.drawText(detailAddress, leftMargin, detailY, detailPaint)
    }
    
    /**
     * Centres each line horizontally, with black and grey normal-weight text.
     */
    private fun drawElegantStyle(canvas: Canvas, bitmap: Bitmap, locationName: String, detailAddress: String) {
        val centerX = bitmap.width / 2f
        val bottomMargin = bitmap.height * 0.05f
        
        val mainNamePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = bitmap.height * 0.04f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        }
        
        val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#666666")
            textSize = bitmap.height * 0.025f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        }
        
        val lineSpacing = mainNamePaint.textSize * 1.3f
        
        val detailY = bitmap.height - bottomMargin
        val mainNameY = detailY - lineSpacing
        
        // x equals half the photo width minus half the measured text width. For example, a
        // 4000-px-wide photo and a 600-px-wide name start at 1700.
        val mainNameX = centerX - mainNamePaint.measureText(locationName) / 2f
        canvas.drawText(locationName, mainNameX, mainNameY, mainNamePaint)
        
        val detailX = centerX - detailPaint.measureText(detailAddress) / 2f
        canvas.drawText(detailAddress, detailX, detailY, detailPaint)
    }
    
    /**
     * Blue bold name with red detail text, left-aligned and with no background.
     */
    private fun drawCasualStyle(canvas: Canvas, bitmap: Bitmap, locationName: String, detailAddress: String) {
        val leftMargin = bitmap.height * 0.05f
        val bottomMargin = bitmap.height * 0.05f
        
        val mainNamePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#007AFF")
            textSize = bitmap.height * 0.045f
            typeface = Typeface.DEFAULT_BOLD
        }
        
        val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FF6B6B")
            textSize = bitmap.height * 0.028f
            typeface = Typeface.DEFAULT
        }
        
        val lineSpacing = mainNamePaint.textSize * 1.3f
        
        val detailY = bitmap.height - bottomMargin
        val mainNameY = detailY - lineSpacing
        
        canvas.drawText(locationName, leftMargin, mainNameY, mainNamePaint)
        canvas.drawText(detailAddress, leftMargin, detailY, detailPaint)
    }
    
    /**
     * Bold black and grey text at 6.5% and 4% of the height, which is 195 px and 120 px at 3000.
     */
    private fun drawLargeFontStyle(canvas: Canvas, bitmap: Bitmap, locationName: String, detailAddress: String) {
        val leftMargin = bitmap.height * 0.05f
        val bottomMargin = bitmap.height * 0.05f
        
        val mainNamePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = bitmap.height * 0.065f
            typeface = Typeface.DEFAULT_BOLD
        }
        
        val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#666666")
            textSize = bitmap.height * 0.04f
            typeface = Typeface.DEFAULT_BOLD
        }
        
        val lineSpacing = mainNamePaint.textSize * 1.3f
        
        val detailY = bitmap.height - bottomMargin
        val mainNameY = detailY - lineSpacing
        
        canvas.drawText(locationName, leftMargin, mainNameY, mainNamePaint)
        canvas.drawText(detailAddress, leftMargin, detailY, detailPaint)
    }
    
    /**
     * Grey text at 3% and 2% of the height, which is 90 px and 60 px at 3000.
     */
    private fun drawSmallFontStyle(canvas: Canvas, bitmap: Bitmap, locationName: String, detailAddress: String) {
        val leftMargin = bitmap.height * 0.05f
        val bottomMargin = bitmap.height * 0.05f
        
        val mainNamePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#666666")
            textSize = bitmap.height * 0.03f
            typeface = Typeface.DEFAULT
        }
        
        val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#999999")
            textSize = bitmap.height * 0.02f
            typeface = Typeface.DEFAULT
        }
        
        val lineSpacing = mainNamePaint.textSize * 1.3f
        
        val detailY = bitmap.height - bottomMargin
        val mainNameY = detailY - lineSpacing
        
        canvas.drawText(locationName, leftMargin, mainNameY, mainNamePaint)
        canvas.drawText(detailAddress, leftMargin, detailY, detailPaint)
    }
    
    /**
     * Red name with lighter red detail; same layout as the classic sizes.
     */
    private fun drawRedColorStyle(canvas: Canvas, bitmap: Bitmap, locationName: String, detailAddress: String) {
        val leftMargin = bitmap.height * 0.05f
        val bottomMargin = bitmap.height * 0.05f
        
        val mainNamePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FF3B30")
            textSize = bitmap.height * 0.045f
            typeface = Typeface.DEFAULT_BOLD
        }
        
        val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FF6B6B")
            textSize = bitmap.height * 0.028f
            typeface = Typeface.DEFAULT
        }
        
        val lineSpacing = mainNamePaint.textSize * 1.3f
        
        val detailY = bitmap.height - bottomMargin
        val mainNameY = detailY - lineSpacing
        
        canvas.drawText(locationName, leftMargin, mainNameY, mainNamePaint)
        canvas.drawText(detailAddress, leftMargin, detailY, detailPaint)
    }
    
    /**
     * Blue name with light blue detail; same layout.
     */
    private fun drawBlueColorStyle(canvas: Canvas, bitmap: Bitmap, locationName: String, detailAddress: String) {
        val leftMargin = bitmap.height * 0.05f
        val bottomMargin = bitmap.height * 0.05f
        
        val mainNamePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#007AFF")
            textSize = bitmap.height * 0.045f
            typeface = Typeface.DEFAULT_BOLD
        }
        
        val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#5AC8FA")
            textSize = bitmap.height * 0.028f
            typeface = Typeface.DEFAULT
        }
        
        val lineSpacing = mainNamePaint.textSize * 1.3f
        
        val detailY = bitmap.height - bottomMargin
        val mainNameY = detailY - lineSpacing
        
        canvas.drawText(locationName, leftMargin, mainNameY, mainNamePaint)
        canvas.drawText(detailAddress, leftMargin, detailY, detailPaint)
    }
    
    /**
     * Green name with light green detail; same layout.
     */
    private fun drawGreenColorStyle(canvas: Canvas, bitmap: Bitmap, locationName: String, detailAddress: String) {
        val leftMargin = bitmap.height * 0.05f
        val bottomMargin = bitmap.height * 0.05f
        
        val mainNamePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#34C759")
            textSize = bitmap.height * 0.045f
            typeface = Typeface.DEFAULT_BOLD
        }
        
        val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#66D9A3")
            textSize = bitmap.height * 0.028f
            typeface = Typeface.DEFAULT
        }
        
        val lineSpacing = mainNamePaint.textSize * 1.3f
        
        val detailY = bitmap.height - bottomMargin
        val mainNameY = detailY - lineSpacing
        
        canvas.drawText(locationName, leftMargin, mainNameY, mainNamePaint)
        canvas.drawText(detailAddress, leftMargin, detailY, detailPaint)
    }
    
    /**
     * Each line gets a horizontal gradient from its left margin to the end of its measured text,
     * so every line shows the full colour range whatever its length. CLAMP holds the end colours
     * beyond that span.
     */
    private fun drawGradientBlueStyle(canvas: Canvas, bitmap: Bitmap, locationName: String, detailAddress: String) {
        val leftMargin = bitmap.height * 0.05f
        val bottomMargin = bitmap.height * 0.05f
        
        val mainNamePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = bitmap.height * 0.045f
            typeface = Typeface.DEFAULT_BOLD
        }
        
        val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = bitmap.height * 0.028f
            typeface = Typeface.DEFAULT
        }
        
        val lineSpacing = mainNamePaint.textSize * 1.3f
        
        val detailY = bitmap.height - bottomMargin
        val mainNameY = detailY - lineSpacing
        
        // Must come after mainNameY is computed, because the gradient runs along that baseline.
        mainNamePaint.shader = LinearGradient(
            leftMargin, mainNameY,
            leftMargin + mainNamePaint.measureText(locationName), mainNameY,
            Color.parseColor("#007AFF"), Color.parseColor("#AF52DE"),
            Shader.TileMode.CLAMP
        )
        
        detailPaint.shader = LinearGradient(
            leftMargin, detailY,
            leftMargin + detailPaint.measureText(detailAddress), detailY,
            Color.parseColor("#5AC8FA"), Color.parseColor("#FF2D92"),
            Shader.TileMode.CLAMP
        )
        
        canvas.drawText(locationName, leftMargin, mainNameY, mainNamePaint)
        canvas.drawText(detailAddress, leftMargin, detailY, detailPaint)
    }
    
    /**
     * Orange-to-red and yellow-to-pink gradients; otherwise the same as the blue gradient style.
     */
    private fun drawGradientOrangeStyle(canvas: Canvas, bitmap: Bitmap, locationName: String, detailAddress: String) {
        val leftMargin = bitmap.height * 0.05f
        val bottomMargin = bitmap.height * 0.05f
        
        val mainNamePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = bitmap.height * 0.045f
            typeface = Typeface.DEFAULT_BOLD
        }
        
        val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = bitmap.height * 0.028f
            typeface = Typeface.DEFAULT
        }
        
        val lineSpacing = mainNamePaint.textSize * 1.3f
        
        val detailY = bitmap.height - bottomMargin
        val mainNameY = detailY - lineSpacing
        
        mainNamePaint.shader = LinearGradient(
            leftMargin, mainNameY,
            leftMargin + mainNamePaint.measureText(locationName), mainNameY,
            Color.parseColor("#FF9500"), Color.parseColor("#FF3B30"),
            Shader.TileMode.CLAMP
        )
        
        detailPaint.shader = LinearGradient(
            leftMargin, detailY,
            leftMargin + detailPaint.measureText(detailAddress), detailY,
            Color.parseColor("#FFCC00"), Color.parseColor("#FF6B6B"),
            Shader.TileMode.CLAMP
        )
        
        canvas.drawText(locationName, leftMargin, mainNameY, mainNamePaint)
        canvas.drawText(detailAddress, leftMargin, detailY, detailPaint)
    }
    
    /**
     * Purple-to-pink gradients; otherwise the same as the blue gradient style.
     */
    private fun drawGradientPurpleStyle(canvas: Canvas, bitmap: Bitmap, locationName: String, detailAddress: String) {
        val leftMargin = bitmap.height * 0.05f
        val bottomMargin = bitmap.height * 0.05f
        
        val mainNamePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = bitmap.height * 0.045f
            typeface = Typeface.DEFAULT_BOLD
        }
        
        val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = bitmap.height * 0.028f
            typeface = Typeface.DEFAULT
        }
        
        val lineSpacing = mainNamePaint.textSize * 1.3f
        
        val detailY = bitmap.height - bottomMargin
        val mainNameY = detailY - lineSpacing
        
        mainNamePaint.shader = LinearGradient(
            leftMargin, mainNameY,
            leftMargin + mainNamePaint.measureText(locationName), mainNameY,
            Color.parseColor("#AF52DE"), Color.parseColor("#FF2D92"),
            Shader.TileMode.CLAMP
        )
        
        detailPaint.shader = LinearGradient(
            leftMargin, detailY,
            leftMargin + detailPaint.measureText(detailAddress), detailY,
            Color.parseColor("#C77DFF"), Color.parseColor("#FF9FAA"),
            Shader.TileMode.CLAMP
        )
        
        canvas.drawText(locationName, leftMargin, mainNameY, mainNamePaint)
        canvas.drawText(detailAddress, leftMargin, detailY, detailPaint)
    }
    
    /**
     * White text with a black stroke. The stroke width scales with height: 9 px for the name and 6
     * px for the detail at a height of 3000.
     */
    private fun drawWhiteOutlineStyle(canvas: Canvas, bitmap: Bitmap, locationName: String, detailAddress: String) {
        val leftMargin = bitmap.height * 0.05f
        val bottomMargin = bitmap.height * 0.05f
        
        val mainNamePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = bitmap.height * 0.045f
            typeface = Typeface.DEFAULT_BOLD
            style = Paint.Style.FILL
        }
        
        val mainNameOutlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = bitmap.height * 0.045f
            typeface = Typeface.DEFAULT_BOLD
            style = Paint.Style.STROKE
            strokeWidth = bitmap.height * 0.003f
        }
        
        val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = bitmap.height * 0.028f
            typeface = Typeface.DEFAULT
            style = Paint.Style.FILL
        }
        
        val detailOutlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = bitmap.height * 0.028f
            typeface = Typeface.DEFAULT
            style = Paint.Style.STROKE
            strokeWidth = bitmap.height * 0.002f
        }
        
        val lineSpacing = mainNamePaint.textSize * 1.3f
        
        val detailY = bitmap.height - bottomMargin
        val mainNameY = detailY - lineSpacing
        
        // The stroke is drawn first and the fill on top. The fill covers the inner half of the
        // stroke, leaving a rim half the stroke width wide.
        canvas.drawText(locationName, leftMargin, mainNameY, mainNameOutlinePaint)
        canvas.drawText(locationName, leftMargin, mainNameY, mainNamePaint)
        
        canvas.drawText(detailAddress, leftMargin, detailY, detailOutlinePaint)
        canvas.drawText(detailAddress, leftMargin, detailY, detailPaint)
    }
    
    /**
     * The inverse of the white outline style: black fill over a white stroke.
     */
    private fun drawBlackOutlineStyle(canvas: Canvas, bitmap: Bitmap, locationName: String, detailAddress: String) {
        val leftMargin = bitmap.height * 0.05f
        val bottomMargin = bitmap.height * 0.05f
        
        val mainNamePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = bitmap.height * 0.045f
            typeface = Typeface.DEFAULT_BOLD
            style = Paint.Style.FILL
        }
        
        val mainNameOutlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = bitmap.height * 0.045f
            typeface = Typeface.DEFAULT_BOLD
            style = Paint.Style.STROKE
            strokeWidth = bitmap.height * 0.003f
        }
        
        val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = bitmap.height * 0.028f
            typeface = Typeface.DEFAULT
            style = Paint.Style.FILL
        }
        
        val detailOutlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = bitmap.height * 0.028f
            typeface = Typeface.DEFAULT
            style = Paint.Style.STROKE
            strokeWidth = bitmap.height * 0.002f
        }
        
        val lineSpacing = mainNamePaint.textSize * 1.3f
        
        val detailY = bitmap.height - bottomMargin
        val mainNameY = detailY - lineSpacing
        
        canvas.drawText(locationName, leftMargin, mainNameY, mainNameOutlinePaint)
        canvas.drawText(locationName, leftMargin, mainNameY, mainNamePaint)
        
        canvas.drawText(detailAddress, leftMargin, detailY, detailOutlinePaint)
        canvas.drawText(detailAddress, leftMargin, detailY, detailPaint)
    }
    
    /**
     * The shadow blur and offset scale with the height. At 3000 px the name gets a 24 px blur and
     * a 9 px offset, and the detail an 18 px blur and a 6 px offset.
     */
    private fun drawShadowStyle(canvas: Canvas, bitmap: Bitmap, locationName: String, detailAddress: String) {
        val leftMargin = bitmap.height * 0.05f
        val bottomMargin = bitmap.height * 0.05f
        
        val mainNamePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = bitmap.height * 0.045f
            typeface = Typeface.DEFAULT_BOLD
            setShadowLayer(
                bitmap.height * 0.008f,
                bitmap.height * 0.003f,
                bitmap.height * 0.003f,
                Color.parseColor("#80000000")
            )
        }
        
        val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#E0E0E0")
            textSize = bitmap.height * 0.028f
            typeface = Typeface.DEFAULT
            setShadowLayer(
                bitmap.height * 0.006f,
                bitmap.height * 0.002f,
                bitmap.height * 0.002f,
                Color.parseColor("#80000000")
            )
        }
        
        val lineSpacing = mainNamePaint.textSize * 1.3f
        
        val detailY = bitmap.height - bottomMargin
        val mainNameY = detailY - lineSpacing
        
        canvas.drawText(locationName, leftMargin, mainNameY, mainNamePaint)
        canvas.drawText(detailAddress, leftMargin, detailY, detailPaint)
    }
    
    // Splits an address at "·" into a location name and the full address.
    private fun parseAddress(address: String): Pair<String, String> {
        // An empty input returns a fixed sample pair.
        if (address.isEmpty()) {
            return Pair("示例广场A座", "示例市·示例集团·示例广场A座")
        }
        
        if (address.contains("·")) {
            val parts = address.split("·")
            return when {
                // Three or more pieces: everything after the first is joined with no separator, so
                // A·B·C gives the name BC with the full text. Two pieces give the trimmed second
                // piece. Text without the middle dot is returned as both values.
                parts.size >= 3 -> {
                    val locationName = parts.drop(1).joinToString("")
                    Pair(locationName, address)
                }
                parts.size == 2 -> {
                    Pair(parts[1].trim(), address)
                }
                else -> {
                    Pair(parts[0].trim(), address)
                }
            }
        }
        return Pair(address, address)
    }
    
    private fun toggleWatermarkPanel() {
        // Switches based on the panel's current visibility, so it stays correct however the panel
        // was last opened or closed.
        if (binding.watermarkPanel.visibility == View.VISIBLE) {
            hideWatermarkPanel()
        } else {
            showWatermarkPanel()
        }
    }
    
    private fun showWatermarkPanel() {
        binding.watermarkPanel.visibility = View.VISIBLE
        binding.bottomBar.visibility = View.GONE
        // btnWatermark's selected state mirrors whether the panel is open.
        binding.btnWatermark.isSelected = true
    }
    
    private fun hideWatermarkPanel() {
        binding.watermarkPanel.visibility = View.GONE
        binding.bottomBar.visibility = View.VISIBLE
        binding.btnWatermark.isSelected = false
    }
    
    /**
     * 保存照片到相册
     */
    private fun savePhoto() {
        // Uses the rendered bitmap first and falls back to the plain photo.
        val bitmap = editedPhotoBitmap ?: currentPhotoBitmap
        if (bitmap == null) {
            ToastUtil.show(this@WWAWatermarkPhotoEditActivity, "照片数据为空")
            return
        }
        
        try {
            // A millisecond timestamp makes names distinct for saves made at least a millisecond
            // apart.
            val fileName = "watermark_${System.currentTimeMillis()}.jpg"
            val contentValues = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                // From Android 10 places the image under DCIM/WatermarkCamera in shared storage, so
                // it shows in the gallery without writing to a file path directly.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/WatermarkCamera")
                }
            }
            
            // insert returns null when the provider does not create the row, which ends in the
            // failure toast below.
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            
            if (uri != null) {
                // openOutputStream can return null, which the elvis turns into a failure toast.
                // use closes the stream even if compress throws.
                contentResolver.openOutputStream(uri)?.use { outputStream ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream)
                    // The toast and the recent-list update run inside the stream block, so they
                    // happen only when a stream was opened.
                    ToastUtil.show(this@WWAWatermarkPhotoEditActivity, "照片已保存")
                    LogUtils.d("WatermarkPhotoEdit", "照片已保存到相册: $fileName")
                    
                    // 获取当前水印标签，如果有则记录最近使用
                    val currentLabel = currentWatermarkTemplate?.label ?: ""
                    if (currentLabel.isNotEmpty()) {
                        // Only templates that were actually saved enter the recent list.
                        saveWatermarkToRecent(currentLabel)
                    }
                } ?: ToastUtil.show(this@WWAWatermarkPhotoEditActivity, "保存照片失败")
            } else {
                ToastUtil.show(this@WWAWatermarkPhotoEditActivity, "保存照片失败")
            }
        } catch (e: Exception) {
            LogUtils.e("WatermarkPhotoEdit", "保存照片失败: ${e.message}")
            e.printStackTrace()
            ToastUtil.show(this@WWAWatermarkPhotoEditActivity, "保存照片失败")
        }
    }
    
    /**
     * 分享照片
     */
    private fun sharePhoto() {
        // Same bitmap choice as savePhoto.
        val bitmap = editedPhotoBitmap ?: currentPhotoBitmap
        if (bitmap == null) {
            ToastUtil.show(this@WWAWatermarkPhotoEditActivity, "照片数据为空")
            return
        }
        
        try {
            // 先保存到临时目录
            val tempFile = File(cacheDir, "share_${System.currentTimeMillis()}.jpg")
            // Writes a new cache file for each share. FileProvider needs a real file under a path
            // it is configured to expose.
            tempFile.outputStream().use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream)
            }
            
            // 使用 FileProvider 获取 URI
            val uri = FileProvider.getUriForFile(
                this@WWAWatermarkPhotoEditActivity,
                "${packageName}.fileprovider",
                tempFile
            )
            
            // getUriForFile above throws IllegalArgumentException when the
            // package-name-plus-fileprovider authority or the cache path is not configured, which
            // ends in the catch. The read-grant flag lets the receiving app open the content URI.
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "image/jpeg"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            
            // createChooser shows the app picker every time rather than a remembered default.
            startActivity(Intent.createChooser(shareIntent, "分享照片"))
        } catch (e: Exception) {
            LogUtils.e("WatermarkPhotoEdit", "分享照片失败: ${e.message}")
            e.printStackTrace()
            ToastUtil.show(this@WWAWatermarkPhotoEditActivity, "分享照片失败")
        }
    }
    
    private fun selectLocation() {
    }
    
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles only a successful result for REQUEST_CODE_LOCATION, reading the location_name
        // and location_address extras.
        if (requestCode == REQUEST_CODE_LOCATION && resultCode == RESULT_OK) {
            val locationName = data?.getStringExtra("location_name") ?: ""
            val locationAddress = data?.getStringExtra("location_address") ?: ""
            
            // An empty name ignores the result. An empty address makes the name serve as both
            // address fields.
            if (locationName.isNotEmpty()) {
                watermarkLocationName = locationName
                watermarkDetailAddress = if (locationAddress.isNotEmpty()) locationAddress else locationName
                watermarkAddress = if (locationAddress.isNotEmpty()) locationAddress else locationName
                // Clearing the template means the next render shows the photo with no overlay
                // until a template is chosen again.
                currentWatermarkTemplate = null
                renderPhoto()
                LogUtils.d("WatermarkPhotoEdit", "位置已更新: 名称=$watermarkLocationName, 地址=$watermarkDetailAddress")
            }
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Both bitmaps are recycled here, so nothing may draw them after this point.
        currentPhotoBitmap?.recycle()
        editedPhotoBitmap?.recycle()
    }
    
    override fun initData() {
    }
    
    override fun initListener() {
    }
    
    /**
     * 水印数据类
     */
    private data class WatermarkData(
        val time: String,
        val date: String,
        val locationName: String,
        val detailAddress: String,
        val weather: String
    )
}
