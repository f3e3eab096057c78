package com.zalberio.nfghddfg.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences管理工具类（单例模式）
 * <p>
 * 使用方式：
 * // 初始化（建议在Application中调用）
 * SharedPreferencesManager.init(context);
 * <p>
 * // 保存数据
 * SharedPreferencesManager.getInstance().saveString("key", "value");
 * SharedPreferencesManager.getInstance().saveInt("key", 123);
 * <p>
 * // 读取数据
 * String value = SharedPreferencesManager.getInstance().getString("key", "默认值");
 * <p>
 * // 清除所有数据
 * SharedPreferencesManager.getInstance().clearAll();
 */
public class SharedPreferencesManager {

    /**
     * Renaming this file leaves all previously saved values behind in the old file.
     */
    private static final String PREF_NAME = "app_preferences";
    private static final String KEY_PRIVACY_AGREED = "privacy_agreed";
    private static final String KEY_PRIVACY_AGREED_VERSION = "privacy_agreed_version";
    private static final String KEY_TELNUM_TYPE = "telnum_type";

    private static SharedPreferencesManager instance;
    private final SharedPreferences sharedPreferences;

    /**
     * 私有构造函数
     *
     * @param context 上下文
     */
    private SharedPreferencesManager(Context context) {
        // The application context is held so that this static singleton never keeps an Activity
        // alive.
        sharedPreferences = context.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 获取单例实例
     * <p>
     * 调用此方法前，必须先调用 init() 方法初始化
     *
     * @return SharedPreferencesManager实例
     */
    public static synchronized SharedPreferencesManager getInstance() {
        // Every accessor fails until init() has run once.
        if (instance == null) {
            throw new IllegalStateException("SharedPreferencesManager not initialized");
        }
        return instance;
    }

    /**
     * 初始化（建议在Application.onCreate()中调用）
     *
     * @param context 应用上下文
     */
    public static void init(Context context) {
        // Only the first call creates the instance. Later calls are ignored, whatever context they
        // pass.
        if (instance == null) {
            instance = new SharedPreferencesManager(context);
        }
    }

    /**
     * 清除所有数据
     */
    public void clearAll() {
        // This also wipes the privacy consent and telnum type, so needShowPrivacyAgreement()
        // returns true afterwards and getTelnumType() returns 1.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        // apply() writes to disk asynchronously. Reads in this process see the new values
        // immediately.
        editor.apply();
    }

    /**
     * 保存字符串
     *
     * @param key   键
     * @param value 值
     */
    public void saveString(String key, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * 获取字符串
     *
     * @param key          键
     * @param defaultValue 默认值
     * @return 值
     */
    public String getString(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    /**
     * 保存布尔值
     *
     * @param key   键
     * @param value 值
     */
    public void saveBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * 获取布尔值
     *
     * @param key          键
     * @param defaultValue 默认值
     * @return 值
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    /**
     * 保存整数
     *
     * @param key   键
     * @param value 值
     */
    public void saveInt(String key, int value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * 获取整数
     *
     * @param key          键
     * @param defaultValue 默认值
     * @return 值
     */
    public int getInt(String key, int defaultValue) {
        return sharedPreferences.getInt(key, defaultValue);
    }

    /**
     * 保存长整数
     *
     * @param key   键
     * @param value 值
     */
    public void saveLong(String key, long value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * 获取长整数
     *
     * @param key          键
     * @param defaultValue 默认值
     * @return 值
     */
    public long getLong(String key, long defaultValue) {
        return sharedPreferences.getLong(key, defaultValue);
    }

    /**
     * 保存隐私协议同意状态
     *
     * @param agreed 是否已同意
     */
    public void savePrivacyAgreed(boolean agreed) {
        // Withdrawing consent (false) leaves the stored version untouched. The dialog still shows,
        // because the agreed flag is false.
        saveBoolean(KEY_PRIVACY_AGREED, agreed);
        // 同时保存同意时的协议版本
        if (agreed) {
            // This literal must match the one in needShowPrivacyAgreement(). If only one of them
            // changes, every user who agreed earlier is asked again.
            saveString(KEY_PRIVACY_AGREED_VERSION, "1.0.0");
        }
    }

    /**
     * 获取隐私协议同意状态
     *
     * @return 是否已同意隐私协议
     */
    public boolean isPrivacyAgreed() {
        return getBoolean(KEY_PRIVACY_AGREED, false);
    }

    /**
     * 获取隐私协议同意时的版本号
     *
     * @return 同意时的版本号，如果从未同意过则返回空字符串
     */
    public String getPrivacyAgreedVersion() {
        return getString(KEY_PRIVACY_AGREED_VERSION, "");
    }

    /**
     * 检查是否需要显示隐私协议弹窗
     * 当用户未同意或版本号不匹配时需要显示
     *
     * @return true表示需要显示弹窗，false表示不需要
     */
    public boolean needShowPrivacyAgreement() {
        String agreedVersion = getPrivacyAgreedVersion();
        // The dialog shows if either check fails. For example, agreed = true with stored "" (saved
        // before versions were recorded) still shows it.
        return !isPrivacyAgreed() || !"1.0.0".equals(agreedVersion);
    }

    /**
     * 保存手机号类型
     *
     * @param telnumType 手机号类型
     */
    public void saveTelnumType(Integer telnumType) {
        // A null is ignored, so the previously saved type is kept.
        if (telnumType != null) {
            saveInt(KEY_TELNUM_TYPE, telnumType);
        }
    }

    /**
     * 获取手机号类型
     *
     * @return 手机号类型，默认值为1
     */
    public int getTelnumType() {
        // Returns 1 when no type has ever been saved.
        return getInt(KEY_TELNUM_TYPE, 1);
    }
}
