package com.miberen.mmps.ad

import android.app.Activity
import android.view.ViewGroup

/**
 * 广告服务接口
 * 定义广告功能的统一标准
 */
interface IAdService {
    /**
     * 初始化广告SDK
     * @param activity 当前Activity
     */
    fun init(activity: Activity)

    /**
     * 显示Banner广告
     * @param activity 当前Activity
     * @param container Banner广告的容器
     */
    fun showBannerAd(activity: Activity, container: ViewGroup)

    /**
     * 显示插屏广告
     * @param activity 当前Activity
     */
    fun showInterstitialAd(activity: Activity)

    /**
     * 显示激励视频广告
     * @param activity 当前Activity
     * @param onReward 奖励回调
     */
    fun showRewardVideoAd(activity: Activity, onReward: () -> Unit)

    /**
     * 显示开屏广告
     * @param activity 当前Activity
     * @param container 广告显示的容器
     * @param onDismiss 广告结束或关闭后的回调
     */
    fun showSplashAd(activity: Activity, container: ViewGroup, onDismiss: () -> Unit) {
        // 默认实现，不做任何事，直接回调
        onDismiss()
    }
    
    /**
     * 销毁广告资源
     */
    fun destroy()
}
