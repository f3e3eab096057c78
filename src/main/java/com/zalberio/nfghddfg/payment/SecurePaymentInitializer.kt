/*
 * Pulls payment settings out of raw order strings and keeps one WeChat API instance for the whole
 * process. The two extract methods only parse and touch no state. The Alipay one tries JSON first
 * and falls back to scanning ampersand-separated key=value pairs, while the WeChat one needs JSON
 * with both appid and partnerid. initWechatPay fills the shared cachedWxApi/cachedAppId pair,
 * which the getters, isWechatPayInitialized and WXPayEntryActivity read and clearCache empties, so
 * those readers return null or false until it has run.
 */
package com.zalberio.nfghddfg.payment

import android.app.Activity
import android.util.Log
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONObject

/**
 * 安全微信支付初始化器
 * 
 * 提供安全的微信支付配置管理
 * - 从订单数据中提取支付配置
 * - 缓存微信API实例及其AppID
 */
object SecurePaymentInitializer {
    private const val TAG = "SecurePaymentInitializer"
    
    // 缓存的微信API实例及其AppID
    private var cachedWxApi: IWXAPI? = null
    /**
     * Written together with cachedWxApi by initWechatPay and cleared together by clearCache; this
     * AppID decides whether the cached instance can be reused.
     */
    private var cachedAppId: String? = null
    
    /**
     * 安全地从订单数据中提取支付宝AppID
     * 
     * @param orderString 支付宝订单字符串
     * @return 提取的AppID，如果解析失败返回null
     */
    fun extractAlipayAppId(orderString: String): String? {
        return try {
            Log.d(TAG, "开始从支付宝订单中提取AppID")
            
            // 方案1: JSON解析
            try {
                // A string that is not valid JSON makes this constructor throw, and the inner
                // catch then sends control on to the key=value scan.
                val jsonObject = JSONObject(orderString)
                val appId = jsonObject.optString("app_id")
                
                // optString gives an empty string for a missing key, so valid JSON without app_id
                // returns null right here and never reaches the key=value scan.
                if (appId.isNotEmpty()) {
                    Log.d(TAG, "从JSON格式订单中提取到AppID: $appId")
                    return appId
                } else {
                    Log.w(TAG, "JSON格式订单中未找到app_id字段")
                    return null
                }
            } catch (e: Exception) {
                Log.w(TAG, "JSON解析失败，尝试URL编码格式: ${e.message}")
            }
            
            // 方案2: URL编码解析（JSON解析失败时）
            val pairs = orderString.split("&")
            // Example: "charset=utf-8&app_id=2021&sign=x" splits into three pairs and the second
            // yields "2021". Only the first app_id= pair is used, and its value is returned as is
            // without URL decoding. A bare "app_id=" returns an empty string, not null.
            for (pair in pairs) {
                if (pair.startsWith("app_id=")) {
                    val appId = pair.substring(7) // "app_id=".length
                    Log.d(TAG, "从URL编码格式订单中提取到AppID: $appId")
                    return appId
                }
            }
            
            Log.w(TAG, "URL编码格式订单中未找到app_id参数")
            null
            
        } catch (e: Exception) {
            Log.e(TAG, "URL编码解析也失败: ${e.message}")
            null
        }
    }
    
    /**
     * 安全地从微信订单数据中提取支付信息
     * 
     * @param orderData 微信订单数据
     * @return 提取的AppID和商户号，缺少字段或解析失败返回null
     */
    fun extractWechatPaymentInfo(orderData: String): Pair<String, String>? {
        return try {
            Log.d(TAG, "开始从微信订单中提取支付信息")
            
            val jsonObject = JSONObject(orderData)
            val appid = jsonObject.optString("appid")
            val partnerid = jsonObject.optString("partnerid")
            
            // A missing key reads as an empty string, so lacking either field returns null rather
            // than a partial pair; first is the AppID, second the merchant id.
            if (appid.isNotEmpty() && partnerid.isNotEmpty()) {
                Log.d(TAG, "从微信订单中提取到AppID: $appid, 商户号: $partnerid")
                Pair(appid, partnerid)
            } else {
                Log.w(TAG, "微信订单中缺少必要字段: appid=$appid, partnerid=$partnerid")
                null
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "从微信订单中提取支付信息失败: ${e.message}")
            null
        }
    }
    
    /**
     * 安全地初始化微信支付API
     * 相同AppID已初始化时复用缓存的API实例
     * 
     * @param appId 微信AppID
     * @return 是否初始化成功
     */
    fun initWechatPay(activity: Activity, appId: String): Boolean {
        // Reuses the cache only for the same AppID. A different AppID replaces the instance and
        // registers again, so only one AppID is cached at a time.
        return try {
            Log.d(TAG, "安全初始化微信支付，AppID: $appId")
            
            // 检查是否已经初始化过相同的AppID
            if (cachedAppId == appId && cachedWxApi != null) {
                Log.d(TAG, "复用已缓存的微信API实例")
                return true
            }
            
            // 创建新的API实例
            cachedWxApi = WXAPIFactory.createWXAPI(activity, appId, true)
            // The true argument above asks the SDK to check the app signature. registerApp's
            // Boolean result is not read, so this method returns true whenever nothing throws.
            cachedWxApi?.registerApp(appId)
            cachedAppId = appId
            
            Log.d(TAG, "微信支付安全初始化完成")
            true
            
        } catch (e: Exception) {
            Log.e(TAG, "微信支付安全初始化失败: ${e.message}")
            false
        }
    }
    
    /**
     * 获取缓存的微信API实例
     */
    fun getCachedWxApi(): IWXAPI? {
        return cachedWxApi
    }
    
    /**
     * 获取当前缓存的AppID
     */
    fun getCachedWechatAppId(): String? {
        return cachedAppId
    }
    
    /**
     * 检查微信支付是否已初始化
     */
    fun isWechatPayInitialized(): Boolean {
        // False before any initWechatPay and after clearCache, since both fields must be set.
        return cachedWxApi != null && cachedAppId != null
    }
    
    /**
     * 清理缓存
     */
    fun clearCache() {
        Log.d(TAG, "清理支付配置缓存")
        cachedWxApi = null
        cachedAppId = null
    }
    
    /**
     * 安全验证支付配置的有效性
     */
    fun validatePaymentConfig(
        appId: String,
        partnerId: String? = null
    ): Boolean {
        return try {
            // Example: a 9-character appId fails and a 10-character one passes. A null partnerId
            // passes, while an empty or 7-character one fails and 8 characters is the minimum.
            val hasValidAppId = appId.isNotEmpty() && appId.length >= 10
            val hasValidPartnerId = partnerId == null || (partnerId.isNotEmpty() && partnerId.length >= 8)
            
            val isValid = hasValidAppId && hasValidPartnerId
            
            Log.d(TAG, "支付配置验证结果: $isValid (appId: $hasValidAppId, partnerId: $hasValidPartnerId)")
            isValid
            
        } catch (e: Exception) {
            Log.e(TAG, "支付配置验证失败: ${e.message}")
            false
        }
    }
}
