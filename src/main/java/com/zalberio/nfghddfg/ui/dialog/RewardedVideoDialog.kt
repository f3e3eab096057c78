/*
 * Shows a full-screen dialog with a create-now action and a close icon, and sends analytics events
 * tagged with the hosting Activity's template_id extra. onCreate records a page-show event,
 * configures the window, inflates the layout and attaches click handlers through ClickUtils. The
 * close handler records an event, dismisses and calls onCloseClick. Create-now records its own
 * event; when no Activity can be found it dismisses and calls onVideoWatched, otherwise it shows a
 * loading indicator unless isAdShowing is set. Private helpers store a free-creation flag, report
 * info to the server and, when a report fails, refresh the pay-pop data held by PayPopManager.
 */
package com.zalberio.nfghddfg.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespMapVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.utils.ClickUtils
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.PayPopManager
import com.zalberio.nfghddfg.utils.SharedPreferencesManager
import com.zalberio.nfghddfg.utils.UmengEventTracker

/**
 * 激励视频弹窗 - 广告展示流程
 */
class RewardedVideoDialog(
    context: Context,
    private val templateImageUrl: String? = null, // 未使用
    private val onVideoWatched: () -> Unit = {}, // 进入制作流程时回调
    private val onCloseClick: () -> Unit = {}
) : Dialog(context, R.style.FullScreenDialog) {

    private lateinit var btnCreateNow: RelativeLayout
    private lateinit var ivClose: ImageView
    
    private var isVideoWatched = false
    // While true, handleCreateNowClick returns before showing the loading indicator.
    private var isAdShowing = false
    
    /**
     * 从Context中获取Activity
     */
    private fun getActivityFromContext(context: Context): Activity? {
        // Unwraps at most one level: an android.view.ContextThemeWrapper whose baseContext is an
        // Activity. Any other wrapper type, a nested wrapper or an application context gives null.
        return when (context) {
            is Activity -> context
            is ContextThemeWrapper -> {
                // 尝试从baseContext获取Activity
                val baseContext = context.baseContext
                if (baseContext is Activity) baseContext else null
            }
            else -> null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 统计：素材制作-处理页-展示（广告视频处理）
        val context = context
        val activity = getActivityFromContext(context)
        // The show event is sent only when an Activity is found; a missing or empty template_id is
        // sent as a null moduleId.
        if (activity != null) {
            val templateId = activity.intent?.getStringExtra("template_id") ?: ""
            UmengEventTracker.trackProcessPage(
                context = context,
                pageShow = "ad_make",
                moduleId = templateId.takeIf { it.isNotEmpty() }
            )
        }
        
        // Must come before setContentView further down, because requesting a window feature after
        // content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        // 设置全屏（无状态栏）
        window?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        window?.setBackgroundDrawableResource(android.R.color.transparent)
        // Back presses and outside touches close the dialog without calling onCloseClick or
        // sending the close event; only the ivClose handler does those.
        setCancelable(true) // 允许取消
        setCanceledOnTouchOutside(true) // 允许点击外部关闭

        val view = LayoutInflater.from(context).inflate(R.layout.dialog_rewarded_video, null)
        setContentView(view)

        initViews(view)
        setupClickListeners()

        // 设置窗口类型
        window?.setType(WindowManager.LayoutParams.TYPE_APPLICATION)
    }

    /**
     * 初始化视图
     */
    private fun initViews(view: View) {
        btnCreateNow = view.findViewById(R.id.btnCreateNow)
        ivClose = view.findViewById(R.id.ivClose)
    }

    /**
     * 设置点击监听器
     */
    private fun setupClickListeners() {
        // 立即制作按钮
        ClickUtils.setOnClickListener(btnCreateNow) {
            handleCreateNowClick()
        }
        
        // 关闭按钮
        ClickUtils.setOnClickListener(ivClose) {
            LogUtils.d("RewardedVideoDialog", "用户点击关闭按钮")
            
            // 统计：素材制作-处理页-广告视频-关闭
            val context = context
            val activity = getActivityFromContext(context)
            // Unlike the show event, the close event is sent even without an Activity, with
            // moduleId null.
            val templateId = activity?.intent?.getStringExtra("template_id") ?: ""
            UmengEventTracker.trackProcessClick(
                context = context,
                clickName = "ad_make_close",
                moduleId = templateId.takeIf { it.isNotEmpty() }
            )
            
            // Dismisses before calling onCloseClick, so the callback runs with the dialog already
            // closing.
            dismiss()
            onCloseClick()
        }
    }

    /**
     * 处理立即制作按钮点击
     */
    private fun handleCreateNowClick() {
        LogUtils.d("RewardedVideoDialog", "用户点击立即制作按钮")
        
        // 统计：素材制作-处理页-广告视频-立即制作点击
        val context = context
        val activity = getActivityFromContext(context)
        val templateId = activity?.intent?.getStringExtra("template_id") ?: ""
        // Sent before the Activity check, so the click is recorded even on the path that skips the
        // ad.
        UmengEventTracker.trackProcessClick(
            context = context,
            clickName = "ad_make",
            moduleId = templateId.takeIf { it.isNotEmpty() }
        )
        
        // This check comes before the isAdShowing guard, so a missing Activity always leads to the
        // skip path whatever that flag holds.
        if (activity == null) {
            LogUtils.e("RewardedVideoDialog", "无法获取Activity，无法展示广告，跳过广告直接进入制作流程")
            // 如果无法获取Activity，直接跳过广告，进入制作流程
            skipAdAndContinue()
            return
        }
        
        LogUtils.d("RewardedVideoDialog", "开始展示激励视频")
        
        if (isAdShowing) {
            LogUtils.w("RewardedVideoDialog", "激励视频已在展示中，跳过重复请求")
            return
        }
        
        // 显示无文字加载动画
        LoadingDialogUtils.showWithoutText(context)
    }

    /**
     * 跳过广告直接进入制作流程
     * 注意：不标记免费制作
     */
    private fun skipAdAndContinue() {
        LogUtils.d("RewardedVideoDialog", "跳过广告，直接进入制作流程（不标记免费制作，后续付费弹窗仍会弹出）")
        
        // Dismisses, then calls onVideoWatched; free_creation_allowed is never written on this
        // path, so it keeps whatever value it already had.
        dismiss()
        onVideoWatched()
    }
    
    /**
     * 标记用户可以免费制作
     */
    private fun markFreeCreationAllowed() {
        val sharedPrefsManager = SharedPreferencesManager.getInstance()
        // Stores true under free_creation_allowed through the SharedPreferencesManager singleton.
        sharedPrefsManager.saveBoolean("free_creation_allowed", true)
        LogUtils.d("RewardedVideoDialog", "已标记可以免费制作")
    }

    /**
     * 信息上报接口
     * 上报失败时会触发payPopList刷新
     */
    private fun reportInfo(type: Int, param: String) {
        LogUtils.d("RewardedVideoDialog", "信息上报: type=$type, param=$param")
        
        val publicRepository = PublicRepository()
        // A successful report is only logged; an error triggers one refresh of the pay-pop data,
        // and the dialog itself is left alone.
        publicRepository.infoReport(type, param, object : BaseRepository.OnResponseListener<Boolean> {
            override fun onSuccess(data: Boolean?) {
                LogUtils.d("RewardedVideoDialog", "信息上报成功")
            }

            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("RewardedVideoDialog", "信息上报失败: $errorMsg")
                // 上报失败，刷新payPopList并检查视频可领取次数（但不重新显示弹窗）
                refreshPayPopDataAndCheckCount()
            }
        })
    }
    
    /**
     * 刷新payPopList数据并检查视频可领取次数
     * 只更新数据，不重新显示弹窗
     */
    private fun refreshPayPopDataAndCheckCount() {
        LogUtils.d("RewardedVideoDialog", "开始刷新 payPopList 数据")
        
        val publicRepository = PublicRepository()
        publicRepository.getPayPopList(object : BaseRepository.OnResponseListener<SzkjGoodsPayPopRespMapVO> {
            override fun onSuccess(data: SzkjGoodsPayPopRespMapVO?) {
                LogUtils.d("RewardedVideoDialog", "payPopList 刷新成功")
                
                // 更新 PayPopManager 中的数据
                if (data != null) {
                    // Saved only when the response body is non-null; a null body leaves
                    // PayPopManager's data as it was.
                    PayPopManager.getInstance().savePayPopData(data)
                    
                    // 检查视频可领取次数（只用于日志记录）
                    val payPopManager = PayPopManager.getInstance()
                    val freeTime = payPopManager.getFreeTime()
                    val takuAdTime = payPopManager.getTakuAdTime()
                    // The result is clamped at zero and only logged: freeTime 5 with takuAdTime 2
                    // gives 3, and freeTime 3 with takuAdTime 5 gives 0 instead of -2.
                    val remainingCount = (freeTime - takuAdTime).coerceAtLeast(0)
                    LogUtils.d("RewardedVideoDialog", "激励视频剩余次数: freeTime=$freeTime, takuAdTime=$takuAdTime, 剩余=$remainingCount")
                }
            }

            // A refresh failure is only logged and is not retried.
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("RewardedVideoDialog", "payPopList 刷新失败: $errorMsg")
            }
        })
    }

}
