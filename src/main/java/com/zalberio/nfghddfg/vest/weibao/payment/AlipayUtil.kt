/*
 * Starts Alipay payments through the Alipay SDK's PayTask and maps the outcome onto a
 * PaymentCallback. payWithOrderData checks app-id extraction and config validation through
 * SecurePaymentInitializer, turns JSON order data into a URL-encoded string, then hands off to
 * payWithOrderString. payWithOrderString checks that the client is installed and the string's
 * format before paying. pay sends its string straight to the SDK. Every path runs the blocking
 * payV2 call on the IO dispatcher and hands its result map to handlePaymentResult on the main
 * thread, which picks the callback from resultStatus.
 */
package com.zalberio.nfghddfg.vest.weibao.payment

import android.app.Activity
import android.content.Context
import android.util.Log
import com.alipay.sdk.app.PayTask
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 支付宝支付工具类
 * 封装支付宝支付的核心逻辑
 */
object AlipayUtil {

    private const val TAG = "AlipayUtil"

    /**
     * 使用测试orderString发起支付宝支付
     * @param activity Activity实例
     * @param orderString 服务端订单字符串
     * @param callback 支付结果回调
     */
    fun payWithOrderString(
        activity: Activity,
        orderString: String,
        callback: PaymentCallback
    ) {
        Log.d(TAG, "使用测试orderString发起支付宝支付")
        Log.d(TAG, "订单字符串长度: ${orderString.length}")
        Log.d(TAG, "订单字符串前100字符: ${orderString.take(100)}")

        // Runs before the format check, so an uninstalled client is reported as
        // ALIPAY_NOT_INSTALLED even for a malformed order, synchronously on the caller's thread.
        if (!isAlipayInstalled(activity)) {
            Log.e(TAG, "支付宝未安装")
            callback.onPaymentFailed("ALIPAY_NOT_INSTALLED", "请先安装支付宝客户端", 1)
            return
        }

        Log.d(TAG, "支付宝已安装，开始发起支付")

        // 验证订单字符串格式
        try {
            // 尝试验证是否为有效的JSON格式（某些情况下orderString可能是JSON）
            JSONObject(orderString)
            Log.d(TAG, "订单字符串JSON格式验证通过")
        } catch (e: Exception) {
            // 如果不是JSON格式，检查是否为URL编码格式
            if (!orderString.contains("=") || !orderString.contains("&")) {
                Log.e(TAG, "订单字符串格式验证失败: ${e.message}")
                callback.onPaymentFailed("INVALID_ORDER_FORMAT", "订单格式错误，需要JSON格式或URL编码格式", 1)
                return
            }
            Log.d(TAG, "订单字符串URL编码格式验证通过")
        }

        // payV2 blocks until the Alipay flow returns, so it runs on the IO dispatcher; each call
        // builds its own scope, so the coroutine is independent of the caller's lifecycle.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val payTask = PayTask(activity)
                val result = payTask.payV2(orderString, true)
                Log.d(TAG, "支付宝支付返回结果: $result")

                // Switches back to the main dispatcher so callbacks are delivered on the UI
                // thread, the same as the error path below.
                withContext(Dispatchers.Main) {
                    handlePaymentResult(result, callback)
                }
            } catch (e: Exception) {
                Log.e(TAG, "支付宝支付异常: ${e.message}")
                withContext(Dispatchers.Main) {
                    callback.onPaymentFailed("ALIPAY_ERROR", e.message ?: "支付异常", 1)
                }
            }
        }
    }

    /**
     * 从服务端返回的订单数据发起支付宝支付
     * @param activity Activity实例
     * @param orderData 服务端返回的订单数据字符串
     * @param callback 支付结果回调
     */
    fun payWithOrderData(
        activity: Activity,
        orderData: String,
        callback: PaymentCallback
    ) {
        Log.d(TAG, "从服务端订单数据中安全发起支付宝支付")

        try {
            // A null app id or a failed config check ends the flow with its own error code before
            // any normalization or SDK call.
            val extractedAppId = SecurePaymentInitializer.extractAlipayAppId(orderData)
            if (extractedAppId == null) {
                Log.e(TAG, "无法从订单数据中提取支付宝AppID")
                callback.onPaymentFailed("EXTRACT_FAILED", "无法提取支付宝AppID", 1)
                return
            }
            if (!SecurePaymentInitializer.validatePaymentConfig(extractedAppId)) {
                Log.e(TAG, "支付宝配置验证失败")
                callback.onPaymentFailed("INVALID_CONFIG", "支付宝配置无效", 1)
                return
            }

            Log.d(TAG, "从订单中提取的支付宝AppID: $extractedAppId")

            Log.d(TAG, "使用提取的订单数据发起支付宝支付")
            // If normalization throws, for example on text that is neither JSON nor URL-encoded,
            // the raw data is passed on and payWithOrderString's own format check decides.
            val normalizedOrder = try {
                normalizeOrderInfo(orderData)
            } catch (e: Exception) {
                Log.e(TAG, "订单规范化失败，使用原始订单串: ${e.message}")
                orderData
            }
            payWithOrderString(activity, normalizedOrder, callback)
        } catch (e: Exception) {
            Log.e(TAG, "从订单数据发起支付宝支付失败: ${e.message}")
            callback.onPaymentFailed("ORDER_PARSE_ERROR", "订单数据解析失败: ${e.message}", 1)
        }
    }

    /**
     * 支付宝支付方法
     * @param activity Activity实例
     * @param orderInfo 订单信息
     * @param callback 支付结果回调
     */
    fun pay(
        activity: Activity,
        orderInfo: String,
        callback: PaymentCallback
    ) {
        Log.d(TAG, "开始支付宝支付，订单信息: $orderInfo")

        // Unlike payWithOrderString, no install or format check is done before handing orderInfo
        // to the SDK.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val payTask = PayTask(activity)
                val result = payTask.payV2(orderInfo, true)

                withContext(Dispatchers.Main) {
                    handlePaymentResult(result, callback)
                }
            } catch (e: Exception) {
                Log.e(TAG, "支付宝支付异常: ${e.message}")
                withContext(Dispatchers.Main) {
                    callback.onPaymentFailed("ALIPAY_ERROR", e.message ?: "支付异常", 1)
                }
            }
        }
    }

    // 将服务端返回的JSON订单数据转换为URL编码串，优先字段在前，其余字段按原顺序追加
    private fun normalizeOrderInfo(orderData: String): String {
        // A string with '=' and '&' that does not start with '{' after leading whitespace is
        // returned as is, e.g. "app_id=1&sign=x"; everything else must parse as JSON or this
        // throws.
        if (orderData.contains('=') && orderData.contains('&') && !orderData.trimStart().startsWith("{")) {
            // 已是 URL 编码串，直接返回
            return orderData
        }
        val json = JSONObject(orderData)
        val priority = listOf("app_id", "biz_content", "charset", "format", "method", "notify_url", "sign", "sign_type", "timestamp", "version")
        val keys = json.keys().asSequence().toList()
        // Priority keys present in the JSON come first in the listed order, then the rest in
        // iteration order; keys {"sign","foo","app_id"} yield app_id, sign, foo.
        val ordered = priority.filter { it in keys } + keys.filter { it !in priority }
        val sb = StringBuilder()
        ordered.forEachIndexed { idx, key ->
            val value = json.get(key)
            // Each value is stringified, so a nested object such as biz_content becomes its JSON
            // text, then percent-encoded as UTF-8; keys are appended without encoding.
            val encodedValue = URLEncoder.encode(value.toString(), "UTF-8")
            if (idx > 0) sb.append('&')
            sb.append(key).append('=').append(encodedValue)
        }
        return sb.toString()
    }

    /**
     * 检查支付宝是否已安装
     * @param context 上下文
     * @return 是否已安装
     */
    fun isAlipayInstalled(context: Context): Boolean {
        return try {
            // getPackageInfo throws when the package is absent; any exception is treated as not
            // installed.
            context.packageManager.getPackageInfo("com.eg.android.AlipayGphone", 0)
            Log.d(TAG, "支付宝客户端已安装")
            true
        } catch (e: Exception) {
            Log.e(TAG, "支付宝客户端未安装: ${e.message}")
            false
        }
    }

    /**
     * 处理支付宝支付结果
     * @param result 支付宝返回的支付结果
     * @param callback 支付结果回调
     */
    private fun handlePaymentResult(result: Map<String, String>, callback: PaymentCallback) {
        Log.d(TAG, "支付宝支付结果: $result")

        Log.d(TAG, "支付结果键值对数量: ${result.size}")
        val resultStatus = result["resultStatus"]
        val resultInfo = result["result"]
        val memo = result["memo"]

        Log.d(TAG, "resultStatus: $resultStatus")
        Log.d(TAG, "resultInfo: $resultInfo")
        Log.d(TAG, "memo: $memo")

        // 根据resultStatus进行判断
        if (!resultStatus.isNullOrEmpty()) {
            when (resultStatus) {
                "9000" -> {
                    // 订单支付成功
                    Log.d(TAG, "支付宝支付成功")
                    // The success id comes from extractOrderId, not from any field of the result
                    // map.
                    val orderId = extractOrderId(resultInfo)
                    callback.onPaymentSuccess(orderId, 1)
                }
                "8000" -> {
                    // 正在处理中
                    Log.d(TAG, "支付宝支付处理中")
                    // A non-empty memo from the SDK takes precedence over the built-in message;
                    // 8000 is still reported through onPaymentFailed, as is 6004 below.
                    callback.onPaymentFailed("8000", memo?.takeIf { it.isNotEmpty() } ?: "支付处理中，请稍后查询", 1)
                }
                "4000" -> {
                    // 订单支付失败
                    Log.e(TAG, "支付宝支付失败")
                    callback.onPaymentFailed("4000", memo?.takeIf { it.isNotEmpty() } ?: "订单支付失败", 1)
                }
                "5000" -> {
                    // 重复请求
                    Log.e(TAG, "支付宝重复请求")
                    callback.onPaymentFailed("5000", memo?.takeIf { it.isNotEmpty() } ?: "重复请求，请稍后重试", 1)
                }
                "6001" -> {
                    // 中途取消
                    Log.d(TAG, "支付宝支付取消")
                    // The only status routed to onPaymentCancel instead of a failure.
                    callback.onPaymentCancel(1)
                }
                "6002" -> {
                    // 网络连接出错
                    Log.e(TAG, "支付宝网络错误")
                    callback.onPaymentFailed("6002", memo?.takeIf { it.isNotEmpty() } ?: "网络连接出错，请检查网络", 1)
                }
                "6004" -> {
                    // 支付结果未知（可能已经支付）
                    Log.e(TAG, "支付宝支付结果未知")
                    callback.onPaymentFailed("6004", memo?.takeIf { it.isNotEmpty() } ?: "支付结果未知，请查询订单状态", 1)
                }
                "6005" -> {
                    // 其它支付错误
                    Log.e(TAG, "支付宝支付失败")
                    callback.onPaymentFailed("6005", memo?.takeIf { it.isNotEmpty() } ?: "支付失败，请重试", 1)
                }
                else -> {
                    // 其他未知状态
                    Log.e(TAG, "支付宝支付其他错误: resultStatus=$resultStatus, memo=$memo")
                    // Unrecognized statuses pass the raw status string through as the error code,
                    // e.g. "7000" yields code "7000".
                    callback.onPaymentFailed(
                        resultStatus,
                        memo?.takeIf { it.isNotEmpty() } ?: "支付失败，错误代码: $resultStatus",
                        1
                    )
                }
            }
        } else {
            // 如果resultStatus为空，使用memo作为错误信息
            Log.e(TAG, "支付宝支付结果状态为空，使用memo信息: $memo")
            callback.onPaymentFailed(
                "RESULT_STATUS_NULL",
                memo?.takeIf { it.isNotEmpty() } ?: "支付结果异常，请重试",
                1
            )
        }
    }


    /**
     * 测试支付宝SDK是否正常工作
     * @param activity Activity实例
     * @return 是否初始化成功
     */
    fun testAlipaySDK(activity: Activity): Boolean {
        return try {
            Log.d(TAG, "开始测试支付宝SDK")

            // 测试PayTask是否能正常创建
            PayTask(activity)
            Log.d(TAG, "PayTask创建成功")

            true
        } catch (e: Exception) {
            Log.e(TAG, "支付宝SDK测试失败: ${e.message}")
            false
        }
    }

    /**
     * 生成支付成功后的订单ID
     * @param resultInfo 支付结果信息（当前未使用）
     * @return 基于当前时间戳生成的订单ID
     */
    private fun extractOrderId(resultInfo: String?): String {
        // Yields "ALIPAY_ORDER_" followed by the current epoch milliseconds; the catch branch
        // builds the same format.
        return try {
            "ALIPAY_ORDER_${System.currentTimeMillis()}"
        } catch (e: Exception) {
            Log.e(TAG, "提取订单ID失败: ${e.message}")
            "ALIPAY_ORDER_${System.currentTimeMillis()}"
        }
    }
}
