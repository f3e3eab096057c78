/*
 * Shows a full-screen rewarded-video prompt with a "create now" button and a close button, and
 * reports a tracking event for each, tagged with the template_id extra from the host Activity's
 * intent. Close dismisses the dialog and then runs onCloseClick. Create now runs onVideoWatched
 * straight away when no Activity can be found; otherwise it shows a loading dialog unless
 * isAdShowing is set. reportInfo sends an info report and, on failure, refreshes the pay-pop data
 * through PayPopManager and logs the remaining rewarded count. markFreeCreationAllowed writes a
 * flag through SharedPreferencesManager.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.ContextThemeWrapper
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespMapVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager
import com.zalberio.nfghddfg.vest.weibao.utils.SharedPreferencesManager
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker

/**
 * 激励视频弹窗
 */
class RewardedVideoDialog(
    context: Context,
    private val templateImageUrl: String? = null,  // 模板图片链接
    private val onVideoWatched: () -> Unit = {},
    private val onCloseClick: () -> Unit = {}
) : Dialog(context, R.style.FullScreenDialog) {

    private lateinit var btnCreateNow: RelativeLayout
    private lateinit var ivClose: ImageView
    private var isVideoWatched = false
    // Guards handleCreateNowClick against starting a second show while one is already in progress.
    private var isAdShowing = false
    
    /**
     * 从Context中获取Activity实例
     */
    private fun getActivityFromContext(context: Context): Activity? {
        // Only one wrapper level is unwrapped, and only the android.view ContextThemeWrapper is
        // matched, so an Application context or other wrapper types give null.
        return when (context) {
            is Activity -> context
            is ContextThemeWrapper -> context.baseContext as? Activity
            else -> null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 上报弹窗展示事件：ad_make
        val activity = getActivityFromContext(context)
        // The "ad_make" page event is sent only when an Activity is found; an empty template_id is
        // passed as null through takeIf.
        activity?.let {
            val templateId = it.intent?.getStringExtra("template_id") ?: ""
            UmengEventTracker.trackProcessPage(context, "ad_make", templateId.takeIf { it.isNotEmpty() })
        }
        
        // This is called before setContentView at 261, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        // Back or a tap outside closes the dialog without the close event or onCloseClick, which
        // only the close button triggers.
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        
        // Inflating with a null root drops the layout params of the layout's root view.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_rewarded_video, null)
        setContentView(view)
        
        initViews(view)
        setupClickListeners()
        
        // 设置窗口类型
        window?.setType(WindowManager.LayoutParams.TYPE_APPLICATION)
    }
    
    private fun initViews(view: View) {
        btnCreateNow = view.findViewById(R.id.btnCreateNow)
        ivClose = view.findViewById(R.id.ivClose)
    }
    
    private fun setupClickListeners() {
        // 立即制作按钮点击
        ClickUtils.setOnClickListener(btnCreateNow) {
            handleCreateNowClick()
        }
        
        // 关闭按钮点击
        ClickUtils.setOnClickListener(ivClose) {
            LogUtils.d("RewardedVideoDialog", "用户点击关闭按钮")
            // 上报事件：ad_make_close
            val activity = getActivityFromContext(context)
            val templateId = activity?.intent?.getStringExtra("template_id") ?: ""
            UmengEventTracker.trackProcessClick(context, "ad_make_close", templateId.takeIf { it.isNotEmpty() })
            // The dialog is dismissed first, then onCloseClick runs.
            dismiss()
            onCloseClick()
        }
    }
    
    /**
     * 处理立即制作按钮点击
     */
    private fun handleCreateNowClick() {
        LogUtils.d("RewardedVideoDialog", "用户点击立即制作按钮")
        // 上报事件：ad_make
        val activity = getActivityFromContext(context)
        val templateId = activity?.intent?.getStringExtra("template_id") ?: ""
        // The event uses the same "ad_make" name as the page event in onCreate, but is sent
        // through trackProcessClick.
        UmengEventTracker.trackProcessClick(context, "ad_make", templateId.takeIf { it.isNotEmpty() })
        
        // 检查是否可以获取Activity
        if (activity == null) {
            LogUtils.e("RewardedVideoDialog", "无法获取Activity，无法展示广告，跳过广告直接进入制作流程")
            // The flow goes on without an ad, so the next step is not blocked when the context
            // cannot be resolved to an Activity.
            skipAdAndContinue()
            return
        }
        
        // 展示激励视频广告
        LogUtils.d("RewardedVideoDialog", "开始展示激励视频")
        
        // A repeated tap returns here before the loading dialog, so a second loading dialog is not
        // stacked.
        if (isAdShowing) {
            LogUtils.w("RewardedVideoDialog", "激励视频已在展示中，跳过重复请求")
            return
        }
        
        // 显示loading
        LoadingDialogUtils.showWithoutText(context)
    }
    
    /**
     * 跳过广告，直接进入制作流程
     * 无法获取Activity时使用
     */
    private fun skipAdAndContinue() {
        LogUtils.d("RewardedVideoDialog", "跳过广告，直接进入制作流程（不标记免费制作，后续付费弹窗仍会弹出）")
        // onVideoWatched still runs, but free_creation_allowed is not written, so a later pay
        // popup is not suppressed.
        dismiss()
        onVideoWatched()
    }
    
    /**
     * 标记可以免费制作
     */
    private fun markFreeCreationAllowed() {
        // Sets the "free_creation_allowed" key to true; code that reads this key decides what it
        // allows.
        SharedPreferencesManager.getInstance().saveBoolean("free_creation_allowed", true)
        LogUtils.d("RewardedVideoDialog", "已标记可以免费制作")
    }
    
    
    /**
     * 上报统计信息，失败时刷新 payPopList
     * @param type 上报类型
     * @param param 参数
     */
    private fun reportInfo(type: Int, param: String?) {
        LogUtils.d("RewardedVideoDialog", "信息上报: type=$type, param=$param")
        // A new PublicRepository is made on each call, and the result arrives only through the
        // listener.
        val repository = PublicRepository()
        repository.infoReport(
            type,
            param,
            object : BaseRepository.OnResponseListener<Boolean> {
                override fun onSuccess(data: Boolean?) {
                    LogUtils.d("RewardedVideoDialog", "信息上报成功")
                }
                
                override fun onError(code: Int, errorMsg: String) {
                    LogUtils.e("RewardedVideoDialog", "信息上报失败: $errorMsg")
                    // Only a failed report triggers the refresh; a successful one just logs.
                    refreshPayPopDataAndCheckCount()
                }
            }
        )
    }
    
    /**
     * 刷新 payPopList 数据并检查激励视频剩余次数
     */
    private fun refreshPayPopDataAndCheckCount() {
        LogUtils.d("RewardedVideoDialog", "开始刷新 payPopList 数据")
        val repository = PublicRepository()
        repository.getPayPopList(
            object : BaseRepository.OnResponseListener<SzkjGoodsPayPopRespMapVO> {
                override fun onSuccess(data: SzkjGoodsPayPopRespMapVO?) {
                    LogUtils.d("RewardedVideoDialog", "payPopList 刷新成功")
                    // Null data saves nothing and logs no count.
                    data?.let {
                        // 保存最新数据到本地
                        val payPopManager = PayPopManager.getInstance()
                        payPopManager.savePayPopData(it)
                        
                        // 检查激励视频剩余次数
                        val freeTime = payPopManager.getFreeTime()
                        val takuAdTime = payPopManager.getTakuAdTime()
                        // Example: freeTime 3 and takuAdTime 1 give 2; freeTime 1 and takuAdTime 3
                        // give -2, which the log shows as 0; the value is only logged, never
                        // stored.
                        val remainingAdTime = freeTime - takuAdTime
                        LogUtils.d("RewardedVideoDialog", "激励视频剩余次数: freeTime=$freeTime, takuAdTime=$takuAdTime, 剩余=${remainingAdTime.coerceAtLeast(0)}")
                    }
                }
                
                override fun onError(code: Int, errorMsg: String) {
                    // On failure, the previously saved pay-pop data in PayPopManager stays as it
                    // is.
                    LogUtils.e("RewardedVideoDialog", "payPopList 刷新失败: $errorMsg")
                }
            }
        )
    }
}
