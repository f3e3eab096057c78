/*
 * Pulls app identifiers out of payment order strings and keeps one process-wide WeChat API handle
 * together with the app ID it was registered under. extractAlipayAppId reads JSON first and falls
 * back to an ampersand-separated query string, while extractWechatPaymentInfo reads JSON only.
 * initWechatPay creates and registers the handle, and reuses it when called again with the same
 * ID. The getters, isWechatPayInitialized and clearCache read or reset the two cached fields as a
 * pair. The fields are plain vars with no synchronization.
 */
package com.zalberio.nfghddfg.vest.weibao.payment

import android.app.Activity
import android.util.Log
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONObject

/**
 * 安全支付初始化工具
 * 处理支付配置的运行时注入和安全验证
 */
object SecurePaymentInitializer {
    
    private const val TAG = "SecurePaymentInitializer"
    
    // 动态配置缓存
    private var cachedWechatAppId: String? = null
    
    /**
     * Written only by initWechatPay and clearCache, always alongside cachedWechatAppId.
     */
    private var cachedWxApi: IWXAPI? = null
    
    /**
     * 从支付宝订单数据中提取AppID
     * @param orderString 支付宝订单字符串
     * @return 提取到的AppID，失败返回null
     */
    fun extractAlipayAppId(orderString: String): String? {
        // Never throws: every failure path logs and returns null.
        return try {
            Log.d(TAG, "开始从支付宝订单中提取AppID")
            
            // 先按JSON格式解析
            val jsonObject = JSONObject(orderString)
            // optString returns an empty string for a missing key, so the empty check below treats
            // missing and empty app_id the same way.
            val appId = jsonObject.optString("app_id")
            
            if (appId.isNotEmpty()) {
                Log.d(TAG, "从JSON格式订单中提取到AppID: $appId")
                appId
            } else {
                Log.w(TAG, "JSON格式订单中未找到app_id字段")
                null
            }
        } catch (e: Exception) {
            // Reached only when the text is not a JSON object. A valid JSON object without app_id
            // already returned null above and never gets here.
            Log.w(TAG, "JSON解析失败，尝试URL编码格式: ${e.message}")
            
            // 支付宝订单也可能是URL编码格式
            try {
                // Example: "charset=utf-8&app_id=2021001&sign=x" gives "2021001". The first match
                // wins, the value is not URL-decoded, and a key such as "biz_app_id=" does not
                // match because of startsWith.
                val params = orderString.split("&")
                for (param in params) {
                    if (param.startsWith("app_id=")) {
                        val appId = param.substring(7) // 移除"app_id="
                        Log.d(TAG, "从URL编码格式订单中提取到AppID: $appId")
                        // This return leaves the whole function, not just the try expression.
                        return appId
                    }
                }
                Log.w(TAG, "URL编码格式订单中未找到app_id参数")
                null
            } catch (urlException: Exception) {
                Log.e(TAG, "URL编码解析也失败: ${urlException.message}")
                null
            }
        }
    }
    
    /**
     * 从微信订单中提取AppID和商户号
     * @param orderData 微信订单JSON数据
     * @return Pair(AppID, PartnerID)，失败返回null
     */
    fun extractWechatPaymentInfo(orderData: String): Pair<String, String>? {
        return try {
            Log.d(TAG, "开始从微信订单中提取支付信息")

            val jsonObject = JSONObject(orderData)
            
            // Both keys are lowercase, and both must be non-empty, or the method returns null.
            val appId = jsonObject.optString("appid")
            
            val partnerId = jsonObject.optString("partnerid")
            
            if (appId.isNotEmpty() && partnerId.isNotEmpty()) {
                Log.d(TAG, "从微信订单中提取到AppID: $appId, 商户号: $partnerId")
                Pair(appId, partnerId)
            } else {
                Log.w(TAG, "微信订单中缺少必要字段: appid=$appId, partnerid=$partnerId")
                null
            }
            
        } catch (e: Exception) {
            // Any text that is not a JSON object ends here with null.
            Log.e(TAG, "从微信订单中提取支付信息失败: ${e.message}")
            null
        }
    }
    
    /**
     * 安全地初始化微信支付
     * @param activity Activity上下文
     * @param appId 微信应用ID
     * @return 是否初始化成功
     */
    fun initWechatPay(activity: Activity, appId: String): Boolean {
        return try {
            Log.d(TAG, "安全初始化微信支付，AppID: $appId")
            
            // 验证是否已经初始化过
            if (cachedWechatAppId == appId && cachedWxApi != null) {
                Log.d(TAG, "复用已缓存的微信API实例")
                return true
            }
            
            // 创建微信API实例
            cachedWxApi = WXAPIFactory.createWXAPI(activity, appId, true)
            
            // 注册到微信
            cachedWxApi?.registerApp(appId)
            
            // 缓存配置信息
            cachedWechatAppId = appId
            
            Log.d(TAG, "微信支付安全初始化完成")
            true
            
        } catch (e: Exception) {
            Log.e(TAG, "微信支付安全初始化失败: ${e.message}")
            false
        }
    }
    
    /**
     * 获取微信API实例
     */
    fun getCachedWxApi(): IWXAPI? = cachedWxApi
    
    /**
     * 获取已缓存的微信AppID
     */
    fun getCachedWechatAppId(): String? = cachedWechatAppId
    
    /**
     * 检查微信支付是否已经初始化
     */
    fun isWechatPayInitialized(): Boolean {
        // True only when both fields are set. clearCache resets both, so they turn false together.
        return cachedWxApi != null && cachedWechatAppId != null
    }
    
    /**
     * 清除缓存的支付配置
     */
    fun clearCache() {
        Log.d(TAG, "清理支付配置缓存")
        // After this, the next initWechatPay call always builds and registers a new handle.
        cachedWxApi = null
        cachedWechatAppId = null
    }
    
    /**
     * 验证支付配置的完整性
     * @param appId 应用ID
     * @param partnerId 商户号 (微信支付需要)
     * @return 配置是否有效
     */
    fun validatePaymentConfig(appId: String, partnerId: String? = null): Boolean {
        return try {
            // Example: "wx1234567890" (12 chars) passes, while "abc123" (6) fails.
            val isValidAppId = appId.isNotEmpty() && appId.length >= 10
            // 未提供商户号时视为有效
            val isValidPartnerId = partnerId == null ||
                                   (partnerId.isNotEmpty() && partnerId.length >= 8)
            
            val isValid = isValidAppId && isValidPartnerId
            
            Log.d(TAG, "支付配置验证结果: $isValid (appId: $isValidAppId, partnerId: $isValidPartnerId)")
            isValid
            
        } catch (e: Exception) {
            Log.e(TAG, "支付配置验证失败: ${e.message}")
            false
        }
    }
}
