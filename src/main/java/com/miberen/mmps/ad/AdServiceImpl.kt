/*
 * Implements IAdService by writing one debug log line for each call under a fixed tag. It keeps no
 * state, so its methods can be called in any order.
 */
package com.miberen.mmps.ad

import android.app.Activity
import android.util.Log
import android.view.ViewGroup

/**
 * showSplashAd is not overridden here, so the interface default runs and calls onDismiss at once.
 */
class AdServiceImpl : IAdService {
    /**
     * Every Log.d call in this class uses this tag, so all of its output can be filtered together.
     */
    private val TAG = "XiaomiAdService"
    override fun init(activity: Activity) {
        // 实现Xiaomi广告SDK初始化
        Log.d(TAG, "Xiaomi Ads SDK needs to be initialized here.")
    }

    override fun showBannerAd(activity: Activity, container: ViewGroup) {
        // 实现Xiaomi Banner广告
        Log.d(TAG, "Show Xiaomi Banner Ad.")
    }

    override fun showInterstitialAd(activity: Activity) {
        // 实现Xiaomi插屏广告
        Log.d(TAG, "Show Xiaomi Interstitial Ad.")
    }

    override fun showRewardVideoAd(activity: Activity, onReward: () -> Unit) {
        // 实现Xiaomi激励视频广告
        Log.d(TAG, "Show Xiaomi Reward Video Ad.")
    }

    override fun destroy() {
        // 实现销毁
        Log.d(TAG, "Destroy Xiaomi ad resources.")
    }
}
