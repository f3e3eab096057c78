/*
 * Shows a full-screen, focusable popup whose WebView loads the retention page with the id added to
 * the URL. A purchase call from the page stores the two ids and forwards them to the listener set
 * with setOnPurchaseRequestListener. The confirm and close buttons only call the listeners the
 * caller supplies, and neither button dismisses the popup.
 */
package com.zalberio.nfghddfg.ui.dialog

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.widget.PopupWindow
import com.zalberio.nfghddfg.databinding.DialogRetentionWebviewBinding
import com.zalberio.nfghddfg.utils.WebViewConfigHelper

/**
 * 挽留弹窗（PopupWindow）：WebView 展示挽留页（带 id 参数）；页面可通过 Android.purchase(goodsId, iosId) 直接购买
 */
class RetentionPopupWindow(
    context: Context,
    retentionUrl: String,
    retentionId: Int
) : PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) {

    private val binding = DialogRetentionWebviewBinding.inflate(LayoutInflater.from(context))
    private var onPurchaseRequest: ((Long, Int) -> Unit)? = null

    /** 页面最近一次传入的商品；未传入时为 -1 */
    var lastGoodsId: Long = -1L
        private set
    var lastIosId: Int = -1
        private set

    init {
        contentView = binding.root
        isFocusable = true
        WebViewConfigHelper.configureBasicSettings(binding.webView)
        binding.webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun purchase(goodsId: String, iosId: String) {
                lastGoodsId = goodsId.toLongOrNull() ?: -1L
                lastIosId = iosId.toIntOrNull() ?: -1
                binding.webView.post { onPurchaseRequest?.invoke(lastGoodsId, lastIosId) }
            }
        }, "Android")
        // A URL that already has a query gets the id added as an extra parameter. For example,
        // page?x=1 becomes page?x=1&id=7, while plain page becomes page?id=7.
        val separator = if (retentionUrl.contains("?")) "&" else "?"
        binding.webView.loadUrl("$retentionUrl${separator}id=$retentionId")
    }

    fun setOnPurchaseRequestListener(listener: (Long, Int) -> Unit) {
        // Only one listener is held, and a later call replaces it. A purchase that arrives before
        // any listener is set only updates the last ids.
        onPurchaseRequest = listener
    }

    fun setOnConfirmClickListener(listener: () -> Unit) {
        binding.btnConfirm.setOnClickListener { listener() }
    }

    fun setOnCloseClickListener(listener: () -> Unit) {
        binding.btnClose.setOnClickListener { listener() }
    }

    fun show(parent: View) {
        showAtLocation(parent, Gravity.CENTER, 0, 0)
    }
}
