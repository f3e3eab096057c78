/*
 * Builds the customer-service web address the app opens. It takes the feedback base URL stored in
 * PayPopManager, or a fixed fallback address when none is stored or building fails. To that base
 * it appends the user's access token, fixed app and apk codes, an area code chosen from the
 * pay-pop view type, the app version name and three empty parameters. buildCustomerServiceUrl and
 * buildDefaultCustomerServiceUrl assemble the same query in the same order. The public entry
 * points pick between them and either return the result or pass it to a listener. Failures are
 * logged and answered with the fallback URL instead of being thrown, and the token is masked
 * before any built URL is logged.
 */
package com.zalberio.nfghddfg.vest.weibao.utils;

import android.content.Context;
import android.text.TextUtils;

import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespMapVO;

public class CustomerServiceUrlBuilder {
    
    private static final String TAG = "CustomerServiceUrlBuilder";
    
    /**
     * 客服URL构建回调接口
     */
    public interface OnCustomerServiceUrlListener {
        /**
         * Within this class only onSuccess is invoked, on failure too, carrying the fallback URL;
         * onError is never called here.
         */
        void onSuccess(String customerServiceUrl);
        void onError(String error);
    }
    
    /**
     * 构建完整的客服URL
     * 格式：feedbackUrl?token=[]&appCode=1039&apkCode=1010&areaCode=[us/default]&channelCode=default&att=[版本号]&channel=&accountId=&adplanId=
     * 
     * @param context 上下文
     * @param feedbackUrl 反馈URL
     * @return 完整的客服URL，自动处理token参数
     */
    public static String buildCustomerServiceUrl(Context context, String feedbackUrl) {
        // Any exception from TokenManager, PayPopManager or AppVersionUtils is caught below and
        // answered with the default URL, so callers receive a string instead of an exception.
        try {
            // 1. 检查feedbackUrl是否为空
            if (TextUtils.isEmpty(feedbackUrl)) {
                LogUtils.w(TAG, "feedbackUrl为空，使用默认URL");
                return buildDefaultCustomerServiceUrl(context);
            }
            
            // 2. 构建URL
            StringBuilder urlBuilder = new StringBuilder(feedbackUrl);
            
            // 检查是否已经有查询参数
            boolean hasQuery = feedbackUrl.contains("?");
            String separator = hasQuery ? "&" : "?";
            
            // 3. 添加token参数
            String userAccessToken = TokenManager.getUserAccessToken();
            if (!TextUtils.isEmpty(userAccessToken)) {
                urlBuilder.append(separator).append("token=").append(userAccessToken);
                LogUtils.d(TAG, "添加token参数: ***");
            } else {
                LogUtils.w(TAG, "token为空，使用空token");
                // An empty token still emits "token=", so the parameter list keeps the same shape
                // and order.
                urlBuilder.append(separator).append("token=");
            }
            
            // 4. 添加其他参数
            urlBuilder.append("&").append("appCode=1039");
            urlBuilder.append("&").append("apkCode=1010");
            // 根据PayPopData的viewType动态设置areaCode
            SzkjGoodsPayPopRespMapVO payPopData = PayPopManager.getInstance().getPayPopData();
            // When no pay-pop data has been loaded the view type counts as 1, which gives
            // areaCode=default; only a view type of exactly 0 yields "us".
            int viewType = (payPopData != null) ? payPopData.getViewType() : 1; // 默认为1
            String areaCode = (viewType == 0) ? "us" : "default"; // viewType=0时使用"us"，否则使用"default"
            urlBuilder.append("&").append("areaCode=").append(areaCode);
            LogUtils.d(TAG, "[buildCustomerServiceUrl] 根据viewType=" + viewType + "设置areaCode=" + areaCode);
            urlBuilder.append("&").append("channelCode=default");
            
            // 获取App版本号
            String appVersion = AppVersionUtils.getVersionName(context);
            // A null or empty version name falls back to att=1.0.
            if (!TextUtils.isEmpty(appVersion)) {
                urlBuilder.append("&").append("att=").append(appVersion);
            } else {
                // 如果获取不到版本号，使用默认值
                urlBuilder.append("&").append("att=1.0");
            }
            
            // These three keys are always sent, each with an empty value.
            urlBuilder.append("&").append("channel=");
            urlBuilder.append("&").append("accountId=");
            urlBuilder.append("&").append("adplanId=");
            
            String customerServiceUrl = urlBuilder.toString();
            LogUtils.d(TAG, "构建的客服URL: " + maskTokenInUrl(customerServiceUrl));
            
            return customerServiceUrl;
        } catch (Exception e) {
            LogUtils.e(TAG, "构建客服URL失败", e);
            return buildDefaultCustomerServiceUrl(context);
        }
    }
    
    /**
     * 构建默认的客服URL（当feedbackUrl为空时使用）
     * @param context 上下文
     * @return 默认的客服URL
     */
    private static String buildDefaultCustomerServiceUrl(Context context) {
        // Repeats buildCustomerServiceUrl step by step on a fixed base, so a parameter change has
        // to be made in both methods.
        try {
            // 使用默认的客服URL
            String defaultUrl = "https://service.example/#/customerServiceIndex";
            
            // 构建URL
            StringBuilder urlBuilder = new StringBuilder(defaultUrl);
            
            // 检查是否已经有查询参数
            boolean hasQuery = defaultUrl.contains("?");
            // The fixed base contains no "?", so the separator is "?" and the query lands after
            // the "#" fragment, as "...#/customerServiceIndex?token=...".
            String separator = hasQuery ? "&" : "?";
            
            // 添加token参数
            String userAccessToken = TokenManager.getUserAccessToken();
            if (!TextUtils.isEmpty(userAccessToken)) {
                urlBuilder.append(separator).append("token=").append(userAccessToken);
                LogUtils.d(TAG, "添加默认URL的token参数: ***");
            } else {
                LogUtils.w(TAG, "默认URL的token为空，使用空token");
                urlBuilder.append(separator).append("token=");
            }
            
            // 添加其他参数
            urlBuilder.append("&").append("appCode=1039");
            urlBuilder.append("&").append("apkCode=1010");
            // 根据PayPopData的viewType动态设置areaCode
            SzkjGoodsPayPopRespMapVO payPopData = PayPopManager.getInstance().getPayPopData();
            int viewType = (payPopData != null) ? payPopData.getViewType() : 1; // 默认为1
            String areaCode = (viewType == 0) ? "us" : "default"; // viewType=0时使用"us"，否则使用"default"
            urlBuilder.append("&").append("areaCode=").append(areaCode);
            LogUtils.d(TAG, "[buildCustomerServiceUrl] 根据viewType=" + viewType + "设置areaCode=" + areaCode);
            urlBuilder.append("&").append("channelCode=default");
            
            // 获取App版本号
            String appVersion = AppVersionUtils.getVersionName(context);
            if (!TextUtils.isEmpty(appVersion)) {
                urlBuilder.append("&").append("att=").append(appVersion);
            } else {
                // 如果获取不到版本号，使用默认值
                urlBuilder.append("&").append("att=1.0");
            }
            
            urlBuilder.append("&").append("channel=");
            urlBuilder.append("&").append("accountId=");
            urlBuilder.append("&").append("adplanId=");
            
            String customerServiceUrl = urlBuilder.toString();
            LogUtils.d(TAG, "构建的默认客服URL: " + maskTokenInUrl(customerServiceUrl));
            
            return customerServiceUrl;
        } catch (Exception e) {
            LogUtils.e(TAG, "构建默认客服URL失败", e);
            // If even the fallback build fails, the bare base is returned without any parameters.
            String defaultUrl = "https://service.example/#/customerServiceIndex";
            return defaultUrl;
        }
    }
    
    /**
     * 从已存储的数据获取feedbackUrl并构建完整的客服URL
     * @param context 上下文
     * @param callback 回调接口
     */
    public static void getCustomerServiceUrlFromStoredData(final Context context, final OnCustomerServiceUrlListener callback) {
        // Runs synchronously on the caller's thread and calls onSuccess before returning. If
        // onSuccess itself throws, the catch block calls onSuccess a second time with the default
        // URL. A null callback simply drops the result.
        try {
            LogUtils.d(TAG, "开始从已存储的数据获取feedbackUrl");
            
            // 从PayPopManager获取已存储的feedbackUrl
            String feedbackUrl = PayPopManager.getInstance().getFeedbackUrl();
            LogUtils.d(TAG, "从PayPopManager获取到feedbackUrl: " + feedbackUrl);
            
            // The emptiness check is repeated inside buildCustomerServiceUrl; both routes end at
            // buildDefaultCustomerServiceUrl when the stored URL is empty.
            if (!TextUtils.isEmpty(feedbackUrl)) {
                String customerServiceUrl = buildCustomerServiceUrl(context, feedbackUrl);
                if (callback != null) {
                    callback.onSuccess(customerServiceUrl);
                }
            } else {
                LogUtils.w(TAG, "已存储的feedbackUrl为空，使用默认URL");
                String defaultUrl = buildDefaultCustomerServiceUrl(context);
                if (callback != null) {
                    callback.onSuccess(defaultUrl);
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "获取已存储的feedbackUrl异常", e);
            String defaultUrl = buildDefaultCustomerServiceUrl(context);
            if (callback != null) {
                callback.onSuccess(defaultUrl);
            }
        }
    }
    
    /**
     * 直接获取客服URL（不通过回调）
     * @param context 上下文
     * @return 完整的客服URL
     */
    public static String getCustomerServiceUrlDirectly(Context context) {
        // Same selection as getCustomerServiceUrlFromStoredData, but the URL is returned directly
        // instead of going through a listener.
        try {
            LogUtils.d(TAG, "直接获取客服URL");
            
            // 检查token状态
            String userToken = TokenManager.getUserAccessToken();
            // Math.min keeps substring in range for tokens shorter than ten characters.
            LogUtils.d(TAG, "当前token: " + (TextUtils.isEmpty(userToken) ? "空" : userToken.substring(0, Math.min(10, userToken.length())) + "..."));
            
            // 从PayPopManager获取已存储的feedbackUrl
            String feedbackUrl = PayPopManager.getInstance().getFeedbackUrl();
            LogUtils.d(TAG, "从PayPopManager获取到feedbackUrl: " + feedbackUrl);
            
            if (!TextUtils.isEmpty(feedbackUrl)) {
                String customerServiceUrl = buildCustomerServiceUrl(context, feedbackUrl);
                LogUtils.d(TAG, "构建的客服URL: " + maskTokenInUrl(customerServiceUrl));
                return customerServiceUrl;
            } else {
                LogUtils.w(TAG, "已存储的feedbackUrl为空，使用默认URL");
                String defaultUrl = buildDefaultCustomerServiceUrl(context);
                LogUtils.d(TAG, "使用默认客服URL: " + maskTokenInUrl(defaultUrl));
                return defaultUrl;
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "直接获取客服URL异常", e);
            String defaultUrl = buildDefaultCustomerServiceUrl(context);
            LogUtils.d(TAG, "异常情况下使用默认客服URL: " + maskTokenInUrl(defaultUrl));
            return defaultUrl;
        }
    }
    
    /**
     * 测试token获取和URL构建
     * @param context 上下文
     */
    public static void testTokenAndUrlBuilding(Context context) {
        // Diagnostic only: it logs token state and a masked built URL, and returns nothing.
        try {
            LogUtils.d(TAG, "=== 测试Token和URL构建 ===");
            
            // 测试TokenManager
            String userToken = TokenManager.getUserAccessToken();
            LogUtils.d(TAG, "TokenManager获取的token: " + (TextUtils.isEmpty(userToken) ? "空" : userToken.substring(0, Math.min(10, userToken.length())) + "..."));
            
            // 测试appToken
            String appToken = TokenManager.getUserAccessToken();
            LogUtils.d(TAG, "appToken: " + (TextUtils.isEmpty(appToken) ? "空" : "***"));
            
            // 测试URL构建
            String testUrl = getCustomerServiceUrlDirectly(context);
            LogUtils.d(TAG, "构建的测试URL: " + maskTokenInUrl(testUrl));
            
            // 检查URL是否包含token
            if (testUrl.contains("token=")) {
                LogUtils.d(TAG, "✅ URL包含token参数");
            } else {
                LogUtils.w(TAG, "❌ URL不包含token参数");
            }
            
            LogUtils.d(TAG, "=== Token和URL构建测试完成 ===");
        } catch (Exception e) {
            LogUtils.e(TAG, "测试Token和URL构建失败", e);
        }
    }
    
    /**
     * 隐藏URL中的token值，仅用于日志输出
     */
    private static String maskTokenInUrl(String url) {
        // A null URL passes through unchanged.
        if (url == null) {
            return null;
        }
        // The regex replaces each "token=" and its value up to the next "&" or the end of the
        // string. For example "?token=abc&appCode=1039" becomes "?token=***&appCode=1039".
        return url.replaceAll("token=[^&]*", "token=***");
    }
}
