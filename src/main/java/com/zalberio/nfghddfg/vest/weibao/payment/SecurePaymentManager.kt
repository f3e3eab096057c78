/*
 * Provides one entry point that routes a payment by PaymentMethod to AlipayUtil or WechatPayUtil.
 * It converts their Int-tagged PaymentCallback events into PaymentResultCallback events that carry
 * the enum. Each pay path builds a new adapter per call. The adapter logs the event, forwards it
 * and stamps a fixed method, ignoring the Int the helper passes. handleWechatPaymentResult applies
 * the same conversion to a WeChat BaseResp that arrives later, outside a pay call. The install
 * checks delegate to the helpers, and clearCache resets only the WeChat state held by
 * SecurePaymentInitializer.
 */
package com.zalberio.nfghddfg.vest.weibao.payment

import android.app.Activity
import android.content.Context
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.tencent.mm.opensdk.modelbase.BaseResp

/**
 * 安全支付工具类
 * 封装了支付宝和微信支付的安全使用方式
 */
object SecurePaymentManager {
    
    /**
     * 支付方式枚举
     */
    enum class PaymentMethod {
        ALIPAY,
        WECHAT
    }
    
    /**
     * 支付结果回调接口
     */
    interface PaymentResultCallback {
        /**
         * orderId is whatever the underlying helper reports. It is passed through untouched.
         */
        fun onSuccess(orderId: String, paymentMethod: PaymentMethod)
        fun onFailed(errorCode: String, errorMessage: String, paymentMethod: PaymentMethod)
        fun onCancel(paymentMethod: PaymentMethod)
    }
    
    private const val TAG = "SecurePaymentManager"
    
    /**
     * 安全启动支付流程
     * @param activity 调用支付的Activity
     * @param paymentMethod 支付方式
     * @param orderData 订单数据
     * @param callback 支付结果回调
     */
    fun pay(
        activity: Activity,
        paymentMethod: PaymentMethod,
        orderData: String,
        callback: PaymentResultCallback
    ) {
        LogUtils.d(TAG, "开始安全支付，方式: $paymentMethod")
        
        // The when is exhaustive over the enum, so adding a constant forces new branches here and
        // in isPaymentAppInstalled.
        when (paymentMethod) {
            PaymentMethod.ALIPAY -> {
                payWithAlipay(activity, orderData, callback)
            }
            
            
            PaymentMethod.WECHAT -> {
                payWithWechat(activity, orderData, callback)
            }
        }
    }
    
    /**
     * 使用支付宝进行安全支付
     */
    private fun payWithAlipay(
        activity: Activity,
        orderData: String,
        callback: PaymentResultCallback
    ) {
        LogUtils.d(TAG, "发起支付宝安全支付")
        
        // Each callback ignores the Int paymentMethod from the helper and always reports ALIPAY.
        val paymentCallback = object : PaymentCallback {
            override fun onPaymentSuccess(orderId: String, paymentMethod: Int) {
                LogUtils.d(TAG, "支付宝支付成功: $orderId")
                callback.onSuccess(orderId, PaymentMethod.ALIPAY)
            }
            
            override fun onPaymentFailed(errorCode: String, errorMessage: String, paymentMethod: Int) {
                LogUtils.e(TAG, "支付宝支付失败: $errorCode - $errorMessage")
                callback.onFailed(errorCode, errorMessage, PaymentMethod.ALIPAY)
            }
            
            override fun onPaymentCancel(paymentMethod: Int) {
                LogUtils.d(TAG, "支付宝支付取消")
                callback.onCancel(PaymentMethod.ALIPAY)
            }
        }
        
        // orderData is handed over unchanged. This method returns right after the call, and the
        // outcome reaches the caller only through paymentCallback.
        AlipayUtil.payWithOrderData(activity, orderData, paymentCallback)
    }
    
    
    /**
     * 使用微信进行安全支付
     */
    private fun payWithWechat(
        activity: Activity,
        orderData: String,
        callback: PaymentResultCallback
    ) {
        LogUtils.d(TAG, "发起微信安全支付")
        
        // Same shape as the Alipay adapter, but every event is tagged WECHAT.
        val paymentCallback = object : PaymentCallback {
            override fun onPaymentSuccess(orderId: String, paymentMethod: Int) {
                LogUtils.d(TAG, "微信支付成功: $orderId")
                callback.onSuccess(orderId, PaymentMethod.WECHAT)
            }
            
            override fun onPaymentFailed(errorCode: String, errorMessage: String, paymentMethod: Int) {
                LogUtils.e(TAG, "微信支付失败: $errorCode - $errorMessage")
                callback.onFailed(errorCode, errorMessage, PaymentMethod.WECHAT)
            }
            
            override fun onPaymentCancel(paymentMethod: Int) {
                LogUtils.d(TAG, "微信支付取消")
                callback.onCancel(PaymentMethod.WECHAT)
            }
        }
        
        // No check is made here that WeChat is installed or that SecurePaymentInitializer has a
        // handle. Callers wanting that use the install checks first.
        WechatPayUtil.payWithOrderData(activity, orderData, paymentCallback)
    }
    
    /**
     * 检查支付应用是否已安装
     * @param paymentMethod 支付方式
     * @return 应用是否已安装
     */
    fun isPaymentAppInstalled(paymentMethod: PaymentMethod): Boolean {
        return when (paymentMethod) {
            // Returns true without consulting AlipayUtil. isAlipayInstalled(activity) is the
            // overload that delegates to AlipayUtil.
            PaymentMethod.ALIPAY -> true
            // Uses the no-argument WechatPayUtil check, the same one as isWechatInstalled().
            PaymentMethod.WECHAT -> WechatPayUtil.isWXAppInstalled()
        }
    }
    
    /**
     * 检查支付宝是否已安装
     */
    fun isAlipayInstalled(activity: Activity): Boolean {
        return AlipayUtil.isAlipayInstalled(activity)
    }
    
    /**
     * 检查微信是否已安装
     */
    fun isWechatInstalled(): Boolean {
        return WechatPayUtil.isWXAppInstalled()
    }
    
    /**
     * 检查微信是否安装（带Context参数）
     */
    fun isWechatInstalled(context: Context): Boolean {
        // Context overload, for callers that hold a Context rather than an Activity.
        return WechatPayUtil.isWXAppInstalled(context)
    }
    
    /**
     * 处理支付回调（用于微信支付结果处理）
     */
    fun handleWechatPaymentResult(
        resp: BaseResp,
        callback: PaymentResultCallback
    ) {
        // Unlike the pay-path adapters, this one forwards without logging.
        val paymentCallback = object : PaymentCallback {
            override fun onPaymentSuccess(orderId: String, paymentMethod: Int) {
                callback.onSuccess(orderId, PaymentMethod.WECHAT)
            }
            
            override fun onPaymentFailed(errorCode: String, errorMessage: String, paymentMethod: Int) {
                callback.onFailed(errorCode, errorMessage, PaymentMethod.WECHAT)
            }
            
            override fun onPaymentCancel(paymentMethod: Int) {
                callback.onCancel(PaymentMethod.WECHAT)
            }
        }
        
        // resp is passed as-is, and WechatPayUtil decides which of the three callbacks fires.
        WechatPayUtil.handlePaymentResult(resp, paymentCallback)
    }
    
    /**
     * 清理支付相关缓存
     */
    fun clearCache() {
        LogUtils.d(TAG, "清理支付缓存")
        // Only SecurePaymentInitializer's cached WeChat handle and app ID are cleared.
        SecurePaymentInitializer.clearCache()
    }
}
