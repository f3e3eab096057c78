/*
 * Receives the user-info lookup result for MFCSplashActivity and picks the next screen from it.
 * Both callbacks post their work to the UI thread. There they skip navigation if the activity is
 * finishing or destroyed, dismiss the loading dialog and clear the activity's
 * isCheckingPhoneBinding flag. A missing phone number opens MFCPhoneBindingActivity and a present
 * one defers to checkViewTypeAndNavigate. A failed lookup falls back to gotoMain.
 */
package com.zalberio.nfghddfg.ui.activity

import android.content.Intent
import android.util.Log
import com.zalberio.nfghddfg.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.UserInfoManager

/**
 * 检查手机号绑定状态失败后获取用户信息的回调
 */
class PhoneBindingFromErrorCallback(private val activity: MFCSplashActivity) : UserInfoManager.UserInfoCallback {
    
    /**
     * Logs right away, then posts the rest to the UI thread, because it dismisses a dialog and
     * starts activities.
     */
    override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
        Log.d("SplashActivity", "获取用户信息成功，检查手机号: ${userInfo.tel}")
        
        // 检查Activity状态
        activity.runOnUiThread {
            // A finishing or destroyed activity must not start screens, but the flag is still
            // cleared so no check stays marked as running.
            if (activity.isFinishing || activity.isDestroyed) {
                Log.w("SplashActivity", "Activity已销毁，跳过获取用户信息结果处理")
                activity.isCheckingPhoneBinding = false
                return@runOnUiThread
            }
            
            try {
                // 关闭Loading
                LoadingDialogUtils.dismiss()
                // Cleared before navigating so each normal exit resets it; the catch block resets
                // it again in case dismiss throws first.
                activity.isCheckingPhoneBinding = false
                
                // Null, empty and the literal text "null" all count as no phone number: tel =
                // "null" goes to the binding page, and any other non-empty value goes to
                // checkViewTypeAndNavigate.
                if (userInfo.tel.isNullOrEmpty() || userInfo.tel == "null") {
                    // 手机号为空或者为null，跳转到手机号绑定页面
                    Log.d("SplashActivity", "用户没有手机号且无法获取telnumType，跳转到手机号绑定页面")
                    val intent = Intent(activity, MFCPhoneBindingActivity::class.java)
                    activity.startActivity(intent)
                    // Finishing the splash activity keeps it out of the back stack, so Back from
                    // the binding page does not return here.
                    activity.finish()
                } else {
                    // 手机号有值，检查viewType决定跳转
                    Log.d("SplashActivity", "用户已有手机号: ${userInfo.tel}，检查viewType决定跳转")
                    activity.checkViewTypeAndNavigate()
                }
            } catch (e: Exception) {
                // An exception is only logged and the flag cleared, so no navigation happens in
                // this case.
                Log.e("SplashActivity", "处理获取用户信息结果时发生异常: ${e.message}", e)
                activity.isCheckingPhoneBinding = false
            }
        }
    }
    
    /**
     * On a failed lookup this class never opens the binding page; the user is sent to the main
     * screen instead.
     */
    override fun onError(code: Int, errorMsg: String) {
        Log.e("SplashActivity", "获取用户信息也失败: code=$code, errorMsg=$errorMsg")
        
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
                
                // 登录和获取用户信息都失败，默认跳转到主界面
                Log.d("SplashActivity", "登录和获取用户信息都失败，默认跳转到主界面")
                activity.gotoMain()
                
            } catch (e: Exception) {
                Log.e("SplashActivity", "处理获取用户信息错误时发生异常: ${e.message}", e)
                activity.isCheckingPhoneBinding = false
            }
        }
    }
}
