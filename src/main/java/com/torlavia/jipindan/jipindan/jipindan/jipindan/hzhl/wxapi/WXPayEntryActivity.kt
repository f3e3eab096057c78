/*
 * Bridges the WeChat Open SDK payment callback back into the app and closes itself afterward.
 * onCreate and onNewIntent build or reuse an IWXAPI and feed the incoming intent to handleIntent,
 * which calls onReq or onResp on this activity. onResp accepts only the first pay response, passes
 * it to WechatPayUtil, and posts a sticky WeChatPaymentResultEvent for success, failure or cancel.
 * Each outcome closes the activity 300 ms later through finishSafely. The isHandledResponse flag
 * and two delayed runnables link onResume, onResp and the timeout, and onPause and onDestroy
 * cancel those runnables.
 */
package com.torlavia.jipindan.jipindan.jipindan.jipindan.hzhl.wxapi

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.content.Intent

import com.zalberio.nfghddfg.vest.weibao.base.MainActivity
import com.zalberio.nfghddfg.vest.weibao.event.WeChatPaymentResultEvent
import com.zalberio.nfghddfg.vest.weibao.payment.PaymentCallback
import com.zalberio.nfghddfg.vest.weibao.payment.SecurePaymentInitializer
import com.zalberio.nfghddfg.vest.weibao.payment.WechatPayUtil
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import org.greenrobot.eventbus.EventBus

/**
 * 微信支付结果 Activity
 * Android 13+ 带超时关闭机制
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    
    private val TAG = "WXPayEntryActivity"
    
    // 微信 API 接口
    private var api: IWXAPI? = null
    
    // 主线程 Handler， 用于延迟操作，确保在主线程执行 UI 操作
    private val handler = Handler(Looper.getMainLooper())
    
    // 延迟跳转任务引用
    private var returnToAppRunnable: Runnable? = null
    
    // 支付响应是否已处理
    private var isHandledResponse = false
    
    // 超时回调任务（Android 13+）
    private var timeoutRunnable: Runnable? = null
    
    /**
     * Builds the API object and processes the launching intent, so onResp can run before the first
     * onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        
        Log.d(TAG, "onCreate: intent=${intent}, package=${packageName}")
        // 初始化微信 API
        // 从SecurePaymentInitializer获取已缓存的AppId
        val wechatAppId = SecurePaymentInitializer.getCachedWechatAppId() ?: ""
        Log.d(TAG, "初始化微信API, wechatAppId=$wechatAppId")
        // The API is created even when the cached AppId is missing and becomes an empty string;
        // only registration below is skipped in that case.
        api = WXAPIFactory.createWXAPI(this, wechatAppId, true)
        
        // 注册到微信
        if (wechatAppId.isEmpty()) {
            Log.e(TAG, "微信AppId为空，无法注册")
        } else {
            api?.registerApp(wechatAppId)
            Log.d(TAG, "已注册微信AppId: $wechatAppId")
        }
        
        // 处理微信回调
        api?.handleIntent(getIntent(), this)
    }
    
    /**
     * setIntent makes the later handleIntent call in onResume see this newer intent rather than
     * the one that started the activity.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Log.d(TAG, "onNewIntent: intent=$intent")
        setIntent(intent)
        // Clearing the flag lets a response carried by the new intent pass the duplicate guard in
        // onResp.
        isHandledResponse = false // 重置响应处理标志
        api?.handleIntent(intent, this)
    }
    
    /**
     * onResume 兜底处理
     * 已处理响应时延迟启动主Activity，否则再次处理intent，Android 13+ 另设3秒超时
     */
    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume: hasHandledResponse=$isHandledResponse, SDK=${Build.VERSION.SDK_INT}")
        
        // 如果支付响应已处理，延迟启动主Activity确保能返回
        if (isHandledResponse) {
            Log.d(TAG, "onResume: 支付结果已处理，延迟启动主Activity确保返回")
            // 延迟启动主Activity，确保能返回到应用
            handler.postDelayed({
                // The check skips the relaunch when finish() has already been called, because
                // returnToMainActivity would start a second copy of MainActivity.
                if (!isFinishing && !isDestroyed) {
                    returnToMainActivity()
                }
            }, 500) // 延迟500ms
        } else if (!isHandledResponse && api != null) {
            // 尝试再次处理intent
            Log.d(TAG, "onResume: 再次尝试处理intent")
            // Feeds the current intent to the SDK again, as a fallback for the case where no
            // response was delivered during onCreate or onNewIntent.
            api?.handleIntent(intent, this)
            
            // Android 13+ 超时保护：3秒后如果仍未收到回调，自动关闭并尝试返回
            if (Build.VERSION.SDK_INT >= 33) {
                // Removes any earlier timeout so repeated resumes keep only one pending 3-second
                // check.
                timeoutRunnable?.let {
                    window.decorView.removeCallbacks(it)
                }
                // For example, the timeout is posted at resume and onResp sets the flag at 1 s.
                // When the runnable fires at 3 s it sees the flag and does nothing.
                timeoutRunnable = Runnable {
                    if (!isHandledResponse) {
                        Log.w(TAG, "Android 13+: 超时未收到回调（3秒），自动关闭Activity并尝试返回")
                        // Setting the flag here makes onResp ignore any late response, so the
                        // activity is not closed a second time.
                        isHandledResponse = true
                        finishSafely()
                    }
                }
                // The timeout is posted on the decor view, so onPause and onDestroy must remove it
                // from the decor view and not from handler.
                window.decorView.postDelayed(timeoutRunnable!!, 3000) // 3秒超时
            }
        }
    }
    
    /**
     * Leaving the screen cancels the timeout and the pending return-to-app task, so neither fires
     * while the activity is in the background.
     */
    override fun onPause() {
        super.onPause()
        // 清理超时回调
        timeoutRunnable?.let {
            window.decorView.removeCallbacks(it)
            timeoutRunnable = null
        }
        // 清理延迟任务
        returnToAppRunnable?.let {
            handler.removeCallbacks(it)
            returnToAppRunnable = null
        }
    }
    
    /**
     * Repeats the onPause cleanup in case destruction happens without a preceding pause clearing
     * them.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")
        // 确保清理所有回调
        timeoutRunnable?.let {
            window.decorView.removeCallbacks(it)
            timeoutRunnable = null
        }
        returnToAppRunnable?.let {
            handler.removeCallbacks(it)
            returnToAppRunnable = null
        }
        // With api set to null, any later safe-call to handleIntent does nothing.
        api = null
    }
    
    /**
     * 微信请求回调
     */
    override fun onReq(req: BaseReq?) {
        // Requests sent from WeChat are only logged; this activity acts on responses alone.
        Log.d(TAG, "onReq: type=${req?.type}, openId=${req?.openId}, transaction=${req?.transaction}")
    }
    
    /**
     * 微信响应回调
     * 处理支付结果
     */
    override fun onResp(resp: BaseResp?) {
        // 防止重复回调
        if (isHandledResponse) {
            // Only the first pay response per intent is processed; later calls return here until
            // onNewIntent resets the flag.
            Log.w(TAG, "响应已处理过，忽略重复回调")
            return
        }
        
        Log.d(TAG, "onResp: errCode=${resp?.errCode}, errStr=${resp?.errStr}, type=${resp?.type}, transaction=${resp?.transaction}")
        
        // 只处理支付响应（type == COMMAND_PAY_BY_WX）
        if (resp == null || resp.type != ConstantsAPI.COMMAND_PAY_BY_WX) {
            // A null response or a non-pay response closes the activity without setting the flag.
            Log.w(TAG, "非支付回调，type=${resp?.type}，直接关闭")
            finishSafely()
            return
        }
        
        // 标记已处理（防止onResume再次触发）
        isHandledResponse = true
        // The flag is set before WechatPayUtil runs, so an onResume during processing takes the
        // relaunch branch instead of calling handleIntent again.
        Log.d(TAG, "收到微信支付回调，开始处理支付结果")
        
        // 使用WechatPayUtil统一处理支付结果
        WechatPayUtil.handlePaymentResult(resp, object : PaymentCallback {
            // Success carries the order id in the event and leaves both error fields empty.
            override fun onPaymentSuccess(orderId: String, paymentMethod: Int) {
                Log.d(TAG, "支付成功: orderId=$orderId, paymentMethod=$paymentMethod")
                
                // 发送支付成功事件到EventBus（使用postSticky）
                try {
                    val event = WeChatPaymentResultEvent(
                        "SUCCESS",
                        orderId,
                        "",
                        ""
                    )
                    Log.d(TAG, "准备发送支付成功事件到 EventBus: $event")
                    // A sticky post keeps this event in EventBus, so a subscriber that registers
                    // after this activity closes still receives the latest result.
                    EventBus.getDefault().postSticky(event)
                    Log.d(TAG, "已发送支付成功事件到 EventBus (sticky)")
                } catch (e: Exception) {
                    Log.e(TAG, "发送支付成功事件到 EventBus 失败: ${e.message}", e)
                }
                
                // 延迟关闭Activity（300ms延迟）
                try {
                    // The 300 ms delay runs after the event is posted, which gives subscribers
                    // time to react before the activity finishes.
                    if (window?.decorView != null) {
                        window.decorView.postDelayed({
                            finishSafely()
                        }, 300)
                    } else {
                        // 如果window不可用，使用Handler延迟
                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed({
                            finishSafely()
                        }, 300)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "延迟关闭 Activity 失败: ${e.message}", e)
                    finishSafely()
                }
            }
            
            // Failure carries the error code and message in the event and leaves the order id
            // empty.
            override fun onPaymentFailed(errorCode: String, errorMessage: String, paymentMethod: Int) {
                Log.e(TAG, "支付失败: errorCode=$errorCode, errorMessage=$errorMessage, paymentMethod=$paymentMethod")
                
                // 发送支付失败事件到EventBus（使用postSticky）
                try {
                    val event = WeChatPaymentResultEvent(
                        "FAILED",
                        "",
                        errorCode,
                        errorMessage
                    )
                    Log.d(TAG, "准备发送支付失败事件到 EventBus: $event")
                    EventBus.getDefault().postSticky(event)
                    Log.d(TAG, "已发送支付失败事件到 EventBus (sticky)")
                } catch (e: Exception) {
                    Log.e(TAG, "发送支付失败事件到 EventBus 失败: ${e.message}", e)
                }
                
                // 延迟关闭Activity（300ms延迟）
                try {
                    if (window?.decorView != null) {
                        window.decorView.postDelayed({
                            finishSafely()
                        }, 300)
                    } else {
                        // 如果window不可用，使用Handler延迟
                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed({
                            finishSafely()
                        }, 300)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "延迟关闭 Activity 失败: ${e.message}", e)
                    finishSafely()
                }
            }
            
            // Cancel sends only the status. The order id and both error fields are empty.
            override fun onPaymentCancel(paymentMethod: Int) {
                Log.d(TAG, "========== onPaymentCancel 方法开始执行 ==========")
                Log.d(TAG, "支付取消: paymentMethod=$paymentMethod")
                Log.d(TAG, "开始处理支付取消事件")
                
                // 发送支付取消事件到EventBus（使用postSticky）
                try {
                    Log.d(TAG, "创建 WeChatPaymentResultEvent 对象")
                    val event = WeChatPaymentResultEvent(
                        "CANCEL",
                        "",
                        "",
                        ""
                    )
                    Log.d(TAG, "Event 对象创建成功: $event")
                    Log.d(TAG, "准备发送支付取消事件到 EventBus")
                    val eventBus = EventBus.getDefault()
                    Log.d(TAG, "获取 EventBus 实例成功")
                    // As in the other branches, a failure to post is logged and the activity still
                    // goes on to close.
                    eventBus.postSticky(event)
                    Log.d(TAG, "已发送支付取消事件到 EventBus (sticky)")
                } catch (e: Exception) {
                    Log.e(TAG, "发送支付取消事件到 EventBus 失败: ${e.message}", e)
                    Log.e(TAG, "异常堆栈: ${e.stackTraceToString()}")
                }
                
                Log.d(TAG, "支付取消事件处理完成")
                
                // 延迟关闭Activity（300ms延迟）
                try {
                    // The same 300 ms close as the other outcomes. If posting the delayed close
                    // throws, the catch finishes the activity immediately.
                    if (window?.decorView != null) {
                        window.decorView.postDelayed({
                            finishSafely()
                        }, 300)
                    } else {
                        // 如果window不可用，使用Handler延迟
                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed({
                            finishSafely()
                        }, 300)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "延迟关闭 Activity 失败: ${e.message}", e)
                    finishSafely()
                }
            }
        })
    }
    
    /**
     * 关闭Activity（兜底处理）
     * 关闭后延迟检查，必要时启动主Activity
     */
    private fun finishSafely() {
        // Finishes first and then schedules a fallback relaunch of MainActivity. The fallback is
        // stored so onPause and onDestroy can cancel it.
        try {
            Log.d(TAG, "关闭WXPayEntryActivity，尝试返回到之前的Activity")
            
            // 关闭WXPayEntryActivity
            finish()
            
            // Android 13+ 取消关闭动画
            if (Build.VERSION.SDK_INT >= 33) {
                // On API 33 and above the exit animation is removed, so the previous screen
                // appears without a transition.
                overridePendingTransition(0, 0)
            }
            
            // The runnable launches MainActivity only while the activity is neither finishing nor
            // destroyed at the time it runs.
            returnToAppRunnable = Runnable {
                if (!isFinishing && !isDestroyed) {
                    Log.d(TAG, "备用机制：启动主Activity确保返回应用")
                    returnToMainActivity()
                }
            }
            // The stored reference lets onPause and onDestroy remove this task before it fires.
            handler.postDelayed(returnToAppRunnable!!, 300) // 延迟300ms
        } catch (e: Exception) {
            Log.e(TAG, "关闭Activity异常: ${e.message}", e)
            // 异常情况下，尝试启动主Activity
            try {
                // If finishing throws, MainActivity is started directly as the last attempt, and
                // any second failure is only logged.
                returnToMainActivity()
            } catch (ex: Exception) {
                Log.e(TAG, "启动主Activity也失败: ${ex.message}", ex)
            }
        }
    }
    
    /**
     * 尝试返回主Activity
     */
    private fun returnToMainActivity() {
        try {
            Log.d(TAG, "启动主Activity，确保用户能返回应用")
            // 启动主Activity确保返回应用
            val intent = Intent(this, MainActivity::class.java).apply {
                // CLEAR_TOP brings an existing MainActivity forward and removes activities above
                // it. NEW_TASK allows the start to go through even when a new task is needed.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            startActivity(intent)
            // The finishing check avoids calling finish() twice when this is reached through
            // finishSafely's fallback.
            if (!isFinishing) {
                finish()
            }
            // Suppresses the transition animation for the switch to MainActivity.
            overridePendingTransition(0, 0)
        } catch (e: Exception) {
            Log.e(TAG, "启动主Activity失败: ${e.message}", e)
        }
    }
}
