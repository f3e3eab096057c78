/*
 * Sends analytics events through MobclickAgent, each with a string-to-string property map built in
 * two layers. Every public track method first gathers its own non-empty arguments into a custom
 * map. mergeProperties then lays that map over the common set from buildCommonProperties (VIP
 * flag, new-user flag, natural-traffic flag and three fixed identifiers), and the result goes to
 * MobclickAgent.onEvent, followed by a LogUtils line. The new-user flag reads the same
 * "has_launched_before" preference that markAppLaunched writes, so the order of those calls
 * decides what is_new reports.
 */
package com.zalberio.nfghddfg.utils

import android.content.Context
import com.umeng.analytics.MobclickAgent

/**
 * 友盟事件统计工具类
 * 提供统一的事件打点接口，方便数据收集和分析
 */
object UmengEventTracker {

    /**
     * Used only as the log tag for the LogUtils.d calls below.
     */
    private const val TAG = "UmengEventTracker"

    // 应用标识
    private const val KEY_APPCODE = "appcode"        // 应用标识
    private const val KEY_CHANNEL = "channel"        // 渠道
    private const val KEY_APKCODE = "apkcode"        // 应用版本

    // 通用可选属性
    private const val KEY_IS_VIP = "is_vip"          // 是否VIP会员
    private const val KEY_IS_NEW = "is_new"          // 是否新用户
    private const val KEY_IS_NATURE = "is_nature"    // 是否自然量

    // 事件标识
    const val EVENT_APP_START = "app_start"          // 应用启动
    const val EVENT_HOME_PAGE = "home_page"          // 首页展现
    const val EVENT_TAB_CLICK = "tab_click"          // Tab点击
    const val EVENT_VIDEO_CLICK = "video_click"      // 视频点击
    const val EVENT_PHOTO_CLICK = "photo_click"      // 图库点击
    const val EVENT_MORE_CLICK = "more_click"        // 更多点击
    const val EVENT_GALLERY_CLICK = "gallery_click"  // 全屏预览点击
    const val EVENT_PROCESS_PAGE = "process_page"    // 继续编辑页展示
    const val EVENT_PROCESS_CLICK = "process_click"  // 继续编辑页点击
    const val EVENT_PAY = "pay"                      // 支付

    private const val KEY_EVENTAREACODE = "eventareacode"  // 事件区域标识

    // 值
    private const val VALUE_YES = "yes"
    private const val VALUE_NO = "no"

    /**
     * 构建通用属性(内部使用)
     * 包含：默认参数和可选参数（vip状态、用户类型、自然量）
     */
    private fun buildCommonProperties(context: Context?): HashMap<String, String> {
        // A fresh map is built on every call, so no state carries over between events and the
        // flags reflect the moment each event is sent.
        val properties = HashMap<String, String>()

        // 1. 是否VIP会员
        val isVip = context?.let { UserInfoManager.getInstance().isActiveMember } ?: false
        // The context only acts as a null gate here; the membership state itself comes from the
        // UserInfoManager singleton. A null context yields "no" whatever the membership, but every
        // public method in this object passes a non-null Context.
        properties[KEY_IS_VIP] = if (isVip) VALUE_YES else VALUE_NO

        // 2. 是否新用户（从SharedPreferences判断，是否首次启动）
        val isNew = context?.let {
            // Same key that markAppLaunched writes; the false default means a device with no
            // stored flag counts as never launched, so the user is treated as new.
            val hasLaunched = SharedPreferencesManager.getInstance().getBoolean("has_launched_before", false)
            // Inverted: is_new is yes only until markAppLaunched stores true, and no on every
            // event after that.
            !hasLaunched
        } ?: false
        // As with the VIP flag, a null context gives "no" here rather than treating the user as
        // new.
        properties[KEY_IS_NEW] = if (isNew) VALUE_YES else VALUE_NO

        // 3. 是否自然量（固定为yes）
        properties[KEY_IS_NATURE] = VALUE_YES

        // 4. 应用标识
        if ("1018".isNotEmpty()) {
            // The three identifier entries take fixed literal values, so every event from this
            // build carries the same appcode, channel and apkcode. With the three flags, the
            // returned map always has six entries.
            properties[KEY_APPCODE] = "1018"
        }

        // 5. 渠道
        if ("xiaomi".isNotEmpty()) {
            properties[KEY_CHANNEL] = "xiaomi"
        }

        // 6. 应用版本
        if ("1010".isNotEmpty()) {
            properties[KEY_APKCODE] = "1010"
        }

        return properties
    }

    /**
     * Merge order sets precedence: common entries go in first and custom entries then overwrite
     * any key with the same name, so a custom "is_vip" of "x" would be sent as is_vip=x. Custom
     * entries with empty values are skipped, which keeps the common value for that key. A null
     * customProperties yields only the common set.
     */
    private fun mergeProperties(
        context: Context?,
        customProperties: Map<String, String>?
    ): HashMap<String, String> {
        val commonProperties = buildCommonProperties(context)
        val properties = HashMap<String, String>()
        properties.putAll(commonProperties)
        customProperties?.forEach { (key, value) ->
            if (value.isNotEmpty()) {
                properties[key] = value
            }
        }
        return properties
    }

    /**
     * 1. 应用启动
     * @param startPage 起始页
     */
    fun trackAppStart(context: Context, startPage: String) {
        val customProperties = mutableMapOf<String, String>()
        // An empty startPage leaves start_page out, so the event carries only the six common
        // entries.
        if (startPage.isNotEmpty()) customProperties["start_page"] = startPage

        // The merged map is rebuilt on each call, so a change in membership or launch state shows
        // up in the very next event.
        MobclickAgent.onEvent(context, EVENT_APP_START, mergeProperties(context, customProperties))
        // The log prints the raw argument, so an empty startPage still appears here even though
        // the event omitted it.
        LogUtils.d(TAG, "追踪事件: $EVENT_APP_START, start_page=$startPage")
    }

    /**
     * 2. 首页展现
     * @param startVideo 是否自动播放，默认 show
     */
    @JvmOverloads
    fun trackHomePage(context: Context, startVideo: String = "show") {
        val customProperties = mutableMapOf<String, String>()
        // @JvmOverloads lets Java callers omit startVideo and get "show"; passing an empty string
        // drops start_video entirely.
        if (startVideo.isNotEmpty()) customProperties["start_video"] = startVideo

        MobclickAgent.onEvent(context, EVENT_HOME_PAGE, mergeProperties(context, customProperties))
        LogUtils.d(TAG, "追踪事件: $EVENT_HOME_PAGE, start_video=$startVideo")
    }

    /**
     * 3. Tab点击
     * @param tabType tab名称
     */
    fun trackTabClick(context: Context, tabType: String) {
        val customProperties = mutableMapOf<String, String>()
        if (tabType.isNotEmpty()) customProperties["tab_type"] = tabType

        MobclickAgent.onEvent(context, EVENT_TAB_CLICK, mergeProperties(context, customProperties))
        LogUtils.d(TAG, "追踪事件: $EVENT_TAB_CLICK, tab_type=$tabType")
    }

    /**
     * 4. 视频点击
     * @param clickType 点击类型
     * @param moduleId 栏目id
     * @param bannerId 横幅id
     * @param collectId 合集id
     * @param categoryId 分类id
     */
    @JvmOverloads
    fun trackVideoClick(
        context: Context,
        clickType: String,
        moduleId: String? = null,
        bannerId: String? = null,
        collectId: String? = null,
        categoryId: String? = null
    ) {
        val customProperties = mutableMapOf<String, String>()
        if (clickType.isNotEmpty()) customProperties["click_type"] = clickType
        // Each optional id is added only when it is non-null and non-empty. For example,
        // trackVideoClick(ctx, "banner", bannerId = "7") sends click_type=banner and banner_id=7
        // plus the six common entries, and no module_id, collect_id or category_id.
        moduleId?.takeIf { it.isNotEmpty() }?.let { customProperties["module_id"] = it }
        bannerId?.takeIf { it.isNotEmpty() }?.let { customProperties["banner_id"] = it }
        collectId?.takeIf { it.isNotEmpty() }?.let { customProperties["collect_id"] = it }
        categoryId?.takeIf { it.isNotEmpty() }?.let { customProperties["category_id"] = it }

        MobclickAgent.onEvent(context, EVENT_VIDEO_CLICK, mergeProperties(context, customProperties))
        // Omitted ids print as "null" in this log line, although the event itself leaves those
        // keys out.
        LogUtils.d(TAG, "追踪事件: $EVENT_VIDEO_CLICK, click_type=$clickType, module_id=$moduleId, banner_id=$bannerId, collect_id=$collectId, category_id=$categoryId")
    }

    /**
     * 5. 图库点击
     * @param clickType 点击类型
     * @param moduleId 栏目id
     * @param bannerId 横幅id
     * @param collectId 合集id
     * @param categoryId 分类id
     */
    @JvmOverloads
    fun trackPhotoClick(
        context: Context,
        clickType: String,
        moduleId: String? = null,
        bannerId: String? = null,
        collectId: String? = null,
        categoryId: String? = null
    ) {
        val customProperties = mutableMapOf<String, String>()
        // Builds the same key set as trackVideoClick, and only the event name differs, so a change
        // to one method's keys is likely needed in the other too.
        if (clickType.isNotEmpty()) customProperties["click_type"] = clickType
        moduleId?.takeIf { it.isNotEmpty() }?.let { customProperties["module_id"] = it }
        bannerId?.takeIf { it.isNotEmpty() }?.let { customProperties["banner_id"] = it }
        collectId?.takeIf { it.isNotEmpty() }?.let { customProperties["collect_id"] = it }
        categoryId?.takeIf { it.isNotEmpty() }?.let { customProperties["category_id"] = it }

        MobclickAgent.onEvent(context, EVENT_PHOTO_CLICK, mergeProperties(context, customProperties))
        LogUtils.d(TAG, "追踪事件: $EVENT_PHOTO_CLICK, click_type=$clickType, module_id=$moduleId, banner_id=$bannerId, collect_id=$collectId, category_id=$categoryId")
    }

    /**
     * 6. 更多点击
     * @param click 点击类型
     * @param moduleId 栏目id
     * @param collectId 合集id
     */
    @JvmOverloads
    fun trackMoreClick(
        context: Context,
        click: String,
        moduleId: String? = null,
        collectId: String? = null
    ) {
        val customProperties = mutableMapOf<String, String>()
        // This event uses the key "click", not the "click_type" key used by the video and photo
        // events.
        if (click.isNotEmpty()) customProperties["click"] = click
        moduleId?.takeIf { it.isNotEmpty() }?.let { customProperties["module_id"] = it }
        collectId?.takeIf { it.isNotEmpty() }?.let { customProperties["collect_id"] = it }

        MobclickAgent.onEvent(context, EVENT_MORE_CLICK, mergeProperties(context, customProperties))
        LogUtils.d(TAG, "追踪事件: $EVENT_MORE_CLICK, click=$click, module_id=$moduleId, collect_id=$collectId")
    }

    /**
     * 7. 全屏预览点击
     * @param click 点击类型
     * @param moduleId 栏目id
     * @param collectId 合集id
     */
    @JvmOverloads
    fun trackGalleryClick(
        context: Context,
        click: String,
        moduleId: String? = null,
        collectId: String? = null
    ) {
        val customProperties = mutableMapOf<String, String>()
        // Same keys as trackMoreClick, sent under the gallery event name instead.
        if (click.isNotEmpty()) customProperties["click"] = click
        moduleId?.takeIf { it.isNotEmpty() }?.let { customProperties["module_id"] = it }
        collectId?.takeIf { it.isNotEmpty() }?.let { customProperties["collect_id"] = it }

        MobclickAgent.onEvent(context, EVENT_GALLERY_CLICK, mergeProperties(context, customProperties))
        LogUtils.d(TAG, "追踪事件: $EVENT_GALLERY_CLICK, click=$click, module_id=$moduleId, collect_id=$collectId")
    }

    /**
     * 8. 继续编辑页展示
     * @param pageShow 页面展示
     * @param moduleId 栏目id
     * @param collectId 合集id
     */
    @JvmOverloads
    fun trackProcessPage(
        context: Context,
        pageShow: String,
        moduleId: String? = null,
        collectId: String? = null
    ) {
        val customProperties = mutableMapOf<String, String>()
        // page_show is also the key trackPayPage uses, but there it goes under the pay event.
        if (pageShow.isNotEmpty()) customProperties["page_show"] = pageShow
        moduleId?.takeIf { it.isNotEmpty() }?.let { customProperties["module_id"] = it }
        collectId?.takeIf { it.isNotEmpty() }?.let { customProperties["collect_id"] = it }

        MobclickAgent.onEvent(context, EVENT_PROCESS_PAGE, mergeProperties(context, customProperties))
        LogUtils.d(TAG, "追踪事件: $EVENT_PROCESS_PAGE, page_show=$pageShow, module_id=$moduleId, collect_id=$collectId")
    }

    /**
     * 9. 继续编辑页点击
     * @param clickName 点击名称
     * @param moduleId 栏目id
     * @param collectId 合集id
     */
    @JvmOverloads
    fun trackProcessClick(
        context: Context,
        clickName: String,
        moduleId: String? = null,
        collectId: String? = null
    ) {
        val customProperties = mutableMapOf<String, String>()
        // click_name is shared with trackPayClick, which sends it under the pay event instead.
        if (clickName.isNotEmpty()) customProperties["click_name"] = clickName
        moduleId?.takeIf { it.isNotEmpty() }?.let { customProperties["module_id"] = it }
        collectId?.takeIf { it.isNotEmpty() }?.let { customProperties["collect_id"] = it }

        MobclickAgent.onEvent(context, EVENT_PROCESS_CLICK, mergeProperties(context, customProperties))
        LogUtils.d(TAG, "追踪事件: $EVENT_PROCESS_CLICK, click_name=$clickName, module_id=$moduleId, collect_id=$collectId")
    }

    /**
     * 10. 支付事件: 进入订阅页面
     * @param pageShow 进入页
     * @param pageType 页面类型
     * @param moduleId 模块id
     * @param collectId 合集id
     * @param payGoodsId 商品id
     */
    @JvmOverloads
    fun trackPayPage(
        context: Context,
        pageShow: String,
        pageType: String? = null,
        moduleId: String? = null,
        collectId: String? = null,
        payGoodsId: String? = null
    ) {
        val customProperties = mutableMapOf<String, String>()
        if (pageShow.isNotEmpty()) customProperties["page_show"] = pageShow
        pageType?.takeIf { it.isNotEmpty() }?.let { customProperties["page_type"] = it }
        moduleId?.takeIf { it.isNotEmpty() }?.let { customProperties["module_id"] = it }
        collectId?.takeIf { it.isNotEmpty() }?.let { customProperties["collect_id"] = it }
        payGoodsId?.takeIf { it.isNotEmpty() }?.let { customProperties["pay_goods_id"] = it }

        // trackPayPage, trackPayClick, trackPaySuccess and trackPayState all send EVENT_PAY, so
        // reports can tell them apart only by which keys are present: page_show here, click_name,
        // succ_type or pay_state in the others.
        MobclickAgent.onEvent(context, EVENT_PAY, mergeProperties(context, customProperties))
        LogUtils.d(TAG, "追踪事件: $EVENT_PAY, page_show=$pageShow, page_type=$pageType, module_id=$moduleId, collect_id=$collectId, pay_goods_id=$payGoodsId")
    }

    /**
     * 11. 支付事件：页面点击
     * @param clickName 点击名称
     * @param moduleId 模块id
     * @param collectId 合集id
     * @param payGoodsId 商品id
     */
    @JvmOverloads
    fun trackPayClick(
        context: Context,
        clickName: String,
        moduleId: String? = null,
        collectId: String? = null,
        payGoodsId: String? = null
    ) {
        val customProperties = mutableMapOf<String, String>()
        if (clickName.isNotEmpty()) customProperties["click_name"] = clickName
        moduleId?.takeIf { it.isNotEmpty() }?.let { customProperties["module_id"] = it }
        collectId?.takeIf { it.isNotEmpty() }?.let { customProperties["collect_id"] = it }
        payGoodsId?.takeIf { it.isNotEmpty() }?.let { customProperties["pay_goods_id"] = it }

        // Same event name as the page view, and click_name is what marks this as a click on the
        // pay page.
        MobclickAgent.onEvent(context, EVENT_PAY, mergeProperties(context, customProperties))
        LogUtils.d(TAG, "追踪事件: $EVENT_PAY, click_name=$clickName, module_id=$moduleId, collect_id=$collectId, pay_goods_id=$payGoodsId")
    }

    /**
     * 12. 支付事件：支付
     * @param succType 支付结果类型
     */
    fun trackPaySuccess(context: Context, succType: String) {
        val customProperties = mutableMapOf<String, String>()
        // An empty succType leaves only the six common entries, so the pay event then carries no
        // sign of which pay method sent it.
        if (succType.isNotEmpty()) customProperties["succ_type"] = succType

        MobclickAgent.onEvent(context, EVENT_PAY, mergeProperties(context, customProperties))
        LogUtils.d(TAG, "追踪事件: $EVENT_PAY, succ_type=$succType")
    }

    /**
     * 13. 支付事件：会员支付状态
     * @param payState 支付状态
     */
    fun trackPayState(context: Context, payState: String) {
        val customProperties = mutableMapOf<String, String>()
        // As with succ_type, an empty payState sends a pay event with only the common entries.
        if (payState.isNotEmpty()) customProperties["pay_state"] = payState

        MobclickAgent.onEvent(context, EVENT_PAY, mergeProperties(context, customProperties))
        LogUtils.d(TAG, "追踪事件: $EVENT_PAY, pay_state=$payState")
    }

    /**
     * 标记应用已启动（用于判断新用户）
     */
    fun markAppLaunched(context: Context) {
        // Writes the flag buildCommonProperties reads, and every event after this reports
        // is_new=no. If this runs before trackAppStart on a first launch, even that first start
        // event reports the user as not new.
        SharedPreferencesManager.getInstance().saveBoolean("has_launched_before", true)
        LogUtils.d(TAG, "标记应用已启动")
    }
}
