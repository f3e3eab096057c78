/*
 * Routes the splash screen once user info has been fetched after checkPhoneBindingStatus has
 * succeeded. It follows the same pattern as the error-path callback: switch to the UI thread, stop
 * if the activity is finishing or destroyed, dismiss the loading dialog and clear
 * isCheckingPhoneBinding, then navigate. The difference is onError, which sends the user to the
 * phone-binding screen instead of the main screen. A present phone number hands control back to
 * the activity's checkViewTypeAndNavigate.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.content.Intent
import android.util.Log
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager

/**
 * checkPhoneBindingStatus 成功后获取用户信息的回调
 */
class PhoneBindingSuccessCallback(activity: QZSplashActivity) :
    UserInfoManager.UserInfoCallback {
    private val activity: QZSplashActivity = activity
    override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
        Log.d("SplashActivity", "获取用户信息成功，检查手机号: ${userInfo.tel}")
        
        // 在主线程中更新UI
        activity.runOnUiThread {
            // Checked first so nothing is started on a closed activity, while still resetting the
            // flag that the skipped try block would have cleared.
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
                Log.d("SplashActivity", "用户已有手机号: ${userInfo.tel}，检查viewType决定跳转")
                // Null, empty and the literal string "null" are all treated as having no bound
                // number; for example tel = "null" opens QZPhoneBindingActivity.
                if (userInfo.tel.isNullOrEmpty() || userInfo.tel == "null") {
                    Log.d("SplashActivity", "用户没有手机号，跳转到手机号绑定页面")
                    activity.startActivity(Intent(activity, QZPhoneBindingActivity::class.java))
                    activity.finish()
                } else {
                    activity.checkViewTypeAndNavigate()
                }
            } catch (e: Exception) {
                // Any exception thrown while navigating is only logged, so the splash stays on
                // screen.
                Log.e("SplashActivity", "处理获取用户信息结果时发生异常: ${e.message}", e)
                activity.isCheckingPhoneBinding = false
            }
        }
    }

    override fun onError(code: Int, errorMsg: String) {
        Log.e("SplashActivity", "获取用户信息失败: code=${code}, errorMsg=${errorMsg}")

// 在主线程中跳转到手机号绑定页面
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
                Log.d("SplashActivity", "获取用户信息失败且telnumType=0，跳转到手机号绑定页面")
                // A failed user-info request is handled the same way as a missing number: the
                // binding screen opens and the splash closes.
                activity.startActivity(Intent(activity, QZPhoneBindingActivity::class.java))
                activity.finish()
            } catch (e: Exception) {
                Log.e("SplashActivity", "处理获取用户信息错误时发生异常: ${e.message}", e)
                activity.isCheckingPhoneBinding = false
            }
        }
    }
}
