/*
 * Shows a customer-service or complaint web page in a WebView and connects it to native code.
 * initView reads pageType from the intent, sets the title, configures the WebView, and registers a
 * bridge object that page scripts see as window.Android. It then builds the page URL with pageType
 * and loads it with custom headers. After each finished load, four scripts are injected: layout
 * CSS, a content check that may reload, back and close button wiring that calls the bridge, and
 * upload element wiring. Picking an image goes through a dialog to the camera or the gallery,
 * using two activity-result launchers. Each handled outcome answers the pending chooser callback
 * in uploadMessage with a Uri array or null, then clears it.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.LayoutInflater
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog

import com.zalberio.nfghddfg.databinding.ActivityCustomerServiceWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.utils.CustomerServiceUrlBuilder
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.WebViewCacheManager
import com.zalberio.nfghddfg.vest.weibao.utils.WebViewConfigHelper
import com.zalberio.nfghddfg.vest.weibao.utils.XPermissionManager
import com.hjq.permissions.OnPermissionCallback

import org.json.JSONObject

/**
 * 客服页面
 * 使用WebView加载，已配置 WebP 图片支持
 */
open class QWACustomerServiceActivity : BaseActivity<ActivityCustomerServiceWeibaoBinding>() {
    
    /**
     * Holds the log tag shared by every log call in this activity.
     */
    companion object {
        private const val TAG = "CustomerServiceActivity"
    }
    /**
     * Holds the callback that WebChromeClient passes to onShowFileChooser, and only there. Once a
     * chooser is open, the WebView waits until onReceiveValue is called, so every exit path below
     * calls it once, with a result or with null, and then sets this to null so it is not answered
     * twice.
     */
    private var uploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * Checks and requests camera permission, creates the capture file, and builds the gallery
     * intent. All three are used only by the image-picking flow.
     */
    private val permissionManager = XPermissionManager()
    /**
     * Holds the last image handed to the page. It stays set after delivery, so getSelectedImage
     * keeps returning it until another image is picked.
     */
    private var selectedImageUri: Uri? = null
    /**
     * Set in startCamera before the camera is launched. The camera writes the photo to this Uri
     * through EXTRA_OUTPUT, so handleCameraResult reads the Uri here instead of from the result
     * intent.
     */
    private var cameraImageUri: Uri? = null
    /**
     * The value "2" selects the complaint title. Any other value gets the support title. The value
     * goes into the URL query as it is, without validation.
     */
    private var pageType: String = "1" // 页面类型：1-客服页面，2-投诉页面
    
    // 文件选择Launcher
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handleFileChooserResult(result.resultCode, result.data)
    }
    
    // 相机Launcher
    private val cameraLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handleCameraResult(result.resultCode, result.data)
    }
    
    /**
     * Supplies the binding that BaseActivity inflates. The code below reaches views through
     * binding!! or binding?.
     */
    override fun getViewBinding(inflater: LayoutInflater): ActivityCustomerServiceWeibaoBinding {
        return ActivityCustomerServiceWeibaoBinding.inflate(inflater)
    }
    
    /**
     * Only logs the pageType field and the raw intent extra. The field is not assigned here;
     * initView assigns it.
     */
    override fun initData() {
        super.initData()
        LogUtils.d(TAG, "initData: 页面类型: $pageType (1-客服页面，2-投诉页面)")
        
        // 检查Intent中的pageType参数
        val intentPageType = intent.getStringExtra("pageType")
        LogUtils.d(TAG, "initData: Intent中的pageType参数: $intentPageType")
    }
    
    /**
     * The order of steps matters here. pageType must be read first because setTitleBar and
     * buildCustomerServiceUrl both read it. The bridge must be registered before loadUrl, since an
     * added JavaScript interface only appears on the next page load.
     */
    override fun initView() {
        // 从Intent获取页面类型参数
        pageType = intent.getStringExtra("pageType") ?: "1"
        LogUtils.d(TAG, "initView: 开始初始化视图，当前pageType: $pageType")
        
        // 检查并按需清理缓存
        WebViewCacheManager.checkAndClearCacheIfNeeded(this)
        
        // 设置标题栏
        setTitleBar()
        
        // 初始化WebView
        binding!!.webView.let { webView ->
            // 配置WebView支持 WebP 图片
            WebViewConfigHelper.configureWebViewWithWebP(webView)
            
            // These settings are applied after the WebP helper, so wherever the two overlap, the
            // values set below win.
            val webSettings = webView.settings
            
            // 基本配置
            webSettings.loadWithOverviewMode = true
            // With wide viewport and overview mode together, the page is laid out at its viewport
            // width and first shown zoomed out to fit the screen.
            webSettings.useWideViewPort = true
            // Pinch zoom is allowed, but displayZoomControls=false hides the on-screen zoom
            // buttons.
            webSettings.setSupportZoom(true)
            webSettings.builtInZoomControls = true
            webSettings.displayZoomControls = false
            
            // 启用现代化特性
            webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
            // Together with LOAD_NO_CACHE above and the no-cache request headers, every load goes
            // to the network instead of any cache.
            webSettings.setRenderPriority(android.webkit.WebSettings.RenderPriority.HIGH)
            // Lets page media start playing without a user tap.
            webSettings.mediaPlaybackRequiresUserGesture = false
            // An HTTPS page will not load HTTP subresources, such as images or scripts.
            webSettings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
            
            // This client drives the load lifecycle. A start shows a toast; a finish runs the four
            // injections in order; a network error goes to handlePageLoadError.
            webView.webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    LogUtils.d(TAG, "页面开始加载: $url")
                    // Runs on every page start, including the delayed reloads scheduled below, so
                    // a toast appears each time.
                    showLoadingDialog()
                }
                
                // Runs after every finished load, including reloads. Each injected script is
                // written so it can run again on a new document.
                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    LogUtils.d(TAG, "页面加载完成: $url")
                    hideLoadingDialog()
                    
                    // 注入移动端适配的CSS样式
                    injectMobileOptimization(view)
                    
                    // 检查页面内容是否正常加载
                    checkPageContentAndFix(view)
                    
                    // 注入返回按钮处理代码
                    injectReturnButtonHandler(view)
                    
                    // 注入图片上传处理代码
                    injectImageUploadHandler(view)
                }
                
                // This is the older error overload. For main-frame failures the framework routes
                // errors here, and errorCode holds one of the WebViewClient.ERROR_* constants that
                // handlePageLoadError switches on.
                override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                    super.onReceivedError(view, errorCode, description, failingUrl)
                    LogUtils.e(TAG, "页面加载错误: code=$errorCode, description=$description, url=$failingUrl")
                    hideLoadingDialog()
                    
                    // 处理不同类型的错误
                    handlePageLoadError(view, errorCode, description)
                }
                
                // HTTP status errors, such as 404 or 500, are only logged, with no toast or retry.
                // The status and reason are null if no response object is given.
                override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                    super.onReceivedHttpError(view, request, errorResponse)
                    val statusCode = errorResponse?.statusCode
                    val reasonPhrase = errorResponse?.reasonPhrase
                    LogUtils.e(TAG, "HTTP错误: $statusCode, $reasonPhrase")
                }
            }
            
            // Needed because the WebView's default chrome client does not handle file inputs;
            // onShowFileChooser below takes that over.
            webView.webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    super.onProgressChanged(view, newProgress)
                    LogUtils.d(TAG, "页面加载进度: $newProgress%")
                }
                
                // 支持文件选择
                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?
                ): Boolean {
                    // fileChooserParams is ignored. The same camera-or-gallery dialog opens
                    // whatever the input's accept types are.
                    LogUtils.d(TAG, "onShowFileChooser被调用")
                    uploadMessage = filePathCallback
                    showFileChooserDialog()
                    // Returning true tells the WebView that this code now owns filePathCallback
                    // and will answer it later from the dialog or the launchers.
                    return true
                }
            }
            
            // 添加JavaScript接口支持
            webView.addJavascriptInterface(object {
                // Bridge methods run on a WebView background thread, not the main thread. Each one
                // that touches the activity or the WebView posts its work with runOnUiThread. Only
                // methods annotated @JavascriptInterface can be reached from the page.
                @android.webkit.JavascriptInterface
                fun closePage() {
                    runOnUiThread {
                        finish()
                    }
                }
                
                // Steps back in the WebView's history if it can. Otherwise it closes the activity,
                // which is the same rule as onBackPressed.
                @android.webkit.JavascriptInterface
                fun goBack() {
                    runOnUiThread {
                        if (webView.canGoBack()) {
                            webView.goBack()
                        } else {
                            finish()
                        }
                    }
                }
                
                @android.webkit.JavascriptInterface
                fun showToast(message: String) {
                    runOnUiThread {
                        ToastUtil.show(this@QWACustomerServiceActivity, message)
                    }
                }
                
                // selectImage and uploadImage do the same thing. Both open the picker dialog, even
                // when no chooser callback is pending; in that case the answers to uploadMessage
                // do nothing because of the ?. calls.
                @android.webkit.JavascriptInterface
                fun selectImage() {
                    runOnUiThread {
                        LogUtils.d(TAG, "JavaScript调用选择图片")
                        showFileChooserDialog()
                    }
                }
                
                @android.webkit.JavascriptInterface
                fun uploadImage() {
                    // 兼容H5页面的调用
                    runOnUiThread {
                        LogUtils.d(TAG, "JavaScript调用选择图片（兼容方法）")
                        showFileChooserDialog()
                    }
                }
                
                // Runs directly on the bridge thread and reads the field without posting. It
                // returns an empty string until an image has been picked.
                @android.webkit.JavascriptInterface
                fun getSelectedImage(): String {
                    return selectedImageUri?.toString() ?: ""
                }
                
                // The page sends a JSON string such as {"event":"backClicked","data":{}}.
                // "closeClicked" finishes the activity; "backClicked" acts like goBack. A missing
                // event makes optString return an empty string, which reaches the else branch.
                // Malformed JSON throws, and the catch only logs it.
                @android.webkit.JavascriptInterface
                fun nativeClick(message: String) {
                    runOnUiThread {
                        try {
                            LogUtils.d(TAG, "收到nativeClick消息: $message")
                            val json = JSONObject(message)
                            val event = json.optString("event")
                            val data = json.optJSONObject("data")
                            
                            LogUtils.d(TAG, "事件类型: $event")
                            LogUtils.d(TAG, "事件数据: $data")
                            
                            when (event) {
                                "closeClicked" -> {
                                    LogUtils.d(TAG, "处理关闭按钮点击事件")
                                    finish()
                                }
                                "backClicked" -> {
                                    LogUtils.d(TAG, "处理返回按钮点击事件")
                                    if (webView.canGoBack()) {
                                        webView.goBack()
                                    } else {
                                        finish()
                                    }
                                }
                                "selectImage" -> {
                                    LogUtils.d(TAG, "处理图片选择事件")
                                }
                                "uploadImage" -> {
                                    LogUtils.d(TAG, "处理图片选择事件")
                                }
                                else -> {
                                    // Any other event only logs here, such as the "test" event
                                    // sent by testAndroidInterface.
                                    LogUtils.w(TAG, "未知的事件类型: $event")
                                }
                            }
                        } catch (e: Exception) {
                            LogUtils.e(TAG, "解析nativeClick消息失败", e)
                        }
                    }
                }
            }, "Android")
            
            // 构建客服URL
            LogUtils.d(TAG, "准备构建URL，当前pageType: $pageType")
            // The URL is built here because pageType was already set at the top of initView.
            val customerServiceUrl = buildCustomerServiceUrl()
            LogUtils.d(TAG, "页面URL: $customerServiceUrl")
            
            // 加载页面
            val headers = mutableMapOf<String, String>()
            // These headers go only with this first request. The reload in checkPageContentAndFix
            // calls loadUrl without headers, and webView.reload() is also used for retries.
            headers["User-Agent"] = "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.120 Mobile Safari/537.36"
            headers["Accept"] = "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8"
            headers["Accept-Language"] = "zh-CN,zh;q=0.9,en;q=0.8"
            headers["Accept-Encoding"] = "gzip, deflate, br"
            headers["Cache-Control"] = "no-cache"
            headers["Pragma"] = "no-cache"
            
            // This single call starts the lifecycle; onPageStarted, onPageFinished and the error
            // callbacks above follow from it.
            webView.loadUrl(customerServiceUrl, headers)
        }
    }
    
    /**
     * 设置标题栏
     */
    private fun setTitleBar() {
        // The title depends only on pageType: "2" gives the complaint title and anything else the
        // support title. A failure to set it is logged and does not stop the rest of initView.
        try {
            // 根据页面类型设置标题
            val title = if (pageType == "2") "举报投诉" else "客服反馈"
            binding!!.tvTitle.text = title
            
            LogUtils.d(TAG, "设置标题栏标题: $title")
        } catch (e: Exception) {
            LogUtils.e(TAG, "设置标题栏失败", e)
        }
    }
    
    /** The builder's URL that pageType is put into; the main app's page takes its own builder's. */
    protected open fun customerServiceBaseUrl(): String = CustomerServiceUrlBuilder.getCustomerServiceUrlDirectly(this)

    /**
     * 构建客服URL
     */
    private fun buildCustomerServiceUrl(): String {
        // If the base URL already has pageType, digits after it are replaced. Otherwise the
        // parameter is appended with the right separator. Example: "base?a=1&pageType=1" with
        // pageType "2" gives "base?a=1&pageType=2". If "pageType=" is followed by something other
        // than digits, the regex finds no match and the base URL comes back unchanged.
        try {
            LogUtils.d(TAG, "开始构建客服URL，当前pageType: $pageType")
            
            // 获取基础URL
            val baseUrl = customerServiceBaseUrl()
            LogUtils.d(TAG, "基础URL: $baseUrl")
            
            // 使用字符串操作替换pageType参数
            val finalUrl = if (baseUrl.contains("pageType=")) {
                // 如果已经包含pageType参数，直接替换值
                val replacedUrl = baseUrl.replace(Regex("pageType=\\d+"), "pageType=$pageType")
                LogUtils.d(TAG, "替换URL中的pageType参数: $replacedUrl")
                replacedUrl
            } else {
                // 如果没有pageType参数，添加它
                val separator = if (baseUrl.contains("?")) "&" else "?"
                // Example: "base" becomes "base?pageType=2", and "base?a=1" becomes
                // "base?a=1&pageType=2".
                val appendedUrl = "$baseUrl${separator}pageType=$pageType"
                LogUtils.d(TAG, "添加pageType参数到URL: $appendedUrl")
                appendedUrl
            }
            
            LogUtils.d(TAG, "最终URL: $finalUrl")
            LogUtils.d(TAG, "pageType参数已设置: pageType=$pageType")
            
            return finalUrl
        } catch (e: Exception) {
            // The fallback calls customerServiceBaseUrl() again. If that call also throws, the
            // exception leaves this method.
            LogUtils.e(TAG, "构建客服URL失败", e)
            
            // 构建失败时直接使用基础URL
            return customerServiceBaseUrl()
        }
    }
    
    
    /**
     * 注入移动端适配的CSS样式
     */
    private fun injectMobileOptimization(webView: WebView) {
        // Rewrites the page's viewport to device width with user scaling turned off. It then adds
        // a style sheet that forces full-width containers, 16px text and 44px minimum control
        // height. The style element has a fixed id and any old copy is removed first, so running
        // this after every load does not stack styles.
        try {
            val optimizationJs = """
(function() {

    console.log('开始应用移动端优化');

    

    // 强制设置视口

    var viewportMeta = document.querySelector('meta[name="viewport"]');

    if (!viewportMeta) {

        viewportMeta = document.createElement('meta');

        viewportMeta.name = 'viewport';

        document.head.appendChild(viewportMeta);

    }

    viewportMeta.content = 'width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no';

    

    // 添加移动端样式

    var mobileStyle = document.createElement('style');

    mobileStyle.id = 'mobile-optimization-style';

    mobileStyle.textContent = `

        * {

            box-sizing: border-box !important;

        }

        body {

            font-size: 16px !important;

            line-height: 1.5 !important;

            margin: 0 !important;

            padding: 10px !important;

            width: 100% !important;

            overflow-x: hidden !important;

        }

        .container, .content, .main, .wrapper {

            width: 100% !important;

            max-width: 100% !important;

            margin: 0 !important;

            padding: 10px !important;

            box-sizing: border-box !important;

        }

        input, button, select, textarea {

            font-size: 16px !important;

            min-height: 44px !important;

            max-width: 100% !important;

        }

        img {

            max-width: 100% !important;

            height: auto !important;

        }

        table {

            width: 100% !important;

            max-width: 100% !important;

            overflow-x: auto !important;

        }

        .hidden, .hide {

            display: none !important;

        }

    `;

    

    // 移除已存在的样式

    var existingStyle = document.getElementById('mobile-optimization-style');

    if (existingStyle) {

        existingStyle.remove();

    }

    document.head.appendChild(mobileStyle);

    

    // 修复可能的布局问题

    document.body.style.minHeight = '100vh';

    document.body.style.position = 'relative';

    

    console.log('移动端优化应用完成');

})();
            """.trimIndent()
            
            // The callback is null, so the script's result is ignored. onPageFinished already runs
            // on the main thread, which evaluateJavascript requires.
            webView.evaluateJavascript(optimizationJs, null)
            LogUtils.d(TAG, "移动端优化代码注入成功")
        } catch (e: Exception) {
            LogUtils.e(TAG, "应用移动端优化失败", e)
        }
    }
    
    /**
     * 检查页面内容并修复
     */
    private fun checkPageContentAndFix(webView: WebView) {
        // The script counts the body's HTML length (more than 50 characters counts as content) and
        // the elements with nonzero size that are not hidden. It returns a JSON summary with up to
        // five sample elements. The Kotlin callback then checks the returned text for the two
        // markers below.
        try {
            val checkJs = """
(function() {

    var bodyContent = document.body ? document.body.innerHTML : '';

    var contentLength = bodyContent.length;

    var hasContent = contentLength > 50;

    var hasVisibleElements = document.body && document.body.children.length > 0;

    

    // 检查是否有可见内容

    var visibleElements = [];

    if (document.body) {

        var allElements = document.body.querySelectorAll('*');

        for (var i = 0; i < allElements.length; i++) {

            var element = allElements[i];

            var style = window.getComputedStyle(element);

            if (style.display !== 'none' && style.visibility !== 'hidden' && element.offsetWidth > 0 && element.offsetHeight > 0) {

                visibleElements.push(element.tagName + ':' + element.textContent.substring(0, 50));

            }

        }

    }

    

    return JSON.stringify({

        contentLength: contentLength,

        hasContent: hasContent,

        hasVisibleElements: hasVisibleElements,

        visibleElementsCount: visibleElements.length,

        visibleElements: visibleElements.slice(0, 5),

        title: document.title,

        url: window.location.href,

        bodyChildren: document.body ? document.body.children.length : 0

    });

})();
            """.trimIndent()
            
            webView.evaluateJavascript(checkJs) { result ->
                try {
                    // Strips one leading and one trailing double quote, and only when both are
                    // present, because evaluateJavascript returns string results JSON-encoded.
                    val cleanResult = result.removeSurrounding("\"")
                    LogUtils.d(TAG, "页面内容检查结果: $cleanResult")
                    
                    // If either marker is found, a reload of the rebuilt URL is scheduled for 1000
                    // ms later. That reload ends in onPageFinished and runs this check again.
                    if (cleanResult.contains("\"hasContent\":false") ||
                        cleanResult.contains("\"visibleElementsCount\":0")) {
                        LogUtils.w(TAG, "页面内容不足，尝试强制刷新")
                        // 强制重新加载页面
                        webView.postDelayed({
                            // The URL is rebuilt rather than read from the WebView, so the reload
                            // uses the current pageType.
                            val customerServiceUrl = buildCustomerServiceUrl()
                            LogUtils.d(TAG, "重新加载页面，使用URL: $customerServiceUrl")
                            webView.loadUrl(customerServiceUrl)
                        }, 1000)
                    }
                } catch (e: Exception) {
                    LogUtils.e(TAG, "解析页面内容检查结果失败", e)
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "检查页面内容失败", e)
        }
    }
    
    /**
     * 处理页面加载错误
     */
    private fun handlePageLoadError(webView: WebView, errorCode: Int, description: String) {
        // Host-lookup and connect errors only show a toast, with no retry. Timeouts reload after
        // 3000 ms, and every other code reloads after 2000 ms. No retry count is kept, so a page
        // that keeps failing is reloaded after each failure.
        LogUtils.w(TAG, "处理页面加载错误: $errorCode - $description")
        
        when (errorCode) {
            WebViewClient.ERROR_HOST_LOOKUP -> {
                // 网络连接错误
                ToastUtil.show(this, "网络连接失败，请检查网络设置")
            }
            WebViewClient.ERROR_CONNECT -> {
                // 连接服务器错误
                ToastUtil.show(this, "连接服务器失败，请稍后重试")
            }
            WebViewClient.ERROR_TIMEOUT -> {
                // 超时错误
                ToastUtil.show(this, "页面加载超时，正在重试...")
                // Posting on the WebView delays the reload and keeps it on the main thread.
                webView.postDelayed({
                    webView.reload()
                }, 3000)
            }
            else -> {
                // 其他错误
                ToastUtil.show(this, "页面加载失败，正在重试...")
                webView.postDelayed({
                    webView.reload()
                }, 2000)
            }
        }
    }
    
    /**
     * 显示加载对话框
     */
    private fun showLoadingDialog() {
        // 显示加载提示
        ToastUtil.show(this, "正在加载...")
    }
    
    /**
     * 注入返回按钮处理代码
     */
    private fun injectReturnButtonHandler(webView: WebView) {
        // The script picks a channel in order: a webkit messageHandlers.nativeClick if one exists,
        // then window.Android.nativeClick, then the direct closePage or goBack. In this WebView,
        // the Android nativeClick branch is the one that matches the bridge above. Buttons found
        // by the selectors are cloned and swapped in to drop their old listeners. A button counts
        // as close when its class contains close or cancel, or its text contains the close or
        // cancel label. Swipes are handled too: starting at x=300 and ending at x=150 with 20px
        // vertical drift gives diffX=150 and diffY=20, which sends backClicked.
        try {
            val returnHandlerJs = """
(function() {

    console.log('注入返回按钮处理代码');

    

    // 统一的关闭/返回处理函数

    function handleCloseOrBack(eventType) {

        console.log('处理关闭/返回事件:', eventType);

        

        // 优先使用iOS WebView的消息处理方式

        if (window.webkit && window.webkit.messageHandlers && window.webkit.messageHandlers.nativeClick) {

            console.log('使用iOS WebView消息处理');

            window.webkit.messageHandlers.nativeClick.postMessage({

                event: eventType,

                data: {

                    timestamp: new Date().toISOString()

                }

            });

        } 

        // 兼容Android WebView

        else if (window.Android && window.Android.nativeClick) {

            console.log('使用Android WebView消息处理');

            window.Android.nativeClick(JSON.stringify({

                event: eventType,

                data: {

                    timestamp: new Date().toISOString()

                }

            }));

        }

        // 兜底方案：直接调用Android方法

        else if (window.Android) {

            console.log('使用Android直接方法调用');

            if (eventType === 'closeClicked' && window.Android.closePage) {

                window.Android.closePage();

            } else if (eventType === 'backClicked' && window.Android.goBack) {

                window.Android.goBack();

            }

        }

    }

    

    // 查找常见的返回按钮 - 扩展选择器

    var backButtonSelectors = [

        '.back-btn', '.back-button', '.return-btn', '.return-button', 

        '.nav-back', '.header-back', '.btn-back', '.back', '.return',

        '[data-action="back"]', '[data-back]', '[data-role="back"]',

        '.navbar-back', '.toolbar-back', '.action-back',

        '.close-btn', '.close-button', '.btn-close',

        '.cancel-btn', '.cancel-button', '.btn-cancel',

        'button[onclick*="back"]', 'button[onclick*="close"]',

        'a[href="javascript:history.back()"]', 'a[href="javascript:void(0)"]'

    ];

    

    var allBackButtons = [];

    backButtonSelectors.forEach(function(selector) {

        var buttons = document.querySelectorAll(selector);

        for (var i = 0; i < buttons.length; i++) {

            allBackButtons.push(buttons[i]);

        }

    });

    

    // 去重

    var uniqueButtons = [];

    allBackButtons.forEach(function(btn) {

        if (uniqueButtons.indexOf(btn) === -1) {

            uniqueButtons.push(btn);

        }

    });

    

    console.log('找到返回按钮数量:', uniqueButtons.length);

    

    uniqueButtons.forEach(function(btn, index) {

        console.log('处理返回按钮:', btn.tagName, btn.className, btn.textContent, index);

        

        // 移除现有的事件监听器（避免重复绑定）

        var newBtn = btn.cloneNode(true);

        btn.parentNode.replaceChild(newBtn, btn);

        

        newBtn.addEventListener('click', function(e) {

            e.preventDefault();

            e.stopPropagation();

            console.log('返回按钮被点击:', newBtn.textContent);

            

            // 判断是关闭还是返回

            var isCloseButton = newBtn.className.includes('close') || 

                              newBtn.className.includes('cancel') ||

                              newBtn.textContent.includes('关闭') ||

                              newBtn.textContent.includes('取消');

            

            if (isCloseButton) {

                handleCloseOrBack('closeClicked');

            } else {

                handleCloseOrBack('backClicked');

            }

        });

    });

    

    // 监听浏览器返回事件

    window.addEventListener('popstate', function() {

        console.log('浏览器返回事件触发');

        handleCloseOrBack('backClicked');

    });

    

    // 监听键盘事件

    document.addEventListener('keydown', function(e) {

        if (e.key === 'Backspace' || e.key === 'Escape') {

            console.log('键盘返回键被按下:', e.key);

            handleCloseOrBack('backClicked');

        }

    });

    

    // 监听触摸手势（左滑返回）

    var startX = 0;

    var startY = 0;

    document.addEventListener('touchstart', function(e) {

        startX = e.touches[0].clientX;

        startY = e.touches[0].clientY;

    });

    

    document.addEventListener('touchend', function(e) {

        var endX = e.changedTouches[0].clientX;

        var endY = e.changedTouches[0].clientY;

        var diffX = startX - endX;

        var diffY = Math.abs(startY - endY);

        

        // 左滑手势：水平距离大于100px，垂直距离小于50px

        if (diffX > 100 && diffY < 50) {

            console.log('检测到左滑返回手势');

            handleCloseOrBack('backClicked');

        }

    });

    

    console.log('返回按钮处理代码注入完成');

})();
            """.trimIndent()
            
            // The result is ignored. Errors thrown inside the script stay in the page console and
            // do not reach this catch.
            webView.evaluateJavascript(returnHandlerJs, null)
            LogUtils.d(TAG, "返回按钮处理代码注入成功")
        } catch (e: Exception) {
            LogUtils.e(TAG, "注入返回按钮处理代码失败", e)
        }
    }
    
    /**
     * 注入全局兼容性代码
     */
    private fun injectGlobalCompatibilityCode(webView: WebView) {
        // Replaces or creates window.closePage so that it sends "closeClicked" through the same
        // channel order as the back handler. It falls back to any closePage the page already had.
        // After 1000 ms it calls showToast to confirm the bridge is reachable.
        try {
            val compatibilityJs = """
(function() {

    console.log('注入全局兼容性代码');

    

    // 重写或补充H5页面的closePage函数

    if (typeof window.closePage === 'function') {

        var originalClosePage = window.closePage;

        window.closePage = function() {

            console.log('调用重写的closePage函数');

            

            // 优先使用iOS WebView的消息处理方式

            if (window.webkit && window.webkit.messageHandlers && window.webkit.messageHandlers.nativeClick) {

                console.log('使用iOS WebView消息处理');

                window.webkit.messageHandlers.nativeClick.postMessage({

                    event: "closeClicked",

                    data: {

                        timestamp: new Date().toISOString()

                    }

                });

                return;

            }

            

            // 兼容Android WebView

            if (window.Android && window.Android.nativeClick) {

                console.log('使用Android WebView消息处理');

                window.Android.nativeClick(JSON.stringify({

                    event: "closeClicked",

                    data: {

                        timestamp: new Date().toISOString()

                    }

                }));

                return;

            }

            

            // 兜底方案：直接调用Android方法

            if (window.Android && window.Android.closePage) {

                console.log('使用Android直接方法调用');

                window.Android.closePage();

                return;

            }

            

            console.log('没有找到可用的关闭方法，调用原始函数');

            originalClosePage();

        };

    } else {

        // 如果H5页面没有closePage函数，创建一个

        window.closePage = function() {

            console.log('调用新创建的closePage函数');

            

            // 优先使用iOS WebView的消息处理方式

            if (window.webkit && window.webkit.messageHandlers && window.webkit.messageHandlers.nativeClick) {

                console.log('使用iOS WebView消息处理');

                window.webkit.messageHandlers.nativeClick.postMessage({

                    event: "closeClicked",

                    data: {

                        timestamp: new Date().toISOString()

                    }

                });

                return;

            }

            

            // 兼容Android WebView

            if (window.Android && window.Android.nativeClick) {

                console.log('使用Android WebView消息处理');

                window.Android.nativeClick(JSON.stringify({

                    event: "closeClicked",

                    data: {

                        timestamp: new Date().toISOString()

                    }

                }));

                return;

            }

            

            // 兜底方案：直接调用Android方法

            if (window.Android && window.Android.closePage) {

                console.log('使用Android直接方法调用');

                window.Android.closePage();

                return;

            }

            

            console.log('没有找到可用的关闭方法');

        };

    }

    

    // 添加调试信息

    console.log('Android对象可用性检查:');

    console.log('  window.Android存在:', !!window.Android);

    console.log('  window.Android.nativeClick存在:', !!(window.Android && window.Android.nativeClick));

    console.log('  window.Android.closePage存在:', !!(window.Android && window.Android.closePage));

    console.log('  window.Android.goBack存在:', !!(window.Android && window.Android.goBack));

    

    // 测试调用

    setTimeout(function() {

        console.log('测试Android接口可用性...');

        if (window.Android) {

            console.log('Android接口可用，尝试调用showToast测试');

            if (window.Android.showToast) {

                window.Android.showToast('Android接口连接成功');

            }

        } else {

            console.log('Android接口不可用');

        }

    }, 1000);

    

    console.log('全局兼容性代码注入完成');

})();
            """.trimIndent()
            
            webView.evaluateJavascript(compatibilityJs, null)
            LogUtils.d(TAG, "全局兼容性代码注入成功")
        } catch (e: Exception) {
            LogUtils.e(TAG, "注入全局兼容性代码失败", e)
        }
    }
    
    /**
     * 测试Android接口可用性
     */
    private fun testAndroidInterface(webView: WebView) {
        // Logs whether each bridge method exists and shows the page's own closePage source without
        // calling it. It also calls showToast, and calls nativeClick with event "test", which
        // reaches the unknown-event branch of nativeClick.
        try {
            val testJs = """
(function() {

    console.log('=== 测试Android接口可用性 ===');

    

    // 检查Android对象

    console.log('window.Android存在:', !!window.Android);

    

    if (window.Android) {

        console.log('Android对象可用，检查方法:');

        console.log('  closePage:', typeof window.Android.closePage);

        console.log('  goBack:', typeof window.Android.goBack);

        console.log('  showToast:', typeof window.Android.showToast);

        console.log('  nativeClick:', typeof window.Android.nativeClick);

        console.log('  uploadImage:', typeof window.Android.uploadImage);

        

        // 测试showToast方法

        try {

            window.Android.showToast('Android接口测试成功');

            console.log('showToast测试成功');

        } catch (e) {

            console.error('showToast测试失败:', e);

        }

        

        // 测试nativeClick方法

        try {

            window.Android.nativeClick(JSON.stringify({

                event: "test",

                data: { message: "接口测试" }

            }));

            console.log('nativeClick测试成功');

        } catch (e) {

            console.error('nativeClick测试失败:', e);

        }

        

    } else {

        console.error('Android对象不存在！');

    }

    

    // 检查H5页面的closePage函数

    console.log('H5页面closePage函数存在:', typeof window.closePage);

    

    if (typeof window.closePage === 'function') {

        console.log('H5页面有closePage函数，尝试调用...');

        try {

            // 不实际调用，只是检查函数内容

            var funcStr = window.closePage.toString();

            console.log('closePage函数内容:', funcStr.substring(0, 200) + '...');

        } catch (e) {

            console.error('检查closePage函数失败:', e);

        }

    }

    

    console.log('=== Android接口测试完成 ===');

})();
            """.trimIndent()
            
            webView.evaluateJavascript(testJs, null)
            LogUtils.d(TAG, "Android接口测试代码执行完成")
        } catch (e: Exception) {
            LogUtils.e(TAG, "测试Android接口失败", e)
        }
    }
    
    /**
     * 注入图片上传处理代码
     */
    private fun injectImageUploadHandler(webView: WebView) {
        // File inputs only get a change listener that logs, so tapping them still opens the
        // WebView's file chooser through onShowFileChooser. Other matched elements get click
        // handlers that prevent the default action and send "selectImage". The matched list is not
        // deduplicated, so an element that matches two selectors gets two listeners. The script
        // also defines window.onImageSelected, which handleSelectedImage calls.
        try {
            val imageUploadJs = """
(function() {

    console.log('注入图片上传处理代码');

    

    // 统一的图片选择处理函数

    function handleImageSelect() {

        console.log('处理图片选择事件');

        

        // 优先使用iOS WebView的消息处理方式

        if (window.webkit && window.webkit.messageHandlers && window.webkit.messageHandlers.nativeClick) {

            console.log('使用iOS WebView消息处理选择图片');

            window.webkit.messageHandlers.nativeClick.postMessage({

                event: "selectImage",

                data: {

                    timestamp: new Date().toISOString()

                }

            });

        } 

        // 兼容Android WebView

        else if (window.Android && window.Android.nativeClick) {

            console.log('使用Android WebView消息处理选择图片');

            window.Android.nativeClick(JSON.stringify({

                event: "selectImage",

                data: {

                    timestamp: new Date().toISOString()

                }

            }));

        }

        // 兜底方案：直接调用Android方法

        else if (window.Android && window.Android.selectImage) {

            console.log('使用Android直接方法调用选择图片');

            window.Android.selectImage();

        }

        else if (window.Android && window.Android.uploadImage) {

            console.log('使用Android兼容方法调用选择图片');

            window.Android.uploadImage();

        }

    }

    

    // 查找常见的图片上传按钮和输入框

    var uploadSelectors = [

        'input[type="file"]', 'input[accept*="image"]',

        '.upload-btn', '.upload-button', '.btn-upload',

        '.image-upload', '.file-upload', '.upload-image',

        '[data-upload]', '[data-action="upload"]',

        '.add-image', '.add-photo', '.select-image'

    ];

    

    var allUploadElements = [];

    uploadSelectors.forEach(function(selector) {

        var elements = document.querySelectorAll(selector);

        for (var i = 0; i < elements.length; i++) {

            allUploadElements.push(elements[i]);

        }

    });

    

    console.log('找到上传元素数量:', allUploadElements.length);

    

    allUploadElements.forEach(function(element, index) {

        console.log('处理上传元素:', element.tagName, element.className, index);

        

        if (element.tagName === 'INPUT' && element.type === 'file') {

            // 对于文件输入框，添加change事件监听

            element.addEventListener('change', function(e) {

                console.log('文件输入框change事件');

                if (e.target.files && e.target.files.length > 0) {

                    console.log('选择了文件:', e.target.files[0].name);

                    // 这里可以添加文件预览或其他处理

                }

            });

        } else {

            // 对于其他元素，添加点击事件监听

            element.addEventListener('click', function(e) {

                e.preventDefault();

                e.stopPropagation();

                console.log('图片选择按钮被点击');

                handleImageSelect();

            });

        }

    });

    

    // 全局图片选择成功回调

    window.onImageSelected = function(imageUri) {

        console.log('图片选择成功回调:', imageUri);

        // 可以在这里更新页面显示

        var uploadElements = document.querySelectorAll('.upload-success, .image-preview');

        uploadElements.forEach(function(element) {

            if (element.tagName === 'IMG') {

                element.src = imageUri;

            } else {

                element.textContent = '已选择图片: ' + imageUri;

            }

        });

    };

    

    // 兼容旧的回调函数名

    window.onImageUploadSuccess = window.onImageSelected;

    

    console.log('图片上传处理代码注入完成');

})();
            """.trimIndent()
            
            webView.evaluateJavascript(imageUploadJs, null)
            LogUtils.d(TAG, "图片上传处理代码注入成功")
        } catch (e: Exception) {
            LogUtils.e(TAG, "注入图片上传处理代码失败", e)
        }
    }
    
    /**
     * 显示文件选择对话框
     */
    private fun showFileChooserDialog() {
        try {
            // The order of this array sets the indexes the when below depends on: 0 for camera, 1
            // for gallery, 2 for cancel.
            val options = arrayOf("拍照", "从相册选择", "取消")
            AlertDialog.Builder(this)
                .setTitle("选择图片")
                .setItems(options) { _, which ->
                    when (which) {
                        // Camera and gallery leave uploadMessage pending. It is answered later by
                        // the matching launcher callback or by an error path.
                        0 -> {
                            // 拍照
                            openCamera()
                        }
                        1 -> {
                            // 从相册选择
                            openGallery()
                        }
                        2 -> {
                            // 取消
                            LogUtils.d(TAG, "用户取消选择图片")
                            uploadMessage?.onReceiveValue(null)
                            uploadMessage = null
                        }
                    }
                }
                .setOnCancelListener {
                    // Runs when the dialog is dismissed with back or an outside tap. Choosing an
                    // item dismisses without cancelling, so this does not fire after a selection.
                    LogUtils.d(TAG, "文件选择对话框被取消")
                    uploadMessage?.onReceiveValue(null)
                    uploadMessage = null
                }
                .show()
        } catch (e: Exception) {
            // If the dialog cannot be shown, the pending chooser is answered with null right away,
            // so the page is not left waiting.
            LogUtils.e(TAG, "显示文件选择对话框失败", e)
            uploadMessage?.onReceiveValue(null)
            uploadMessage = null
        }
    }
    
    /**
     * 打开相机
     */
    private fun openCamera() {
        try {
            // The camera needs permission first. Both a partial grant (allGranted false) and a
            // denial answer the chooser with null.
            if (!permissionManager.hasCameraPermission(this)) {
                permissionManager.requestCameraPermission(this, object : OnPermissionCallback {
                    override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                        if (allGranted) {
                            startCamera()
                        } else {
                            LogUtils.e(TAG, "相机权限被拒绝")
                            uploadMessage?.onReceiveValue(null)
                            uploadMessage = null
                        }
                    }

                    override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                        LogUtils.e(TAG, "相机权限被拒绝")
                        uploadMessage?.onReceiveValue(null)
                        uploadMessage = null
                    }
                })
            } else {
                startCamera()
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "打开相机失败", e)
            uploadMessage?.onReceiveValue(null)
            uploadMessage = null
        }
    }
    
    /**
     * 启动相机
     */
    private fun startCamera() {
        try {
            // The file location must be covered by the FileProvider paths for the
            // "<package>.fileprovider" authority. Otherwise getUriForFile throws, and the catch
            // answers null.
            val imageFile = permissionManager.createImageFile(this)
            cameraImageUri = androidx.core.content.FileProvider.getUriForFile(this, "${packageName}.fileprovider", imageFile)
            
            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // With EXTRA_OUTPUT set, the camera writes the full image to this Uri and usually
            // returns no data in the result intent.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)
            
            cameraLauncher.launch(cameraIntent)
        } catch (e: Exception) {
            LogUtils.e(TAG, "启动相机失败", e)
            uploadMessage?.onReceiveValue(null)
            uploadMessage = null
        }
    }
    
    /**
     * 打开相册
     */
    private fun openGallery() {
        try {
            // The gallery intent comes from the permission manager. Its result arrives in
            // handleFileChooserResult through fileChooserLauncher.
            val galleryIntent = permissionManager.openGallery(this)
            fileChooserLauncher.launch(galleryIntent)
        } catch (e: Exception) {
            LogUtils.e(TAG, "打开相册失败", e)
            uploadMessage?.onReceiveValue(null)
            uploadMessage = null
        }
    }
    
    /**
     * 处理文件选择结果
     */
    private fun handleFileChooserResult(resultCode: Int, data: Intent?) {
        try {
            if (resultCode == android.app.Activity.RESULT_OK && data != null) {
                // This local value shadows the field of the same name. The field is set only in
                // handleSelectedImage.
                val selectedImageUri = data.data
                if (selectedImageUri != null) {
                    LogUtils.d(TAG, "从相册选择了图片: $selectedImageUri")
                    handleSelectedImage(selectedImageUri)
                } else {
                    LogUtils.e(TAG, "相册选择返回的URI为空")
                    uploadMessage?.onReceiveValue(null)
                    uploadMessage = null
                }
            } else {
                // A result code other than RESULT_OK, or missing data, counts as a user cancel and
                // answers null.
                LogUtils.d(TAG, "用户取消了文件选择")
                uploadMessage?.onReceiveValue(null)
                uploadMessage = null
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "处理文件选择结果失败", e)
            uploadMessage?.onReceiveValue(null)
            uploadMessage = null
        }
    }
    
    /**
     * 处理相机结果
     */
    private fun handleCameraResult(resultCode: Int, data: Intent?) {
        try {
            // The data intent is not used. Success depends only on the result code and on
            // cameraImageUri set in startCamera.
            if (resultCode == android.app.Activity.RESULT_OK) {
                if (cameraImageUri != null) {
                    LogUtils.d(TAG, "相机拍照完成: $cameraImageUri")
                    handleSelectedImage(cameraImageUri!!)
                } else {
                    LogUtils.e(TAG, "相机返回的URI为空")
                    uploadMessage?.onReceiveValue(null)
                    uploadMessage = null
                }
            } else {
                LogUtils.d(TAG, "用户取消了拍照")
                uploadMessage?.onReceiveValue(null)
                uploadMessage = null
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "处理相机结果失败", e)
            uploadMessage?.onReceiveValue(null)
            uploadMessage = null
        }
    }
    
    /**
     * 处理选中的图片
     */
    private fun handleSelectedImage(imageUri: Uri) {
        // Delivers one image to the pending chooser as a one-element array, then tells the page
        // through window.onImageSelected. It does this even when the picker was opened from the
        // bridge and no callback was pending.
        try {
            LogUtils.d(TAG, "开始处理选中的图片: $imageUri")
            
            // 保存选中的图片URI
            selectedImageUri = imageUri
            
            // 将图片URI返回给WebView
            uploadMessage?.onReceiveValue(arrayOf(imageUri))
            // Cleared right after delivery so that onResume and onDestroy do not answer the same
            // callback again with null.
            uploadMessage = null
            
            // JSONObject.quote turns the Uri into a quoted and escaped JavaScript string literal,
            // so quotes in the Uri cannot break the injected script.
            LogUtils.d(TAG, "图片已返回给WebView: $imageUri")
            
            // 通知H5页面图片选择成功，URI作为转义后的JS字符串传入
            binding?.webView?.evaluateJavascript("""
                if (window.onImageSelected) {
                    window.onImageSelected(${JSONObject.quote(imageUri.toString())});
                }
            """.trimIndent(), null)
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "处理选中图片失败", e)
            uploadMessage?.onReceiveValue(null)
            uploadMessage = null
        }
    }
    
    /**
     * 隐藏加载对话框
     */
    private fun hideLoadingDialog() {
        // 隐藏加载提示
    }
    
    override fun onBackPressed() {
        // Steps back through the WebView's history first, and leaves the activity only when no
        // history is left.
        if (binding!!.webView.canGoBack()) {
            binding!!.webView.goBack()
            LogUtils.d(TAG, "WebView返回上一页")
        } else {
            super.onBackPressed()
            LogUtils.d(TAG, "关闭客服页面")
        }
    }
    
    /**
     * Activity results are delivered before onResume, so a picked image has already been handed
     * over by the time this cleanup runs. Whatever is still pending here is answered with null.
     */
    override fun onResume() {
        super.onResume()
        
        // 强制关闭任何可能打开的文件选择弹窗
        LogUtils.d(TAG, "Activity恢复，强制关闭文件选择弹窗")
        
        // 清理可能存在的文件选择回调
        if (uploadMessage != null) {
            LogUtils.d(TAG, "强制关闭文件选择弹窗")
            uploadMessage?.onReceiveValue(null)
            uploadMessage = null
        }
        
        // 执行JavaScript清理可能存在的文件选择状态
        binding?.webView?.let { webView ->
            webView.postDelayed({
                // Runs 50 ms after resuming. It blurs the focused element and focuses the body so
                // no input stays active. binding is read again inside the post in case the view is
                // gone.
                try {
                    binding?.webView?.evaluateJavascript("""
                        // 强制清理文件选择状态
                        if (document.activeElement && document.activeElement.blur) {
                            document.activeElement.blur();
                        }
                        if (document.body) {
                            document.body.focus();
                        }
                        console.log('onResume: 强制清理文件选择状态完成');
                    """.trimIndent(), null)
                } catch (e: Exception) {
                    LogUtils.e(TAG, "onResume清理WebView状态失败", e)
                }
            }, 50)
        }
    }
    
    /**
     * The last place a pending chooser callback is answered with null, so the WebView is not left
     * waiting after the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 清理文件选择回调
        uploadMessage?.onReceiveValue(null)
        uploadMessage = null
        LogUtils.d(TAG, "Activity销毁，清理文件选择状态")
    }
}
