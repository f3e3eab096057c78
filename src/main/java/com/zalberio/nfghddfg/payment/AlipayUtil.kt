/*
 * Runs Alipay payments from an Activity. Each payment entry point calls PayTask.payV2 in a
 * coroutine on Dispatchers.IO, then switches to the main thread, where handlePaymentResult turns
 * the resultStatus into a success, cancel or failure callback. payWithOrderData extracts and
 * checks an app ID through SecurePaymentInitializer. It then rewrites JSON orders into an ordered
 * URL-encoded string with normalizeOrderInfo and passes the result to payWithOrderString, which
 * checks installation and format before paying. Failures found before the coroutine starts are
 * reported straight away on the caller's thread.
 */
package com.zalberio.nfghddfg.payment

import android.app.Activity
import android.content.Context
import android.util.Log
import com.alipay.sdk.app.PayTask
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 支付宝支付工具类
 */
object AlipayUtil {

    private const val TAG = "AlipayUtil"
    private const val ALIPAY_PACKAGE_NAME = "com.eg.android.AlipayGphone"

    /**
     * 检查支付宝是否已安装
     */
    fun isAlipayInstalled(context: Context): Boolean {
        // Any exception from the package lookup counts as not installed, not only a missing
        // package.
        return try {
            context.packageManager.getPackageInfo(ALIPAY_PACKAGE_NAME, 0)
            Log.d(TAG, "支付宝客户端已安装")
            true
        } catch (e: Exception) {
            Log.e(TAG, "支付宝客户端未安装: ${e.message}")
            false
        }
    }

    /**
     * 测试支付宝SDK是否正常工作
     */
    fun testAlipaySDK(activity: Activity): Boolean {
        return try {
            Log.d(TAG, "开始测试支付宝SDK")

            // 创建PayTask对象
            PayTask(activity)
            Log.d(TAG, "PayTask创建成功")

            // Only construction is tried and no order is sent, so true means a PayTask could be
            // built for this Activity.
            true
        } catch (e: Exception) {
            Log.e(TAG, "支付宝SDK测试失败: ${e.message}")
            false
        }
    }

    /**
     * 发起支付宝支付
     * @param activity 当前Activity
     * @param orderInfo 支付宝订单信息（从服务端获取）
     * @param callback 支付结果回调
     */
    fun pay(activity: Activity, orderInfo: String, callback: PaymentCallback) {
        Log.d(TAG, "开始支付宝支付，订单信息: $orderInfo")

        // 使用协程处理支付
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // payV2 is a blocking SDK call, so it runs on the IO dispatcher and not on the
                // caller's thread.
                val payTask = PayTask(activity)
                val result = payTask.payV2(orderInfo, true)

                // Both the normal result and a caught exception reach the callback on the main
                // thread.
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
     * 使用订单字符串发起支付（用于测试）
     * @param activity 当前Activity
     * @param orderString 支付宝订单字符串
     * @param callback 支付结果回调
     */
    fun payWithOrderString(activity: Activity, orderString: String, callback: PaymentCallback) {
        Log.d(TAG, "使用测试orderString发起支付宝支付")
        Log.d(TAG, "订单字符串长度: ${orderString.length}")
        Log.d(TAG, "订单字符串前100字符: ${orderString.take(100)}")

        // 检查支付宝是否安装
        if (!isAlipayInstalled(activity)) {
            Log.e(TAG, "支付宝未安装")
            // This failure happens before any coroutine starts, so the callback runs at once on
            // the caller's thread.
            callback.onPaymentFailed("ALIPAY_NOT_INSTALLED", "请先安装支付宝客户端", 1)
            return
        }

        Log.d(TAG, "支付宝已安装，开始发起支付")

        // 验证订单字符串格式
        try {
            // 检查订单字符串是否为有效的JSON格式
            org.json.JSONObject(orderString)
            // Parsing only checks the format: a JSON order is still passed to payV2 unchanged,
            // because conversion happens only in payWithOrderData.
            Log.d(TAG, "订单字符串JSON格式验证通过")
        } catch (e: Exception) {
            // 如果不是JSON格式，检查是否为URL编码格式
            if (orderString.contains("=") && orderString.contains("&")) {
                // The fallback check needs just one '=' and one '&' anywhere: a=1&b=2 passes,
                // while a plain a=1 fails with INVALID_ORDER_FORMAT.
                Log.d(TAG, "订单字符串URL编码格式验证通过")
            } else {
                Log.e(TAG, "订单字符串格式验证失败: ${e.message}")
                callback.onPaymentFailed("INVALID_ORDER_FORMAT", "订单格式错误，需要JSON格式或URL编码格式", 1)
                return
            }
        }

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val payTask = PayTask(activity)
                val result = payTask.payV2(orderString, true)
                // The SDK returns a map, and handlePaymentResult reads it through the
                // resultStatus, result and memo keys.
                Log.d(TAG, "支付宝支付返回结果: $result")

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
     * 使用服务端返回的订单数据安全地发起支付宝支付
     * 根据服务端返回的订单数据中的支付宝应用ID来发起支付
     * @param activity 当前Activity
     * @param orderData 服务端返回的订单数据
     * @param callback 支付结果回调
     */
    fun payWithOrderData(activity: Activity, orderData: String, callback: PaymentCallback) {
        Log.d(TAG, "从服务端订单数据中安全发起支付宝支付")

        // The outer catch turns any exception thrown here, or thrown synchronously inside
        // payWithOrderString, into ORDER_PARSE_ERROR.
        try {
            // 从订单数据中提取支付宝应用ID
            val alipayAppId = com.zalberio.nfghddfg.payment.SecurePaymentInitializer.extractAlipayAppId(orderData)

            // A null app ID stops the flow before any normalization or format work.
            if (alipayAppId == null) {
                Log.e(TAG, "无法从订单数据中提取支付宝AppID")
                callback.onPaymentFailed("EXTRACT_FAILED", "无法提取支付宝AppID", 1)
                return
            }

            // 验证支付宝配置
            if (!com.zalberio.nfghddfg.payment.SecurePaymentInitializer.validatePaymentConfig(alipayAppId)) {
                Log.e(TAG, "支付宝配置验证失败")
                callback.onPaymentFailed("INVALID_CONFIG", "支付宝配置无效", 1)
                return
            }

            Log.d(TAG, "从订单中提取的支付宝AppID: $alipayAppId")
            Log.d(TAG, "使用提取的订单数据发起支付宝支付")

            // 规范化订单字符串：若为JSON则转为URL编码参数串
            val normalizedOrder = try {
                normalizeOrderInfo(orderData)
            } catch (e: Exception) {
                // If normalization throws, for example because the text is neither a query string
                // nor a JSON object, the raw text goes on, and payWithOrderString's own format
                // check decides whether it is rejected.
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
     * 将订单字符串标准化为支付宝可用的 URL 编码参数串
     * 兼容服务端返回的 JSON 格式（直接的 key-value），每个值按 UTF-8 进行 URL 编码。
     */
    @Throws(UnsupportedEncodingException::class, JSONException::class)
    private fun normalizeOrderInfo(orderData: String): String {
        // 如果已经是 URL 编码参数（包含=和&，且不是JSON片段），直接返回
        val trimmed = orderData.trimStart()
        // Text that contains both '=' and '&' and does not begin with '{' after leading whitespace
        // is returned untouched. Anything else must parse as a JSON object, or JSONException
        // propagates to the caller.
        if (orderData.contains('=') && orderData.contains('&') && !(trimmed.startsWith("{"))) {
            return orderData
        }

        val json = JSONObject(orderData)

        // 推荐的基础参数顺序
        val preferredOrder = listOf(
            "app_id",
            "biz_content",
            "charset",
            "format",
            "method",
            "notify_url",
            "sign",
            "sign_type",
            "timestamp",
            "version"
        )

        val allKeys = json.keys().asSequence().toList()
        // Keys on the preferred list come first, in that list's order, and the rest follow in
        // JSONObject iteration order. For example, keys sign, extra and app_id become app_id,
        // sign, extra.
        val orderedKeys = preferredOrder.filter { it in allKeys } + allKeys.filter { it !in preferredOrder }

        fun encodeValue(v: Any?): String {
            val raw = when (v) {
                is JSONObject -> v.toString()
                is JSONArray -> v.toString()
                else -> v.toString()
            }
            // Nested objects and arrays become JSON text first. Every value, numbers and booleans
            // included, is then form-encoded as UTF-8, so a space becomes '+' and '{' becomes %7B.
            // Keys are appended without encoding.
            return URLEncoder.encode(raw, "UTF-8")
        }

        val sb = StringBuilder()
        orderedKeys.forEachIndexed { idx, key ->
            val value = json.get(key)
            val encodedValue = encodeValue(value)
            // The separator goes before every key except the first, so a=1&b=2 has no leading or
            // trailing '&', and an empty object gives an empty string.
            if (idx > 0) sb.append('&')
            sb.append(key).append('=').append(encodedValue)
        }
        return sb.toString()
    }

    /**
     * 处理支付结果
     */
    private fun handlePaymentResult(result: Map<String, String>, callback: PaymentCallback) {
        Log.d(TAG, "支付宝支付结果: $result")

        Log.d(TAG, "支付结果键值对数量: ${result.size}")

        // Missing keys read as null. Only resultStatus picks the branch, and memo supplies the
        // message whenever it is non-empty.
        val resultStatus = result["resultStatus"]
        val resultInfo = result["result"]
        val memo = result["memo"]

        Log.d(TAG, "resultStatus: $resultStatus")
        Log.d(TAG, "resultInfo: $resultInfo")
        Log.d(TAG, "memo: $memo")

        // 处理支付状态为空的情况
        if (resultStatus.isNullOrEmpty()) {
            Log.e(TAG, "支付宝支付结果状态为空，使用memo信息: $memo")
            val errorMsg = memo?.takeIf { it.isNotEmpty() } ?: "支付结果异常，请重试"
            callback.onPaymentFailed("RESULT_STATUS_NULL", errorMsg, 1)
            return
        }

        // 按照官方文档处理不同的支付状态码
        when (resultStatus) {
            "9000" -> {
                // 订单支付成功
                Log.d(TAG, "支付宝支付成功")
                // The ID passed on comes from extractOrderId, which builds it from the clock.
                callback.onPaymentSuccess(extractOrderId(resultInfo), 1)
            }
            "8000" -> {
                // 正在处理中，支付结果未知（有可能已经支付成功），请查询商户订单列表中订单的支付状态
                Log.d(TAG, "支付宝支付处理中")
                // This pending state goes to onPaymentFailed with 8000 as its code, so a caller
                // can tell it apart from 4000 or 6005 only by that code.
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
                // 用户中途取消
                Log.d(TAG, "支付宝支付取消")
                // 6001 is the only status routed to onPaymentCancel, and no message is passed with
                // it.
                callback.onPaymentCancel(1)
            }
            "6002" -> {
                // 网络连接出错
                Log.e(TAG, "支付宝网络错误")
                callback.onPaymentFailed("6002", memo?.takeIf { it.isNotEmpty() } ?: "网络连接出错，请检查网络", 1)
            }
            "6004" -> {
                // 支付结果未知（有可能已经支付成功），请查询商户订单列表中订单的支付状态
                Log.e(TAG, "支付宝支付结果未知")
                callback.onPaymentFailed("6004", memo?.takeIf { it.isNotEmpty() } ?: "支付结果未知，请查询订单状态", 1)
            }
            "6005" -> {
                // 支付失败
                Log.e(TAG, "支付宝支付失败")
                callback.onPaymentFailed("6005", memo?.takeIf { it.isNotEmpty() } ?: "支付失败，请重试", 1)
            }
            else -> {
                // 其他状态码
                Log.e(TAG, "支付宝支付其他错误: resultStatus=$resultStatus, memo=$memo")
                val errorMsg = memo?.takeIf { it.isNotEmpty() } ?: "支付失败，错误代码: $resultStatus"
                // Unlisted codes pass the raw status on as the error code. For example, status
                // 7000 with an empty memo gives a message ending in 错误代码: 7000.
                callback.onPaymentFailed(resultStatus, errorMsg, 1)
            }
        }
    }

    /**
     * 生成支付成功后的订单ID（基于当前时间戳）
     */
    private fun extractOrderId(resultInfo: String?): String {
        // Returns ALIPAY_ORDER_ followed by the current epoch milliseconds, so two calls in the
        // same millisecond give equal IDs. Both branches build the same form.
        return try {
            "ALIPAY_ORDER_${System.currentTimeMillis()}"
        } catch (e: Exception) {
            Log.e(TAG, "提取订单ID失败: ${e.message}")
            "ALIPAY_ORDER_${System.currentTimeMillis()}"
        }
    }
}
