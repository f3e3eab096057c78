/*
 * Starts a WeChat Pay request and reports its outcome through a PaymentCallback. payWithOrderData
 * gets appId and partnerId from the server order JSON through SecurePaymentInitializer and
 * validates them. It then reads the remaining fields from the same JSON and hands everything to
 * payWithParams. payWithParams checks that WeChat is installed, initialises through
 * SecurePaymentInitializer, stores the resulting IWXAPI in wxApi and sends a PayReq; each failing
 * step calls onPaymentFailed and returns. The outcome arrives later as a BaseResp, and
 * handlePaymentResult maps it to success, cancel or failure.
 */
package com.zalberio.nfghddfg.payment

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import org.json.JSONObject

object WechatPayUtil {

    private const val TAG = "WechatPayUtil"
    /**
     * Shared by both installation checks and written only in payWithParams from
     * SecurePaymentInitializer.getCachedWxApi(), so it stays null until a payment has passed
     * initialisation.
     */
    private var wxApi: IWXAPI? = null

    /**
     * 已废弃的初始化方法
     */
    @Deprecated("请使用 payWithOrderData 方法，从服务端订单中动态获取配置")
    fun init(activity: Activity) {
        Log.w(TAG, "已废弃的初始化方法，请使用安全支付方法")
        // 不执行任何操作，强制使用新的安全方法
    }

    /**
     * 检查微信是否安装 - 不需要Context的版本
     * @return wxApi未初始化时暂时返回true，出错时返回false
     */
    fun isWXAppInstalled(): Boolean {
        // While wxApi is null this returns true, so the first payWithParams call is never stopped
        // here. A real SDK check only happens once an earlier payment has set wxApi, and any
        // exception from that check yields false.
        return try {
            // 首先尝试通过已创建的wxApi检查
            val installed = if (wxApi != null) {
                val result = wxApi!!.isWXAppInstalled
                Log.d(TAG, "通过wxApi检查微信安装状态: $result")
                result
            } else {
                // wxApi为null时，暂时返回true
                Log.d(TAG, "wxApi未初始化，暂时返回true，让带Context的方法来处理")
                true
            }

            installed
        } catch (e: Exception) {
            Log.e(TAG, "检查微信安装状态时出错: ${e.message}")
            false
        }
    }

    /**
     * 通过PackageManager检查微信是否安装 - 需要Context，不在这里使用
     */
    private fun checkWechatInstallationByPackageManager(): Boolean {
        // Queries nothing and returns true; false comes back only if the logging call itself
        // throws.
        return try {
            Log.w(TAG, "无法通过PackageManager检查微信安装状态，需要Context")
            true // 假设已安装
        } catch (e: Exception) {
            Log.e(TAG, "PackageManager检查微信安装状态失败: ${e.message}")
            false
        }
    }

    /**
     * 检查微信是否安装 - 带Context的版本
     * @param context 应用上下文
     * @return true 表示已安装，false 表示未安装
     */
    fun isWXAppInstalled(context: Context): Boolean {
        // Uses the SDK check when wxApi exists and otherwise looks the package up by name, so it
        // gives a real answer even before any payment has run. An unexpected exception on either
        // path counts as not installed.
        return try {
            // 优先通过wxApi检查，wxApi未创建时通过PackageManager检查
            val installed = if (wxApi != null) {
                val result = wxApi!!.isWXAppInstalled
                Log.d(TAG, "通过wxApi检查微信安装状态: $result")
                result
            } else {
                val packageManager = context.packageManager
                val result = try {
                    // Only whether this throws matters; the returned PackageInfo is discarded, and
                    // NameNotFoundException means the package is absent.
                    packageManager.getPackageInfo("com.tencent.mm", 0)
                    true
                } catch (e: PackageManager.NameNotFoundException) {
                    false
                }
                Log.d(TAG, "通过PackageManager检查微信安装状态: $result")
                result
            }

            installed
        } catch (e: Exception) {
            Log.e(TAG, "检查微信安装状态时出错: ${e.message}")
            // 发生异常时认为未安装
            false
        }
    }

    /**
     * 已废弃的支付方法 - 请使用 payWithOrderData
     */
    @Deprecated("请使用 payWithOrderData 方法，从服务端订单中动态获取配置")
    fun pay(activity: Activity, callback: PaymentCallback) {
        Log.w(TAG, "已废弃的支付方法，请使用安全支付方法")
        // Fails at once, so callers of the old entry point get a callback instead of waiting
        // forever.
        callback.onPaymentFailed("DEPRECATED_METHOD", "请使用 payWithOrderData 方法", 2)
    }

    /**
     * 使用自定义参数进行支付
     * @param activity Activity上下文
     * @param appId 微信应用ID
     * @param partnerId 商户号
     * @param prepayId 预付订单ID
     * @param packageValue 扩展字段
     * @param nonceStr 随机字符串
     * @param timeStamp 时间戳
     * @param sign 签名
     * @param callback 支付回调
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
            callback.onPaymentFailed("WECHAT_NOT_INSTALLED", "请先安装微信客户端", 2)
            return
        }

        try {
            // 使用安全初始化器创建微信API实例
            val success = SecurePaymentInitializer.initWechatPay(activity, appId)

            if (!success) {
                Log.e(TAG, "微信支付安全初始化失败")
                callback.onPaymentFailed("INIT_FAILED", "微信支付初始化失败", 2)
                return
            }

            // 直接使用安全初始化器创建的微信API实例
            wxApi = SecurePaymentInitializer.getCachedWxApi()

            if (wxApi == null) {
                Log.e(TAG, "微信API实例为空")
                callback.onPaymentFailed("API_NULL", "微信API实例为空", 2)
                return
            }

            // 构建支付请求
            val request = PayReq().apply {
                this.appId = appId
                this.partnerId = partnerId
                this.prepayId = prepayId
                this.packageValue = packageValue
                this.nonceStr = nonceStr
                this.timeStamp = timeStamp
                this.sign = sign
            }

            Log.d(TAG, "准备发送微信支付请求")

            // 发送支付请求
            val result = wxApi?.sendReq(request) ?: false
            if (result) {
                Log.d(TAG, "微信支付请求发送成功")
            } else {
                Log.e(TAG, "微信支付请求发送失败")
                callback.onPaymentFailed("SEND_REQUEST_FAILED", "发送支付请求失败", 2)
            }

        } catch (e: Exception) {
            // Any exception from initialisation, request building or sending is turned into a
            // WECHAT_PAY_ERROR callback, so it never reaches the caller.
            Log.e(TAG, "微信支付异常: ${e.message}")
            Log.e(TAG, "异常堆栈: ${e.stackTraceToString()}")
            callback.onPaymentFailed("WECHAT_PAY_ERROR", e.message ?: "支付异常", 2)
        }
    }


    /**
     * 使用服务端订单数据进行安全支付
     * @param activity Activity上下文
     * @param orderData 服务端返回的订单数据（JSON格式）
     * @param callback 支付回调
     */
    fun payWithOrderData(
        activity: Activity,
        orderData: String,
        callback: PaymentCallback
    ) {
        Log.d(TAG, "从服务端订单数据中安全发起微信支付")

        try {
            // 从订单数据中安全提取支付信息
            val paymentInfo = SecurePaymentInitializer.extractWechatPaymentInfo(orderData)

            if (paymentInfo == null) {
                Log.e(TAG, "无法从订单数据中提取支付信息")
                callback.onPaymentFailed("EXTRACT_FAILED", "无法提取支付信息", 2)
                return
            }

            val (appId, partnerId) = paymentInfo

            // 验证支付配置的完整性
            if (!SecurePaymentInitializer.validatePaymentConfig(appId, partnerId)) {
                Log.e(TAG, "支付配置验证失败")
                callback.onPaymentFailed("INVALID_CONFIG", "支付配置无效", 2)
                return
            }

            // 解析订单数据中的其他支付参数
            val jsonObject = JSONObject(orderData)
            // Keys must match exactly: an order that spells the key "prepayId" is read as empty
            // here.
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

            // 调用自定义参数支付方法
            payWithParams(activity, appId, partnerId, prepayId, packageValue, nonceStr, timeStamp, sign, callback)

        } catch (e: Exception) {
            Log.e(TAG, "从订单数据发起微信支付失败: ${e.message}")
            callback.onPaymentFailed("ORDER_PARSE_ERROR", "订单数据解析失败: ${e.message}", 2)
        }
    }

    /**
     * 处理支付结果
     */
    fun handlePaymentResult(resp: BaseResp, callback: PaymentCallback) {
        Log.d(TAG, "微信支付结果: errCode=${resp.errCode}, errStr=${resp.errStr}")

        // Recognised SDK codes get fixed error codes and messages, and anything else falls through
        // to the generic branch.
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                Log.d(TAG, "微信支付成功")
                // The order id is built from the current time, not taken from the response; at a
                // clock reading of 1234 ms it would be "WECHAT_ORDER_1234".
                callback.onPaymentSuccess("WECHAT_ORDER_${System.currentTimeMillis()}", 2)
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                Log.d(TAG, "微信支付取消")
                callback.onPaymentCancel(2)
            }
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                Log.e(TAG, "微信支付认证被否决")
                callback.onPaymentFailed("AUTH_DENIED", "认证被否决，请检查微信授权", 2)
            }
            BaseResp.ErrCode.ERR_UNSUPPORT -> {
                Log.e(TAG, "微信支付不支持")
                callback.onPaymentFailed("UNSUPPORT", "当前微信版本不支持此功能，请更新微信", 2)
            }
            BaseResp.ErrCode.ERR_SENT_FAILED -> {
                Log.e(TAG, "微信支付请求发送失败")
                callback.onPaymentFailed("SENT_FAILED", "支付请求发送失败，请检查网络连接", 2)
            }
            BaseResp.ErrCode.ERR_COMM -> {
                Log.e(TAG, "微信支付一般错误")
                // errStr may be null, so a generic retry message is used instead.
                callback.onPaymentFailed("COMM_ERROR", resp.errStr ?: "支付失败，请重试", 2)
            }
            else -> {
                Log.e(TAG, "微信支付未知错误: errCode=${resp.errCode}, errStr=${resp.errStr}")
                // 处理未识别的错误码
                val message = if (resp.errStr.isNullOrEmpty()) "支付失败，错误代码: ${resp.errCode}" else resp.errStr
                callback.onPaymentFailed(resp.errCode.toString(), message, 2)
            }
        }
    }

}
