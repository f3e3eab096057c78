/*
 * Receives WeChat SDK callbacks for payment results and closes itself once a result is handled.
 * onCreate builds an IWXAPI from the AppID that SecurePaymentInitializer.initWechatPay cached, or
 * a fixed literal when nothing is cached, and hands it the launching Intent; onNewIntent does the
 * same for later intents. The SDK then calls onReq or onResp on this handler. Only pay responses
 * go on to WechatPayUtil.handlePaymentResult, whose callback finishes the activity on success,
 * failure and cancel alike.
 */
package com.zalberio.nfghddfg.payment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信支付入口Activity
 * 安全处理微信支付结果回调
 * 使用缓存的AppID进行初始化
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    /**
     * Created in onCreate and reused by onNewIntent; it is a separate instance from the one
     * SecurePaymentInitializer caches.
     */
    private var api: IWXAPI? = null
    private val TAG = "WXPayEntryActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 使用缓存的AppID初始化微信API，无缓存时使用占位AppID
        val appId = SecurePaymentInitializer.getCachedWechatAppId() 
            ?: "wx_placeholder"
        
        // 创建微信API实例
        api = WXAPIFactory.createWXAPI(this, appId)
        // handleIntent passes the intent's content to onReq or onResp on this activity.
        api?.handleIntent(intent, this)
        
        Log.d(TAG, "WXPayEntryActivity onCreate, AppID: $appId")
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent stores the newer intent so that later getIntent calls return it instead of the
        // launch intent.
        setIntent(intent)
        api?.handleIntent(intent, this)
    }
    
    /**
     * 微信请求回调
     */
    override fun onReq(req: BaseReq?) {
        // Requests are only logged; the activity stays open.
        Log.d(TAG, "onReq: ${req?.type}")
    }
    
    /**
     * 微信支付结果回调
     * 使用安全的支付工具类处理结果
     */
    override fun onResp(resp: BaseResp?) {
        Log.d(TAG, "onResp: errCode=${resp?.errCode}, errStr=${resp?.errStr}")
        
        // 使用安全工具类处理支付结果
        if (resp?.type == ConstantsAPI.COMMAND_PAY_BY_WX && resp != null) {
            // A null resp or a non-pay response is only logged and leaves the activity open. Each
            // of these three callbacks ends in finish.
            WechatPayUtil.handlePaymentResult(resp, object : PaymentCallback {
                override fun onPaymentSuccess(orderId: String, paymentMethod: Int) {
                    Log.d(TAG, "支付成功: $orderId")
                    finish()
                }
                
                override fun onPaymentFailed(errorCode: String, errorMessage: String, paymentMethod: Int) {
                    Log.d(TAG, "支付失败: $errorCode - $errorMessage")
                    finish()
                }
                
                override fun onPaymentCancel(paymentMethod: Int) {
                    Log.d(TAG, "支付取消")
                    finish()
                }
            })
        }
    }
}
