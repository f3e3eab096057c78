/*
 * Supplies the URLs of the web pages the app opens. Four agreement and policy pages each take a
 * fixed base URL and pass it through UrlBuilder to gain app name, company and email parameters.
 * The customer-service URL is assembled here instead: it carries the current access token, fixed
 * app and apk codes, an area code chosen from the pay-pop view type, the app version and three
 * empty parameters. The token is masked in that method's log line.
 */
package com.zalberio.nfghddfg.vest.weibao.utils;

import android.content.Context;

import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespMapVO;

public class UrlUtils {
    private static final String TAG = "UrlUtils";

    /**
     * 获取隐私政策URL（动态添加应用参数）
     */
    public static String getPrivacyPolicyUrl(Context context) {
        String baseUrl = "https://www.site.example/privacyPolicyAZ.html";
        // buildPrivacyUrl and buildAgreementUrl both forward directly to buildUrlWithParams, so
        // each page here gets the same three parameters.
        String dynamicUrl = UrlBuilder.buildPrivacyUrl(context, baseUrl);
        LogUtils.d(TAG, "Privacy Policy URL: " + dynamicUrl);
        return dynamicUrl;
    }

    /**
     * 获取用户协议URL（动态添加应用参数）
     */
    public static String getUserAgreementUrl(Context context) {
        String baseUrl = "https://www.site.example/userAgreementAZ.html";
        String dynamicUrl = UrlBuilder.buildAgreementUrl(context, baseUrl);
        LogUtils.d(TAG, "User Agreement URL: " + dynamicUrl);
        return dynamicUrl;
    }

    /**
     * 获取自动同意协议URL（动态添加应用参数）
     */
    public static String getAutoAgreeUrl(Context context) {
        String baseUrl = "https://www.site.example/serviceAgreement.html";
        // Calling buildUrlWithParams directly gives the same result as going through the wrappers
        // used by the other pages.
        String dynamicUrl = UrlBuilder.buildUrlWithParams(context, baseUrl);
        LogUtils.d(TAG, "Auto Agree URL: " + dynamicUrl);
        return dynamicUrl;
    }

    /**
     * 获取会员续费协议URL（动态添加应用参数）
     */
    public static String getMembershipServiceAgreementUrl(Context context) {
        String baseUrl = "https://www.site.example/MembershipServiceAZ.html";
        String dynamicUrl = UrlBuilder.buildAgreementUrl(context, baseUrl);
        LogUtils.d(TAG, "Membership Service Agreement URL: " + dynamicUrl);
        return dynamicUrl;
    }

    /**
     * 获取客服中心URL
     * @param context 上下文
     * @return 客服URL
     */
    public static String getCustomerServiceUrl(Context context) {
        try {
            // Everything after "#" is the URL fragment, so the query parameters appended below sit
            // inside the fragment and are read by the page's client-side code rather than sent to
            // the server.
            StringBuilder urlBuilder = new StringBuilder("https://wl.site.example/#/customerServiceIndex");
            
            // 安全地添加token参数
            String token = TokenManager.getUserAccessToken();
            // "?token=" is appended in both branches, so it always opens the query and every later
            // parameter can start with "&".
            if (token != null && !token.isEmpty()) {
                urlBuilder.append("?token=").append(token);
            } else {
                urlBuilder.append("?token=");
            }
            
            // 添加其他参数
            urlBuilder.append("&appCode=1039");
            urlBuilder.append("&apkCode=1010");
            
            // 根据viewType动态设置areaCode
            // viewType=0 -> "us", 其他 -> "default"
            // 如果PayPopData为null，使用默认值1 -> "default"
            String areaCode;
            // The area code depends on the pay-pop data at the moment of the call; calling before
            // that data exists gives "default".
            SzkjGoodsPayPopRespMapVO payPopData = PayPopManager.getInstance().getPayPopData();
            int viewType = (payPopData != null) ? payPopData.getViewType() : 1;  // 默认值为1 -> "default"
            
            if (viewType == 0) {
                areaCode = "us";
            } else {  // viewType == 1 或其他情况
                areaCode = "default";
            }
            urlBuilder.append("&areaCode=").append(areaCode);
            LogUtils.d(TAG, "[getCustomerServiceUrl] 根据viewType=" + viewType + "设置areaCode=" + areaCode);
            urlBuilder.append("&channelCode=default");
            
            // 安全地获取应用版本号
            String appVersion = AppVersionUtils.getVersionName(context);
            // A missing version name is replaced by "1.0"; unlike the update request, no "V"
            // prefix is added, so "2.3.1" is appended as "att=2.3.1".
            if (appVersion != null && !appVersion.isEmpty()) {
                urlBuilder.append("&att=").append(appVersion);
            } else {
                urlBuilder.append("&att=1.0");
            }
            
            // 添加固定的其他参数
            urlBuilder.append("&channel=");
            // These keys are always sent with empty values.
            urlBuilder.append("&accountId=");
            urlBuilder.append("&adplanId=");
            
            String result = urlBuilder.toString();
            // 日志中不输出token
            String loggedUrl = (token != null && !token.isEmpty()) ? result.replace(token, "***") : result;
            LogUtils.d(TAG, "Customer Service URL: " + loggedUrl);
            return result;
            
        } catch (Exception e) {
            // The fallback is the bare route without any parameters, so the page receives no token
            // or codes.
            LogUtils.e(TAG, "构建客服URL失败", e);
            // 返回一个安全的默认URL
            return "https://wl.site.example/#/customerServiceIndex";
        }
    }
}
