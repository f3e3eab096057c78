/*
 * Builds analytics events and sends them through MobclickAgent.onEvent, each with a map of string
 * properties. Every public track method puts its non-empty arguments into a custom map and hands
 * it to mergeProperties. That method starts from buildCommonProperties (nature, VIP, first-open
 * and fixed code fields) and lays the custom entries over it; the event is then sent and a debug
 * line is logged. The first-open flag reads the "has_launched_before" preference that
 * markAppLaunched writes, so events sent before that call report is_new=yes and later ones report
 * no. The object keeps no state of its own: shared state lives in SharedPreferencesManager and
 * UserInfoManager.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import android.content.Context
import com.umeng.analytics.MobclickAgent

/**
 * 友盟统计事件工具类
 * 用于追踪应用内的各种事件
 */
object UmengEventTracker {
    
    /**
     * Log tag passed to every LogUtils.d call below, so all tracking lines can be filtered
     * together.
     */
    private const val TAG = "UmengEventTracker"
    
    /**
     * 是否是自然量
     * 始终为 yes
     */
    private const val KEY_IS_NATURE = "is_nature"
    
    /**
     * 事件 appcode 参数
     */
    private const val KEY_APPCODE = "appcode"
    
    /**
     * 事件 channel 参数
     */
    private const val KEY_CHANNEL = "channel"

    /**
     * 事件 apkcode 参数
     */
    private const val KEY_APKCODE = "apkcode"

    /**
     * 事件 eventareacode 参数
     */
    private const val KEY_EVENTAREACODE = "eventareacode"
    
    /**
     * 是否会员（来源：UserInfoManager.getInstance().isActiveMember()）
     */
    private const val KEY_IS_VIP = "is_vip"
    
    /**
     * 是否第一次打开（从未在这台设备打开过）
     */
    private const val KEY_IS_NEW = "is_new"
    
    /**
     * Every flag property is sent as one of these two strings rather than as a boolean, because
     * the event map is typed String to String.
     */
    private const val VALUE_YES = "yes"
    private const val VALUE_NO = "no"
    
    /**
     * 构建通用属性
     * 添加以下公共属性：
     * - is_nature: 是否是自然量（yes/no）
     * - is_vip: 是否会员（yes/no）
     * - is_new: 是否第一次打开（从未在这台设备打开过）（yes/no）
     *
     * 可选公共属性（仅在非空时追加）：
     * - appcode / channel / apkcode
     */
    private fun buildCommonProperties(context: Context?): HashMap<String, String> {
        // A fresh map on each call, so the VIP and first-open values are read again for every
        // event rather than cached.
        val properties = HashMap<String, String>()
        
        // 是否是自然量（始终为 yes）
        properties[KEY_IS_NATURE] = VALUE_YES
        
        // 是否会员
        val isVip = if (context != null) {
            // Membership is read at send time, so the same user can report is_vip=no before a
            // purchase and yes in the next event after UserInfoManager updates. The context only
            // decides whether this lookup happens at all; it is not passed on.
            UserInfoManager.getInstance().isActiveMember()
        } else {
            false
        }
        // A null context counts as non-member. The public track methods all take a non-null
        // Context, so through them this branch always queries UserInfoManager.
        properties[KEY_IS_VIP] = if (isVip) VALUE_YES else VALUE_NO
        
        // 是否第一次打开（是：yes；否：no）
        val isNew = if (context == null) {
            false
        } else {
            // The preference defaults to false when never written, so a device that has not yet
            // reached markAppLaunched gets is_new=yes. Once the flag is true, every later event
            // gets no.
            !SharedPreferencesManager.getInstance().getBoolean("has_launched_before", false)
        }
        properties[KEY_IS_NEW] = if (isNew) VALUE_YES else VALUE_NO

        // ===== 可选字段：仅在非空时追加（避免上传空串） =====
        if ("1039".isNotEmpty()) {
            properties[KEY_APPCODE] = "1039"
        }
        if ("xiaomi".isNotEmpty()) {
            properties[KEY_CHANNEL] = "xiaomi"
        }
        if ("1010".isNotEmpty()) {
            properties[KEY_APKCODE] = "1010"
        }
        
        // The result always holds is_nature, is_vip and is_new, plus the three code keys.
        return properties
    }
    
    /**
     * 合并属性（将自定义属性和公共属性合并）
     * @param context 上下文
     * @param customProperties 自定义属性
     * @return 合并后的属性 HashMap
     */
    private fun mergeProperties(context: Context?, customProperties: Map<String, String>?): HashMap<String, String> {
        // The common map is rebuilt here on every event, which is what keeps is_vip and is_new
        // current.
        val commonProperties = buildCommonProperties(context)
        // Common entries are copied into a separate map, and custom entries are written
        // afterwards, so a custom key with the same name wins. For example, custom {"is_vip" to
        // "no"} replaces a common "yes".
        val merged = HashMap<String, String>()
        // 先添加公共属性
        merged.putAll(commonProperties)
        // 再添加自定义属性（可以覆盖公共属性）
        customProperties?.forEach { (key, value) ->
            if (value.isNotEmpty()) {
                // Empty custom values are skipped rather than written. An empty override therefore
                // leaves the common value in place, and an empty custom-only key is simply absent
                // from the event.
                merged[key] = value
            }
        }
        return merged
    }
    
    /**
     * 追踪 app 启动事件
     * @param context 上下文
     * @param startPage 启动时打开的页面，为空时不传
     */
    fun trackAppStart(context: Context, startPage: String) {
        // Each track method builds the custom map in the same way: a required argument is added
        // only when non-empty, and each optional nullable argument only when it is neither null
        // nor empty. So "" and null both mean "leave the key out".
        val customProperties = mutableMapOf<String, String>()
        if (startPage.isNotEmpty()) {
            customProperties["start_page"] = startPage
        }
        val properties = mergeProperties(context, customProperties)
        // The start_page key appears only if startPage was non-empty, but the common properties
        // are always attached.
        MobclickAgent.onEvent(context, EVENT_APP_START, properties)
        // The log prints the raw argument, so an empty startPage appears as "start_page=" even
        // though no key was sent.
        LogUtils.d(TAG, "追踪事件: $EVENT_APP_START, start_page=$startPage")
    }
    
    /**
     * 追踪首页打开事件
     * @param context 上下文
     * @param startVideo 启动时播放的视频类型，默认 show，为空时不传
     */
    @JvmOverloads
    fun trackHomePage(context: Context, startVideo: String = "show") {
        // The default "show" applies only when the caller omits the argument. An explicit ""
        // suppresses start_video entirely.
        val customProperties = mutableMapOf<String, String>()
        if (startVideo.isNotEmpty()) {
            customProperties["start_video"] = startVideo
        }
        val properties = mergeProperties(context, customProperties)
        MobclickAgent.onEvent(context, EVENT_HOME_PAGE, properties)
        LogUtils.d(TAG, "追踪事件: $EVENT_HOME_PAGE, start_video=$startVideo")
    }
    
    /**
     * 追踪首页 tab 按钮点击事件
     * @param context 上下文
     * @param tabType tab 类型
     */
    fun trackTabClick(context: Context, tabType: String) {
        // tab_type is the only custom key for this event. An empty tabType sends the event with
        // common properties alone.
        val customProperties = mutableMapOf<String, String>()
        if (tabType.isNotEmpty()) {
            customProperties["tab_type"] = tabType
        }
        val properties = mergeProperties(context, customProperties)
        MobclickAgent.onEvent(context, EVENT_TAB_CLICK, properties)
        LogUtils.d(TAG, "追踪事件: $EVENT_TAB_CLICK, tab_type=$tabType")
    }
    
    /**
     * 追踪视频按钮点击事件
     * @param context 上下文
     * @param clickType 点击类型
     * @param moduleId 模块 id（为空时不传参数）
     * @param bannerId 轮播视频 id（为空时不传参数）
     * @param collectId 收藏馆 id（为空时不传参数）
     * @param categoryId 二级分类 id（为空时不传参数）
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
        // Same shape as trackPhotoClick, differing only in the event name. A Java caller can pass
        // any prefix of the trailing ids thanks to the overloads generated by @JvmOverloads.
        val customProperties = mutableMapOf<String, String>()
        if (clickType.isNotEmpty()) {
            customProperties["click_type"] = clickType
        }
        // takeIf returns null for an empty string, so the let block runs only for non-empty ids.
        // For example, moduleId="" and bannerId="7" send banner_id but no module_id.
        moduleId?.takeIf { it.isNotEmpty() }?.let {
            customProperties["module_id"] = it
        }
        bannerId?.takeIf { it.isNotEmpty() }?.let {
            customProperties["banner_id"] = it
        }
        collectId?.takeIf { it.isNotEmpty() }?.let {
            customProperties["collect_id"] = it
        }
        categoryId?.takeIf { it.isNotEmpty() }?.let {
            customProperties["category_id"] = it
        }
        
        val properties = mergeProperties(context, customProperties)
        MobclickAgent.onEvent(context, EVENT_VIDEO_CLICK, properties)
        // Null optional ids appear as "null" in this string template, while they are absent from
        // the sent map.
        LogUtils.d(TAG, "追踪事件: $EVENT_VIDEO_CLICK, click_type=$clickType, module_id=$moduleId, banner_id=$bannerId, collect_id=$collectId, category_id=$categoryId")
    }
    
    /**
     * 追踪图片按钮点击事件
     * @param context 上下文
     * @param clickType 点击类型
     * @param moduleId 模块 id（为空时不传参数）
     * @param bannerId 轮播图片 id（为空时不传参数）
     * @param collectId 收藏馆 id（为空时不传参数）
     * @param categoryId 二级分类 id（为空时不传参数）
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
        // Uses the same keys as trackVideoClick, but is sent under EVENT_PHOTO_CLICK, so the two
        // are told apart by event name alone.
        val customProperties = mutableMapOf<String, String>()
        if (clickType.isNotEmpty()) {
            customProperties["click_type"] = clickType
        }
        moduleId?.takeIf { it.isNotEmpty() }?.let {
            customProperties["module_id"] = it
        }
        bannerId?.takeIf { it.isNotEmpty() }?.let {
            customProperties["banner_id"] = it
        }
        collectId?.takeIf { it.isNotEmpty() }?.let {
            customProperties["collect_id"] = it
        }
        categoryId?.takeIf { it.isNotEmpty() }?.let {
            customProperties["category_id"] = it
        }
        
        val properties = mergeProperties(context, customProperties)
        MobclickAgent.onEvent(context, EVENT_PHOTO_CLICK, properties)
        LogUtils.d(TAG, "追踪事件: $EVENT_PHOTO_CLICK, click_type=$clickType, module_id=$moduleId, banner_id=$bannerId, collect_id=$collectId, category_id=$categoryId")
    }
    
    /**
     * 追踪更多分类事件
     * @param context 上下文
     * @param click 点击参数
     * @param moduleId 模块 id（为空时不传参数）
     * @param collectId 收藏馆 id（为空时不传参数）
     */
    @JvmOverloads
    fun trackMoreClick(
        context: Context,
        click: String,
        moduleId: String? = null,
        collectId: String? = null
    ) {
        // The required argument goes under the key "click", not "click_type", which differs from
        // the video and photo events.
        val customProperties = mutableMapOf<String, String>()
        if (click.isNotEmpty()) {
            customProperties["click"] = click
        }
        moduleId?.takeIf { it.isNotEmpty() }?.let {
            customProperties["module_id"] = it
        }
        collectId?.takeIf { it.isNotEmpty() }?.let {
            customProperties["collect_id"] = it
        }
        
        val properties = mergeProperties(context, customProperties)
        MobclickAgent.onEvent(context, EVENT_MORE_CLICK, properties)
        LogUtils.d(TAG, "追踪事件: $EVENT_MORE_CLICK, click=$click, module_id=$moduleId, collect_id=$collectId")
    }
    
    /**
     * 追踪图片收藏馆点击事件
     * @param context 上下文
     * @param click 点击参数
     * @param moduleId 模块 id（为空时不传参数）
     * @param collectId 收藏馆 id（为空时不传参数）
     */
    @JvmOverloads
    fun trackGalleryClick(
        context: Context,
        click: String,
        moduleId: String? = null,
        collectId: String? = null
    ) {
        // Same keys as trackMoreClick; only the event name differs.
        val customProperties = mutableMapOf<String, String>()
        if (click.isNotEmpty()) {
            customProperties["click"] = click
        }
        moduleId?.takeIf { it.isNotEmpty() }?.let {
            customProperties["module_id"] = it
        }
        collectId?.takeIf { it.isNotEmpty() }?.let {
            customProperties["collect_id"] = it
        }
        
        val properties = mergeProperties(context, customProperties)
        MobclickAgent.onEvent(context, EVENT_GALLERY_CLICK, properties)
        LogUtils.d(TAG, "追踪事件: $EVENT_GALLERY_CLICK, click=$click, module_id=$moduleId, collect_id=$collectId")
    }
    
    /**
     * 追踪后期作品页打开事件
     * @param context 上下文
     * @param pageShow 后期页面是否展示
     * @param moduleId 模块 id（为空时不传参数）
     * @param collectId 收藏馆 id（为空时不传参数）
     */
    @JvmOverloads
    fun trackProcessPage(
        context: Context,
        pageShow: String,
        moduleId: String? = null,
        collectId: String? = null
    ) {
        // page_show carries the caller's string as given; the method does not check it against any
        // set of values.
        val customProperties = mutableMapOf<String, String>()
        if (pageShow.isNotEmpty()) {
            customProperties["page_show"] = pageShow
        }
        moduleId?.takeIf { it.isNotEmpty() }?.let {
            customProperties["module_id"] = it
        }
        collectId?.takeIf { it.isNotEmpty() }?.let {
            customProperties["collect_id"] = it
        }
        
        val properties = mergeProperties(context, customProperties)
        MobclickAgent.onEvent(context, EVENT_PROCESS_PAGE, properties)
        LogUtils.d(TAG, "追踪事件: $EVENT_PROCESS_PAGE, page_show=$pageShow, module_id=$moduleId, collect_id=$collectId")
    }
    
    /**
     * 追踪后期作品页点击事件
     * @param context 上下文
     * @param clickName 点击类型
     * @param moduleId 模块 id（为空时不传参数）
     * @param collectId 收藏馆 id（为空时不传参数）
     */
    @JvmOverloads
    fun trackProcessClick(
        context: Context,
        clickName: String,
        moduleId: String? = null,
        collectId: String? = null
    ) {
        // The required argument goes under "click_name", the same key trackPayClick uses.
        val customProperties = mutableMapOf<String, String>()
        if (clickName.isNotEmpty()) {
            customProperties["click_name"] = clickName
        }
        moduleId?.takeIf { it.isNotEmpty() }?.let {
            customProperties["module_id"] = it
        }
        collectId?.takeIf { it.isNotEmpty() }?.let {
            customProperties["collect_id"] = it
        }
        
        val properties = mergeProperties(context, customProperties)
        MobclickAgent.onEvent(context, EVENT_PROCESS_CLICK, properties)
        LogUtils.d(TAG, "追踪事件: $EVENT_PROCESS_CLICK, click_name=$clickName, module_id=$moduleId, collect_id=$collectId")
    }
    
    /**
     * 追踪付费页展示事件
     * @param context 上下文
     * @param pageShow 付费页是否展示
     * @param pageType 页面展示的类型（为空时不传参数）
     * @param moduleId 模块 id（为空时不传参数）
     * @param collectId 收藏馆 id（为空时不传参数）
     * @param payGoodsId 付费按钮ID（为空时不传参数）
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
        // Up to six custom keys can be sent here, the most of any method. With only pageShow
        // given, the event carries page_show plus the common properties.
        val customProperties = mutableMapOf<String, String>()
        if (pageShow.isNotEmpty()) {
            customProperties["page_show"] = pageShow
        }
        pageType?.takeIf { it.isNotEmpty() }?.let {
            customProperties["page_type"] = it
        }
        moduleId?.takeIf { it.isNotEmpty() }?.let {
            customProperties["module_id"] = it
        }
        collectId?.takeIf { it.isNotEmpty() }?.let {
            customProperties["collect_id"] = it
        }
        payGoodsId?.takeIf { it.isNotEmpty() }?.let {
            customProperties["pay_goods_id"] = it
        }
        
        val properties = mergeProperties(context, customProperties)
        // All four payment methods send EVENT_PAY, so on the analytics side they are told apart
        // only by which custom keys are present: page_show, click_name, succ_type or pay_state.
        MobclickAgent.onEvent(context, EVENT_PAY, properties)
        LogUtils.d(TAG, "追踪事件: $EVENT_PAY, page_show=$pageShow, page_type=$pageType, module_id=$moduleId, collect_id=$collectId, pay_goods_id=$payGoodsId")
    }
    
    /**
     * 追踪付费页点击事件
     * @param context 上下文
     * @param clickName 点击类型
     * @param moduleId 模块 id（为空时不传参数）
     * @param collectId 收藏馆 id（为空时不传参数）
     * @param payGoodsId 点击的付费按钮ID（为空时不传参数）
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
        if (clickName.isNotEmpty()) {
            customProperties["click_name"] = clickName
        }
        moduleId?.takeIf { it.isNotEmpty() }?.let {
            customProperties["module_id"] = it
        }
        collectId?.takeIf { it.isNotEmpty() }?.let {
            customProperties["collect_id"] = it
        }
        payGoodsId?.takeIf { it.isNotEmpty() }?.let {
            customProperties["pay_goods_id"] = it
        }
        
        val properties = mergeProperties(context, customProperties)
        // Same event name as trackPayPage. A click is recognised by click_name, and it never
        // carries page_show or page_type.
        MobclickAgent.onEvent(context, EVENT_PAY, properties)
        LogUtils.d(TAG, "追踪事件: $EVENT_PAY, click_name=$clickName, module_id=$moduleId, collect_id=$collectId, pay_goods_id=$payGoodsId")
    }
    
    /**
     * 追踪支付成功事件
     * @param context 上下文
     * @param succType 支付成功类型
     */
    fun trackPaySuccess(context: Context, succType: String) {
        val customProperties = mutableMapOf<String, String>()
        if (succType.isNotEmpty()) {
            customProperties["succ_type"] = succType
        }
        
        val properties = mergeProperties(context, customProperties)
        // A success event carries succ_type and no module or goods ids. An empty succType leaves
        // an EVENT_PAY event that holds only common properties.
        MobclickAgent.onEvent(context, EVENT_PAY, properties)
        LogUtils.d(TAG, "追踪事件: $EVENT_PAY, succ_type=$succType")
    }
    
    /**
     * 追踪支付状态事件
     * @param context 上下文
     * @param payState 支付状态
     */
    fun trackPayState(context: Context, payState: String) {
        val customProperties = mutableMapOf<String, String>()
        if (payState.isNotEmpty()) {
            customProperties["pay_state"] = payState
        }
        
        val properties = mergeProperties(context, customProperties)
        // If payState is empty, this event is identical to an empty trackPaySuccess call, because
        // both then send only the common properties under EVENT_PAY.
        MobclickAgent.onEvent(context, EVENT_PAY, properties)
        LogUtils.d(TAG, "追踪事件: $EVENT_PAY, pay_state=$payState")
    }
    
    /**
     * 标记应用已启动（用于判断是否第一次打开）
     */
    fun markAppLaunched(context: Context) {
        // The context parameter is not used. The flag is written to the shared preferences
        // singleton, and from then on buildCommonProperties reports is_new=no. Calling this again
        // changes nothing, and to report yes on the first launch the start event must be sent
        // before this call.
        SharedPreferencesManager.getInstance().saveBoolean("has_launched_before", true)
        LogUtils.d(TAG, "标记应用已启动")
    }
    
    /**
     * 事件常量
     */
    const val EVENT_APP_START = "app_start"
    /**
     * Event names passed to MobclickAgent.onEvent. They are public so callers can refer to them,
     * but each track method already picks its own.
     */
    const val EVENT_HOME_PAGE = "home_page"
    const val EVENT_TAB_CLICK = "tab_click"
    const val EVENT_VIDEO_CLICK = "video_click"
    const val EVENT_PHOTO_CLICK = "photo_click"
    const val EVENT_MORE_CLICK = "more_click"
    const val EVENT_GALLERY_CLICK = "gallery_click"
    const val EVENT_PROCESS_PAGE = "process_page"
    const val EVENT_PROCESS_CLICK = "process_click"
    /**
     * Shared by four methods: trackPayPage, trackPayClick, trackPaySuccess and trackPayState.
     */
    const val EVENT_PAY = "pay"
}
