/*
 * Gives callers one entry point for paying by Alipay or WeChat and turns each provider's
 * PaymentCallback results into PaymentResultCallback events tagged with the PaymentMethod enum.
 * pay dispatches to AlipayUtil or WechatPayUtil, each wrapped in an adapter that logs and forwards
 * success, failure or cancel. The Int paymentMethod those utilities report is dropped in favour of
 * the enum. handleWechatPaymentResult does the same translation for a WeChat SDK response. Install
 * checks go to the utilities, and clearCache empties the WeChat API cache held by
 * SecurePaymentInitializer.
 */
package com.zalberio.nfghddfg.payment

import android.app.Activity
import android.content.Context
import com.zalberio.nfghddfg.utils.LogUtils
import com.tencent.mm.opensdk.modelbase.BaseResp

/**
 * 安全支付管理器
 * 
 * 统一管理微信和支付宝支付的安全实现
 * - 提供统一的支付接口
 */
object SecurePaymentManager {

    private const val TAG = "SecurePaymentManager"

    /**
     * 支付方式枚举
     */
    enum class PaymentMethod {
        ALIPAY,    // 支付宝
        WECHAT     // 微信
    }

    /**
     * 支付结果回调接口
     */
    interface PaymentResultCallback {
        /**
         * Callers receive the enum, never the Int method code that the underlying utilities pass
         * along.
         */
        fun onSuccess(orderId: String, paymentMethod: PaymentMethod)
        fun onFailed(errorCode: String, errorMessage: String, paymentMethod: PaymentMethod)
        fun onCancel(paymentMethod: PaymentMethod)
    }

    /**
     * 统一支付入口
     * 
     * @param activity 当前Activity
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

        // pay returns nothing; every outcome reaches the caller only through callback, from inside
        // the chosen utility.
        when (paymentMethod) {
            PaymentMethod.ALIPAY -> payWithAlipay(activity, orderData, callback)
            PaymentMethod.WECHAT -> payWithWechat(activity, orderData, callback)
        }
    }

    /**
     * 支付宝安全支付
     */
    private fun payWithAlipay(
        activity: Activity,
        orderData: String,
        callback: PaymentResultCallback
    ) {
        LogUtils.d(TAG, "发起支付宝安全支付")

        // The adapter ignores the Int paymentMethod it is given and always reports ALIPAY, so the
        // tag depends only on which branch of pay was taken.
        AlipayUtil.payWithOrderData(activity, orderData, object : PaymentCallback {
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
        })
    }

    /**
     * 微信安全支付
     */
    private fun payWithWechat(
        activity: Activity,
        orderData: String,
        callback: PaymentResultCallback
    ) {
        LogUtils.d(TAG, "发起微信安全支付")

        // Same adaptation as the Alipay path, but every outcome is logged and tagged WECHAT.
        WechatPayUtil.payWithOrderData(activity, orderData, object : PaymentCallback {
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
        })
    }

    /**
     * 检查支付应用是否已安装
     */
    fun isPaymentAppInstalled(paymentMethod: PaymentMethod): Boolean {
        // This when is an expression, so it must cover both enum constants; adding a PaymentMethod
        // forces a new branch here.
        return when (paymentMethod) {
            // ALIPAY gives true without any check in this branch; isAlipayInstalled is the method
            // that asks AlipayUtil, and it needs an Activity.
            PaymentMethod.ALIPAY -> true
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
     * 检查微信是否已安装（带Context参数）
     */
    fun isWechatInstalled(context: Context): Boolean {
        // Differs from the no-argument overload only in handing context on to WechatPayUtil.
        return WechatPayUtil.isWXAppInstalled(context)
    }

    /**
     * 处理微信支付结果
     */
    fun handleWechatPaymentResult(resp: BaseResp, callback: PaymentResultCallback) {
        // Unlike the pay path, this adapter logs nothing and only tags each outcome WECHAT, for a
        // BaseResp the caller got from the WeChat SDK.
        WechatPayUtil.handlePaymentResult(resp, object : PaymentCallback {
            override fun onPaymentSuccess(orderId: String, paymentMethod: Int) {
                callback.onSuccess(orderId, PaymentMethod.WECHAT)
            }

            override fun onPaymentFailed(errorCode: String, errorMessage: String, paymentMethod: Int) {
                callback.onFailed(errorCode, errorMessage, PaymentMethod.WECHAT)
            }

            override fun onPaymentCancel(paymentMethod: Int) {
                callback.onCancel(PaymentMethod.WECHAT)
            }
        })
    }

    /**
     * 清理缓存
     */
    fun clearCache() {
        LogUtils.d(TAG, "清理支付缓存")
        // Only the initializer's WeChat cache is cleared; this object itself holds no Alipay or
        // WeChat state.
        SecurePaymentInitializer.clearCache()
    }
}
