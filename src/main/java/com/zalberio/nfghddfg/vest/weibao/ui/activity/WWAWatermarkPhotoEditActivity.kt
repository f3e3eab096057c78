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

class WWAWatermarkPhotoEditActivity : BaseActivity<ActivityWatermarkPhotoEditBinding>() {

    companion object {
        /**
         * Callers must put extras under these exact keys, or the values read back as empty
         * strings.
         */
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
    }

    private var originalPhotoPath: String = ""
    private var watermarkTime: String = ""
    private var watermarkDate: String = ""
    private var watermarkAddress: String = ""
    private var watermarkLocationName: String = ""
    private var watermarkDetailAddress: String = ""
    private var watermarkWeather: String = ""

    private var currentWatermarkTemplate: WatermarkAdapter.WatermarkItem? = null
    private var currentPhotoBitmap: Bitmap? = null
    private var editedPhotoBitmap: Bitmap? = null

    private lateinit var watermarkAdapter: WatermarkAdapter
    private val publicRepository = PublicRepository()

    // 敏感词检测相关变量
    private val sensitiveWordCheckHandler = Handler(Looper.getMainLooper())
    private var sensitiveWordCheckRunnable: Runnable? = null

    /**
     * Keys are template labels, and lookups must match them exactly. Repeated display names stay
     * distinct through their trailing number, for example "考勤打卡4" and "考勤打卡8". A repeated key
     * would silently keep only the last layout.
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

    override fun initView() {
        LogUtils.d(TAG, "初始化照片编辑界面")

        // handleIntent runs before setupWatermarkPanel, so a template named in the intent is
        // applied while watermarkAdapter is still unassigned. Any code reached from that path that
        // reads the lateinit adapter would throw.
        handleIntent()
        setupClickListeners()
        setupWatermarkPanel()
        loadPhoto()
    }

    private fun handleIntent() {
        // Every missing extra becomes an empty string, so none of these fields is ever null.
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

        // An empty or absent label skips template selection entirely.
        if (watermarkLabel.isNotEmpty()) {
            applyWatermarkTemplateByLabel(watermarkLabel)
        }
    }

    /**
     * 根据标签名称应用水印模板
     */
    private fun applyWatermarkTemplateByLabel(label: String) {
        // find returns the first item with a matching label. An unknown label only logs a warning,
        // and no template is applied.
        val template = getAllWatermarks().find { it.label == label }
        if (template != null) {
            // The label, style and image come from the template, while time, date and address come
            // from the intent. Those fields are already assigned because handleIntent sets them
            // before it calls this method.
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
        val watermarks = mutableListOf<WatermarkAdapter.WatermarkItem>()
        watermarks.addAll(getAllWatermarksWithoutRecent())
        watermarks.addAll(getRecentWatermarks())
        // distinctBy keeps the first item for each label. The full list is added before the recent
        // list, so a label found in both resolves to the full-list entry.
        return watermarks.distinctBy { it.label }
    }

    private fun setupClickListeners() {
        ClickUtils.setOnClickListener(binding.btnCloseContainer) {
            finish()
        }

        ClickUtils.setOnClickListener(binding.btnLocationContainer) {
            selectLocation()
        }

        ClickUtils.setOnClickListener(binding.btnSaveContainer) {
            savePhoto()
        }

        ClickUtils.setOnClickListener(binding.btnShareContainer) {
            sharePhoto()
        }

        ClickUtils.setOnClickListener(binding.btnWatermarkContainer) {
            toggleWatermarkPanel()
        }
    }

    private fun setupWatermarkPanel() {
        ClickUtils.setOnClickListener(binding.tabWatermarkRecent) {
            // Tab indices are 0 recent, 1 work, 2 general and 3 life.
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

        // The watermark grid shows three templates per row.
        val layoutManager = GridLayoutManager(this, 3)
        binding.rvWatermarks.layoutManager = layoutManager

        // The adapter reports the chosen item and its position, and the item is applied as-is.
        watermarkAdapter = WatermarkAdapter { item, position ->
            LogUtils.d(TAG, "选中水印模板: ${item.label}, position: $position")
            applyWatermarkTemplate(item)
        }

        binding.rvWatermarks.adapter = watermarkAdapter

        setupWatermarkData()
    }
}
