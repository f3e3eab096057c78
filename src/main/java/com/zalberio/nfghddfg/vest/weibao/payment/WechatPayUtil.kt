/*
 * Starts WeChat Pay either from a server order JSON string or from explicit fields, and maps the
 * SDK's response codes onto a PaymentCallback. payWithOrderData gets appId and partnerId through
 * SecurePaymentInitializer and validates them. It then reads the other fields from the same JSON
 * and hands everything to payWithParams, which initializes the SDK, caches the IWXAPI in wxApi and
 * sends a PayReq. Sending only reports whether the request left the app; the outcome arrives later
 * as a BaseResp that the caller must pass to handlePaymentResult. Failures are reported through
 * onPaymentFailed with a string code instead of being thrown.
 */
package com.zalberio.nfghddfg.vest.weibao.payment

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI

/**
 * 微信支付工具类
 * 使用统一的安全初始化器
 */
object WechatPayUtil {
    private const val TAG = "WechatPayUtil"

    /**
     * Shared SDK handle used by both isWXAppInstalled overloads; it is assigned only in
     * payWithParams, so it stays null until the first payment reaches
     * SecurePaymentInitializer.getCachedWxApi.
     */
    private var wxApi: IWXAPI? = null

    /**
     * 已废弃的微信支付初始化方法
     * 请使用 payWithOrderData 方法
     */
    @Deprecated("请使用 payWithOrderData 方法，从服务端订单中动态获取配置")
    fun init(activity: Activity) {
        // Only logs; it sets no state, so wxApi is left as it was.
        Log.w(TAG, "已废弃的初始化方法，请使用安全支付方法")
    }

    /**
     * 检查微信是否安装（无需Context的版本）
     */
    fun isWXAppInstalled(): Boolean {
        return try {
            // While wxApi is null this returns true without checking anything, so the first
            // payWithParams call passes its install gate; once a payment has cached wxApi, later
            // calls ask the SDK instead.
            if (wxApi != null) {
                val result = wxApi?.isWXAppInstalled ?: false
                Log.d(TAG, "通过wxApi检查微信安装状态: $result")
                result
            } else {
                Log.d(TAG, "wxApi未初始化，暂时返回true，让带Context的方法来处理")
                // 暂时返回true，让真正的支付流程来处理
                true
            }
        } catch (e: Exception) {
            Log.e(TAG, "检查微信安装状态时出错: ${e.message}")
            false
        }
    }

    /**
     * 没有Context时无法通过PackageManager检查，直接返回true
     */
    private fun checkWechatInstallationByPackageManager(): Boolean {
        // Never inspects the device: it logs and returns true.
        return try {
            Log.w(TAG, "无法通过PackageManager检查微信安装状态，需要Context")
            true
        } catch (e: Exception) {
            Log.e(TAG, "PackageManager检查微信安装状态失败: ${e.message}")
            false
        }
    }

    /**
     * 检查微信是否安装（带Context的版本）
     */
    fun isWXAppInstalled(context: Context): Boolean {
        return try {
            // Prefers the SDK check once wxApi exists; otherwise it asks PackageManager for the
            // WeChat package, where NameNotFoundException means not installed and any other
            // exception reaches the outer catch and yields false.
            if (wxApi != null) {
                // 如果wxApi已初始化，使用wxApi检查
                val result = wxApi?.isWXAppInstalled ?: false
                Log.d(TAG, "通过wxApi检查微信安装状态: $result")
                result
            } else {
                // 否则使用PackageManager检查
                val packageManager = context.packageManager
                val isInstalled = try {
                    packageManager.getPackageInfo("com.tencent.mm", 0)
                    true
                } catch (e: PackageManager.NameNotFoundException) {
                    false
                }
                Log.d(TAG, "通过PackageManager检查微信安装状态: $isInstalled")
                isInstalled
            }
        } catch (e: Exception) {
            Log.e(TAG, "检查微信安装状态时出错: ${e.message}")
            false
        }
    }

    /**
     * 已废弃的微信支付方法
     * 请使用 payWithOrderData 方法，从服务端动态获取支付配置
     */
    @Deprecated("请使用 payWithOrderData 方法，从服务端订单中动态获取配置")
    fun pay(activity: Activity, callback: PaymentCallback) {
        Log.w(TAG, "已废弃的支付方法，请使用安全支付方法")
        // Reports failure synchronously with code DEPRECATED_METHOD; no request is built or sent.
        callback.onPaymentFailed(
            "DEPRECATED_METHOD",
            "请使用 payWithOrderData 方法",
            2
        )
    }

    /**
     * 微信支付（使用自定义参数）
     */
    fun payWithParams(
        activity: Activity,
        appId: String,
        partnerId: String,
        prepayId: String,
        packageValue: String,
        nonceStr: String,
        timeStamp: String,
        sign: String,
        callback: PaymentCallback
    ) {
        Log.d(TAG, "使用自定义参数发起微信支付")

        // 检查微信是否安装
        if (!isWXAppInstalled()) {
            Log.e(TAG, "微信未安装")
            callback.onPaymentFailed(
                "WECHAT_NOT_INSTALLED",
                "请先安装微信客户端",
                2
            )
            return
        }

        try {
            // 使用安全初始化器
            val initSuccess = SecurePaymentInitializer.initWechatPay(activity, appId)
            if (!initSuccess) {
                Log.e(TAG, "微信支付安全初始化失败")
                callback.onPaymentFailed(
                    "INIT_FAILED",
                    "微信支付初始化失败",
                    2
                )
                return
            }

            // Replaces wxApi on every payment, so later install checks use the instance from the
            // most recent successful initialization.
            wxApi = SecurePaymentInitializer.getCachedWxApi()
            if (wxApi == null) {
                Log.e(TAG, "微信API实例为空")
                callback.onPaymentFailed(
                    "API_NULL",
                    "微信API实例为空",
                    2
                )
                return
            }

            val payReq = PayReq()
            payReq.appId = appId
            payReq.partnerId = partnerId
            payReq.prepayId = prepayId
            payReq.packageValue = packageValue
            payReq.nonceStr = nonceStr
            payReq.timeStamp = timeStamp
            payReq.sign = sign

            Log.d(TAG, "准备发送微信支付请求")
            // True only means the request was handed to WeChat; success or cancel comes later
            // through handlePaymentResult, so no callback fires on this path.
            if (wxApi?.sendReq(payReq) == true) {
                Log.d(TAG, "微信支付请求发送成功")
                // 实际支付结果在微信回调中处理
            } else {
                Log.e(TAG, "微信支付请求发送失败")
                callback.onPaymentFailed(
                    "SEND_REQUEST_FAILED",
                    "发送支付请求失败",
                    2
                )
            }
        } catch (e: Exception) {
            // Any exception from initialization, request building or sending becomes
            // WECHAT_PAY_ERROR with the exception message, or a generic text when the message is
            // null.
            Log.e(TAG, "微信支付异常: ${e.message}")
            Log.e(TAG, "异常堆栈: ${e.stackTraceToString()}")
            callback.onPaymentFailed(
                "WECHAT_PAY_ERROR",
                e.message ?: "支付异常",
                2
            )
        }
    }

    /**
     * 从服务端订单数据中发起微信支付
     */
    fun payWithOrderData(activity: Activity, orderData: String, callback: PaymentCallback) {
        Log.d(TAG, "从服务端订单数据中安全发起微信支付")

        try {
            // 从订单数据中提取支付参数
            val paymentInfo = SecurePaymentInitializer.extractWechatPaymentInfo(orderData)
            if (paymentInfo == null) {
                Log.e(TAG, "无法从订单数据中提取支付信息")
                callback.onPaymentFailed(
                    "EXTRACT_FAILED",
                    "无法提取支付信息",
                    2
                )
                return
            }

            val (appId, partnerId) = paymentInfo

            // 验证支付配置
            if (!SecurePaymentInitializer.validatePaymentConfig(appId, partnerId)) {
                Log.e(TAG, "支付配置验证失败")
                callback.onPaymentFailed(
                    "INVALID_CONFIG",
                    "支付配置无效",
                    2
                )
                return
            }

            // 解析订单数据中的支付参数
            val jsonObject = org.json.JSONObject(orderData)
            // Keys are read in lowercase, such as prepayid and noncestr, while the matching PayReq
            // fields use camel case.
            val prepayId = jsonObject.optString("prepayid")
            val packageValue = jsonObject.optString("package")
            val nonceStr = jsonObject.optString("noncestr")
            val timeStamp = jsonObject.optString("timestamp")
            val sign = jsonObject.optString("sign")

            Log.d(TAG, "从订单中提取的支付参数:")
            Log.d(TAG, "appId: $appId")
            Log.d(TAG, "partnerId: $partnerId")
            Log.d(TAG, "prepayId: $prepayId")
            Log.d(TAG, "packageValue: $packageValue")
            Log.d(TAG, "nonceStr: $nonceStr")
            Log.d(TAG, "timeStamp: $timeStamp")
            Log.d(TAG, "sign: $sign")

            // 使用提取的参数发起支付
            payWithParams(
                activity, appId, partnerId, prepayId, packageValue,
                nonceStr, timeStamp, sign, callback
            )

        } catch (e: Exception) {
            Log.e(TAG, "从订单数据发起微信支付失败: ${e.message}")
            callback.onPaymentFailed(
                "ORDER_PARSE_ERROR",
                "订单数据解析失败: ${e.message}",
                2
            )
        }
    }

    /**
     * 处理微信支付结果
     */
    fun handlePaymentResult(resp: BaseResp, callback: PaymentCallback) {
        Log.d(TAG, "微信支付结果: errCode=${resp.errCode}, errStr=${resp.errStr}")

        // Each branch calls exactly one callback method. The -1 branch is checked before else, and
        // any unlisted code goes to else.
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                // 支付成功
                Log.d(TAG, "微信支付成功")
                // The id reported on success is built locally from the current time in
                // milliseconds, not taken from the response, so two results in the same
                // millisecond share an id.
                callback.onPaymentSuccess(
                    "WECHAT_ORDER_${System.currentTimeMillis()}",
                    2
                )
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                // 用户取消
                Log.d(TAG, "微信支付取消")
                callback.onPaymentCancel(2)
            }
            BaseResp.ErrCode.ERR_SENT_FAILED -> {
                // 发送失败
                Log.e(TAG, "微信支付请求发送失败")
                callback.onPaymentFailed(
                    "SENT_FAILED",
                    "支付请求发送失败，请检查网络连接",
                    2
                )
            }
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                // 认证被否决
                Log.e(TAG, "微信支付认证被否决")
                callback.onPaymentFailed(
                    "AUTH_DENIED",
                    "认证被否决，请检查微信授权",
                    2
                )
            }
            BaseResp.ErrCode.ERR_UNSUPPORT -> {
                // 不支持
                Log.e(TAG, "微信支付不支持")
                callback.onPaymentFailed(
                    "UNSUPPORT",
                    "当前微信版本不支持此功能，请更新微信",
                    2
                )
            }
            -1 -> {
                // 一般错误
                Log.e(TAG, "微信支付一般错误")
                // errStr is passed through as is when non-null, even if empty; only null falls
                // back to the generic retry text.
                callback.onPaymentFailed(
                    "COMM_ERROR",
                    resp.errStr ?: "支付失败，请重试",
                    2
                )
            }
            else -> {
                // 未知错误
                Log.e(TAG, "微信支付未知错误: errCode=${resp.errCode}, errStr=${resp.errStr}")
                // The code string is the errCode itself. For example, errCode 42 with an empty
                // errStr reports code "42" and the message naming code 42.
                callback.onPaymentFailed(
                    resp.errCode.toString(),
                    if (resp.errStr.isNullOrEmpty()) "支付失败，错误代码: ${resp.errCode}" else resp.errStr,
                    2
                )
            }
        }
    }
}
