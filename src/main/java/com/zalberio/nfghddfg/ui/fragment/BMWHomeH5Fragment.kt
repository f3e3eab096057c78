/*
 * Hosts the home H5 page in a WebView and lets that page open native screens, plus a daily
 * rewarded-ad points entry. initView configures the WebView and registers a JS bridge object
 * before loadHomeH5 issues the first load. It then sets up the points entry. Both bridge methods
 * hop to the UI thread, accept a call only while the WebView's current URL shares scheme and host
 * with HOME_H5_BASE_URL, and feed a "type:value" string into parseAndHandleAction, which routes to
 * handlers that start activities, reload the WebView or only log. The points entry keeps a per-day
 * counter in SharedPreferences under the keys ad_points_gift_date and ad_points_gift_count, shared
 * by setupPointsGift and the click path.
 */
package com.zalberio.nfghddfg.ui.fragment

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.base.BaseFragment
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.base.MainActivity
import com.zalberio.nfghddfg.common.Const
import com.zalberio.nfghddfg.databinding.FragmentHomeH5Binding
import com.zalberio.nfghddfg.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.activity.BannerCollectionActivity
import com.zalberio.nfghddfg.ui.activity.MFCMoreTemplateActivity
import com.zalberio.nfghddfg.ui.activity.TemplateDetailActivity
import com.zalberio.nfghddfg.ui.activity.TemplateDetailVestActivity
import com.zalberio.nfghddfg.ui.activity.ZAWImageToVideoActivity
import com.zalberio.nfghddfg.utils.ChannelUtils
import com.zalberio.nfghddfg.utils.ClickUtils
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.PayPopManager
import com.zalberio.nfghddfg.utils.SharedPreferencesManager
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.TokenManager
import com.zalberio.nfghddfg.utils.UserInfoManager
import com.zalberio.nfghddfg.utils.WebViewCacheManager
import com.zalberio.nfghddfg.utils.WebViewConfigHelper
import com.miberen.mmps.ad.AdServiceFactory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 首页H5Fragment
 * 用于加载和显示首页H5页面，并提供JavaScript接口供H5页面调用实现页面跳转
 */
class BMWHomeH5Fragment : BaseFragment<FragmentHomeH5Binding>() {

    /**
     * HOME_H5_BASE_URL is both the address that loadHomeH5 builds on and the reference that
     * isHomePageUrl compares against, so changing its scheme or host also changes which pages may
     * use the bridge.
     */
    companion object {
        private const val TAG = "HomeH5Fragment"
        /** 首页H5基础地址 */
        private const val HOME_H5_BASE_URL = "https://home.app.example/#/index"
        /** JavaScript接口名称 */
        private const val JS_INTERFACE_NAME = "Android"  // 使用 Android 作为接口名，H5页面调用 Android.handleAction() 或 Android.navigate()
    }

    /**
     * attachToParent is false because the binding root is returned to the fragment machinery
     * rather than added to the container here.
     */
    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentHomeH5Binding {
        return FragmentHomeH5Binding.inflate(inflater, container, false)
    }

    /**
     * addJavascriptInterface only takes effect for pages loaded after it is called, so
     * setupWebView must run before loadHomeH5 or the first home page would have no Android object.
     */
    override fun initView() {
        // 注册JavaScript接口
        setupWebView()
        
        // 加载首页URL
        loadHomeH5()

        // 设置积分礼包按钮显示与初始化
        setupPointsGift()
    }

    /**
     * 设置并控制积分礼包按钮：
     * 仅在 VIP 用户下显示；仅在华为渠道（非 OPPO）显示；若今日 count≥5 则隐藏入口。
     */
    private fun setupPointsGift() {
        // Hiding first means every early return below leaves the entry hidden. The checks run in
        // order: free build, isHuaweiChannel, isOppoChannel, active member, access token, then
        // today's count.
        val container = binding.pointsGiftContainer
        // 默认隐藏
        container.visibility = View.GONE
        // 免费版不初始化积分礼包
        if (Const.isFree) return

        // 仅华为渠道显示
        val isHuawei = ChannelUtils.isHuaweiChannel()
        if (!isHuawei) {
            return
        }

        // OPPO 不显示
        val isOppo = ChannelUtils.isOppoChannel()
        if (isOppo) {
            return
        }

        // 仅对 VIP 显示
        val isVip = UserInfoManager.getInstance().isActiveMember
        if (!isVip) return

        // 必须已登录
        if (!TokenManager.hasUserAccessToken()) return

        // 检查今日剩余次数，超过上限（5次）则隐藏
        val manager = SharedPreferencesManager.getInstance()
        // The day key is the device's current date formatted as yyyyMMdd, so the counter rolls
        // over at local midnight.
        val today = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
        val lastDay = manager.getString("ad_points_gift_date", "")
        val countKey = "ad_points_gift_count"
        // A stored count is trusted only when its stored date equals today; otherwise it reads as
        // 0 without writing anything. For example, a stored count of 5 under an older date string
        // shows the entry again.
        var count = if (lastDay == today) manager.getInt(countKey, 0) else 0
        LogUtils.d("PointsGiftHome", "检查今日积分礼包次数: lastDay=$lastDay today=$today count=$count")
        // The cap is inclusive: count 4 still shows the entry, and count 5 hides it.
        if (count >= 5) {
            LogUtils.d("PointsGiftHome", "今日积分礼包次数已达上限，隐藏入口")
            return
        }

        // 显示并绑定点击
        try {
            container.visibility = View.VISIBLE
        } catch (_: Exception) {}
        // The click handler repeats its own checks instead of relying on the state that was seen
        // here, because the entry stays on screen while the stored count and login state can
        // change.
        ClickUtils.setOnClickListener(container) {
            handlePointsGiftClick()
        }
    }

    /** 点击积分礼包：检查次数，播放激励广告，完成后调用 report，并刷新积分 */
    private fun handlePointsGiftClick() {
        // 仅华为渠道
        val isHuawei = ChannelUtils.isHuaweiChannel()
        // Only the channel, token and count are checked again on click; the member and
        // isOppoChannel checks exist only in setupPointsGift.
        if (!isHuawei) {
            return
        }

        // 必须已登录
        if (!TokenManager.hasUserAccessToken()) {
            ToastUtil.show(requireContext(), "请先登录后再获取积分")
            return
        }

        // 次数判断
        val manager = SharedPreferencesManager.getInstance()
        val today = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
        val lastDay = manager.getString("ad_points_gift_date", "")
        // This is the same date-guarded read as in setupPointsGift: a count stored under an
        // earlier day string is treated as 0.
        var count = if (lastDay == today) manager.getInt("ad_points_gift_count", 0) else 0
        LogUtils.d("PointsGiftHome", "点击前检查次数: lastDay=$lastDay today=$today count=$count")
        if (count >= 5) {
            LogUtils.d("PointsGiftHome", "点击时已达当日上限，直接隐藏入口")
            // Reaching the cap here hides the entry immediately, covering the case where the count
            // hit 5 after the entry was shown.
            try { binding.pointsGiftContainer.visibility = View.GONE } catch (_: Exception) {}
            ToastUtil.show(requireContext(), "今日次数已用完")
            return
        }

        // 记录当前积分（用于日志对比）
        val oldPoints = UserInfoManager.getInstance().getPoints()
        LogUtils.d("PointsGiftHome", "点击积分礼包，当前积分: $oldPoints")

        // If the fragment is no longer attached to an activity, the click is dropped silently with
        // no ad and no count change.
        val ctx = activity ?: return

        // 播放激励视频：在激励结束回调中手动调用 infoReport（type=3, serviceType=points）
        AdServiceFactory.getAdService().showRewardVideoAd(
            ctx
        ) {
            // 在激励视频播放完成并关闭后开启 loading，并调用后端上报
            LoadingDialogUtils.showWithoutText(requireContext())
            LogUtils.d("PointsGiftHome", "激励视频播放完成且关闭，开始调用infoReport")
            // A new PublicRepository is created per completed ad; infoReport receives the type 3
            // and "points" values that the backend call is keyed on.
            val repo = PublicRepository()
            repo.infoReport(3, "points", object : BaseRepository.OnResponseListener<Boolean> {
                override fun onSuccess(data: Boolean?) {
                    LogUtils.d("PointsGiftHome", "infoReport 成功 type=3 param=points")
                    // 更新次数并隐藏按钮（达到上限后）
                    val todayStr = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
                    val lastDayStr = manager.getString("ad_points_gift_date", "")
                    val currentCount = if (lastDayStr == todayStr) manager.getInt("ad_points_gift_count", 0) else 0
                    // The increment is clamped at 5. For example, 3 becomes 4, 4 becomes 5 and 5
                    // stays 5. If the stored date is from an earlier day, currentCount is 0 and
                    // newCount is 1.
                    val newCount = if (currentCount < 5) currentCount + 1 else currentCount
                    // The date is always rewritten to today together with the count, so the pair
                    // stays consistent for the next date-guarded read.
                    manager.saveString("ad_points_gift_date", todayStr)
                    manager.saveInt("ad_points_gift_count", newCount)
                    LogUtils.d("PointsGiftHome", "积分礼包成功次数递增，今日累计=$newCount")
                    if (newCount >= 5) {
                        LogUtils.d("PointsGiftHome", "达到当日上限，隐藏积分礼包入口")
                        try { binding.pointsGiftContainer.visibility = View.GONE } catch (_: Exception) {}
                    }

                    // 刷新用户信息（积分）并提示
                    UserInfoManager.getInstance().refreshUserInfo(object : UserInfoManager.UserInfoCallback {
                        override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
                            // A null points value from the server is treated as 0 for the logged
                            // comparison.
                            val pointsNow = userInfo.points ?: 0
                            LogUtils.d("PointsGiftHome", "刷新用户信息成功，积分从 $oldPoints 变为 $pointsNow")
                            if (pointsNow <= (oldPoints)) {
                                LogUtils.w("PointsGiftHome", "积分未增加或减少，可能是后端未加积分")
                            }
                            LoadingDialogUtils.dismiss()
                            // context is null once the fragment has been detached, so the toast is
                            // skipped rather than shown on a dead fragment.
                            context?.let { ToastUtil.show(it, "积分+5") }
                        }

                        override fun onError(code: Int, errorMsg: String) {
                            LogUtils.e("PointsGiftHome", "刷新用户信息失败: code=$code, msg=$errorMsg")
                            LoadingDialogUtils.dismiss()
                            // 即使刷新失败也提示
                            context?.let { ToastUtil.show(it, "积分+5") }
                        }
                    })
                }

                // On report failure the count is not incremented and the server's message is shown
                // as the toast, so the user can retry until the cap.
                override fun onError(code: Int, errorMsg: String) {
                    LogUtils.e("PointsGiftHome", "infoReport 失败: code=$code, msg=$errorMsg")
                    LoadingDialogUtils.dismiss()
                    context?.let { ToastUtil.show(it, errorMsg) }
                }
            })
        }
        
    }
    
    /**
     * 配置WebView
     */
    private fun setupWebView() {
        // 检查并清理缓存（如果需要）
        WebViewCacheManager.checkAndClearCacheIfNeeded(requireContext())
        
        // JavaScript and DOM storage are required for the H5 page and its bridge calls.
        // useWideViewPort together with loadWithOverviewMode lays the page out at its viewport
        // width and starts zoomed out to fit.
        binding.webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            setSupportZoom(true)
            // builtInZoomControls gives pinch zoom, and displayZoomControls set to false hides the
            // on-screen zoom buttons.
            builtInZoomControls = true
            displayZoomControls = false
            // 启用缩放，让整个页面可以缩放进入
            useWideViewPort = true
            loadWithOverviewMode = true
            // Compatibility mode lets the WebView decide case by case, following the platform's
            // policy, whether insecure subresources load inside a secure page.
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            
            // 配置 WebP 格式支持
            WebViewConfigHelper.configureWebPSupport(this)
        }
        
        // 设置WebViewClient
        binding.webView.webViewClient = object : WebViewClient() {
            // Both page callbacks only log; loading progress is not shown in the UI.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                LogUtils.d(TAG, "H5页面开始加载: $url")
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                url?.let {
                    LogUtils.d(TAG, "H5页面加载完成: $it")
                }
            }
            
            // This is the older error callback with an int code; each error it reports logs the
            // code and failing URL and shows a generic retry toast.
            @Deprecated("Deprecated in Java")
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                LogUtils.e(TAG, "H5页面加载错误: code=$errorCode, description=$description, url=$failingUrl")
                ToastUtil.show(requireContext(), "页面加载失败，请重试")
            }
        }
        
        // A plain WebChromeClient is installed so that browser-style callbacks from the page go to
        // the default handling of that class.
        binding.webView.webChromeClient = WebChromeClient()
        
        // 注册JavaScript接口
        binding.webView.addJavascriptInterface(HomeH5JSInterface(), JS_INTERFACE_NAME)
    }
    
    /**
     * JavaScript接口类
     * H5页面可以通过 window.Android.handleAction(action) 调用
     * 需要注解JavascriptInterface使方法可被JS调用
     */
    inner class HomeH5JSInterface {
        
        /**
         * 处理H5页面的动作
         * @param action 动作字符串，格式：类型:值
         * 支持的格式：
         * - tab:tab类型  (如 tab:net_video,tab:net_photo,tab:net_paging)
         * - category:分类ID (如 category:1234，跳转二级分类)
         * - local:本地功能代码 (如 local:daka,local:texttoimg,local:nameicon,local:enlarge)
         * - normalcollect:合集Id (如 normalcollect:1234，跳转合集详情页)
         * - makecollect:Id (如 makecollect:1234，跳转模版详情页)
         * - module:模版Id (如 module:1234,直接跳转到模版详情)
         * - web:网址 (如 web:www.baidu.com,Webview打开网址)
         */
        @JavascriptInterface
        fun handleAction(action: String) {
            // Calls from JavaScript arrive on a WebView background thread, so only logging happens
            // here. All view access is posted to the UI thread below.
            LogUtils.d(TAG, "收到JS调用: handleAction($action)")
            // If the fragment has no activity, the call is dropped silently, since runOnUiThread
            // is never reached.
            activity?.runOnUiThread {
                try {
                    // The check uses the WebView's URL at the moment the posted block runs. After
                    // a web: action loads a page on another host, bridge calls from that page are
                    // ignored until a page with the home scheme and host is showing again.
                    if (!isHomePageUrl(binding.webView.url)) {
                        LogUtils.w(TAG, "当前页面不是首页H5，忽略JS调用")
                        return@runOnUiThread
                    }
                    // Any exception from a handler, including reflection or activity-start
                    // failures that the handler does not catch itself, ends in the generic failure
                    // toast instead of propagating.
                    parseAndHandleAction(action)
                } catch (e: Exception) {
                    LogUtils.e(TAG, "处理JS动作失败: ${e.message}", e)
                    ToastUtil.show(requireContext(), "操作失败，请重试")
                }
            }
        }
        
        /**
         * navigate 方法：类型与值分开传入
         * @param type 跳转类型
         * @param value 跳转值
         */
        @JavascriptInterface
        fun navigate(type: String, value: String) {
            LogUtils.d(TAG, "收到JS调用: navigate($type, $value)")
            activity?.runOnUiThread {
                try {
                    if (!isHomePageUrl(binding.webView.url)) {
                        LogUtils.w(TAG, "当前页面不是首页H5，忽略JS调用")
                        return@runOnUiThread
                    }
                    // 拼接为 类型:值 格式
                    val action = "$type:$value"
                    parseAndHandleAction(action)
                } catch (e: Exception) {
                    LogUtils.e(TAG, "处理JS导航失败: ${e.message}", e)
                    ToastUtil.show(requireContext(), "操作失败，请重试")
                }
            }
        }
    }
    
    /**
     * 判断当前页面是否为首页H5所在的站点
     */
    private fun isHomePageUrl(url: String?): Boolean {
        // A null URL (nothing loaded yet) is rejected. Only scheme and host are compared, ignoring
        // case, so path, query, port and fragment do not matter and every page on the same host
        // passes.
        val pageUri = url?.let { Uri.parse(it) } ?: return false
        val homeUri = Uri.parse(HOME_H5_BASE_URL)
        return pageUri.scheme.equals(homeUri.scheme, ignoreCase = true) &&
            pageUri.host.equals(homeUri.host, ignoreCase = true)
    }

    /**
     * 解析并处理动作
     * @param action 格式：类型:值，如 tab:net_video
     */
    private fun parseAndHandleAction(action: String) {
        // Blank input stops here with only a log entry and no toast, unlike the format error
        // below.
        if (action.isBlank()) {
            LogUtils.w(TAG, "动作为空，忽略")
            return
        }
        
        LogUtils.d(TAG, "解析动作: $action")
        
        // 分割类型和值（使用 : 作为分隔符）
        val parts = action.split(":", limit = 2)
        
        if (parts.size != 2) {
            LogUtils.e(TAG, "动作格式错误: $action，应为 类型:值 格式")
            ToastUtil.show(requireContext(), "参数格式错误")
            return
        }
        
        // Only the type is lowercased. The value keeps its case, so local codes must be lowercase
        // to match and web addresses pass through unchanged. For example, " Module : 12 " becomes
        // type "module" and value "12".
        val type = parts[0].trim().lowercase()
        val value = parts[1].trim()
        
        LogUtils.d(TAG, "动作类型: $type, 值: $value")
        
        // The routing is by exact lowercase type: "normalcollect" reaches handleMakeCollectAction,
        // and both "makecollect" and "module" reach handleModuleAction, so makecollect ids are
        // treated as template ids. Any other type shows an unsupported-type toast.
        when (type) {
            "tab" -> {
                // tab:tab_type - Tab切换
                handleTabAction(value)
            }
            "category" -> {
                // category:分类ID - 二级分类跳转
                handleCategoryAction(value)
            }
            "local" -> {
                // local:本地功能代码 - 本地功能（daka/texttoimg/texttovideo/nameicon/enlarge）
                handleLocalAction(value)
            }
            "normalcollect" -> {
                // normalcollect:合集Id - 合集详情页
                handleMakeCollectAction(value)
            }
            "makecollect" -> {
                // makecollect:Id - 模版详情页
                handleModuleAction(value)
            }
            "module" -> {
                // module:模版Id - 模版详情页
                handleModuleAction(value)
            }
            "web" -> {
                // web:网址 - Web页面跳转
                handleWebAction(value)
            }
            else -> {
                LogUtils.w(TAG, "未知的动作类型: $type")
                ToastUtil.show(requireContext(), "不支持的操作类型")
            }
        }
    }
    
    /**
     * 处理Tab切换
     * 目前只检查底部导航栏是否可用，不执行切换
     * @param tabCode Tab代码（net_video/net_photo/net_paging）
     */
    private fun handleTabAction(tabCode: String) {
        LogUtils.d(TAG, "处理Tab跳转: $tabCode")
        
        // The tab path works only when this fragment sits in MainActivity; any other host logs and
        // returns without a toast.
        val mainActivity = activity as? MainActivity
        if (mainActivity == null) {
            LogUtils.e(TAG, "MainActivity为null，无法跳转")
            return
        }
        
        try {
            // 通过反射获取 MainActivity 的界面绑定
            val baseBindingField = BaseActivity::class.java.getDeclaredField("binding")
            baseBindingField.isAccessible = true
            val baseBinding = baseBindingField.get(mainActivity)
            
            if (baseBinding == null) {
                LogUtils.e(TAG, "binding为null")
                ToastUtil.show(requireContext(), "无法获取界面绑定，请重试")
                return
            }
            
            // 获取底部导航栏
            val bindingField = baseBinding.javaClass.getDeclaredField("bottomNavigation")
            bindingField.isAccessible = true
            val bottomNavigation = bindingField.get(baseBinding)
            
            if (bottomNavigation == null) {
                LogUtils.e(TAG, "bottomNavigation为null")
                ToastUtil.show(requireContext(), "无法获取底部导航栏，请重试")
                return
            }
            
            // Every tab code that gets this far only produces this warning; no tab is switched and
            // no toast is shown.
            LogUtils.w(TAG, "未知的Tab类型(5 Tab 已废,4 Tab 流程): $tabCode")
        } catch (e: Exception) {
            LogUtils.e(TAG, "切换底部导航栏失败: ${e.message}", e)
            ToastUtil.show(requireContext(), "切换失败，请手动点击底部导航栏")
        }
    }
    
    /**
     * 处理二级分类跳转
     * 直接跳转到更多模板页面，展示 categoryId 下的 template
     * 使用 MFCMoreTemplateActivity，通过 tabId、categoryId 和 position 定位
     * @param categoryId 二级分类ID
     */
    private fun handleCategoryAction(categoryId: String) {
        LogUtils.d(TAG, "处理二级分类跳转: categoryId=$categoryId")
        
        // The id must parse as a positive Long: "1234" passes, while "0", "-5", "12.3" and "abc"
        // are rejected with a toast.
        val categoryIdLong = categoryId.toLongOrNull()
        if (categoryIdLong == null || categoryIdLong <= 0) {
            LogUtils.e(TAG, "无效的二级分类ID: $categoryId")
            ToastUtil.show(requireContext(), "分类ID无效")
            return
        }
        
        // 获取当前Tab的tabId
        val tabId = getCurrentTabId()
        
        // A missing tab id is only logged; the activity is still started with tabId 0.
        if (tabId <= 0) {
            LogUtils.e(TAG, "无法获取tabId，使用默认值0")
        }
        
        // 使用 MFCMoreTemplateActivity 直接展示该分类下的所有模板
        // 通过 startActivity 传递 categoryId 和 position，让页面自动定位到对应分类并展示模板
        val intent = Intent(requireContext(), MFCMoreTemplateActivity::class.java).apply {
            // tabId and selectedCategoryId go in as Long extras and selectedCategoryPosition as an
            // Int, so the reading side must use the matching getters.
            putExtra("tabId", tabId)
            putExtra("source", "HomeH5Fragment")
            // 使用 selectedCategoryId 传递 categoryId，让 MFCMoreTemplateActivity 自动定位
            putExtra("selectedCategoryId", categoryIdLong)
            // position 默认为 0，让 MFCMoreTemplateActivity 自动根据 categoryId 定位
            putExtra("selectedCategoryPosition", 0)
        }
        startActivity(intent)
        LogUtils.d(TAG, "跳转到更多模板页面，tabId: $tabId, categoryId: $categoryIdLong")
    }
    
    /**
     * 获取当前Tab的tabId
     * @return Tab的ID，获取不到时为 0
     */
    private fun getCurrentTabId(): Long {
        return try {
            // The "return 0L" statements inside the try block leave the whole function, not just
            // the try expression.
            val mainActivity = activity as? MainActivity ?: return 0L
            
            // 通过反射读取 MainActivity 的 originalTabList
            val originalTabListField = mainActivity.javaClass.getDeclaredField("originalTabList")
            originalTabListField.isAccessible = true
            val originalTabList = originalTabListField.get(mainActivity) as? List<*>
            
            if (originalTabList.isNullOrEmpty()) {
                return 0L
            }
            
            // 获取第一个Tab的ID
            val firstTab = originalTabList[0]
            if (firstTab != null) {
                // getId is called reflectively. The cast succeeds only if it returns a boxed Long,
                // so an Int-returning getId, a null or a non-positive value all produce 0. For
                // example, an id of 7L gives 7, and 0L gives 0.
                val getIdMethod = firstTab.javaClass.getMethod("getId")
                val tabId = getIdMethod.invoke(firstTab) as? Long
                if (tabId != null && tabId > 0L) {
                    LogUtils.d(TAG, "获取到tabId: $tabId")
                    tabId
                } else {
                    0L
                }
            } else {
                0L
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取tabId失败: ${e.message}", e)
            0L
        }
    }
    
    /**
     * 处理一键制作合集跳转
     * 直接跳转到一键制作合集详情页（BannerCollectionActivity）
     * 使用 moduleId 跳转
     * @param collectId 合集ID（moduleId）
     */
    private fun handleMakeCollectAction(collectId: String) {
        LogUtils.d(TAG, "处理一键制作合集跳转: collectId=$collectId")
        
        // This uses the same positive-Long rule as category ids. The resulting Long is sent as the
        // moduleId extra, with an empty moduleName.
        val moduleId = collectId.toLongOrNull()
        if (moduleId == null || moduleId <= 0) {
            LogUtils.e(TAG, "无效的合集ID: $collectId")
            ToastUtil.show(requireContext(), "合集ID无效")
            return
        }
        
        // 跳转到一键制作合集详情页（BannerCollectionActivity）
        // loadMode 为 "moduleInfo"，使用传入的 moduleId
        val intent = Intent(requireContext(), BannerCollectionActivity::class.java).apply {
            putExtra("moduleId", moduleId)
            putExtra("source", "HomeH5Fragment")
            putExtra("loadMode", "moduleInfo")
            putExtra("moduleName", "")
        }
        startActivity(intent)
        LogUtils.d(TAG, "跳转到一键制作合集，moduleId: $moduleId")
    }
    
    /**
     * 处理普通合集跳转
     * @param collectId 合集ID
     */
    private fun handleNormalCollectAction(collectId: String) {
        // The started intent differs from handleMakeCollectAction only in the moduleName extra.
        LogUtils.d(TAG, "处理非一键制作合集跳转: collectId=$collectId")
        
        val moduleId = collectId.toLongOrNull()
        if (moduleId == null || moduleId <= 0) {
            LogUtils.e(TAG, "无效的合集ID: $collectId")
            ToastUtil.show(requireContext(), "合集ID无效")
            return
        }
        
        // 直接跳转到合集详情页（BannerCollectionActivity）
        val tabId = getCurrentTabId()
        val intent = Intent(requireContext(), BannerCollectionActivity::class.java).apply {
            putExtra("moduleId", moduleId)
            putExtra("source", "HomeH5Fragment")
            putExtra("loadMode", "moduleInfo")
            putExtra("moduleName", "合集")  // 提供默认名称
        }
        startActivity(intent)
        LogUtils.d(TAG, "跳转到普通合集，moduleId: $moduleId")
    }
    
    /**
     * 处理模版跳转
     * @param templateId 模版ID
     */
    private fun handleModuleAction(templateId: String) {
        LogUtils.d(TAG, "处理模版跳转: moduleId=$templateId")
        
        // The id is validated as a positive Long, but the original trimmed String is what goes
        // into the template_id extra, so receivers get a String extra.
        val templateIdLong = templateId.toLongOrNull()
        if (templateIdLong == null || templateIdLong <= 0) {
            LogUtils.e(TAG, "无效的模版ID: $templateId")
            ToastUtil.show(requireContext(), "模版ID无效")
            return
        }
        
        // 跳转到模版详情页，viewType 为 0 时使用 TemplateDetailVestActivity
        val targetActivity = if (PayPopManager.getInstance().viewType == 0) {
            TemplateDetailVestActivity::class.java
        } else {
            TemplateDetailActivity::class.java
        }
        val intent = Intent(requireContext(), targetActivity).apply {
            putExtra("template_id", templateId)
            putExtra("template_title", "模版详情")  // 如果没有标题，使用默认值
        }
        startActivity(intent)
    }
    
    /**
     * 处理Web页面跳转
     * @param url 网址
     */
    private fun handleWebAction(url: String) {
        LogUtils.d(TAG, "处理Web地址跳转: url=$url")
        
        // This check matters for input like "web:", whose value is empty after the trim in
        // parseAndHandleAction.
        if (url.isBlank()) {
            LogUtils.e(TAG, "URL为空")
            ToastUtil.show(requireContext(), "网址无效")
            return
        }
        
        // 如果URL没有协议前缀，自动添加https://
        val formattedUrl = if (url.startsWith("http://") || url.startsWith("https://")) {
            url
        } else {
            "https://$url"
        }
        
        // 在当前WebView中加载新URL
        binding.webView.loadUrl(formattedUrl)
    }
    
    /**
     * 处理本地功能跳转
     * @param function 功能代码
     */
    private fun handleLocalAction(function: String) {
        LogUtils.d(TAG, "处理本地功能跳转: function=$function")
        
        // Codes match exactly and are case-sensitive, because parseAndHandleAction trims the value
        // but does not lowercase it. Only texttoimg and texttovideo start an activity; every other
        // code only shows a toast.
        when (function) {
            "daka" -> {
                // 守护打卡（已下架）
                LogUtils.w(TAG, "守护打卡功能已下架")
                ToastUtil.show(requireContext(), "守护打卡功能下架")
            }
            "texttoimg" -> {
                // 图文生图
                LogUtils.d(TAG, "打开图文生图页面")
                // Both generation entries open the same activity with extra_type 1 and differ only
                // in the boolean extra_is_image_to_video (true here, false for texttovideo).
                val intent = Intent(requireContext(), ZAWImageToVideoActivity::class.java).apply {
                    putExtra("extra_is_image_to_video", true)
                    putExtra("extra_type", 1)
                }
                startActivity(intent)
            }
            "texttovideo" -> {
                // 图文生视频
                LogUtils.d(TAG, "打开图文生视频页面")
                val intent = Intent(requireContext(), ZAWImageToVideoActivity::class.java).apply {
                    putExtra("extra_is_image_to_video", false)
                    putExtra("extra_type", 1)
                }
                startActivity(intent)
            }
            "nameicon" -> {
                // 姓名头像
                LogUtils.d(TAG, "打开姓名头像页面")
                ToastUtil.show(requireContext(), "姓名头像功能开发中")
            }
            "enlarge" -> {
                // 放大镜（已下架）
                LogUtils.w(TAG, "放大镜功能已下架 (老功能)")
                ToastUtil.show(requireContext(), "放大镜功能下架")
            }
            else -> {
                LogUtils.w(TAG, "未知的本地功能: $function")
                ToastUtil.show(requireContext(), "功能暂未实现")
            }
        }
    }
    
    /**
     * 加载首页H5页面
     */
    private fun loadHomeH5() {
        try {
            val userInfo = UserInfoManager.getInstance().getCachedUserInfo()
            // Both branches yield the same literal, so the cached user info has no effect on
            // appCode.
            val areaCode = if (userInfo != null && userInfo.tel != null) {
                // appCode 固定为 1018
                "1018"
            } else {
                "1018"
            }
            
            // 根据viewType动态设置areaCode
            val payPopData = PayPopManager.getInstance().payPopData
            // When there is no pay-pop data, viewType defaults to 1, which maps to "default"; only
            // an explicit 0 gives "us".
            val viewType = payPopData?.viewType ?: 1
            val finalAreaCode = if (viewType == 0) {
                "us"
            } else {
                "default"
            }
            
            LogUtils.d(TAG, "[loadHomeH5] 根据viewType=${viewType}设置areaCode=$finalAreaCode")
            
            // 构建H5 URL
            val homeUrl = buildString {
                // The query is appended after the "#/index" fragment of the base address, so every
                // parameter, including the token, is part of the URL fragment that the page's
                // script reads, not part of the request line. The result has the form base +
                // "?appCode=...&areaCode=default&systemType=android&token=...".
                append(HOME_H5_BASE_URL)
                append("?appCode=$areaCode")
                append("&areaCode=$finalAreaCode")
                append("&systemType=android")
                // 添加token（如果有）
                val token = TokenManager.getUserAccessToken()
                // A missing token still adds the parameter with an empty value, so the page always
                // sees a token key.
                append("&token=${token ?: ""}")
            }
            
            // 日志中不输出token
            LogUtils.d(TAG, "加载首页H5页面: ${homeUrl.substringBefore("&token=")}")
            binding.webView.loadUrl(homeUrl)
            
        } catch (e: Exception) {
            // Any failure while reading managers or building the URL leaves the WebView unloaded
            // and shows a retry toast.
            LogUtils.e(TAG, "构造H5 URL失败", e)
            ToastUtil.show(requireContext(), "加载页面失败，请重试")
        }
    }
    
    /**
     * 生成测试HTML页面
     * 用于测试首页JS接口调用，包含各种跳转方式的测试用例
     * 
     * @return 测试HTML页面内容
     */
    private fun generateTestHTML(): String {
        // Builds a standalone page with buttons for every action type the dispatcher parses, plus
        // tab:net_watermark and normalcollect. Its script prefers Android.handleAction and
        // otherwise falls back to Android.navigate; that fallback only fires when splitting on ':'
        // gives exactly two parts, so values containing colons are not sent that way. trimIndent
        // strips the common leading indentation of the literal.
        return """
<!DOCTYPE html>
<html>
<head>
    <meta charset="UTF-8">
    <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no">
    <title>首页功能测试</title>
    <style>
        * {
            margin: 0;
            padding: 0;
            box-sizing: border-box;
        }
        body {
            font-family: -apple-system, BlinkMacSystemFont, "Segoe UI", Roboto, "Helvetica Neue", Arial, sans-serif;
            background: linear-gradient(135deg, #667eea 0%, #764ba2 100%);
            padding: 20px;
            min-height: 100vh;
        }
        .container {
            max-width: 600px;
            margin: 0 auto;
        }
        h1 {
            color: #fff;
            text-align: center;
            margin-bottom: 30px;
            font-size: 24px;
            text-shadow: 2px 2px 4px rgba(0,0,0,0.3);
        }
        .section {
            background: rgba(255, 255, 255, 0.95);
            border-radius: 12px;
            padding: 20px;
            margin-bottom: 20px;
            box-shadow: 0 4px 6px rgba(0,0,0,0.1);
        }
        .section-title {
            font-size: 18px;
            font-weight: bold;
            color: #333;
            margin-bottom: 15px;
            padding-bottom: 10px;
            border-bottom: 2px solid #667eea;
        }
        .button-group {
            display: flex;
            flex-direction: column;
            gap: 10px;
        }
        .btn {
            background: linear-gradient(135deg, #667eea 0%, #764ba2 100%);
            color: white;
            border: none;
            padding: 15px 20px;
            border-radius: 8px;
            font-size: 16px;
            font-weight: 500;
            cursor: pointer;
            transition: all 0.3s ease;
            box-shadow: 0 2px 4px rgba(0,0,0,0.2);
            text-align: center;
        }
        .btn:active {
            transform: scale(0.98);
            box-shadow: 0 1px 2px rgba(0,0,0,0.2);
        }
        .btn-secondary {
            background: linear-gradient(135deg, #f093fb 0%, #f5576c 100%);
        }
        .btn-success {
            background: linear-gradient(135deg, #4facfe 0%, #00f2fe 100%);
        }
        .btn-warning {
            background: linear-gradient(135deg, #fa709a 0%, #fee140 100%);
        }
        .btn-info {
            background: linear-gradient(135deg, #30cfd0 0%, #330867 100%);
        }
        .input-group {
            margin-bottom: 15px;
        }
        .input-group label {
            display: block;
            margin-bottom: 5px;
            color: #666;
            font-size: 14px;
        }
        .input-group input {
            width: 100%;
            padding: 10px;
            border: 1px solid #ddd;
            border-radius: 6px;
            font-size: 14px;
        }
        .info {
            background: #e3f2fd;
            padding: 10px;
            border-radius: 6px;
            margin-top: 10px;
            font-size: 12px;
            color: #1976d2;
        }
    </style>
</head>
<body>
    <div class="container">
        <h1>🏠 首页功能测试</h1>
        
        <!-- Tab跳转 -->
        <div class="section">
            <div class="section-title">📱 Tab跳转</div>
            <div class="button-group">
                <button class="btn" onclick="handleAction('tab:net_video')">跳转到视频一级分类</button>
                <button class="btn" onclick="handleAction('tab:net_photo')">跳转到图片一级分类</button>
                <button class="btn" onclick="handleAction('tab:net_watermark')">跳转到水印相机</button>
            </div>
        </div>
        
        <!-- 二级分类 -->
        <div class="section">
            <div class="section-title">📂 二级分类</div>
            <div class="input-group">
                <label>分类ID:</label>
                <input type="number" id="categoryId" placeholder="请输入分类ID，如: 1234" value="1234">
            </div>
            <button class="btn btn-secondary" onclick="handleCategory()">跳转到二级分类</button>
        </div>
        
        <!-- 合集 -->
        <div class="section">
            <div class="section-title">📚 合集</div>
            <div class="input-group">
                <label>合集ID:</label>
                <input type="number" id="collectId" placeholder="请输入合集ID，如: 1234" value="1234">
            </div>
            <div class="button-group">
                <button class="btn btn-success" onclick="handleMakeCollect()">一键制作合集</button>
                <button class="btn btn-success" onclick="handleNormalCollect()">非一键制作合集</button>
            </div>
        </div>
        
        <!-- 模版 -->
        <div class="section">
            <div class="section-title">🎨 模版</div>
            <div class="input-group">
                <label>模版ID:</label>
                <input type="number" id="moduleId" placeholder="请输入模版ID，如: 1234" value="1234">
            </div>
            <button class="btn btn-warning" onclick="handleModule()">跳转到模版详情</button>
        </div>
        
        <!-- Web地址 -->
        <div class="section">
            <div class="section-title">🌐 Web地址</div>
            <div class="input-group">
                <label>网址:</label>
                <input type="text" id="webUrl" placeholder="请输入网址，如: www.baidu.com" value="www.baidu.com">
            </div>
            <button class="btn btn-info" onclick="handleWeb()">打开Web页面</button>
        </div>
        
        <!-- 本地功能 -->
        <div class="section">
            <div class="section-title">🔧 本地功能</div>
            <div class="button-group">
                <button class="btn" onclick="handleAction('local:daka')">守护打卡</button>
                <button class="btn" onclick="handleAction('local:texttoimg')">图文生图</button>
                <button class="btn" onclick="handleAction('local:texttovideo')">图文生视频</button>
                <button class="btn" onclick="handleAction('local:nameicon')">姓名头像</button>
                <button class="btn" onclick="handleAction('local:enlarge')">放大镜</button>
            </div>
        </div>
        
        <div class="info">
            💡 提示：点击按钮测试各种跳转功能。如果Android接口未注册，请检查WebView配置。
        </div>
    </div>
    
    <script>
        // 检查Android接口是否可用
        function checkAndroidInterface() {
            if (typeof Android === 'undefined' || !Android) {
                alert('Android接口未注册！请检查WebView配置。');
                console.error('Android接口未注册');
                return false;
            }
            console.log('Android接口已注册，可用方法:', Object.getOwnPropertyNames(Android));
            return true;
        }
        
        // 处理动作
        function handleAction(action) {
            console.log('调用handleAction:', action);
            if (!checkAndroidInterface()) return;
            
            try {
                if (Android.handleAction) {
                    Android.handleAction(action);
                } else if (Android.navigate) {
                    var parts = action.split(':');
                    if (parts.length === 2) {
                        Android.navigate(parts[0], parts[1]);
                    }
                } else {
                    alert('Android接口方法不存在！');
                }
            } catch (e) {
                console.error('调用Android接口失败:', e);
                alert('调用失败: ' + e.message);
            }
        }
        
        // 处理二级分类
        function handleCategory() {
            var categoryId = document.getElementById('categoryId').value;
            if (!categoryId) {
                alert('请输入分类ID');
                return;
            }
            handleAction('category:' + categoryId);
        }
        
        // 处理一键制作合集
        function handleMakeCollect() {
            var collectId = document.getElementById('collectId').value;
            if (!collectId) {
                alert('请输入合集ID');
                return;
            }
            handleAction('makecollect:' + collectId);
        }
        
        // 处理非一键制作合集
        function handleNormalCollect() {
            var collectId = document.getElementById('collectId').value;
            if (!collectId) {
                alert('请输入合集ID');
                return;
            }
            handleAction('normalcollect:' + collectId);
        }
        
        // 处理模版
        function handleModule() {
            var moduleId = document.getElementById('moduleId').value;
            if (!moduleId) {
                alert('请输入模版ID');
                return;
            }
            handleAction('module:' + moduleId);
        }
        
        // 处理Web地址
        function handleWeb() {
            var url = document.getElementById('webUrl').value;
            if (!url) {
                alert('请输入网址');
                return;
            }
            handleAction('web:' + url);
        }
        
        // 页面加载完成后检查接口
        window.onload = function() {
            console.log('页面加载完成');
            setTimeout(function() {
                checkAndroidInterface();
            }, 500);
        };
    </script>
</body>
</html>
        """.trimIndent()
    }
    
    /**
     * The WebView is destroyed before super.onDestroyView, while the binding still refers to this
     * view's WebView.
     */
    override fun onDestroyView() {
        binding.webView.destroy()
        super.onDestroyView()
    }
}
