/*
 * Drives the update code paths by hand for debugging. testUpdateFunction logs the version name,
 * code and info from AppVersionUtils and then starts a check through the AppUpdateHelper
 * singleton. createTestUpdateInfo returns a hard-coded SzkjAppRenewRespVO for simulating a server
 * reply.
 */
package com.zalberio.nfghddfg.utils;

import android.content.Context;

import com.zalberio.nfghddfg.model.SzkjAppRenewRespVO;

/**
 * 更新功能测试辅助类
 * 用于开发和调试阶段的测试验证
 */
public class UpdateTestHelper {
    private static final String TAG = "UpdateTestHelper";
    
    /**
     * 测试更新功能
     * @param context 上下文
     */
    public static void testUpdateFunction(Context context) {
        LogUtils.d(TAG, "开始测试更新功能");
        
        // An exception from either step is logged and swallowed, and one thrown by the version
        // step also skips the helper step.
        try {
            // 测试版本信息工具类
            testVersionUtils(context);
            
            // 测试更新助手
            testUpdateHelper(context);
            
            LogUtils.d(TAG, "更新功能测试完成");
            
        } catch (Exception e) {
            LogUtils.e(TAG, "更新功能测试失败", e);
        }
    }
    
    /**
     * 测试版本信息工具类
     */
    private static void testVersionUtils(Context context) {
        // Only logs the values; nothing is compared or asserted, so the outcome must be read from
        // the log.
        LogUtils.d(TAG, "测试版本工具类");
        
        // 获取版本名称
        String versionName = AppVersionUtils.getVersionName(context);
        
        // 获取版本代码
        int versionCode = AppVersionUtils.getVersionCode(context);
        
        // 获取版本信息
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
        
        // 获取更新助手实例
        AppUpdateHelper updateHelper = AppUpdateHelper.getInstance(context);
        
        // 测试检查更新
        updateHelper.checkUpdate();
        
        LogUtils.d(TAG, "更新助手测试完成");
    }
    
    /**
     * 创建测试用的更新信息
     * 用于模拟服务器返回的更新数据
     */
    public static SzkjAppRenewRespVO createTestUpdateInfo() {
        // Each call builds a new object with the same fixed values, so callers may change it
        // without affecting later calls.
        SzkjAppRenewRespVO updateInfo = new SzkjAppRenewRespVO();
        updateInfo.setId(1L);
        updateInfo.setCode(101); // 版本代码
        updateInfo.setMandatory(0); // 非强制更新
        updateInfo.setUrl("https://example.com/test.apk"); // 测试APK下载地址
        updateInfo.setContent("测试更新内容\n1. 修复已知问题\n2. 优化用户体验"); // 更新内容
        updateInfo.setAppCode("1000"); // 应用代码
        updateInfo.setCreateTime("2025-08-19T10:00:00Z"); // 创建时间
        
        return updateInfo;
    }
}
