/*
 * Builds the customer-service web address by taking the stored feedback URL, or a built-in default
 * address, and appending query parameters in a fixed order: token, appCode, apkCode, areaCode,
 * channelCode, att and three empty trailing keys. The token comes from TokenManager, and the area
 * code comes from the view type of PayPopManager's pay-pop data. The public entry points read the
 * feedback URL from PayPopManager, then either return the result or pass it to a listener. Every
 * failure path falls back to the default address, and token values are masked before URLs are
 * logged.
 */
package com.zalberio.nfghddfg.utils;

import android.content.Context;
import android.text.TextUtils;

import com.zalberio.nfghddfg.common.Const;
import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespMapVO;

//客服URL构建工具类
public class CustomerServiceUrlBuilder {

    private static final String TAG = "CustomerServiceUrlBuilder";

    //构建完整的客服URL
    public static String buildCustomerServiceUrl(Context context, String feedbackUrl) {
        // Any exception thrown while building is caught below, and the default address is built
        // instead, so callers still get a usable URL.
        try {
            // A null or empty feedback URL takes the same default path as a build failure.
            if(TextUtils.isEmpty(feedbackUrl)){
                LogUtils.w(TAG, "feedbackUrl为空，使用默认URL");
                return buildDefaultCustomerServiceUrl(context);
            }
            StringBuilder urlBuilder = new StringBuilder(feedbackUrl);

            //判断是否已经有参数
            String separator = feedbackUrl.contains("?") ? "&" : "?";

            //添加token参数 - 直接从TokenManager获取
            String token = TokenManager.getUserAccessToken();
            // The token key is written even when there is no token ("token=" with no value), so
            // the parameter list keeps the same keys either way.
            if (!TextUtils.isEmpty(token)) {
                urlBuilder.append(separator).append("token=").append(token);
                LogUtils.d(TAG, "添加token参数: 长度=" + token.length());
            } else {
                LogUtils.w(TAG, "token为空，使用空token");
                urlBuilder.append(separator).append("token=");
            }

            //添加其他参数，根据viewType设置areaCode
            urlBuilder.append("&appCode=").append("1039")
                    .append("&apkCode=").append("1010")
                    .append("&areaCode=");
            
            //根据viewType设置areaCode
            SzkjGoodsPayPopRespMapVO payPopData = PayPopManager.getInstance().getPayPopData();
            // Without pay-pop data the view type is taken as 1, which yields areaCode "default".
            int viewType = (payPopData != null) ? payPopData.getViewType() : 1; // 默认viewType=1，走else逻辑
            
            String areaCode;
            // Only 0 maps to "us"; every other value, negative ones included, maps to "default".
            if (viewType == 0) {
                // 当viewType = 0时，areaCode = "us"
                areaCode = "us";
            } else {
                // 当viewType不为0时，areaCode = "default"
                areaCode = "default";
            }
            
            urlBuilder.append(areaCode);
            LogUtils.d(TAG, "[buildCustomerServiceUrl] 根据viewType=" + viewType + "设置areaCode=" + areaCode);
            
            urlBuilder.append("&channelCode=").append("default");

            //版本名为空时使用1.0
            String versionName = AppVersionUtils.getVersionName(context);
            // A null or empty version name is sent as att=1.0.
            if (!TextUtils.isEmpty(versionName)) {
                urlBuilder.append("&att=").append(versionName);
            } else {
                urlBuilder.append("&att=1.0");
            }

            // These three keys are always sent with empty values.
            urlBuilder.append("&channel=&accountId=&adplanId=");

            String finalUrl = urlBuilder.toString();
            LogUtils.d(TAG, "构建的客服URL: " + maskToken(finalUrl));

            return finalUrl;
        } catch (Exception e) {
            LogUtils.e(TAG, "构建客服URL失败", e);
            return buildDefaultCustomerServiceUrl(context);
        }
    }

    //构建默认的客服URL
    private static String buildDefaultCustomerServiceUrl(Context context) {
        try {
            // The base address contains no "?", so the token is always attached as the first
            // parameter with "?".
            StringBuilder urlBuilder = new StringBuilder("https://support.example/#/customerServiceIndex");

            //添加token参数 - 直接从TokenManager获取
            String token = TokenManager.getUserAccessToken();
            if (!TextUtils.isEmpty(token)) {
                urlBuilder.append("?token=").append(token);
                LogUtils.d(TAG, "添加默认URL的token参数: 长度=" + token.length());
            } else {
                LogUtils.w(TAG, "默认URL的token为空，使用空token");
                urlBuilder.append("?token=");
            }

            //添加其他参数，根据viewType设置areaCode
            urlBuilder.append("&appCode=").append("1039")
                    .append("&apkCode=").append("1010")
                    .append("&areaCode=");
            
            //根据viewType设置areaCode
            SzkjGoodsPayPopRespMapVO payPopData = PayPopManager.getInstance().getPayPopData();
            // This repeats the area-code choice made in buildCustomerServiceUrl, so both copies
            // must change together for the two URL forms to stay consistent.
            int viewType = (payPopData != null) ? payPopData.getViewType() : 1; // 默认viewType=1，走else逻辑
            
            String areaCode;
            if (viewType == 0) {
                // 当viewType = 0时，areaCode = "us"
                areaCode = "us";
            } else {
                // 当viewType不为0时，areaCode = "default"
                areaCode = "default";
            }
            
            urlBuilder.append(areaCode);
            LogUtils.d(TAG, "[buildCustomerServiceUrl] 根据viewType=" + viewType + "设置areaCode=" + areaCode);
            
            urlBuilder.append("&channelCode=").append("default");

            //版本名为空时使用1.0
            String versionName = AppVersionUtils.getVersionName(context);
            if (!TextUtils.isEmpty(versionName)) {
                urlBuilder.append("&att=").append(versionName);
            } else {
                urlBuilder.append("&att=1.0");
            }

            urlBuilder.append("&channel=&accountId=&adplanId=");

            String finalUrl = urlBuilder.toString();
            LogUtils.d(TAG, "构建的默认客服URL: " + maskToken(finalUrl));

            return finalUrl;
        } catch (Exception e) {
            LogUtils.e(TAG, "构建默认客服URL失败", e);
            // This last resort returns the bare base address with no parameters, so it is the one
            // result that carries no "token=".
            return "https://support.example/#/customerServiceIndex";
        }
    }

    //从已存储的数据中获取feedbackUrl并构建客服URL
    public static void getCustomerServiceUrlFromStoredData(Context context, OnCustomerServiceUrlListener listener) {
        // The result is delivered only through onSuccess, even on failure paths; this method never
        // calls onError.
        try {
            LogUtils.d(TAG, "开始从已存储的数据获取feedbackUrl");

            //从PayPopManager获取已存储的feedbackUrl
            String feedbackUrl = PayPopManager.getInstance().getFeedbackUrl();
            LogUtils.d(TAG, "从PayPopManager获取到feedbackUrl: " + feedbackUrl);

            if (!TextUtils.isEmpty(feedbackUrl)) {
                String customerServiceUrl = buildCustomerServiceUrl(context, feedbackUrl);
                // With a null listener the URL is still built but then discarded.
                if (listener != null) {
                    listener.onSuccess(customerServiceUrl);
                }
            } else {
                LogUtils.w(TAG, "已存储的feedbackUrl为空，使用默认URL");
                String defaultUrl = buildDefaultCustomerServiceUrl(context);
                if (listener != null) {
                    listener.onSuccess(defaultUrl);
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "获取已存储的feedbackUrl异常", e);
            // An exception here, such as one from PayPopManager, still reports success, with the
            // default address.
            String defaultUrl = buildDefaultCustomerServiceUrl(context);
            if (listener != null) {
                listener.onSuccess(defaultUrl);
            }
        }
    }

    //直接从PayPopManager获取并构建客服URL（同步调用）
    public static String getCustomerServiceUrlDirectly(Context context) {
        try {
            LogUtils.d(TAG, "直接获取客服URL");
            
            // 首先检查token状态
            String currentToken = TokenManager.getUserAccessToken();
            LogUtils.d(TAG, "当前token: " + (TextUtils.isEmpty(currentToken) ? "空" : "长度=" + currentToken.length()));
            
            String feedbackUrl = PayPopManager.getInstance().getFeedbackUrl();
            LogUtils.d(TAG, "从PayPopManager获取到feedbackUrl: " + feedbackUrl);
            
            // A null or empty stored feedback URL selects the default address.
            if (!TextUtils.isEmpty(feedbackUrl)) {
                String customerServiceUrl = buildCustomerServiceUrl(context, feedbackUrl);
                LogUtils.d(TAG, "构建的客服URL: " + maskToken(customerServiceUrl));
                return customerServiceUrl;
            } else {
                LogUtils.w(TAG, "已存储的feedbackUrl为空，使用默认URL");
                String defaultUrl = buildDefaultCustomerServiceUrl(context);
                LogUtils.d(TAG, "使用默认客服URL: " + maskToken(defaultUrl));
                return defaultUrl;
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "直接获取客服URL异常", e);
            // Like the other paths, this one returns a URL instead of propagating the exception.
            String defaultUrl = buildDefaultCustomerServiceUrl(context);
            LogUtils.d(TAG, "异常情况下使用默认客服URL: " + maskToken(defaultUrl));
            return defaultUrl;
        }
    }

    //测试token和URL生成功能
    public static void testTokenAndUrlBuilding(Context context) {
        // Only writes diagnostics to the log; it returns nothing and changes no state.
        try {
            LogUtils.d(TAG, "=== 测试Token和URL构建 ===");
            
            // 测试token获取
            String tokenFromManager = TokenManager.getUserAccessToken();
            LogUtils.d(TAG, "TokenManager获取的token: " + (TextUtils.isEmpty(tokenFromManager) ? "空" : "长度=" + tokenFromManager.length()));
            
            // Only the lengths of the two tokens are logged, so they can be compared without
            // exposing either value.
            String tokenFromConst = Const.appToken;
            LogUtils.d(TAG, "Const.appToken: " + (TextUtils.isEmpty(tokenFromConst) ? "空" : "长度=" + tokenFromConst.length()));
            
            // 测试URL构建
            String testUrl = getCustomerServiceUrlDirectly(context);
            LogUtils.d(TAG, "构建的测试URL: " + maskToken(testUrl));
            
            // 检查URL是否包含token参数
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

    //日志输出时隐藏URL中的token值
    private static String maskToken(String url) {
        // A null input passes through as null.
        if (url == null) {
            return null;
        }
        // Each "token=" value is replaced up to the next "&" or the end of the string; for example
        // "?token=abc123&appCode=1039" becomes "?token=***&appCode=1039".
        return url.replaceAll("token=[^&]*", "token=***");
    }

    //获取客服URL的回调接口
    public interface OnCustomerServiceUrlListener {
        void onSuccess(String customerServiceUrl);
        /**
         * Nothing in this class calls onError.
         */
        void onError(String error);
    }
}
