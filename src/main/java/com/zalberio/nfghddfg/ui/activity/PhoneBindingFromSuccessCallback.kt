/*
 * Receives the user-info lookup result for MFCSplashActivity and picks the next screen. It uses
 * the same UI-thread posting, lifecycle check and flag clearing as PhoneBindingFromErrorCallback.
 * A success whose phone number is null, empty or the text "null" opens MFCPhoneBindingActivity and
 * finishes the splash activity. Any lookup error does the same. A success with a real number
 * defers to checkViewTypeAndNavigate. The two classes differ only in onError, where this one goes
 * to phone binding instead of the main screen.
 */
package com.zalberio.nfghddfg.ui.activity

import android.content.Intent
import android.util.Log
import com.zalberio.nfghddfg.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.UserInfoManager

/**
 * 检查手机号绑定状态成功后获取用户信息的回调
 */
class PhoneBindingFromSuccessCallback(private val activity: MFCSplashActivity) : UserInfoManager.UserInfoCallback {
    
    override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
        Log.d("SplashActivity", "获取用户信息成功，检查手机号: ${userInfo.tel}")
        
        // 检查Activity状态
        activity.runOnUiThread {
            // Skips navigation once the activity is finishing or destroyed, but still clears
            // isCheckingPhoneBinding so the flag never stays set.
            if (activity.isFinishing || activity.isDestroyed) {
                Log.w("SplashActivity", "Activity已销毁，跳过获取用户信息结果处理")
                activity.isCheckingPhoneBinding = false
                return@runOnUiThread
            }
            
            try {
                // 关闭Loading
                LoadingDialogUtils.dismiss()
                // Reset before any navigation; the catch block resets it again in case dismiss
                // throws before reaching this line.
                activity.isCheckingPhoneBinding = false
                
                Log.d("SplashActivity", "用户已有手机号: ${userInfo.tel}，检查viewType决定跳转")
                
                // 检查手机号是否为null字符串或空
                if (userInfo.tel.isNullOrEmpty() || userInfo.tel == "null") {
                    Log.d("SplashActivity", "用户没有手机号，跳转到手机号绑定页面")
                    // The intent carries no extras, so the binding page starts without any user
                    // data from here.
                    val intent = Intent(activity, MFCPhoneBindingActivity::class.java)
                    activity.startActivity(intent)
                    // Finishing removes the splash screen from the back stack, so Back from
                    // binding does not reopen it.
                    activity.finish()
                } else {
                    // 用户有手机号，检查viewType决定跳转
                    activity.checkViewTypeAndNavigate()
                }
                
            } catch (e: Exception) {
                Log.e("SplashActivity", "处理获取用户信息结果时发生异常: ${e.message}", e)
                activity.isCheckingPhoneBinding = false
            }
        }
    }
    
    /**
     * A failed lookup is treated like a missing phone number, so the user is sent to bind a phone
     * rather than to the main screen.
     */
    override fun onError(code: Int, errorMsg: String) {
        Log.e("SplashActivity", "获取用户信息失败: code=$code, errorMsg=$errorMsg")
        
        // 检查Activity状态
        activity.runOnUiThread {
            if (activity.isFinishing || activity.isDestroyed) {
                Log.w("SplashActivity", "Activity已销毁，跳过获取用户信息错误处理")
                activity.isCheckingPhoneBinding = false
                return@runOnUiThread
            }
            
            try {
                // 关闭Loading
                LoadingDialogUtils.dismiss()
                activity.isCheckingPhoneBinding = false
                
                // 获取用户信息失败，直接跳转到手机号绑定页面
                Log.d("SplashActivity", "获取用户信息失败且telnumType=0，跳转到手机号绑定页面")
                val intent = Intent(activity, MFCPhoneBindingActivity::class.java)
                activity.startActivity(intent)
                // Finished here too, matching the success path, so the splash screen cannot be
                // returned to.
                activity.finish()
                
            } catch (e: Exception) {
                Log.e("SplashActivity", "处理获取用户信息错误时发生异常: ${e.message}", e)
                activity.isCheckingPhoneBinding = false
            }
        }
    }
}
