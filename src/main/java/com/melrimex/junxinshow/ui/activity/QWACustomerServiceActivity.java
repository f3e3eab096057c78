/*
 * Hosts a customer-service web page in a WebView and lets that page obtain an image from the
 * camera or the gallery. initView reads pageType from the launching Intent, with "1" as the
 * default. It configures the WebView, exposes a JsImageBridge to the page as window.Android, and
 * loads the URL from buildPageUrl with fixed request headers. showImagePicker offers the image
 * sources, openCamera and the two launchers start the external activities, and handleImageResult
 * passes the chosen Uri both to the pending filePathCallback and to the page's
 * window.onImageSelected. filePathCallback is shared state: each path shown here that finishes,
 * fails or abandons a pick answers it and then sets it to null.
 */
package com.melrimex.junxinshow.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import androidx.core.content.FileProvider;

import com.melrimex.junxinshow.base.BaseActivity;
import com.tortefen.xjhz.R;

import java.util.HashMap;
import java.util.Objects;
import java.util.regex.Pattern;

import unnamed.ActivityResultLauncher;
import unnamed.CustomerServiceBinding;
import unnamed.DialogCancelListener;
import unnamed.ImagePickerListener;
import unnamed.IndentUtils;
import unnamed.Intrinsics;
import unnamed.JsImageBridge;
import unnamed.Logger;
import unnamed.PhotoFileHelper;
import unnamed.ResultCallback;
import unnamed.ResumeRefreshRunnable;
import unnamed.StartActivityForResult;
import unnamed.StringUtils;
import unnamed.UrlConfig;
import unnamed.ViewBinding;
import unnamed.ViewBindingUtil;
import unnamed.WebChromeClientImpl;
import unnamed.WebViewClientImpl;
import unnamed.k5;
import unnamed.o5;

/**
 * 在线客服页面。
 *
 * 用 WebView 加载客服页（通过 UrlConfig 拼接 pageType 参数控制加载哪个页面），
 * 并向网页注入名为 Android 的 JS 接口；支持为网页选择图片（拍照 / 相册）。
 */
public final class QWACustomerServiceActivity extends BaseActivity<CustomerServiceBinding> {

    /**
     * Holds the page's pending file-chooser request. It is answered with a one-element Uri array
     * on success or with null on cancel or failure, and is then reset to null so that a later step
     * cannot answer the same request again.
     */
    public ValueCallback filePathCallback;         //WebView 文件选择回调，供网页 input[type=file] 使用
    public final PhotoFileHelper photoFileHelper = new PhotoFileHelper();  //相机拍照文件辅助

    /**
     * Stays "1" when the Intent carries no pageType extra; buildPageUrl URL-encodes whatever
     * string ends up here.
     */
    public String pageType = "1";      //页面类型，由上个页面传入，决定客服页加载哪个业务子页面

    /**
     * Set by openCamera just before launching; it is a FileProvider content Uri for a new file,
     * and the camera writes the photo there.
     */
    public Uri cameraImageUri;     //相机拍照输出的图片 uri
    /**
     * Last Uri given to handleImageResult, kept even after the chooser callback has been cleared.
     */
    public Uri selectedImageUri;   //最终选择的图片 uri

    /**
     * 相册选择启动器。
     */
    public final ActivityResultLauncher galleryLauncher =
            mActivityResultRegistry.register(
                    "activity_rq#" + mNextLocalRequestCode.getAndIncrement(),
                    this,
                    new StartActivityForResult(),
                    new ResultCallback(this, 0)
            );

    /**
     * 处理选中的图片：回传给 WebView 的文件选择回调，并把图片 uri 推给网页。
     *
     * @param uri 选中的图片 uri
     */
    public final void handleImageResult(Uri uri) {
        // Any exception while delivering the result falls to the catch block, which answers the
        // chooser with null so the page is not left waiting.
        try {
            Objects.toString(uri);
            Logger.log("CustomerServiceActivity");
            selectedImageUri = uri;
            if (filePathCallback != null) {
                // 有网页触发了文件选择，需要把结果回传给 WebView
                filePathCallback.onReceiveValue(new Uri[]{uri});
            }
            // Cleared whether or not it was set, so a second result can never reach an already
            // answered callback.
            filePathCallback = null;
            Objects.toString(uri);
            Logger.log("CustomerServiceActivity");
            // 向网页推送选择的图片 uri，网页 JS 监听 onImageSelected 回调即可拿到
            CustomerServiceBinding binding = this.binding;
            // If the binding or its WebView is missing, only the JS push is skipped; the chooser
            // has already been answered above.
            if (binding != null && binding.webView != null) {
                // 转义后再拼进 JS 字符串字面量
                String uriText = String.valueOf(uri).replace("\\", "\\\\").replace("'", "\\'");
                // trimIndent strips the shared leading whitespace from the script, the page
                // function is called only if it exists, and the null callback means the script's
                // return value is ignored.
                binding.webView.evaluateJavascript(
                        IndentUtils.trimIndent("\n                if (window.onImageSelected) {\n                    window.onImageSelected('" + uriText + "');\n                }\n            "), null);
            }
        } catch (Exception e) {
            Logger.log("CustomerServiceActivity");
            if (filePathCallback != null) {
                // 通知网页取消选择
                filePathCallback.onReceiveValue(null);
            }
            filePathCallback = null;
        }
    }

    @Override
    public final ViewBinding inflateBinding(LayoutInflater inflater) {
        // Inflated with no parent; the root must be a LinearLayout holding a WebView with id
        // webView, otherwise the exception below names the missing id.
        View view = inflater.inflate(R.layout.activity_customer_service, null, false);
        WebView webView = (WebView) ViewBindingUtil.findChildViewById(view, R.id.webView);
        if (webView == null) {
            String resourceName = view.getResources().getResourceName(R.id.webView);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }
        return new CustomerServiceBinding((LinearLayout) view, webView);
    }

    /**
     * 初始化页面数据。
     */
    @Override
    public final void initData() {
        Logger.log("CustomerServiceActivity");
        // 读取传入的pageType参数
        getIntent().getStringExtra("pageType");
        Logger.log("CustomerServiceActivity");
    }

    /**
     * 初始化页面视图：配置 WebView、注入 JS 接口、设置 WebViewClient / WebChromeClient，最后加载 URL。
     */
    @Override
    public final void initView() {
        // 从Intent获取pageType参数
        pageType = getIntent().getStringExtra("pageType");
        if (pageType == null) {
            // 如果没有传入参数，使用默认值
            pageType = "1";
        }
        Logger.log("CustomerServiceActivity");
        try {
            "2".equals(pageType);
            Logger.log("CustomerServiceActivity");
        } catch (Exception e) {
            Logger.log("CustomerServiceActivity");
        }
        WebView webView = binding.webView;
        // All settings are applied before the clients, the bridge and loadUrl, so the first load
        // already runs with JavaScript and DOM storage enabled.
        WebSettings webSettings = webView.getSettings();
        // 启用JavaScript
        webSettings.setJavaScriptEnabled(true);
        // 启用DOM存储
        webSettings.setDomStorageEnabled(true);
        // 启用数据库存储
        webSettings.setDatabaseEnabled(true);
        // 设置用户代理，模拟移动端访问
        webSettings.setUserAgentString("Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.120 Mobile Safari/537.36");
        // 设置支持缩放
        webSettings.setLoadWithOverviewMode(true);
        // Together with overview mode, the wide viewport lays the page out at its viewport width
        // and then zooms it out to fit the screen.
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webSettings.setDisplayZoomControls(false);
        // 设置默认文本编码
        webSettings.setDefaultTextEncodingName("utf-8");
        // 允许访问文件
        webSettings.setAllowFileAccess(true);
        // 允许访问内容提供者
        webSettings.setAllowContentAccess(true);
        // 关闭地理位置
        webSettings.setGeolocationEnabled(false);
        // 设置缓存模式：不使用缓存
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 设置WebView渲染优先级
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // 媒体播放无需用户手势
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // 设置混合内容模式，允许HTTP和HTTPS混合内容（WebSettings.MIXED_CONTENT_ALWAYS_ALLOW = 0）
        webSettings.setMixedContentMode(0);
        // 设置WebViewClient
        webView.setWebViewClient(new WebViewClientImpl(this, 1));
        // 设置WebChromeClient
        webView.setWebChromeClient(new WebChromeClientImpl(this, 1));
        // 添加JavaScript接口，网页中通过 window.Android 调用
        webView.addJavascriptInterface(new JsImageBridge(this, webView), "Android");
        Logger.log("CustomerServiceActivity");
        // 获取最终URL
        String targetUrl = buildPageUrl();
        Logger.log("CustomerServiceActivity");
        // 设置请求头，模拟移动端访问
        HashMap<String, String> requestHeaders = new HashMap<>();
        // The User-Agent set in the settings is also sent as a header; loadUrl headers apply only
        // to this request, not to later navigations inside the page.
        requestHeaders.put("User-Agent", "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.120 Mobile Safari/537.36");
        requestHeaders.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
        requestHeaders.put("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8");
        requestHeaders.put("Accept-Encoding", "gzip, deflate, br");
        requestHeaders.put("Cache-Control", "no-cache");
        // Both headers ask servers and proxies for a fresh copy, alongside LOAD_NO_CACHE set
        // above.
        requestHeaders.put("Pragma", "no-cache");
        // 加载URL
        webView.loadUrl(targetUrl, requestHeaders);
    }

    /**
     * 根据 UrlConfig 的根 URL 和 pageType 拼接最终要加载的客服页 URL。
     *
     * 若根 URL 已包含 pageType 参数则替换其值，否则追加。
     *
     * @return 拼接完成的客服页 URL
     */
    public final String buildPageUrl() {
        String baseUrl;
        try {
            Logger.log("CustomerServiceActivity");
            // UrlConfig supplies the root URL; checkNotNull throws on null, which sends control to
            // the catch block.
            String url = UrlConfig.getUrl(this);
            Logger.log("CustomerServiceActivity");
            Intrinsics.checkNotNull(url);
            // Encoding keeps characters such as & or = inside pageType from splitting the query; a
            // plain number such as 12 passes through unchanged.
            String encodedPageType = Uri.encode(pageType);

            if (StringUtils.contains(url, "pageType=", false)) {
                // 使用正则表达式替换pageType参数的值，支持多位数字
                Pattern compile = Pattern.compile("pageType=\\d+");
                String replacement = "pageType=" + encodedPageType;
                baseUrl = compile.matcher(url).replaceAll(replacement);
                Logger.log("CustomerServiceActivity");
            }
            // 检查URL是否已经有查询参数
            else {
                // With a?x=2 and pageType 2 the result is a?x=2&pageType=2; with a plain a it is
                // a?pageType=2.
                baseUrl = url + (StringUtils.contains(url, "?", false) ? "&" : "?") + "pageType=" + encodedPageType;
                Logger.log("CustomerServiceActivity");
            }
            // 直接使用pageType参数，不进行转换，无论什么值都经 URL 编码后传递过去
            Logger.log("CustomerServiceActivity");
            Logger.log("CustomerServiceActivity");
            return baseUrl;
        } catch (Exception e) {
            Logger.log("CustomerServiceActivity");
            // 如果解析出错，使用默认URL
            String url2 = UrlConfig.getUrl(this);
            Intrinsics.checkNotNull(url2);
            return url2;
        }
    }

    /**
     * 相机拍照启动器。
     */
    public final ActivityResultLauncher cameraLauncher =
            mActivityResultRegistry.register(
                    "activity_rq#" + mNextLocalRequestCode.getAndIncrement(),
                    this,
                    new StartActivityForResult(),
                    new ResultCallback(this, 1)
            );

    /**
     * 打开系统相机拍照，照片输出到 PhotoFileHelper 创建的文件。
     */
    public final void openCamera() {
        // Any failure while creating the file or launching the camera answers the pending chooser
        // with null.
        try {
            // 创建用于保存照片的文件
            cameraImageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", PhotoFileHelper.createImageFile(this));
            // 创建相机Intent
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes the photo to this Uri rather than returning it in the result
            // Intent, which is why the Uri is kept in a field that outlives this call.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            cameraLauncher.launch(cameraIntent);
        } catch (Exception e) {
            Logger.log("CustomerServiceActivity");
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }
            filePathCallback = null;
        }
    }

    /**
     * 弹出图片来源选择对话框（拍照 / 从相册选择 / 取消）。
     */
    public static final void showImagePicker(QWACustomerServiceActivity activity) {
        try {
            // The labels mean take photo, choose from album and cancel, in that order.
            String[] pickerItems = {"拍照", "从相册选择", "取消"};
            o5 builder = new o5(activity).setTitle("选择图片");
            ImagePickerListener itemListener = new ImagePickerListener(activity);
            k5 params = builder.a;
            params.n = pickerItems;
            params.p = itemListener;
            params.l = new DialogCancelListener(0, activity);
            builder.create().show();
        } catch (Exception e) {
            Logger.log("CustomerServiceActivity");
            // If the dialog cannot be built or shown, the pending pick ends with null rather than
            // staying open.
            if (activity.filePathCallback != null) {
                activity.filePathCallback.onReceiveValue(null);
            }
            activity.filePathCallback = null;
        }
    }

    /**
     * 返回键行为：若 WebView 可以后退则后退，否则执行系统默认返回。
     */
    @Override
    public final void onBackPressed() {
        WebView webView = this.binding.webView;
        // Back first walks the WebView's history; the activity's default back handling runs only
        // when there is no earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
            Logger.log("CustomerServiceActivity");
        } else {
            super.onBackPressed();
            Logger.log("CustomerServiceActivity");
        }
    }

    /**
     * 页面销毁时释放 WebView 文件选择回调引用。
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();

        // 清理回调，避免内存泄漏
        if (filePathCallback != null) {
            // A null answer tells WebView that the pick was cancelled.
            filePathCallback.onReceiveValue(null);
        }
        filePathCallback = null;
        Logger.log("CustomerServiceActivity");
    }

    /**
     * 页面恢复时取消未完成的文件选择，并在 WebView 上延迟 50ms 执行一次任务。
     */
    @Override
    public final void onResume() {
        super.onResume();

        Logger.log("CustomerServiceActivity");

        // A chooser request still pending when the activity resumes is answered with null and
        // dropped.
        if (filePathCallback != null) {
            Logger.log("CustomerServiceActivity");
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }

        CustomerServiceBinding binding = this.binding;
        if (binding != null) {
            View view = binding.webView;
            if (view != null) {
                // The task runs on the main thread after 50 ms, and is posted only when both the
                // binding and the WebView exist.
                view.postDelayed(new ResumeRefreshRunnable(this, 0), 50L);
            }
        }
    }
}
