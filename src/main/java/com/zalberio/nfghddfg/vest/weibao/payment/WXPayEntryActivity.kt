/*
 * Acts as the Activity that WeChat returns to after a payment. It builds an IWXAPI from the app ID
 * cached by SecurePaymentInitializer and feeds each incoming intent to it, receiving results
 * through IWXAPIEventHandler. onResp sends responses of one type to
 * WechatPayUtil.handlePaymentResult and closes the Activity on success, failure or cancel. Other
 * responses and every request are only logged. Results are not forwarded to any
 * PaymentResultCallback here.
 */
package com.zalberio.nfghddfg.vest.weibao.payment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信支付回调Activity
 * 处理微信支付结果回调
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    
    private val TAG = "WXPayEntryActivity"
    /**
     * Built in onCreate. It is separate from the handle cached in SecurePaymentInitializer.
     */
    private var api: IWXAPI? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 使用已缓存的AppID创建微信API实例，无缓存时使用占位ID
        val cachedAppId = SecurePaymentInitializer.getCachedWechatAppId() ?: "wx_placeholder"
        api = WXAPIFactory.createWXAPI(this, cachedAppId)
        // The SDK parses the intent and calls back onReq or onResp on this Activity.
        api?.handleIntent(intent, this)
        
        Log.d(TAG, "WXPayEntryActivity onCreate, AppID: $cachedAppId")
    }
    
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the newest intent when the Activity is reused.
        setIntent(intent)
        api?.handleIntent(intent, this)
    }
    
    override fun onReq(req: BaseReq?) {
        Log.d(TAG, "onReq: ${req?.type}")
        // 微信请求回调
    }
    
    override fun onResp(resp: BaseResp?) {
        Log.d(TAG, "onResp: errCode=${resp?.errCode}, errStr=${resp?.errStr}")
        
        // 类型5为微信支付回调
        if (resp?.type == 5) {
            // resp is non-null here, because a null resp makes the type comparison false.
            WechatPayUtil.handlePaymentResult(resp!!, object : PaymentCallback {
                override fun onPaymentSuccess(orderId: String, paymentMethod: Int) {
                    Log.d(TAG, "支付成功: $orderId")
                    finish() // 关闭回调Activity
                }
                
                override fun onPaymentFailed(errorCode: String, errorMessage: String, paymentMethod: Int) {
                    Log.d(TAG, "支付失败: $errorCode - $errorMessage")
                    finish() // 关闭回调Activity
                }
                
                override fun onPaymentCancel(paymentMethod: Int) {
                    Log.d(TAG, "支付取消")
                    finish() // 关闭回调Activity
                }
            })
        }
    }
}
