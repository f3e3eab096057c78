/*
 * Hosts the home H5 page in a WebView and turns actions sent from its JavaScript into native
 * navigation. initView first configures the WebView, covering the cache check, the shared WebP
 * setup, zoom, viewport, mixed content, client callbacks and the JS bridge. It then loads a page
 * URL built from the pay-pop view type and the access token. Every bridge call is posted to the UI
 * thread and dropped unless the WebView's current URL has the same scheme, host and port as the
 * home base URL. Otherwise a "type:value" string goes to parseAndHandleAction, which starts
 * activities, switches MainActivity's bottom navigation by reflection, or loads another URL in the
 * same WebView.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.databinding.FragmentHomeH5WeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.base.BaseFragment
import com.zalberio.nfghddfg.vest.weibao.base.MainActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.BannerCollectionActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.EnlargeActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.GuardCheckinActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QZMoreTemplateActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.TemplateDetailActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.TemplateDetailVestActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.WWAImageToVideoActivity
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.TokenManager
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager
import com.zalberio.nfghddfg.vest.weibao.utils.WebViewCacheManager
import com.zalberio.nfghddfg.vest.weibao.utils.WebViewConfigHelper

/**
 * 首页H5 Fragment
 * 用于加载首页H5页面，并处理H5中的JS交互
 */
class HomeH5Fragment : BaseFragment<FragmentHomeH5WeibaoBinding>() {

    companion object {
        private const val TAG = "HomeH5Fragment"
        /**
         * The name under which HomeH5JSInterface is visible to page scripts, so pages call
         * Android.handleAction(...) or Android.navigate(...); renaming it breaks every call from
         * the page.
         */
        private const val JS_INTERFACE_NAME = "Android"
        /**
         * Serves both as the start of the loaded URL and as the reference origin in
         * isHomeH5Origin; because it ends in "#/index", the query appended in loadHomeH5 lands
         * inside the fragment, where the page's hash router reads it, rather than in the server
         * query.
         */
        private const val HOME_H5_BASE_URL = "https://h5.example/#/index"
    }

    /**
     * 获取ViewBinding实例
     */
    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentHomeH5WeibaoBinding {
        // Passing false leaves the inflated view detached from container; the fragment framework
        // adds the returned root itself.
        return FragmentHomeH5WeibaoBinding.inflate(inflater, container, false)
    }

    /**
     * 初始化视图
     */
    override fun initView() {
        // The bridge, clients and settings must be in place before loading starts, because an
        // object added with addJavascriptInterface only becomes visible to pages loaded after the
        // call.
        setupWebView()
        loadHomeH5()
    }

    /**
     * 设置WebView配置
     */
    private fun setupWebView() {
        // 检查并清除缓存（如果需要）
        WebViewCacheManager.checkAndClearCacheIfNeeded(requireContext())
        
        // 使用统一的WebView配置辅助类（支持WebP）
        WebViewConfigHelper.configureWebViewWithWebP(binding.webView)
        
        // These assignments run after WebViewConfigHelper, so any value the helper set for the
        // same properties is overwritten here.
        val settings = binding.webView.settings
        settings.apply {
            // 支持缩放
            setSupportZoom(true)
            // 设置内置的缩放控件
            @Suppress("DEPRECATION")
            builtInZoomControls = true
            // Keeps pinch zoom from builtInZoomControls while hiding the on-screen zoom buttons.
            @Suppress("DEPRECATION")
            displayZoomControls = false
            // 自适应屏幕
            useWideViewPort = true
            // Together with useWideViewPort, a page wider than the screen starts zoomed out to fit
            // its width.
            loadWithOverviewMode = true
            // 混合内容采用兼容模式（允许HTTP图片和媒体，不允许HTTP脚本）
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        // 设置WebViewClient处理页面加载事件
        binding.webView.webViewClient = object : WebViewClient() {
            // Logging only; url is non-null in this override's signature.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                LogUtils.d(TAG, "H5页面开始加载: $url")
            }

            // url is nullable in this override, so the log is guarded by let.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                url?.let {
                    LogUtils.d(TAG, "H5页面加载完成: $it")
                }
            }

            // Only this deprecated int-code overload is overridden; the newer request-based
            // overload's default implementation forwards main-frame errors here, so failed
            // subresources such as images raise no toast.
            @Deprecated("Deprecated in Java")
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                LogUtils.e(TAG, "H5页面加载错误: code=$errorCode, description=$description, url=$failingUrl")
                // requireContext needs the fragment to still be attached when the error callback
                // arrives.
                ToastUtil.show(requireContext(), "页面加载失败，请重试")
            }
        }

        // 设置默认的WebChromeClient
        binding.webView.webChromeClient = WebChromeClient()
        
        // 添加JS接口
        binding.webView.addJavascriptInterface(HomeH5JSInterface(), JS_INTERFACE_NAME)
    }

    /**
     * 解析并处理动作
     * 动作格式：类型:值
     */
    private fun parseAndHandleAction(action: String) {
        // An empty or whitespace-only action returns with a log only, without the toast a
        // malformed action gets.
        if (action.isBlank()) {
            LogUtils.w(TAG, "动作为空，忽略")
            return
        }
        
        LogUtils.d(TAG, "解析动作: $action")
        
        // 使用":"分割类型和值
        val parts = action.split(":", limit = 2)
        if (parts.size != 2) {
            LogUtils.e(TAG, "动作格式错误: $action，应为 类型:值 格式")
            ToastUtil.show(requireContext(), "参数格式错误")
            return
        }
        
        // The type is trimmed and lowercased, but the value is only trimmed, so " Module : 12 "
        // becomes type "module" and value "12".
        val type = parts[0].trim().lowercase()
        val value = parts[1].trim()
        
        LogUtils.d(TAG, "动作类型: $type, 值: $value")
        
        // Each recognised type passes the value through unchanged: "makecollect" goes to
        // handleModuleAction and "normalcollect" goes to handleMakeCollectAction.
        when (type) {
            "module" -> {
                handleModuleAction(value)
            }
            "tab" -> {
                handleTabAction(value)
            }
            "web" -> {
                handleWebAction(value)
            }
            "category" -> {
                handleCategoryAction(value)
            }
            "local" -> {
                handleLocalAction(value)
            }
            "makecollect" -> {
                handleModuleAction(value)
            }
            "normalcollect" -> {
                handleMakeCollectAction(value)
            }
            else -> {
                // Unrecognised types, including different spellings of known ones, end here with a
                // log and a toast.
                LogUtils.w(TAG, "未知的动作类型: $type")
                ToastUtil.show(requireContext(), "不支持的操作类型")
            }
        }
    }
    
    /**
     * 处理Tab跳转
     * Tab类型：net_watermark(水印相机) net_video/net_photo(换脸)
     */
    private fun handleTabAction(value: String) {
        LogUtils.d(TAG, "处理Tab跳转: $value")
        
        // 获取MainActivity并切换底部导航栏
        val mainActivity = activity as? MainActivity
        // If the host activity is not a MainActivity, or the fragment is detached so activity is
        // null, the tab action is dropped with only a log.
        if (mainActivity == null) {
            LogUtils.e(TAG, "MainActivity为null，无法跳转")
            return
        }
        
        // Reads the private "binding" field of BaseActivity, then the "bottomNavigation" field of
        // that binding, then calls setSelectedItemId on it; renaming any of these compiles fine
        // but fails at runtime into the catch block below.
        try {
            // 通过反射获取binding
            val bindingField = BaseActivity::class.java.getDeclaredField("binding")
            bindingField.isAccessible = true
            val binding = bindingField.get(mainActivity) ?: run {
                LogUtils.e(TAG, "binding为null")
                ToastUtil.show(requireContext(), "无法获取界面绑定，请重试")
                return
            }
            
            // 通过反射获取bottomNavigation
            val bottomNavigationField = binding::class.java.getDeclaredField("bottomNavigation")
            // binding::class is the runtime binding class, so this succeeds only if that class
            // declares a field named bottomNavigation.
            bottomNavigationField.isAccessible = true
            val bottomNavigation = bottomNavigationField.get(binding) ?: run {
                LogUtils.e(TAG, "bottomNavigation为null")
                ToastUtil.show(requireContext(), "无法获取底部导航栏，请重试")
                return
            }
            
            // 根据Tab类型切换底部导航栏
            val menuItemId = when (value) {
                "net_watermark" -> {
                    // "net_watermark" selects navigation_play, while "net_video" and "net_photo"
                    // both select navigation_photo; any other value yields null, so nothing is
                    // selected and no toast is shown.
                    LogUtils.d(TAG, "跳转到水印相机tab")
                    R.id.navigation_play
                }
                "net_video", "net_photo" -> {
                    LogUtils.d(TAG, "跳转到换脸tab")
                    R.id.navigation_photo
                }
                else -> {
                    LogUtils.w(TAG, "未知的Tab类型: $value")
                    null
                }
            }
            
            // getMethod finds only public methods, including inherited ones, so
            // setSelectedItemId(int) must be public on the view's class or one of its
            // superclasses.
            menuItemId?.let {
                // 切换底部导航栏选中项
                val method = bottomNavigation::class.java.getMethod("setSelectedItemId", Int::class.java)
                method.invoke(bottomNavigation, it)
                LogUtils.d(TAG, "已设置底部导航栏选中项: $it")
            }
        } catch (e: Exception) {
            // Catches a missing field or method, access failures, and exceptions thrown inside the
            // invoked method, which reflection wraps in InvocationTargetException.
            LogUtils.e(TAG, "切换底部导航栏失败: ${e.message}", e)
            ToastUtil.show(requireContext(), "切换失败，请手动点击底部导航栏")
        }
    }
    
    /**
     * 处理二级分类跳转
     */
    private fun handleCategoryAction(categoryId: String) {
        LogUtils.d(TAG, "处理二级分类跳转: categoryId=$categoryId")
        
        // toLongOrNull accepts only a plain decimal integer, so "12a", "" or a number above
        // Long.MAX_VALUE give null, while "0" and "-5" parse but fail the positive check.
        val categoryIdLong = categoryId.toLongOrNull()
        if (categoryIdLong == null || categoryIdLong <= 0) {
            LogUtils.e(TAG, "无效的二级分类ID: $categoryId")
            ToastUtil.show(requireContext(), "分类ID无效")
            return
        }
        
        // 获取Tab ID（从MainActivity的Tab列表中取第一个Tab）
        val tabId = getCurrentTabId()
        // A tabId of 0 is only logged; the intent below is still sent, carrying 0.
        if (tabId <= 0) {
            LogUtils.e(TAG, "无法获取tabId，使用默认值0")
            // 使用默认值继续跳转
        }
        
        // 跳转到更多模板页面
        val intent = Intent(requireContext(), QZMoreTemplateActivity::class.java).apply {
            // tabId and selectedCategoryId are put as Long extras, so the receiver must read them
            // as longs; selectedCategoryPosition is always 0.
            putExtra("tabId", tabId)
            putExtra("source", "HomeH5Fragment")
            putExtra("selectedCategoryId", categoryIdLong) // 传递选中的二级分类ID
            putExtra("selectedCategoryPosition", 0) // 初始位置设为0
        }
        startActivity(intent)
        LogUtils.d(TAG, "跳转到更多模板页面，tabId: $tabId, categoryId: $categoryIdLong")
    }
    
    /**
     * 获取当前Tab ID
     */
    private fun getCurrentTabId(): Long {
        // Reads the private originalTabList field declared on MainActivity's runtime class and
        // returns the first element's getId() result, but only when that result is a positive
        // Long.
        try {
            val mainActivity = activity as? MainActivity
            if (mainActivity != null) {
                // 通过反射获取originalTabList，取第一个Tab的ID
                val originalTabListField = mainActivity::class.java.getDeclaredField("originalTabList")
                originalTabListField.isAccessible = true
                val tabList = originalTabListField.get(mainActivity) as? List<*>
                if (tabList != null && tabList.isNotEmpty()) {
                    val firstTab = tabList[0]
                    val idMethod = firstTab?.javaClass?.getMethod("getId")
                    // as? Long yields null when getId returns some other type, such as a boxed
                    // Int, so that case also ends at 0L.
                    val tabId = idMethod?.invoke(firstTab) as? Long
                    if (tabId != null && tabId > 0) {
                        LogUtils.d(TAG, "获取到tabId: $tabId")
                        return tabId
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取tabId失败: ${e.message}", e)
        }
        // Every failure path ends here with 0L: no MainActivity, missing field, empty list, null
        // first element, non-Long or non-positive id, or an exception.
        return 0L
    }
    
    /**
     * 处理一键制作合集跳转
     */
    private fun handleMakeCollectAction(collectId: String) {
        LogUtils.d(TAG, "处理一键制作合集跳转: collectId=$collectId")
        
        // Uses the same positive-Long check as the category handler, for example "1234" passes and
        // "-1" or "abc" shows the toast.
        val collectIdLong = collectId.toLongOrNull()
        if (collectIdLong == null || collectIdLong <= 0) {
            LogUtils.e(TAG, "无效的合集ID: $collectId")
            ToastUtil.show(requireContext(), "合集ID无效")
            return
        }
        
        // 跳转到一键制作合集页面
        val intent = Intent(requireContext(), BannerCollectionActivity::class.java).apply {
            // moduleId is a Long extra, loadMode is the fixed "moduleInfo", and moduleName is
            // empty here.
            putExtra("moduleId", collectIdLong)
            putExtra("source", "HomeH5Fragment")
            // 传递moduleInfo加载模式
            putExtra("loadMode", "moduleInfo")
            putExtra("moduleName", "")
        }
        startActivity(intent)
        LogUtils.d(TAG, "跳转到一键制作合集，moduleId: $collectIdLong")
    }
    
    /**
     * 处理非一键制作合集跳转
     */
    private fun handleNormalCollectAction(collectId: String) {
        LogUtils.d(TAG, "处理非一键制作合集跳转: collectId=$collectId")
        
        val collectIdLong = collectId.toLongOrNull()
        // Validates the ID with the same positive-Long check as handleMakeCollectAction.
        if (collectIdLong == null || collectIdLong <= 0) {
            LogUtils.e(TAG, "无效的合集ID: $collectId")
            ToastUtil.show(requireContext(), "合集ID无效")
            return
        }
        
        // 获取当前Tab ID
        getCurrentTabId()
        
        // 跳转到普通合集页面
        val intent = Intent(requireContext(), BannerCollectionActivity::class.java).apply {
            putExtra("moduleId", collectIdLong)
            putExtra("source", "HomeH5Fragment")
            // 传递moduleInfo加载模式
            putExtra("loadMode", "moduleInfo")
            // The only extra that differs from handleMakeCollectAction is moduleName, which here
            // is the fixed, non-empty text "合集".
            putExtra("moduleName", "合集")
        }
        startActivity(intent)
        LogUtils.d(TAG, "跳转到普通合集，moduleId: $collectIdLong")
    }
    
    /**
     * 处理模版跳转
     */
    private fun handleModuleAction(moduleId: String) {
        LogUtils.d(TAG, "处理模版跳转: moduleId=$moduleId")
        
        // The ID is validated as a positive Long, but the intent carries the original string, so
        // "007" passes and is sent as "007", not 7.
        val moduleIdLong = moduleId.toLongOrNull()
        if (moduleIdLong == null || moduleIdLong <= 0) {
            LogUtils.e(TAG, "无效的模版ID: $moduleId")
            ToastUtil.show(requireContext(), "模版ID无效")
            return
        }
        
        // 根据viewType选择Activity：viewType=0使用TemplateDetailVestActivity，否则使用TemplateDetailActivity
        val viewType = PayPopManager.getInstance().getViewType()
        // viewType comes from PayPopManager.getViewType(): 0 selects TemplateDetailVestActivity
        // and any other value selects TemplateDetailActivity.
        val targetActivity = if (viewType == 0) {
            TemplateDetailVestActivity::class.java
        } else {
            TemplateDetailActivity::class.java
        }
        
        // 跳转到模版详情页面
        val intent = Intent(requireContext(), targetActivity).apply {
            // template_id is a String extra, unlike the Long IDs the collection and category
            // handlers send.
            putExtra("template_id", moduleId)
            putExtra("template_title", "模版详情")
        }
        startActivity(intent)
    }
    
    /**
     * 处理Web地址跳转
     */
    private fun handleWebAction(url: String) {
        LogUtils.d(TAG, "处理Web地址跳转: url=$url")
        
        // The value was already trimmed in parseAndHandleAction; once a different origin loads in
        // this WebView, isHomeH5Origin fails and the bridge ignores that page's calls.
        if (url.isBlank()) {
            LogUtils.e(TAG, "URL为空")
            ToastUtil.show(requireContext(), "网址无效")
            return
        }
        
        // 确保URL有协议前缀
        val finalUrl = if (url.startsWith("http://") || url.startsWith("https://")) {
            url
        } else {
            "https://$url"
        }
        
        // 在当前WebView中加载URL
        binding.webView.loadUrl(finalUrl)
    }
    
    /**
     * 处理本地功能跳转
     */
    private fun handleLocalAction(function: String) {
        LogUtils.d(TAG, "处理本地功能跳转: function=$function")
        
        when (function) {
            "texttoimg" -> {
                // 图文生图 -> WWAImageToVideoActivity (isImageToVideo = true)
                LogUtils.d(TAG, "打开图文生图页面")
                // "texttoimg" and "texttovideo" open the same activity and differ only in
                // extra_is_image_to_video; both set extra_type to 1.
                val intent = Intent(requireContext(), WWAImageToVideoActivity::class.java)
                intent.putExtra("extra_is_image_to_video", true)
                intent.putExtra("extra_type", 1)
                startActivity(intent)
            }
            "texttovideo" -> {
                // 图文生视频 -> WWAImageToVideoActivity (isImageToVideo = false)
                LogUtils.d(TAG, "打开图文生视频页面")
                val intent = Intent(requireContext(), WWAImageToVideoActivity::class.java)
                intent.putExtra("extra_is_image_to_video", false)
                intent.putExtra("extra_type", 1)
                startActivity(intent)
            }
            "enlarge" -> {
                // 放大镜 -> EnlargeActivity
                LogUtils.d(TAG, "打开放大镜功能")
                // The enlarge and daka functions start their activities without extras.
                val intent = Intent(requireContext(), EnlargeActivity::class.java)
                startActivity(intent)
            }
            "daka" -> {
                // 守护打卡 -> GuardCheckinActivity
                LogUtils.d(TAG, "打开守护打卡页面")
                val intent = Intent(requireContext(), GuardCheckinActivity::class.java)
                startActivity(intent)
            }
            "nameicon" -> {
                // 姓氏头像 - 暂无对应的Activity
                LogUtils.d(TAG, "打开姓氏头像页面")
                // "nameicon" opens no screen; it only shows a toast.
                ToastUtil.show(requireContext(), "姓氏头像功能开发中")
            }
            else -> {
                // Any other function name, including different letter case, gets a log and a
                // toast.
                LogUtils.w(TAG, "未知的本地功能: $function")
                ToastUtil.show(requireContext(), "功能暂未实现")
            }
        }
    }
    
    /**
     * 生成H5测试页面HTML（未使用，首页直接加载远程页面）
     */
    private fun generateTestHTML(): String {
        // The returned page drives every action type through window.Android; it prefers
        // handleAction and falls back to navigate(type, value) only when the action splits into
        // exactly two parts on ':'.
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

                <button class="btn" onclick="handleAction('local:nameicon')">姓氏头像</button>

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
"""
    }

    /**
     * 加载首页H5页面
     * 根据viewType设置areaCode参数：viewType=0使用"us"，否则使用"default"
     */
    private fun loadHomeH5() {
        // Any exception while reading managers or building the URL is caught here, and the page
        // shows a toast instead of loading.
        try {
            val userInfo = UserInfoManager.getInstance().cachedUserInfo
            
            // 构建H5 URL，参数需要拼接到hash参数中
            val urlBuilder = StringBuilder("$HOME_H5_BASE_URL?appCode=1039&areaCode=")
            userInfo?.tel
            
            // 获取当前viewType、areaCode和systemType
            val viewType = PayPopManager.getInstance().getPayPopData()?.viewType ?: 1
            // A null pay-pop result defaults viewType to 1, which yields "default"; only viewType
            // 0 yields "us".
            val areaCode = if (viewType == 0) "us" else "default"
            val systemType = "android" // Android平台固定为"android"
            
            // 添加查询参数
            urlBuilder.append(areaCode)
                .append("&systemType=").append(systemType)
                .append("&token=")
            
            LogUtils.d(TAG, "[loadHomeH5] 根据viewType=${viewType}设置areaCode=$areaCode")

            // The token goes last, so the log line can cut it off with substringBefore; for
            // example the URL ends "...&areaCode=default&systemType=android&token=" plus the
            // token, or nothing if the token is null.
            val finalUrl = urlBuilder.append(TokenManager.getUserAccessToken() ?: "").toString()
            // 日志中不输出token
            LogUtils.d(TAG, "加载首页H5页面: ${finalUrl.substringBefore("&token=")}")
            // The whole query sits after '#', so it stays in the fragment and isn't sent to the
            // server in the request.
            binding.webView.loadUrl(finalUrl)
        } catch (e: Exception) {
            LogUtils.e(TAG, "构造H5 URL失败", e)
            ToastUtil.show(requireContext(), "加载页面失败，请重试")
        }
    }

    /**
     * 判断当前页面是否为首页H5所在的源
     */
    private fun isHomeH5Origin(url: String?): Boolean {
        // A null or blank URL, as before the first load commits, counts as a different origin, so
        // bridge calls are ignored until then.
        if (url.isNullOrBlank()) return false
        val uri = Uri.parse(url)
        val base = Uri.parse(HOME_H5_BASE_URL)
        // Scheme and host are compared ignoring case, and the port must match exactly, while path,
        // query and fragment are not compared. Uri.getPort returns -1 when no port is written, so
        // an explicit ":443" does not match a base URL that writes none.
        return uri.scheme.equals(base.scheme, ignoreCase = true) &&
            uri.host.equals(base.host, ignoreCase = true) &&
            uri.port == base.port
    }

    /**
     * 页面销毁时清理WebView
     */
    override fun onDestroyView() {
        // The WebView is destroyed before super.onDestroyView, while this fragment's binding still
        // reaches it; the view must not be used after this call.
        binding.webView.destroy()
        super.onDestroyView()
    }

    /**
     * JS接口类
     * 提供给H5调用的Android原生方法
     */
    inner class HomeH5JSInterface {
        /**
         * 处理H5传递过来的动作
         * @param action 格式：类型:值
         */
        @JavascriptInterface
        fun handleAction(action: String) {
            // Methods marked @JavascriptInterface run on a WebView background thread, so the work
            // is posted to the UI thread; when activity is null the call is dropped.
            LogUtils.d(TAG, "收到JS调用: handleAction($action)")
            activity?.runOnUiThread {
                try {
                    // webView.url is read on the UI thread because WebView methods must be called
                    // there; this checks the page loaded now, not necessarily the page that made
                    // the call.
                    if (!isHomeH5Origin(binding.webView.url)) {
                        LogUtils.w(TAG, "非首页来源的JS调用，忽略")
                        return@runOnUiThread
                    }
                    parseAndHandleAction(action)
                } catch (e: Exception) {
                    // Exceptions thrown from any handler, for example requireContext on a detached
                    // fragment, are caught here and show a generic toast.
                    LogUtils.e(TAG, "处理JS动作失败: ${e.message}", e)
                    ToastUtil.show(requireContext(), "操作失败，请重试")
                }
            }
        }
        
        /**
         * 处理H5传递过来的跳转指令
         */
        @JavascriptInterface
        fun navigate(type: String, value: String) {
            LogUtils.d(TAG, "收到JS调用: navigate($type, $value)")
            activity?.runOnUiThread {
                try {
                    if (!isHomeH5Origin(binding.webView.url)) {
                        LogUtils.w(TAG, "非首页来源的JS调用，忽略")
                        return@runOnUiThread
                    }
                    // parseAndHandleAction splits at the first colon, so a colon inside type moves
                    // into the value: navigate("a:b", "c") becomes type "a" and value "b:c".
                    val action = "$type:$value"
                    parseAndHandleAction(action)
                } catch (e: Exception) {
                    LogUtils.e(TAG, "处理JS导航失败: ${e.message}", e)
                    ToastUtil.show(requireContext(), "操作失败，请重试")
                }
            }
        }
    }
}
