/*
 * Wraps one private SharedPreferences file behind a singleton that init must create before
 * getInstance is used, and offers typed save and read helpers. Each save opens an editor, writes
 * one value and applies it asynchronously. The value is visible to reads on this instance at once,
 * while the disk write happens later. Privacy consent and a telnum type are stored through these
 * helpers, with consent tied to a fixed version string.
 */
package com.zalberio.nfghddfg.vest.weibao.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 管理器
 * 统一管理应用的本地存储
 */
public class SharedPreferencesManager {

    private static final String PREF_NAME = "app_preferences";
    private static final String KEY_PRIVACY_AGREED = "privacy_agreed";
    private static final String KEY_PRIVACY_AGREED_VERSION = "privacy_agreed_version";
    private static final String KEY_TELNUM_TYPE = "telnum_type";

    private static SharedPreferencesManager instance;
    private final SharedPreferences preferences;

    private SharedPreferencesManager(Context context) {
        // The application context is kept rather than the caller's, so holding the singleton does
        // not hold on to an activity.
        preferences = context.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 获取单例实例
     */
    public static synchronized SharedPreferencesManager getInstance() {
        if (instance == null) {
            // Calling this before init throws instead of creating an instance, because there is no
            // context to build one from.
            throw new IllegalStateException("SharedPreferencesManager not initialized");
        }
        return instance;
    }
    
    /**
     * 初始化
     */
    public static void init(Context context) {
        // Once the instance exists, later calls with another context have no effect.
        if (instance == null) {
            instance = new SharedPreferencesManager(context);
        }
    }
    
    /**
     * 清除所有数据
     */
    public void clearAll() {
        SharedPreferences.Editor editor = preferences.edit();
        // Removes every key in this file, including the privacy consent, its version and the
        // telnum type.
        editor.clear();
        editor.apply();
    }

    /**
     * 保存字符串
     */
    public void saveString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }
    
    /**
     * 获取字符串
     */
    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }
    
    /**
     * 保存布尔值
     */
    public void saveBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }
    
    /**
     * 获取布尔值
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }
    
    /**
     * 保存整数
     */
    public void saveInt(String key, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }
    
    /**
     * 获取整数
     */
    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }
    
    /**
     * 保存长整数
     */
    public void saveLong(String key, long value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }
    
    /**
     * 获取长整数
     */
    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }
    
    /**
     * 保存隐私协议同意状态
     * @param agreed 是否同意隐私协议
     */
    public void savePrivacyAgreed(boolean agreed) {
        saveBoolean(KEY_PRIVACY_AGREED, agreed);
        // Withdrawing consent leaves any earlier version string in place; isPrivacyAgreed alone
        // then makes needShowPrivacyAgreement return true.
        if (agreed) {
            // 记录同意隐私协议的版本号
            saveString(KEY_PRIVACY_AGREED_VERSION, "1.0.0");
        }
    }

    /**
     * 获取隐私协议同意状态
     * @return true表示已同意，false表示未同意
     */
    public boolean isPrivacyAgreed() {
        return getBoolean(KEY_PRIVACY_AGREED, false);
    }

    /**
     * 获取隐私协议版本号
     * @return 隐私协议版本号
     */
    public String getPrivacyAgreedVersion() {
        return getString(KEY_PRIVACY_AGREED_VERSION, "");
    }

    /**
     * 检查是否需要重新显示隐私协议
     * 版本号变化时需要重新显示
     * @return true表示需要重新显示
     */
    public boolean needShowPrivacyAgreement() {
        String agreedVersion = getPrivacyAgreedVersion();
        // True when consent is missing or was given under another version. Example: agreed is true
        // but the version key was never written, so getPrivacyAgreedVersion returns an empty
        // string, which differs from "1.0.0", and the agreement shows again.
        return !isPrivacyAgreed() || !"1.0.0".equals(agreedVersion);
    }

    /**
     * 保存telnum类型
     */
    public void saveTelnumType(Integer telnumType) {
        // A null type is ignored, leaving the previously stored value in place.
        if (telnumType != null) {
            saveInt(KEY_TELNUM_TYPE, telnumType);
        }
    }

    /**
     * 获取telnum类型，默认为1
     */
    public int getTelnumType() {
        return getInt(KEY_TELNUM_TYPE, 1);
    }
}
