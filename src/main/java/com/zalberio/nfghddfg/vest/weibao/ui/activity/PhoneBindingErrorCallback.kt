/*
 * Routes the splash screen once user info has been fetched after checkPhoneBindingStatus has
 * failed. Each callback moves onto the UI thread, gives up if the activity is finishing or
 * destroyed, dismisses the shared loading dialog and clears the activity's isCheckingPhoneBinding
 * flag before navigating. A user without a phone number goes to the binding screen, a user with
 * one goes through checkViewTypeAndNavigate, and a failed request falls back to gotoMain. The flag
 * is cleared on every branch, including the exception handlers.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.content.Intent
import android.util.Log
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager

/**
 * checkPhoneBindingStatus 出错后获取用户信息的回调
 */
class PhoneBindingErrorCallback(activity: QZSplashActivity) : UserInfoManager.UserInfoCallback {
    private val activity: QZSplashActivity = activity
    override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
        Log.d("SplashActivity", "获取用户信息成功，检查手机号: ${userInfo.tel}")
        
        // 在主线程中更新UI
        activity.runOnUiThread {
            // Results can arrive after the activity has closed, so navigation is skipped; the flag
            // is reset here because the try block below never runs.
            if (activity.isFinishing || activity.isDestroyed) {
                Log.w("SplashActivity", "Activity已销毁，跳过获取用户信息结果处理")
                activity.isCheckingPhoneBinding = false
                return@runOnUiThread
            }
            
            try {
                // 关闭loading
                LoadingDialogUtils.dismiss()
                
                activity.isCheckingPhoneBinding = false
                
                // 检查手机号
                if (userInfo.tel.isNullOrEmpty() || userInfo.tel == "null") {
                    // 用户没有手机号时，跳转到手机号绑定页面
                    Log.d("SplashActivity", "用户没有手机号且无法获取telnumType，跳转到手机号绑定页面")
                    // A tel holding the literal text "null" counts as missing too, so tel = "null"
                    // lands here just like null or ""; finish() takes the splash off the back
                    // stack.
                    activity.startActivity(Intent(activity, QZPhoneBindingActivity::class.java))
                    activity.finish()
                } else {
                    // 用户已有手机号，直接检查viewType决定跳转
                    Log.d("SplashActivity", "用户已有手机号: ${userInfo.tel}，检查viewType决定跳转")
                    activity.checkViewTypeAndNavigate()
                }
            } catch (e: Exception) {
                // Navigation errors are logged and swallowed, which leaves the splash screen open
                // with the flag already cleared.
                Log.e("SplashActivity", "处理获取用户信息结果时发生异常: ${e.message}", e)
                activity.isCheckingPhoneBinding = false
            }
        }
    }

    override fun onError(code: Int, errorMsg: String) {
        Log.e("SplashActivity", "获取用户信息也失败: code=${code}, errorMsg=${errorMsg}")

// 在主线程中跳转到主界面
        activity.runOnUiThread {
            if (activity.isFinishing || activity.isDestroyed) {
                Log.w("SplashActivity", "Activity已销毁，跳过获取用户信息错误处理")
                activity.isCheckingPhoneBinding = false
                return@runOnUiThread
            }
            
            try {
                // 关闭loading
                LoadingDialogUtils.dismiss()
                activity.isCheckingPhoneBinding = false
                // 获取用户信息失败时，默认跳转到主界面
                Log.d("SplashActivity", "登录和获取用户信息都失败，默认跳转到主界面")
                // Here a failed lookup ends at the main screen, whereas the callback used after a
                // successful binding check sends the user to the binding screen.
                activity.gotoMain()
            } catch (e: Exception) {
                Log.e("SplashActivity", "处理获取用户信息错误时发生异常: ${e.message}", e)
                activity.isCheckingPhoneBinding = false
            }
        }
    }
}
