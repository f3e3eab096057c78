/*
 * Produces the links the app opens for its agreements and for customer service. The four agreement
 * getters differ only in their fixed base page, and each ends in UrlBuilder.buildUrlWithParams,
 * which appends the app name, company and email. getCustomerServiceUrl instead assembles a support
 * link by hand from the stored token, fixed codes, an area derived from the pay popup data and the
 * app version. It falls back to the bare support address on any exception.
 */
package com.zalberio.nfghddfg.utils;

import android.content.Context;

import com.zalberio.nfghddfg.common.Const;
import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespMapVO;

/**
 * 统一的URL工具类
 * 整合所有URL构建逻辑
 */
public class UrlUtils {
    private static final String TAG = "UrlUtils";
    
    /**
     * 获取隐私协议URL
     */
    public static String getPrivacyPolicyUrl(Context context) {
        String baseUrl = "https://www.agreements.example/privacyPolicyAZ.html";
        String fullUrl = UrlBuilder.buildPrivacyUrl(context, baseUrl);
        LogUtils.d(TAG, "Privacy Policy URL: " + fullUrl);
        return fullUrl;
    }
    
    /**
     * 获取用户协议URL
     */
    public static String getUserAgreementUrl(Context context) {
        String baseUrl = "https://www.agreements.example/userAgreementAZ.html";
        String fullUrl = UrlBuilder.buildAgreementUrl(context, baseUrl);
        LogUtils.d(TAG, "User Agreement URL: " + fullUrl);
        return fullUrl;
    }
    
    /**
     * 获取服务协议URL
     */
    public static String getAutoAgreeUrl(Context context) {
        String baseUrl = "https://www.agreements.example/serviceAgreement.html";
        // Calls buildUrlWithParams directly; the result is the same as going through
        // buildPrivacyUrl or buildAgreementUrl, which only delegate to it.
        String fullUrl = UrlBuilder.buildUrlWithParams(context, baseUrl);
        LogUtils.d(TAG, "Auto Agree URL: " + fullUrl);
        return fullUrl;
    }
    
    /**
     * 获取会员服务协议URL
     */
    public static String getMembershipServiceAgreementUrl(Context context) {
        String baseUrl = "https://www.agreements.example/MembershipServiceAZ.html";
        String fullUrl = UrlBuilder.buildAgreementUrl(context, baseUrl);
        LogUtils.d(TAG, "Membership Service Agreement URL: " + fullUrl);
        return fullUrl;
    }
    
    /**
     * 获取客服URL，包含appCode、apkCode、areaCode、channelCode和token
     */
    public static String getCustomerServiceUrl(Context context) {
        try {
            // 基础URL
            StringBuilder urlBuilder = new StringBuilder("https://support.agreements.example/#/customerServiceIndex");
            
            // 添加token
            String token = Const.appToken;
            // token is always the first parameter, even when empty, so every later parameter can
            // start with &.
            if (token != null && !token.isEmpty()) {
                urlBuilder.append("?token=").append(token);
            } else {
                urlBuilder.append("?token=");
            }
            
            // 添加appCode参数
            urlBuilder.append("&appCode=1039");
            
            // 添加apkCode参数
            urlBuilder.append("&apkCode=1010");
            
            // 根据支付弹窗数据中的viewType设置areaCode: viewType=0 -> us，否则 -> default
            urlBuilder.append("&areaCode=");
            SzkjGoodsPayPopRespMapVO payData = PayPopManager.getInstance().getPayPopData();
            // Example: pay data with viewType 0 gives areaCode=us, while viewType 2, or no pay
            // data at all (treated as 1), gives areaCode=default.
            int viewType = payData != null ? payData.getViewType() : 1; // 无数据时默认为1
            String areaCode = viewType == 0 ? "us" : "default";
            urlBuilder.append(areaCode);
            LogUtils.d(TAG, "[getCustomerServiceUrl] 根据viewType=" + viewType + "设置areaCode=" + areaCode);
            
            // 添加channelCode参数
            urlBuilder.append("&channelCode=").append("default");
            
            // 添加att参数（版本号）
            String appVersion = AppVersionUtils.getVersionName(context);
            // A null or empty version name is replaced by 1.0, so the att parameter always carries
            // a value.
            if (appVersion != null && !appVersion.isEmpty()) {
                urlBuilder.append("&att=").append(appVersion);
            } else {
                urlBuilder.append("&att=1.0");
            }
            
            // 添加其他空参数
            urlBuilder.append("&channel=");
            // accountId and adplanId follow channel with empty values, completing the fixed
            // parameter list.
            urlBuilder.append("&accountId=");
            urlBuilder.append("&adplanId=");
            
            // The returned string holds the real token; only the logged copy below has the token
            // value, up to the next &, replaced by ***.
            String customerServiceUrl = urlBuilder.toString();
            // 日志中隐藏token
            LogUtils.d(TAG, "Customer Service URL: " + customerServiceUrl.replaceFirst("token=[^&]*", "token=***"));
            return customerServiceUrl;
        } catch (Exception e) {
            LogUtils.e(TAG, "构建客服URL失败", e);
            // 出错时返回基础URL
            return "https://support.agreements.example/#/customerServiceIndex";
        }
    }

}
