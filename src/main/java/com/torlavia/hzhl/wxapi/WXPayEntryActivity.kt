/*
 * Receives the payment result that the WeChat SDK delivers to this activity, turns it into a
 * sticky WeChatPaymentResultEvent on the default EventBus, and then closes itself. onCreate,
 * onNewIntent and onResume each pass the current intent to the SDK, which calls back into onReq or
 * onResp. The hasHandledResponse flag lets only the first response per intent through. onNewIntent
 * resets it, and the Android 13+ timeout sets it. Every exit path goes through finishSafely or
 * returnToMainActivity. Runnables posted along the way are kept in fields so that onPause and
 * onDestroy can cancel them.
 */
package com.torlavia.hzhl.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.zalberio.nfghddfg.base.MainActivity
import com.zalberio.nfghddfg.event.WeChatPaymentResultEvent
import com.zalberio.nfghddfg.payment.PaymentCallback
import com.zalberio.nfghddfg.payment.SecurePaymentInitializer
import com.zalberio.nfghddfg.payment.WechatPayUtil
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.greenrobot.eventbus.EventBus

/**
 * 微信支付回调Activity
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    
    private val TAG = "WXPayEntryActivity"
    /**
     * Null until onCreate builds it and set back to null in onDestroy, so every use goes through a
     * safe call.
     */
    private var api: IWXAPI? = null
    /**
     * Bound to the main looper, so runnables posted here run on the UI thread together with the
     * lifecycle callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept so that a pending fallback check from finishSafely can be removed in onPause or
     * onDestroy.
     */
    private var returnToAppRunnable: Runnable? = null // 用于取消备用机制的Runnable
    /**
     * Guards onResp against a second delivery of the same intent, since handleIntent can run from
     * onCreate, onNewIntent and onResume.
     */
    private var hasHandledResponse = false // 标记是否已经处理过回调
    /**
     * Posted on the decor view instead of the handler, so it has to be removed through
     * window.decorView as well.
     */
    private var timeoutRunnable: Runnable? = null // 用于检测超时的Runnable（针对Android 13+）
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        Log.d(TAG, "onCreate: intent=${intent}, package=${packageName}")
        
        // 获取缓存的微信AppId
        val wechatAppId = SecurePaymentInitializer.getCachedWechatAppId() ?: ""
        Log.d(TAG, "初始化微信API, wechatAppId=${wechatAppId}")
        api = WXAPIFactory.createWXAPI(this, wechatAppId, true)
        
        // 注册微信API
        if (wechatAppId.isNotEmpty()) {
            api?.registerApp(wechatAppId)
            Log.d(TAG, "已注册微信AppId: $wechatAppId")
        } else {
            Log.e(TAG, "微信AppId为空，无法注册")
        }
        
        // handleIntent dispatches the SDK request or response in the intent synchronously to onReq
        // or onResp on this object.
        api?.handleIntent(intent, this)
    }
    
    /**
     * Without setIntent, the later handleIntent call in onResume would read the intent that first
     * started the activity.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Log.d(TAG, "onNewIntent: intent=${intent}")
        // 设置新的 Intent，确保后续处理使用最新的 Intent
        setIntent(intent)
        // 重置标记，允许处理新的回调
        hasHandledResponse = false
        api?.handleIntent(intent, this)
    }
    
    /**
     * onResume runs after onCreate and after onNewIntent, so the same intent may reach the SDK
     * twice; the flag makes the second onResp a no-op.
     */
    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume: hasHandledResponse=$hasHandledResponse, SDK=${Build.VERSION.SDK_INT}")
        
        // 如果已经处理过回调，延迟启动主Activity确保用户能返回应用
        if (hasHandledResponse) {
            Log.d(TAG, "onResume: 支付结果已处理，延迟启动主Activity确保返回")
            // This post goes to the handler without being stored, so onPause does not cancel it;
            // the isFinishing and isDestroyed check is what stops it after the activity closes.
            handler.postDelayed({
                if (!isFinishing && !isDestroyed) {
                    returnToMainActivity()
                }
            }, 500) // 延迟500ms
            return
        }
        
        // 如果还没有处理过，再次尝试处理intent
        if (!hasHandledResponse && api != null) {
            Log.d(TAG, "onResume: 再次尝试处理intent")
            api?.handleIntent(intent, this)
            
            // 对于Android 13+，设置超时检测，确保在超时后能关闭Activity
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // 移除之前的超时检测（如果存在）
                timeoutRunnable?.let {
                    window.decorView.removeCallbacks(it)
                }
                
                // 设置新的超时检测
                timeoutRunnable = Runnable {
                    if (!hasHandledResponse) {
                        Log.w(TAG, "Android 13+: 超时未收到回调（3秒），自动关闭Activity并尝试返回")
                        hasHandledResponse = true // 标记为已处理，防止重复处理
                        finishSafely()
                    }
                }
                window.decorView.postDelayed(timeoutRunnable!!, 3000) // 3秒超时
            }
        }
    }
    
    /**
     * Leaving the foreground cancels both delayed checks, so neither the timeout nor the fallback
     * can fire while another screen is shown.
     */
    override fun onPause() {
        super.onPause()
        // 取消超时检测
        timeoutRunnable?.let {
            window.decorView.removeCallbacks(it)
            timeoutRunnable = null
        }
        // 取消备用机制的Runnable
        returnToAppRunnable?.let {
            handler.removeCallbacks(it)
            returnToAppRunnable = null
        }
    }
    
    /**
     * Performs the same cleanup as onPause in case the activity is destroyed without passing
     * through onPause, and also drops the API reference.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")
        // 取消超时检测
        timeoutRunnable?.let {
            window.decorView.removeCallbacks(it)
            timeoutRunnable = null
        }
        // 取消备用机制的Runnable
        returnToAppRunnable?.let {
            handler.removeCallbacks(it)
            returnToAppRunnable = null
        }
        api = null
    }
    
    /**
     * Incoming requests are only logged; nothing here finishes the activity in this case.
     */
    override fun onReq(req: BaseReq?) {
        Log.d(TAG, "onReq: type=${req?.type}, openId=${req?.openId}, transaction=${req?.transaction}")
    }
    
    /**
     * Every branch that gets past the guard ends in finishSafely, either at once or after the 300
     * ms post.
     */
    override fun onResp(resp: BaseResp?) {
        // 如果已经处理过回调，直接返回，避免重复处理
        if (hasHandledResponse) {
            Log.w(TAG, "响应已处理过，忽略重复回调")
            return
        }
        
        Log.d(TAG, "onResp: errCode=${resp?.errCode}, errStr=${resp?.errStr}, type=${resp?.type}, transaction=${resp?.transaction}")
        
        // 只处理支付相关的响应（type=5）
        if (resp != null && resp.type == 5) { // 5 = 支付响应
            // 标记已开始处理，防止重复处理
            hasHandledResponse = true
            
            Log.d(TAG, "收到微信支付回调，开始处理支付结果")
            // 使用 WechatPayUtil 处理支付结果
            WechatPayUtil.handlePaymentResult(resp, object : PaymentCallback {
                override fun onPaymentSuccess(orderId: String, paymentMethod: Int) {
                    Log.d(TAG, "支付成功: orderId=$orderId, paymentMethod=$paymentMethod")
                    // 发送支付成功事件到 EventBus
                    try {
                        val event = com.zalberio.nfghddfg.event.WeChatPaymentResultEvent(
                            result = "SUCCESS",
                            orderId = orderId,
                            errorCode = "",
                            errorMessage = ""
                        )
                        Log.d(TAG, "准备发送支付成功事件到 EventBus: $event")
                        // postSticky keeps the latest event of this class on the bus, so a
                        // subscriber that registers after this activity closes still receives it.
                        EventBus.getDefault().postSticky(event)
                        Log.d(TAG, "已发送支付成功事件到 EventBus (sticky)")
                    } catch (e: Exception) {
                        Log.e(TAG, "发送支付成功事件到 EventBus 失败: ${e.message}", e)
                    }
                    
                    // 延迟关闭页面
                    try {
                        // The 300 ms delay lets the event post finish before closing; timeline for
                        // success: event at t=0, finishSafely at t=300 ms, fallback check at t=600
                        // ms.
                        val window = window
                        if (window != null && window.decorView != null) {
                            window.decorView.postDelayed({
                                finishSafely()
                            }, 300) // 延迟300ms
                        } else {
                            // 如果 window 还未准备好，使用 Handler 延迟
                            Handler(Looper.getMainLooper()).postDelayed({
                                finishSafely()
                            }, 300)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "延迟关闭 Activity 失败: ${e.message}", e)
                        finishSafely()
                    }
                }
                
                override fun onPaymentFailed(errorCode: String, errorMessage: String, paymentMethod: Int) {
                    Log.e(TAG, "支付失败: errorCode=$errorCode, errorMessage=$errorMessage, paymentMethod=$paymentMethod")
                    // 发送支付失败事件到 EventBus
                    try {
                        // On failure the event carries no order id, only the error code and
                        // message passed in by the callback.
                        val event = com.zalberio.nfghddfg.event.WeChatPaymentResultEvent(
                            result = "FAILED",
                            orderId = "",
                            errorCode = errorCode,
                            errorMessage = errorMessage
                        )
                        Log.d(TAG, "准备发送支付失败事件到 EventBus: $event")
                        EventBus.getDefault().postSticky(event)
                        Log.d(TAG, "已发送支付失败事件到 EventBus (sticky)")
                    } catch (e: Exception) {
                        Log.e(TAG, "发送支付失败事件到 EventBus 失败: ${e.message}", e)
                    }
                    
                    // 延迟关闭页面
                    try {
                        val window = window
                        if (window != null && window.decorView != null) {
                            window.decorView.postDelayed({
                                finishSafely()
                            }, 300) // 延迟300ms
                        } else {
                            // 如果 window 还未准备好，使用 Handler 延迟
                            Handler(Looper.getMainLooper()).postDelayed({
                                finishSafely()
                            }, 300)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "延迟关闭 Activity 失败: ${e.message}", e)
                        finishSafely()
                    }
                }
                
                override fun onPaymentCancel(paymentMethod: Int) {
                    Log.d(TAG, "========== onPaymentCancel 方法开始执行 ==========")
                    Log.d(TAG, "支付取消: paymentMethod=$paymentMethod")
                    Log.d(TAG, "开始处理支付取消事件")
                    try {
                        Log.d(TAG, "创建 WeChatPaymentResultEvent 对象")
                        // The cancel event carries empty strings for the order id and both error
                        // fields; subscribers tell it apart only by the result value.
                        val event = com.zalberio.nfghddfg.event.WeChatPaymentResultEvent(
                            result = "CANCEL",
                            orderId = "",
                            errorCode = "",
                            errorMessage = ""
                        )
                        Log.d(TAG, "Event 对象创建成功: $event")
                        Log.d(TAG, "准备发送支付取消事件到 EventBus")
                        val eventBus = org.greenrobot.eventbus.EventBus.getDefault()
                        Log.d(TAG, "获取 EventBus 实例成功")
                        eventBus.postSticky(event)
                        Log.d(TAG, "已发送支付取消事件到 EventBus (sticky)")
                    } catch (e: Exception) {
                        Log.e(TAG, "发送支付取消事件到 EventBus 失败: ${e.message}", e)
                        Log.e(TAG, "异常堆栈: ${e.stackTraceToString()}")
                    }
                    Log.d(TAG, "支付取消事件处理完成")
                    
                    // 延迟关闭页面
                    try {
                        val window = window
                        if (window != null && window.decorView != null) {
                            window.decorView.postDelayed({
                                finishSafely()
                            }, 300) // 延迟300ms
                        } else {
                            // 如果 window 还未准备好，使用 Handler 延迟
                            Handler(Looper.getMainLooper()).postDelayed({
                                finishSafely()
                            }, 300)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "延迟关闭 Activity 失败: ${e.message}", e)
                        finishSafely()
                    }
                }
            })
        } else {
            // Responses that are not payment responses are not forwarded anywhere; the activity
            // simply closes.
            Log.w(TAG, "非支付回调，type=${resp?.type}，直接关闭")
            // 如果不是支付响应，直接关闭Activity
            finishSafely()
        }
    }
    
    /**
     * 安全关闭Activity，尝试返回到之前的Activity
     * 如果Activity未能关闭，则启动主Activity
     */
    private fun finishSafely() {
        try {
            Log.d(TAG, "关闭WXPayEntryActivity，尝试返回到之前的Activity")
            
            // finish() runs before overridePendingTransition because the call affects the
            // transition started by the finish that comes just before it.
            finish()
            
            // 对于Android 13+，关闭时不使用过渡动画
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Passing 0 for both animations removes the exit transition on API 33 and above
                // only.
                overridePendingTransition(0, 0)
            }
            
            // 延迟检查：如果Activity仍未关闭，则启动主Activity（作为备用机制）
            returnToAppRunnable = Runnable {
                if (!isFinishing && !isDestroyed) {
                    // Activity还没关闭，启动主Activity（兜底机制）
                    Log.d(TAG, "备用机制：启动主Activity确保返回应用")
                    returnToMainActivity()
                }
            }
            handler.postDelayed(returnToAppRunnable!!, 300) // 延迟300ms
        } catch (e: Exception) {
            Log.e(TAG, "关闭Activity异常: ${e.message}", e)
            // 如果关闭失败，尝试启动主Activity
            try {
                returnToMainActivity()
            } catch (e2: Exception) {
                Log.e(TAG, "启动主Activity也失败: ${e2.message}", e2)
            }
        }
    }
    
    /**
     * 启动应用的主Activity并关闭当前Activity
     */
    private fun returnToMainActivity() {
        try {
            Log.d(TAG, "启动主Activity，确保用户能返回应用")
            
            // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing MainActivity in its
            // task, so the user lands on that instance rather than on the stacked screens.
            val intent = Intent(this, MainActivity::class.java).apply {
                // 使用 FLAG_ACTIVITY_NEW_TASK 和 FLAG_ACTIVITY_CLEAR_TOP
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            startActivity(intent)
            
            // 关闭当前Activity
            if (!isFinishing) {
                finish()
            }
            
            // 关闭时不使用过渡动画
            overridePendingTransition(0, 0)
        } catch (e: Exception) {
            Log.e(TAG, "启动主Activity失败: ${e.message}", e)
        }
    }
}
