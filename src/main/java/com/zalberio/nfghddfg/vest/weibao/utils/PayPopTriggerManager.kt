/*
 * Decides, for one trigger type, whether a non-member on a paid build sees a pay flow, and which
 * one. Either MembershipActivity opens directly, or the pay-pop list is fetched through
 * PublicRepository and the response goes to a listener object built from the caller's arguments.
 * When a config has a nonzero retentionId and a non-empty URL, a retention popup is shown over the
 * activity's content view, and its purchase requests can end in payDirectly. payDirectly picks
 * WeChat or Alipay from iosId and the installed apps, then creates an order. This singleton keeps
 * shared state between calls: the pending config, its callbacks, a flag and the current popup.
 * setupMembershipCloseListener stores it, onMembershipActivityClosed keeps it,
 * checkPendingDialogAfterMembershipClosed consumes it once, and cancelPendingTasks wipes it at the
 * start of every triggerPayPop.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespMapVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespVO
import com.zalberio.nfghddfg.vest.weibao.payment.AlipayUtil
import com.zalberio.nfghddfg.vest.weibao.payment.WechatPayUtil
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.ui.activity.MembershipActivity
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.RetentionPopupWindow

/**
 * 统一管理所有付费弹窗触发逻辑
 * 提供直接支付能力
 */
object PayPopTriggerManager {
    
    /**
     * Log tag used by every LogUtils call in this object.
     */
    private const val TAG = "PayPopTriggerManager"
    
    // 弹窗类型常量
    const val TYPE_WAKEUP = "wakeup"
    const val TYPE_ME = "me"
    const val TYPE_BEFORE = "before"
    const val TYPE_AFTER = "after"
    /**
     * getpoint has no branch in the event-name when blocks below, so it is reported under the
     * before event names, like any unlisted type.
     */
    const val TYPE_GETPOINT = "getpoint"
    const val TYPE_RESULTSAVE = "resultsave"
    const val TYPE_RESULTCOVER = "resultcover"
    
    /**
     * True only while a saved membership-close config is waiting; set by
     * setupMembershipCloseListener or onMembershipActivityClosed, cleared when that state is
     * consumed or cancelled.
     */
    private var hasPendingDialog = false
    /**
     * Bound to the main looper; cancelPendingTasks removes pendingRunnable and then every callback
     * and message posted to this handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var pendingRunnable: Runnable? = null
    /**
     * These four pending fields mirror the arguments of setupMembershipCloseListener, are saved
     * there together, and are cleared together when consumed or cancelled.
     */
    private var pendingMembershipCloseConfig: SzkjGoodsPayPopRespVO? = null
    private var pendingMembershipCloseCallback: ((SzkjGoodsPayPopRespVO?) -> Unit)? = null
    private var pendingIsFromTemplateDetail: Boolean = false
    private var pendingRetentionDialogClosedCallback: ((SzkjGoodsPayPopRespVO?) -> Unit)? = null
    /**
     * Last retention popup shown, kept so cancelPendingTasks can dismiss it when a new trigger
     * starts.
     */
    internal var currentRetentionPopup: RetentionPopupWindow? = null
    
    /**
     * 触发付费弹窗主方法
     * @param context 上下文
     * @param triggerType 触发类型（wakeup, me, before, after, getpoint）
     * @param onConfigLoaded 配置加载完成的回调
     * @param showRetentionDialog 是否显示挽留弹框，默认为true
     * @param isFromTemplateDetail 是否来自模板详情页，默认为false
     * @param onRetentionDialogClosed 挽留弹框关闭后的回调，默认为null
     */
    fun triggerPayPop(
        context: Context,
        triggerType: String,
        onConfigLoaded: ((SzkjGoodsPayPopRespVO?) -> Unit)? = null,
        showRetentionDialog: Boolean = true,
        isFromTemplateDetail: Boolean = false,
        onRetentionDialogClosed: ((SzkjGoodsPayPopRespVO?) -> Unit)? = null
    ) {
        LogUtils.d(TAG, "触发付费弹窗，类型: $triggerType, showRetentionDialog: $showRetentionDialog")
        
        // 清理所有Handler和回调，确保每次触发时都重新开始
        LogUtils.d(TAG, "清理所有可能存在的延迟任务")
        // Cancelling first dismisses any retention popup still on screen and drops pending
        // membership-close state from an earlier trigger, so a new trigger never resumes an older
        // trigger's callbacks.
        cancelPendingTasks()
        
        // 检查用户是否已经是会员
        if (UserInfoManager.getInstance().isActiveMember()) {
            LogUtils.d(TAG, "用户已经是会员，跳过付费弹窗")
            // Members get onConfigLoaded(null), the same value the non-hard-card path produces, so
            // callers continue as if no pay pop applies.
            onConfigLoaded?.invoke(null)
            return
        }
        
        // 先判断是否是免费版，如果是的话，就不显示支付弹窗
        if (com.zalberio.nfghddfg.vest.weibao.common.Const.isFree) {
            LogUtils.d(TAG, "免费版本，付费弹窗功能已禁用")
            // The free build takes the same early exit with a null config, before any network
            // request.
            onConfigLoaded?.invoke(null)
            return
        }
        
        // 当 showRetentionDialog 为 false 时，直接跳转到会员界面，不进行任何网络请求
        if (!showRetentionDialog) {
            LogUtils.d(TAG, "showRetentionDialog=false：直接跳转会员界面，跳过所有配置检查")
            // Opens the membership page with only the trigger type and intent extras, then reports
            // null at once, without waiting for that page to close.
            navigateToMembershipDirectly(context, triggerType)
            onConfigLoaded?.invoke(null)
            return
        }
        
        // 所有触发类型都直接请求接口，不使用缓存，确保获取最新配置
        PublicRepository().getPayPopList(
            PayPopTriggerPayPopListener(
                triggerType,
                showRetentionDialog,
                context,
                onConfigLoaded,
                isFromTemplateDetail,
                onRetentionDialogClosed
            )
        )
    }
    
    // 根据类型查找配置
    internal fun findConfigByType(data: SzkjGoodsPayPopRespMapVO, triggerType: String): SzkjGoodsPayPopRespVO? {
        // Returns the first config whose type equals triggerType. It returns null when the list is
        // null, empty or has no match; later duplicates of the same type are ignored.
        return data.list?.find { it.type == triggerType }
    }
    
    // 显示挽留弹框
    private fun showRetentionDialog(
        context: Context,
        config: SzkjGoodsPayPopRespVO,
        onConfigLoaded: ((SzkjGoodsPayPopRespVO?) -> Unit)?,
        isFromTemplateDetail: Boolean = false,
        onRetentionDialogClosed: ((SzkjGoodsPayPopRespVO?) -> Unit)? = null,
        onPurchaseRequest: ((Long, Int) -> Unit)? = null
    ) {
        LogUtils.d(TAG, "显示挽留弹窗: ${config.retentionUrl}")
        
        // Without an Activity and its content view the method returns silently, and none of the
        // passed callbacks runs.
        val activity = context as? Activity ?: return
        val rootView = activity.findViewById<View>(android.R.id.content) ?: return
        
        // checkAndShowRetentionDialog reaches this only after checking that retentionUrl is
        // non-empty and retentionId is nonzero.
        val popup = RetentionPopupWindow(context, config.retentionUrl!!, config.retentionId.toInt())
        // The stored reference lets cancelPendingTasks dismiss this popup when the next trigger
        // starts.
        currentRetentionPopup = popup // 保存弹窗引用用于取消
        LogUtils.d(TAG, "已保存挽留弹窗引用")
        
        // 根据不同的trigger类型选择不同的统计事件名称
        val eventId = when (config.type) {
            "wakeup" -> "pop_reten_wakeup"
            "me" -> "pop_reten_me"
            "resultsave" -> "pop_reten_resultsave"
            "resultcover" -> "pop_reten_resultcover"
            "after" -> "pop_reten_after"
            else -> "pop_reten_before" // 默认使用before
        }
        
        // 获取 template_id、collect_id 和 goods_id（从 Activity 的 Intent 中提取）
        val templateId = activity?.intent?.getStringExtra("template_id") ?: ""
        // Missing template_id or collect_id extras become empty strings here and then null in the
        // tracking call via ifEmpty. goodsId prefers the config's first list item: a first item
        // with id 12 gives "12" even when the intent carries its own goods_id.
        val collectId = activity?.intent?.getStringExtra("collect_id") ?: ""
        // 优先使用配置中的第一个商品 ID，如果没有则尝试从 Intent 获取
        val goodsId = config.list?.firstOrNull()?.id?.toString()
                ?: activity?.intent?.getStringExtra("goods_id") ?: ""
        
        // 上报挽留弹框展示埋点
        UmengEventTracker.trackPayPage(
            context = context,
            pageShow = eventId,
            pageType = null,
            moduleId = templateId.ifEmpty { null },
            collectId = collectId.ifEmpty { null },
            payGoodsId = goodsId.ifEmpty { null }
        )
        
        // 设置购买请求回调
        val purchaseRequestHandler = onPurchaseRequest ?: PurchaseHandler(context)
        // With no purchase handler from the caller, a PurchaseHandler built on this context
        // receives the popup's purchase requests. Their (Long, Int) shape matches payDirectly's
        // goodsId and iosId.
        popup.setOnPurchaseRequestListener(purchaseRequestHandler)
        
        // The confirm action gets the same purchase handler as the popup's purchase listener, plus
        // the config and onConfigLoaded.
        popup.setOnConfirmClickListener(RetentionConfirmAction(popup, config, onConfigLoaded, purchaseRequestHandler))
        
        // The close action is built with the template-detail flag and both callbacks, so the
        // choice of callback on close is made inside that action, not here.
        popup.setOnCloseClickListener(
            RetentionCloseAction(
                isFromTemplateDetail,
                popup,
                onRetentionDialogClosed,
                config,
                onConfigLoaded
            )
        )
        
        // Anchored to the android.R.id.content view looked up above.
        popup.show(rootView)
    }
    
    /**
     * 显示挽留弹窗（简化方法）
     * @param context 上下文
     * @param config 付费弹窗配置
     * @param onClosed 弹窗关闭回调
     */
    fun showRetentionPopup(context: Context, config: SzkjGoodsPayPopRespVO, onClosed: (() -> Unit)? = null, onPurchaseRequest: ((Long, Int) -> Unit)? = null) {
        // Wraps the plain onClosed in RetentionClosedAction so it fits the onConfigLoaded slot. It
        // passes false for the template-detail flag and no retention-closed callback.
        showRetentionDialog(context, config, RetentionClosedAction(onClosed), false, null, onPurchaseRequest)
    }
    
    /**
     * 直接发起支付
     * @param context 上下文
     * @param goodsId 商品ID
     * @param iosId 支付方式标识（0 微信，1 支付宝，2 优先微信）
     */
    internal fun payDirectly(context: Context, goodsId: Long, iosId: Int) {
        // Any exception from the install checks or order creation is caught and only logged, so
        // the caller gets no failure signal.
        try {
            // A non-Activity context returns before any toast or order.
            val activity = context as? Activity ?: return
            val repository = PublicRepository()
            // Both install checks run up front so each iosId branch below can choose from them.
            val isWxInstalled = WechatPayUtil.isWXAppInstalled(context)
            val isAlipayInstalled = AlipayUtil.isAlipayInstalled(context)
            
            LogUtils.d(TAG, "微信安装: $isWxInstalled, 支付宝安装: $isAlipayInstalled")
            
            // 确定使用哪种支付方式
            val payType = when (iosId) {
                // iosId 0 gives payType 0 (WeChat), and 1 gives payType 1 (Alipay), each only if
                // that app is installed. 2 prefers WeChat and falls back to Alipay, and any other
                // value is treated like 0. Example: iosId 2 with only Alipay installed gives
                // payType 1.
                0 -> {
                    // iosId为0时，使用微信
                    if (!isWxInstalled) {
                        LogUtils.e(TAG, "微信未安装，无法支付")
                        ToastUtil.show(context, "未检测到微信客户端，请先安装微信")
                        // This return leaves payDirectly itself, not just the when, so no order is
                        // created.
                        return
                    }
                    0 // 微信支付
                }
                1 -> {
                    // iosId为1时，使用支付宝
                    if (!isAlipayInstalled) {
                        LogUtils.e(TAG, "支付宝未安装，无法支付")
                        ToastUtil.show(context, "未检测到支付宝客户端，请先安装支付宝")
                        return
                    }
                    1 // 支付宝支付
                }
                2 -> {
                    // iosId为2时，微信安装就微信，未安装再支付宝
                    when {
                        // WeChat is checked first, so with both apps installed iosId 2 always
                        // resolves to 0.
                        isWxInstalled -> {
                            LogUtils.d(TAG, "微信已安装，使用微信支付")
                            0
                        }
                        isAlipayInstalled -> {
                            LogUtils.d(TAG, "微信未安装，支付宝已安装，使用支付宝支付")
                            1
                        }
                        else -> {
                            LogUtils.e(TAG, "微信和支付宝都未安装，无法支付")
                            ToastUtil.show(context, "未检测到微信或支付宝客户端，请先安装其中一个")
                            // With neither app installed, payDirectly stops after the toast.
                            return
                        }
                    }
                }
                else -> {
                    // 其他值，默认使用微信
                    LogUtils.w(TAG, "未知的iosId: $iosId，默认使用微信")
                    // An unknown iosId such as 5 logs a warning and then requires WeChat, exactly
                    // like 0.
                    if (!isWxInstalled) {
                        LogUtils.e(TAG, "微信未安装，无法支付")
                        ToastUtil.show(context, "未检测到微信客户端，请先安装微信")
                        return
                    }
                    0 // 微信支付
                }
            }
            
            LogUtils.d(TAG, "payDirectly start, goodsId=$goodsId, iosId=$iosId, payType=$payType")
            // The order is created with the resolved payType. PayDirectlyListener receives the
            // same payType and the activity for handling the order response.
            repository.createOrder(
                payType,
                goodsId,
                PayDirectlyListener(payType, activity)
            )
        } catch (e: Exception) {
            LogUtils.e(TAG, "payDirectly 异常: ${e.message}")
        }
    }
    
    /**
     * 检查是否有待处理的弹窗
     * @return 是否有待处理的弹窗
     */
    fun hasPendingDialog(): Boolean {
        // Reads the flag set by setupMembershipCloseListener or onMembershipActivityClosed.
        return hasPendingDialog
    }
    
    /**
     * 设置会员界面关闭后的检查监听（不立即关闭，保留配置等待）
     * @param context 上下文
     * @param config 配置
     * @param onConfigLoaded 回调
     * @param isFromTemplateDetail 是否来自模板详情页，默认为false
     * @param onRetentionDialogClosed 挽留弹框关闭后的回调，默认为null
     */
    internal fun setupMembershipCloseListener(
        context: Context,
        config: SzkjGoodsPayPopRespVO,
        onConfigLoaded: ((SzkjGoodsPayPopRespVO?) -> Unit)?,
        isFromTemplateDetail: Boolean = false,
        onRetentionDialogClosed: ((SzkjGoodsPayPopRespVO?) -> Unit)? = null
    ) {
        LogUtils.d(TAG, "setupMembershipCloseListener 被调用，保存配置等待会员界面关闭")
        
        // 保存配置，等待会员界面关闭后再判断
        pendingMembershipCloseConfig = config
        // Nothing is shown or invoked here. The saved values wait for onMembershipActivityClosed
        // and checkPendingDialogAfterMembershipClosed.
        pendingMembershipCloseCallback = onConfigLoaded
        pendingIsFromTemplateDetail = isFromTemplateDetail
        pendingRetentionDialogClosedCallback = onRetentionDialogClosed
        // Setting the flag is what lets checkPendingDialogAfterMembershipClosed act later; without
        // it that method returns immediately.
        hasPendingDialog = true
        
        LogUtils.d(TAG, "已保存会员界面关闭后的回调配置，hasPendingDialog=true")
    }
    
    /**
     * 处理延迟的弹窗检查（Activity恢复后调用）
     * 用于处理会员界面关闭后延迟到 CreationProgressActivity 恢复时的检查
     * @param context 上下文
     */
    fun checkPendingDialogAfterMembershipClosed(context: Context) {
        LogUtils.d(TAG, "检查待处理的弹窗（Activity恢复后）")
        LogUtils.d(TAG, "hasPendingDialog: $hasPendingDialog")
        
        // Without the flag nothing runs, so a resume that follows no membership close does no
        // work.
        if (!hasPendingDialog) {
            LogUtils.d(TAG, "没有待处理的弹窗标志，跳过检查")
            return
        }
        
        // Fields are copied to locals first because they are cleared below before the popup check
        // uses them.
        val config = pendingMembershipCloseConfig
        val callback = pendingMembershipCloseCallback
        val isFromTemplateDetail = pendingIsFromTemplateDetail
        val retentionDialogClosedCallback = pendingRetentionDialogClosedCallback
        
        // Needs both a config and a callback. With either one missing, only the flag is cleared
        // and the other pending fields keep their values.
        if (config != null && callback != null) {
            LogUtils.d(TAG, "检测到待处理的配置，开始检查挽留弹窗和激励视频弹窗")
            
            // 清除保存的回调和标志
            pendingMembershipCloseConfig = null
            // Clearing before anything is shown makes this one-shot: a second resume finds the
            // flag false and returns early.
            pendingMembershipCloseCallback = null
            pendingIsFromTemplateDetail = false
            pendingRetentionDialogClosedCallback = null
            hasPendingDialog = false
            
            // 检查挽留弹窗
            val activity = context as? Activity
            // A finishing or destroyed activity cannot host the popup, so the callback gets null,
            // the same value the non-hard-card branch of checkHardCardAndContinue gives.
            if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                // The saved retention-closed callback reaches only the popup path inside
                // checkAndShowRetentionDialog; its no-popup path calls checkHardCardAndContinue
                // without it.
                checkAndShowRetentionDialog(activity, config, callback, isFromTemplateDetail, retentionDialogClosedCallback)
            } else {
                LogUtils.e(TAG, "Activity无效或已销毁，无法显示弹窗，直接调用回调")
                callback.invoke(null)
            }
        } else {
            LogUtils.d(TAG, "没有待处理的配置，清除标志")
            hasPendingDialog = false
        }
    }
    
    /**
     * 会员界面关闭后的处理逻辑（统一方法）
     * 有待处理的配置时保留配置，等待 CreationProgressActivity 恢复后处理
     * @param context 上下文（当前正在显示的Activity）
     */
    fun onMembershipActivityClosed(context: Context) {
        LogUtils.d(TAG, "会员界面已关闭，开始检查挽留弹窗和激励视频弹窗")
        
        val activity = context as? Activity
        // With no usable activity all pending state is dropped and the saved callback, if any,
        // gets null.
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            LogUtils.e(TAG, "Activity无效或已销毁，无法显示弹窗，直接调用回调")
            // Activity无效时，直接调用回调
            val callback = pendingMembershipCloseCallback
            // The callback was captured just above so it can still be invoked after its field is
            // cleared.
            pendingMembershipCloseConfig = null
            pendingMembershipCloseCallback = null
            pendingIsFromTemplateDetail = false
            pendingRetentionDialogClosedCallback = null
            hasPendingDialog = false
            callback?.invoke(null)
            return
        }
        
        // 检查是否有待处理的配置
        val config = pendingMembershipCloseConfig
        // The callback is only used in the else branch; with a config saved it stays in its field
        // for the later resume check.
        val callback = pendingMembershipCloseCallback
        
        if (config != null) {
            // 只保留待处理状态，等待 CreationProgressActivity 的 onResume 中调用 checkPendingDialogAfterMembershipClosed
            LogUtils.d(TAG, "检测到待处理的配置，保留配置等待 CreationProgressActivity 恢复后处理")
            LogUtils.d(TAG, "配置信息 - retentionId: ${config.retentionId}, retentionUrl: ${config.retentionUrl}")
            LogUtils.d(TAG, "配置信息 - necessarily: ${config.necessarily}")
            LogUtils.d(TAG, "当前Activity: ${activity.javaClass.simpleName}, isFinishing: ${activity.isFinishing}, isDestroyed: ${activity.isDestroyed}")
            // Re-asserts the flag so checkPendingDialogAfterMembershipClosed acts on the next
            // resume. No callback runs in this branch.
            hasPendingDialog = true
            LogUtils.d(TAG, "已设置 hasPendingDialog=true，等待 CreationProgressActivity 恢复后处理")
        } else {
            LogUtils.d(TAG, "没有待处理的配置，清除标志")
            hasPendingDialog = false
            // With no saved config, any saved callback is released with null so the caller is not
            // left waiting.
            callback?.invoke(null)
        }
    }
    
    /**
     * 取消所有待处理的任务，并关闭已显示的挽留弹窗
     */
    fun cancelPendingTasks() {
        LogUtils.d(TAG, "开始取消所有待处理的任务")
        
        // 取消所有待处理的 Runnable
        pendingRunnable?.let {
            // removeCallbacksAndMessages(null) further down also drops every other callback and
            // message on this handler, including ones not tracked in pendingRunnable.
            handler.removeCallbacks(it)
            LogUtils.d(TAG, "取消当前待处理的任务")
        }
        pendingRunnable = null
        
        // 清除所有保存的回调和标志
        pendingMembershipCloseConfig = null
        pendingMembershipCloseCallback = null
            pendingIsFromTemplateDetail = false
            pendingRetentionDialogClosedCallback = null
            // After this reset, hasPendingDialog() returns false until a new pending config is
            // stored.
            hasPendingDialog = false
            LogUtils.d(TAG, "已清除保存的会员界面关闭后的配置，hasPendingDialog=false")
            
            // 关闭已显示的挽留弹窗
            val currentRetentionPopup = this.currentRetentionPopup
            if (currentRetentionPopup != null) {
                LogUtils.d(TAG, "检测到已显示的挽留弹窗，执行关闭")
                // dismiss is wrapped so a failure there does not stop the reset.
                try {
                    currentRetentionPopup.dismiss()
                    LogUtils.d(TAG, "已关闭挽留弹窗")
                } catch (e: Exception) {
                    LogUtils.e(TAG, "关闭挽留弹窗异常: ${e.message}")
                }
                // The reference is cleared even when dismiss threw, so the same popup is never
                // dismissed twice.
                this.currentRetentionPopup = null
            }
            
            // 清理所有Handler消息
            handler.removeCallbacksAndMessages(null)
            LogUtils.d(TAG, "清理所有Handler回调和消息")
            
            LogUtils.d(TAG, "所有待处理任务已取消，挽留弹窗已关闭")
    }
    
    /**
     * 检查接口返回的retentionId，决定是否显示挽留弹框
     * 如果没有挽留弹窗，则判断硬卡情况
     * @param context 上下文
     * @param config 付费弹窗配置
     * @param onConfigLoaded 配置加载完成的回调
     * @param isFromTemplateDetail 是否来自模板详情页，默认为false
     * @param onRetentionDialogClosed 挽留弹框关闭后的回调，默认为null
     */
    private fun checkAndShowRetentionDialog(
        context: Context,
        config: SzkjGoodsPayPopRespVO,
        onConfigLoaded: ((SzkjGoodsPayPopRespVO?) -> Unit)?,
        isFromTemplateDetail: Boolean = false,
        onRetentionDialogClosed: ((SzkjGoodsPayPopRespVO?) -> Unit)? = null
    ) {
        // Decision order: an unusable activity gives the hard-card result at once. Otherwise a
        // popup shows when retentionId is nonzero and the URL is non-empty, and else
        // checkHardCardAndContinue decides.
        LogUtils.d(TAG, "检查是否需要显示挽留弹窗")
        LogUtils.d(TAG, "配置信息 - retentionId: ${config.retentionId}, retentionUrl: ${config.retentionUrl}")
        LogUtils.d(TAG, "配置信息 - necessarily: ${config.necessarily}, isFromTemplateDetail: $isFromTemplateDetail")
        
        val activity = context as? Activity
        // With no usable activity, necessarily == 1 passes the config back as a hard card, and any
        // other value passes null.
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            LogUtils.e(TAG, "Activity无效或已销毁，无法显示弹窗，直接调用回调")
            // Activity无效时，检查硬卡情况
            if (config.necessarily == 1) {
                // 开启硬卡，显示付费页
                onConfigLoaded?.invoke(config)
            } else {
                // 关闭硬卡，继续执行制作流程
                onConfigLoaded?.invoke(null)
            }
            return
        }
        
        // Both conditions are required. Example: retentionId 3 with an empty retentionUrl shows no
        // popup and falls through to the hard-card check.
        if (config.retentionId.toInt() != 0 && !config.retentionUrl.isNullOrEmpty()) {
            // 显示挽留弹框
            LogUtils.d(TAG, "需要显示挽留弹窗，retentionId: ${config.retentionId}, retentionUrl: ${config.retentionUrl}")
            showRetentionDialog(context, config, onConfigLoaded, isFromTemplateDetail, onRetentionDialogClosed)
        } else {
            // 没有挽留弹窗，判断硬卡
            LogUtils.d(TAG, "无需显示挽留弹窗，先检查激励视频弹窗，再判断硬卡")
            // Only config and onConfigLoaded are passed, so the necessarily rule decides rather
            // than the onRetentionDialogClosed shortcut.
            checkHardCardAndContinue(config, onConfigLoaded)
        }
    }
    
    /**
     * 检查硬卡情况并决定是否继续
     * @param config 付费弹窗配置
     * @param onConfigLoaded 配置加载完成的回调
     * @param onRetentionDialogClosed 挽留弹框关闭后的回调，如果提供则使用此回调
     */
    private fun checkHardCardAndContinue(
        config: SzkjGoodsPayPopRespVO,
        onConfigLoaded: ((SzkjGoodsPayPopRespVO?) -> Unit)?,
        onRetentionDialogClosed: ((SzkjGoodsPayPopRespVO?) -> Unit)? = null
    ) {
        LogUtils.d(TAG, "判断硬卡情况")
        
        // 如果有 onRetentionDialogClosed 回调，使用它
        if (onRetentionDialogClosed != null) {
            // When present, onRetentionDialogClosed replaces the necessarily rule entirely: it
            // gets the config and onConfigLoaded is never called.
            LogUtils.d(TAG, "使用 onRetentionDialogClosed 回调处理硬卡判断")
            onRetentionDialogClosed.invoke(config)
            return
        }
        
        // Only necessarily == 1 returns the config. 0, 2 or any other value returns null and the
        // caller continues its normal flow.
        if (config.necessarily == 1) {
            // 开启硬卡，返回详情界面
            LogUtils.d(TAG, "硬卡模式，返回详情界面")
            onConfigLoaded?.invoke(config)
        } else {
            // 关闭硬卡，继续执行制作流程
            LogUtils.d(TAG, "非硬卡模式，继续制作流程")
            onConfigLoaded?.invoke(null)
        }
    }
    
    /**
     * 从MembershipActivity调用的检查方法
     * @param context 上下文
     * @param config 付费弹窗配置
     * @param onConfigLoaded 配置加载完成的回调
     */
    fun checkAndShowRetentionDialogFromMembership(
        context: Context,
        config: SzkjGoodsPayPopRespVO,
        onConfigLoaded: ((SzkjGoodsPayPopRespVO?) -> Unit)? = null
    ) {
        LogUtils.d(TAG, "从MembershipActivity调用检查挽留弹窗")
        // Passes false and no retention-closed callback, so a no-popup result here always goes
        // through the necessarily rule.
        checkAndShowRetentionDialog(context, config, onConfigLoaded, false, null)
    }
    
    /**
     * Opens MembershipActivity with the whole config and its display fields as extras, after
     * logging the config and reporting a pay-page event for its trigger type.
     */
    internal fun navigateToMembership(context: Context, config: SzkjGoodsPayPopRespVO) {
        LogUtils.d(TAG, "跳转到会员购买界面，配置: ${config.name}")
        LogUtils.d(TAG, "配置详情 - goodsType: ${config.goodsType}, goodsIds: ${config.goodsIds}")
        LogUtils.d(TAG, "配置详情 - closeType: ${config.closeType}, subscribe: ${config.subscribe}")
        LogUtils.d(TAG, "配置详情 - list数量: ${config.list?.size ?: 0}")
        config.list?.forEachIndexed { index, item ->
            LogUtils.d(TAG, "配置商品${index}: ID=${item.id}, 名称=${item.name}, 价格=${item.price}")
        }
        
        // 根据trigger类型选择不同的统计事件名称
        val paypageEventId = when (config.type) {
            "wakeup" -> "paypage_wakeup"
            "me" -> "paypage_me"
            "resultsave" -> "paypage_resultsave"
            "resultcover" -> "paypage_resultcover"
            "after" -> "paypage_after"
            else -> "paypage_before" // 默认使用before
        }
        
        // 根据商品类型确定统计参数
        val goodsTypeForStat = when (config.goodsType) {
            // goodsType 2, 3 and 4 map to named stat page types; any other value, including 0 or
            // 1, is reported as single.
            2 -> "column"
            3 -> "rank"
            4 -> "pop_single"
            else -> "single"
        }
        
        // 获取 template_id、collect_id 和 goods_id（从 Activity 的 Intent 中提取）
        val activity = context as? Activity
        // Read from the calling activity's own intent; a non-Activity context gives empty strings
        // and no extras forwarded.
        val templateId = activity?.intent?.getStringExtra("template_id") ?: ""
        val collectId = activity?.intent?.getStringExtra("collect_id") ?: ""
        // 优先使用配置中的第一个商品 ID，如果没有则尝试从 Intent 获取
        val goodsId = config.list?.firstOrNull()?.id?.toString()
                ?: activity?.intent?.getStringExtra("goods_id") ?: ""
        
        // 上报支付页面展示埋点
        UmengEventTracker.trackPayPage(
            context = context,
            pageShow = paypageEventId,
            pageType = goodsTypeForStat,
            moduleId = templateId.ifEmpty { null },
            collectId = collectId.ifEmpty { null },
            payGoodsId = goodsId.ifEmpty { null }
        )
        
        // Puts the full config under pay_pop_config alongside individual fields, so the receiving
        // page can use either.
        val intent = Intent(context, MembershipActivity::class.java).apply {
            // 传递完整的配置对象
            putExtra("pay_pop_config", config)
            putExtra("goods_type", config.goodsType)
            // A null goodsIds becomes an empty string and a null subscribe text becomes the fixed
            // default label, so those extras are never null.
            putExtra("goods_ids", config.goodsIds ?: "")
            // The close and subscribe numbers are widened with toLong(), so the receiving side has
            // to read them with getLongExtra.
            putExtra("close_type", config.closeType.toLong())
            putExtra("close_diaphaneity", config.closeDiaphaneity.toLong())
            putExtra("close_time", config.closeTime.toLong())
            putExtra("subscribe_text", config.subscribe ?: "继续")
            putExtra("subscribe_diaphaneity", config.subscribeDiaphaneity.toLong())
            putExtra("trigger_type", config.type)
            // 传递 template_id、collect_id 和 goods_id
            if (templateId.isNotEmpty()) {
                // The template, collect and goods extras are added only when non-empty, so an
                // absent key means no value was available.
                putExtra("template_id", templateId)
            }
            if (collectId.isNotEmpty()) {
                putExtra("collect_id", collectId)
            }
            if (goodsId.isNotEmpty()) {
                putExtra("goods_id", goodsId)
            }
        }
        
        LogUtils.d(TAG, "传递的goods_type: ${config.goodsType}")
        LogUtils.d(TAG, "传递的pay_pop_config: ${config.name}")
        LogUtils.d(TAG, "传递的goods_ids: ${config.goodsIds}")
        context.startActivity(intent)
    }
    
    /**
     * 检查是否需要显示付费弹窗（简化方法）
     * @param context 上下文
     * @param triggerType 触发类型：wakeup-唤醒，me-我的页面，before-前台，after-首次付费后台，getpoint-点数耗尽
     * @param onShouldShow 是否需要显示的回调，参数为(是否显示, 弹窗配置)
     */
    fun checkShouldShowPayPop(context: Context, triggerType: String, onShouldShow: (Boolean, SzkjGoodsPayPopRespVO?) -> Unit) {
        LogUtils.d(TAG, "检查是否需要显示付费弹窗，类型: $triggerType")
        
        // One network fetch per call. No member, free-build or cancel check runs here, unlike
        // triggerPayPop, and the listener gets triggerType and onShouldShow.
        PublicRepository().getPayPopList(CheckShouldShowPayPopListener(triggerType, onShouldShow))
    }
    
    /**
     * 直接跳转到会员购买界面，不进行任何配置检查
     * @param context 上下文
     * @param triggerType 触发类型
     */
    fun navigateToMembershipDirectly(context: Context, triggerType: String) {
        LogUtils.d(TAG, "直接跳转到会员购买界面，类型: $triggerType")
        
        // 免费版不进行跳转
        if (com.zalberio.nfghddfg.vest.weibao.common.Const.isFree) {
            // The free-build check repeats here because this public method can be called without
            // going through triggerPayPop.
            LogUtils.d(TAG, "免费版本，会员购买功能已禁用")
            return
        }
        
        // 根据trigger类型选择不同的统计事件名称
        val paypageEventId = when (triggerType) {
            "wakeup" -> "paypage_wakeup"
            "me" -> "paypage_me"
            "resultsave" -> "paypage_resultsave"
            "resultcover" -> "paypage_resultcover"
            "after" -> "paypage_after"
            else -> "paypage_before" // 默认使用before
        }
        
        // 获取 template_id、collect_id 和 goods_id（从 Activity 的 Intent 中提取）
        val activity = context as? Activity
        // Unlike navigateToMembership, goods_id comes only from the intent, since no config is
        // available on this path.
        val templateId = activity?.intent?.getStringExtra("template_id") ?: ""
        val collectId = activity?.intent?.getStringExtra("collect_id") ?: ""
        // 尝试从 Activity 的 Intent 中获取 goods_id
        val goodsId = activity?.intent?.getStringExtra("goods_id") ?: ""
        
        // 上报支付页面展示埋点
        UmengEventTracker.trackPayPage(
            context = context,
            pageShow = paypageEventId,
            pageType = null, // 直接跳转时没有 buttonPosition 参数
            moduleId = templateId.ifEmpty { null },
            collectId = collectId.ifEmpty { null },
            payGoodsId = goodsId.ifEmpty { null }
        )
        
        val intent = Intent(context, MembershipActivity::class.java).apply {
            // No pay_pop_config or display extras are added, so the membership page gets only the
            // trigger type and any non-empty ids.
            putExtra("trigger_type", triggerType)
            // 传递 template_id、collect_id 和 goods_id
            if (templateId.isNotEmpty()) {
                putExtra("template_id", templateId)
            }
            if (collectId.isNotEmpty()) {
                putExtra("collect_id", collectId)
            }
            if (goodsId.isNotEmpty()) {
                putExtra("goods_id", goodsId)
            }
        }
        context.startActivity(intent)
    }
    
    /**
     * 触发结果上盖弹窗
     * 每次都清除缓存并重新请求最新配置
     * @param context 上下文
     * @param onConfigLoaded 配置加载完成的回调
     */
    fun triggerResultCoverPopup(
        context: Context,
        onConfigLoaded: ((SzkjGoodsPayPopRespVO?) -> Unit)? = null
    ) {
        LogUtils.d(TAG, "=== 触发结果上盖弹窗 ===")
        
        // 先判断是否是免费版，如果是的话，就不显示支付弹窗
        if (com.zalberio.nfghddfg.vest.weibao.common.Const.isFree) {
            LogUtils.d(TAG, "免费版本，结果上盖弹窗功能已禁用")
            // The free build returns null before the cache is touched or any request is made.
            onConfigLoaded?.invoke(null)
            return
        }
        
        // 检查缓存状态
        val cachedData = PayPopManager.getInstance().getPayPopData()
        // The cached data is only logged, then discarded below.
        LogUtils.d(TAG, "缓存状态检查 - 是否有缓存数据: ${cachedData != null}")
        if (cachedData != null) {
            val list = cachedData.list
            LogUtils.d(TAG, "缓存数据中的配置数量: ${list?.size ?: 0}")
            list?.forEach { config ->
                LogUtils.d(TAG, "缓存中的配置: ${config.name}, 类型: ${config.type}")
            }
        }
        
        // 清除缓存，确保每次触发时重新请求 payPopList 接口
        LogUtils.d(TAG, "清除PayPopManager缓存，确保获取最新数据")
        // Clearing the PayPopManager cache first means this trigger never reuses a cached copy.
        PayPopManager.getInstance().clearPayPopData()
        
        // 重新请求 payPopList 接口，每次触发弹窗时都重新请求以获取最新数据
        val repository = PublicRepository()
        
        LogUtils.d(TAG, "开始请求 payPopList 接口")
        // No member check or cancelPendingTasks runs on this path; onConfigLoaded goes to the
        // result-cover listener along with the fresh response.
        repository.getPayPopList(PayPopTriggerResultCoverListener(onConfigLoaded))
    }
}
