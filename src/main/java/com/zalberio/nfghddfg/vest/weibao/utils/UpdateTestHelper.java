/*
 * Runs a manual check of the update code paths. It logs the app's version name, version code and
 * combined version info, then starts an update check through the shared update helper. Exceptions
 * from these two steps are caught and logged rather than propagated. createTestUpdateInfo
 * separately builds a fixed sample update record, so display code can run without a server.
 */
package com.zalberio.nfghddfg.vest.weibao.utils;

import android.content.Context;

import com.zalberio.nfghddfg.vest.weibao.model.SzkjAppRenewRespVO;

/**
 * 更新功能测试助手
 * 用于测试App更新相关的功能
 */
public class UpdateTestHelper {
    
    private static final String TAG = "UpdateTestHelper";
    
    /**
     * 测试更新功能
     */
    public static void testUpdateFunction(Context context) {
        LogUtils.d(TAG, "开始测试更新功能");
        
        try {
            // 测试版本工具类
            testVersionUtils(context);
            
            // 测试更新助手
            testUpdateHelper(context);
            
            LogUtils.d(TAG, "更新功能测试完成");
            
        } catch (Exception e) {
            LogUtils.e(TAG, "更新功能测试失败", e);
        }
    }
    
    /**
     * 测试版本工具类
     */
    private static void testVersionUtils(Context context) {
        LogUtils.d(TAG, "测试版本工具类");
        
        String versionName = AppVersionUtils.getVersionName(context);
        int versionCode = AppVersionUtils.getVersionCode(context);
        String versionInfo = AppVersionUtils.getVersionInfo(context);
        
        LogUtils.d(TAG, "版本名称: " + versionName);
        LogUtils.d(TAG, "版本代码: " + versionCode);
        LogUtils.d(TAG, "版本信息: " + versionInfo);
    }
    
    /**
     * 测试更新助手
     */
    private static void testUpdateHelper(Context context) {
        LogUtils.d(TAG, "测试更新助手");
        
        AppUpdateHelper updateHelper = AppUpdateHelper.getInstance(context);
        // The outcome of the check is not inspected here; this method only starts it.
        updateHelper.checkUpdate();
        
        LogUtils.d(TAG, "更新助手测试完成");
    }
    
    /**
     * 模拟更新检查结果
     */
    public static SzkjAppRenewRespVO createTestUpdateInfo() {
        SzkjAppRenewRespVO updateInfo = new SzkjAppRenewRespVO();
        updateInfo.setId(1L);
        updateInfo.setCode(101);
        updateInfo.setMandatory(0);
        updateInfo.setUrl("https://example.com/test.apk");
        // The content holds newline-separated items, so display code receives multi-line text.
        updateInfo.setContent("测试更新内容\n1. 修复已知问题\n2. 优化用户体验");
        updateInfo.setAppCode("1000");
        updateInfo.setCreateTime("2025-08-19T10:00:00Z");
        
        return updateInfo;
    }
}
