/*
 * Decides whether to show a paid membership page or a retention popup at a given trigger point,
 * and reports back through callbacks whether the caller should stop on a config ("hard card") or
 * continue with null. Configs are fetched through PublicRepository and handed to listener objects;
 * the direct paths open MembershipActivity with the config copied into intent extras. The object
 * keeps shared state across that screen's lifetime: a saved config, its callbacks, a pending flag
 * and a wakeup close callback. The expected order is: save the state, open the membership page,
 * call onMembershipActivityClosed when it closes, then call
 * checkPendingDialogAfterMembershipClosed when the earlier activity resumes. cancelPendingTasks
 * resets all of this state and dismisses any open popup.
 */
package com.zalberio.nfghddfg.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View

import com.zalberio.nfghddfg.common.Const
import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespMapVO
import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespVO
import com.zalberio.nfghddfg.payment.AlipayUtil
import com.zalberio.nfghddfg.payment.WechatPayUtil
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.activity.MembershipActivity
import com.zalberio.nfghddfg.ui.dialog.RetentionPopupWindow

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 支付弹窗触发管理器
 * 根据不同的触发类型显示对应的弹窗
 */
object PayPopTriggerManager {
    private const val TAG = "PayPopTriggerManager"
    
    /**
     * Shared main-looper handler; cancelPendingTasks removes every callback and message posted to
     * it, not only pendingRunnable.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * 支付弹窗触发类型常量
     */
    const val TYPE_WAKEUP = "wakeup"           // 唤醒
    /**
     * These strings are compared with config.type by findConfigByType and pick the analytics point
     * ids in the when blocks below.
     */
    const val TYPE_BEFORE = "before"           // 制作前
    const val TYPE_AFTER = "after"             // 制作后
    const val TYPE_RESULTCOVER = "resultcover" // 结果页上盖
    const val TYPE_RESULTSAVE = "resultsave"   // 保存作品
    const val TYPE_ME = "me"                   // 我的页面
    /**
     * TYPE_GETPOINT has no branch in any point-id when block, so "getpoint" is tracked under the
     * "before" ids, e.g. "pop_reten_before".
     */
    const val TYPE_GETPOINT = "getpoint"       // 获取积分页面

    // 当前显示的留存弹窗引用
    internal var currentRetentionPopup: RetentionPopupWindow? = null
    
    // 待处理的Runnable引用（用于取消）
    private var pendingRunnable: Runnable? = null
    
    // 待处理的会员界面关闭后配置和回调（内存变量保存）
    private var pendingMembershipCloseConfig: SzkjGoodsPayPopRespVO? = null
    /**
     * Set together with the config above by setupMembershipCloseListener, or to a no-op by the
     * wakeup path of navigateToMembershipDirectly. Every consuming path reads it before nulling
     * the fields and invokes it afterwards, so it runs at most once.
     */
    private var pendingMembershipCloseCallback: ((SzkjGoodsPayPopRespVO?) -> Unit)? = null
    private var pendingIsFromTemplateDetail: Boolean = false
    private var pendingRetentionDialogClosedCallback: ((SzkjGoodsPayPopRespVO?) -> Unit)? = null
    /**
     * True while a saved config waits for the earlier activity to resume;
     * onMembershipActivityClosed sets it to true again when a config is still stored.
     */
    private var hasPendingDialog: Boolean = false
    
    // 由 navigateToMembershipDirectlyWithCallback 注册，会员界面关闭后在 onMembershipActivityClosed 里触发
    private var pendingWakeupCloseCallback: (() -> Unit)? = null

    /**
     * 触发支付弹窗
     * @param context 上下文
     * @param triggerType 触发类型 (wakeup/before/after/resultcover/resultsave/me)
     * @param onConfigLoaded 配置加载完成回调，返回配置信息
     * @param showRetentionDialog 是否显示留存弹窗（默认为true，为false时直接跳转会员界面）
     * @param isFromTemplateDetail 是否来自模版详情页（默认为false）
     * @param onRetentionDialogClosed 留存弹窗关闭后的回调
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
        
        // 清理所有可能存在的延迟任务
        LogUtils.d(TAG, "清理所有可能存在的延迟任务")
        // Runs before the membership and free-version checks, so each new trigger drops any
        // earlier saved config and callbacks without calling them, and closes a retention popup
        // that is still open.
        cancelPendingTasks()

        // 检查用户是否已经是会员，如果是会员，直接跳过
        if (UserInfoManager.getInstance().isActiveMember) {
            LogUtils.d(TAG, "用户已经是会员，跳过付费弹窗")
            // A null result means there is no paywall for the caller to show and it may carry on;
            // the free-version branch below reports the same way.
            onConfigLoaded?.invoke(null)
            return
        }

        // 免费版本跳过付费弹窗
        if (Const.isFree) {
            LogUtils.d(TAG, "免费版本，付费弹窗功能已禁用")
            onConfigLoaded?.invoke(null)
            return
        }
        
        // 跳过弹窗模式：直接跳转到会员界面，不检查配置
        if (!showRetentionDialog) {
            // This branch skips the config fetch entirely, so no retention popup or hard-card
            // decision can happen for this trigger.
            LogUtils.d(TAG, "showRetentionDialog=false：直接跳转会员界面，跳过所有配置检查")
            
            // 直接跳转到会员界面，不检查配置
            navigateToMembershipDirectly(context, triggerType)
            // onConfigLoaded fires right after startActivity, so the caller does not wait for the
            // membership page to close.
            onConfigLoaded?.invoke(null)
            return
        }

        // The result is not returned here. The listener receives the trigger type and every
        // callback and decides what to show once the list arrives.
        val repository = PublicRepository()
        repository.getPayPopList(
            TriggerPayPopListener(
                triggerType,
                showRetentionDialog,
                context,
                onConfigLoaded,
                isFromTemplateDetail,
                onRetentionDialogClosed
            )
        )
    }

    /**
     * 在配置列表中查找指定类型的配置
     */
    internal fun findConfigByType(data: SzkjGoodsPayPopRespMapVO, triggerType: String): SzkjGoodsPayPopRespVO? {
        // Returns the first entry whose type equals triggerType. It returns null when list is null
        // or empty, or when nothing matches; duplicates after the first are ignored.
        return data.list?.find { it.type == triggerType }
    }

    /**
     * 显示留存弹窗
     * @param isFromTemplateDetail 是否来自模版详情页
     * @param onRetentionDialogClosed 留存弹窗关闭后的回调
     * @param onPurchaseRequest 直接购买回调（用于决定留存弹窗上的直接购买按钮行为）
     */
    private fun showRetentionDialog(
        context: Context,
        config: SzkjGoodsPayPopRespVO,
        onConfigLoaded: ((SzkjGoodsPayPopRespVO?) -> Unit)?,
        isFromTemplateDetail: Boolean = false,
        onRetentionDialogClosed: ((SzkjGoodsPayPopRespVO?) -> Unit)? = null,
        onPurchaseRequest: ((goodsId: Long, iosId: Int) -> Unit)? = null
    ) {
        // config.retentionUrl must be non-null, because the popup is built with retentionUrl!!;
        // checkAndShowRetentionDialog checks for a nonzero retentionId and a non-empty URL first.
        // retentionId is narrowed with toInt().
        LogUtils.d(TAG, "显示挽留弹窗: ${config.retentionUrl}")

        // 获取当前Activity
        val activity = context as? Activity ?: return

        // 获取根视图
        val rootView = activity.findViewById<View>(android.R.id.content) ?: return

        // 初始化弹窗，传入挽留ID
        val popup = RetentionPopupWindow(context, config.retentionUrl!!, config.retentionId.toInt())
        // Stored so cancelPendingTasks can dismiss it; the confirm and close handlers below reset
        // it to null when the user dismisses the popup.
        currentRetentionPopup = popup
        LogUtils.d(TAG, "已保存挽留弹窗引用")

        // 根据配置类型确定埋点ID
        val pointId = when (config.type) {
            // For example, type "me" gives "pop_reten_me", while "getpoint" or any unknown type
            // falls back to "pop_reten_before".
            TYPE_WAKEUP -> "pop_reten_wakeup"
            TYPE_BEFORE -> "pop_reten_before"
            TYPE_AFTER -> "pop_reten_after"
            TYPE_RESULTCOVER -> "pop_reten_resultcover"
            TYPE_RESULTSAVE -> "pop_reten_resultsave"
            TYPE_ME -> "pop_reten_me"
            else -> "pop_reten_before"
        }
        
        // 获取公共参数
        val templateId = activity.intent?.getStringExtra("template_id") ?: ""
        val collectId = activity.intent?.getStringExtra("collect_id") ?: ""
        // The goods id comes from the config's first goods item, then the intent's "goods_id"
        // extra, then "". Empty values are sent as null through takeIf.
        val goodsIdValue = config.list?.firstOrNull()?.id?.toString() ?: activity.intent?.getStringExtra("goods_id") ?: ""
        
        // 记录到友盟 - 使用公共参数集合
        UmengEventTracker.trackPayPage(
            context, 
            pointId,
            null,
            templateId.takeIf { it.isNotEmpty() },
            collectId.takeIf { it.isNotEmpty() },
            goodsIdValue.takeIf { it.isNotEmpty() }
        )
        
        // 设置购买请求监听器
        val purchaseListener = onPurchaseRequest ?: { goodsId: Long, iosId: Int ->
            payDirectly(context, goodsId, iosId)
        }
        // When the caller supplies no purchase handler, purchases from the popup go to payDirectly
        // with the goods id and payment selector the popup provides.
        popup.setOnPurchaseRequestListener(purchaseListener)
        
        // 设置确认按钮点击事件：单品直接购买，否则把配置交给调用方
        popup.setOnConfirmClickListener {
            popup.dismiss()
            currentRetentionPopup = null
            val goods = config.list?.firstOrNull()
            // A goodsType 1 config with at least one goods item buys that item at once with iosId
            // 2, which picks WeChat Pay and falls back to Alipay. Any other config is handed to
            // onConfigLoaded, just like the hard-card result.
            if (config.goodsType == 1 && goods != null) {
                purchaseListener(goods.id, 2)
            } else {
                onConfigLoaded?.invoke(config)
            }
        }
        
        // 设置关闭按钮点击事件
        popup.setOnCloseClickListener {
            popup.dismiss()
            currentRetentionPopup = null
            // Close precedence: the template-detail callback gets the config when both the flag
            // and the callback are present. Otherwise necessarily == 1 returns the config as a
            // hard card, and any other value, such as 0, returns null so the flow continues.
            if (isFromTemplateDetail && onRetentionDialogClosed != null) {
                onRetentionDialogClosed.invoke(config)
            } else if (config.necessarily == 1) {
                onConfigLoaded?.invoke(config)
            } else {
                onConfigLoaded?.invoke(null)
            }
        }
        
        // 显示弹窗
        popup.show(rootView)
    }

    /**
     * 显示留存弹窗
     * @param context 上下文
     * @param config 配置信息
     * @param onClosed 挽留弹窗关闭回调
     * @param onPurchaseRequest 直接购买回调（用于决定留存弹窗上的直接购买按钮行为）
     */
    fun showRetentionPopup(
        context: Context,
        config: SzkjGoodsPayPopRespVO,
        onClosed: (() -> Unit)? = null,
        onPurchaseRequest: ((goodsId: Long, iosId: Int) -> Unit)? = null
    ) {
        // Every onConfigLoaded result, whether a config or null, becomes a single onClosed call.
        // The one exception is a goodsType 1 confirm, which goes to the purchase handler and never
        // calls onClosed.
        showRetentionDialog(
            context, 
            config, 
            onConfigLoaded = { _ ->
                onClosed?.invoke()
            },
            isFromTemplateDetail = false,
            onRetentionDialogClosed = null,
            onPurchaseRequest = onPurchaseRequest
        )
    }

    /**
     * 直接让用户支付
     * @param context 上下文
     * @param goodsId 商品ID
     * @param iosId 支付方式
     */
    internal fun payDirectly(context: Context, goodsId: Long, iosId: Int) {
        // Any exception thrown while choosing the payment method or creating the order is logged
        // and swallowed; the caller gets no result either way.
        try {
            // Without an Activity context nothing happens and no toast is shown.
            val activity = context as? Activity ?: return
            val repository = PublicRepository()

            // 检查微信安装状态
            val isWXInstalled = WechatPayUtil.isWXAppInstalled(context)
            // 检查支付宝安装状态
            val isAlipayInstalled = AlipayUtil.isAlipayInstalled(context)

            LogUtils.d(TAG, "微信安装: $isWXInstalled, 支付宝安装: $isAlipayInstalled")

            // 根据iosId确定支付方式：0=微信，1=支付宝，2=根据安装状态智能选择；payType 0=微信，1=支付宝
            val payType: Int
            // payType is assigned once in each branch, and finalPayType holds the same value. For
            // example, iosId 2 with WeChat missing and Alipay installed gives 1. iosId 5 is
            // treated as WeChat-only and aborts if WeChat is absent.
            val finalPayType = when (iosId) {
                0 -> {
                    if (isWXInstalled) {
                        payType = 0
                        payType
                    } else {
                        // Each failing branch shows a toast and returns from payDirectly before
                        // any order is created.
                        LogUtils.e(TAG, "微信未安装，无法支付")
                        ToastUtil.show(context, "未检测到微信客户端，请先安装微信")
                        return
                    }
                }
                1 -> {
                    if (isAlipayInstalled) {
                        payType = 1
                        payType
                    } else {
                        LogUtils.e(TAG, "支付宝未安装，无法支付")
                        ToastUtil.show(context, "未检测到支付宝客户端，请先安装支付宝")
                        return
                    }
                }
                2 -> {
                    if (isWXInstalled) {
                        payType = 0
                        LogUtils.d(TAG, "微信已安装，使用微信支付")
                        payType
                    } else if (isAlipayInstalled) {
                        payType = 1
                        LogUtils.d(TAG, "微信未安装，支付宝已安装，使用支付宝支付")
                        payType
                    } else {
                        LogUtils.e(TAG, "微信和支付宝都未安装，无法支付")
                        ToastUtil.show(context, "未检测到微信或支付宝客户端，请先安装其中一个")
                        return
                    }
                }
                else -> {
                    LogUtils.w(TAG, "未知的iosId: $iosId，默认使用微信")
                    payType = if (isWXInstalled) {
                        0
                    } else {
                        LogUtils.e(TAG, "微信未安装，无法支付")
                        ToastUtil.show(context, "未检测到微信客户端，请先安装微信")
                        return
                    }
                    payType
                }
            }

            LogUtils.d(TAG, "payDirectly start, goodsId=$goodsId, iosId=$iosId, payType=$payType")
            // The order is created with the chosen payType, and the order listener gets that same
            // value and the activity so it can continue the payment.
            repository.createOrder(
                payType,
                goodsId,
                PayDirectlyOrderListener(finalPayType, activity)
            )
        } catch (e: Exception) {
            LogUtils.e(TAG, "payDirectly 异常: ${e.message}")
        }
    }

    /**
     * 处理会员界面中激励视频完成后的下一步：
     * 1）记录免费制作权限与今日激励次数
     * 2）清理待处理的上下文并关闭会员界面
     */
    fun proceedAfterRewardInMembership(context: Context) {
        LogUtils.d(TAG, "激励视频完成且关闭，直接进入制作流程（非审核）")
        // A non-Activity context returns early, before the preferences are updated and the pending
        // state is cleared.
        val activity = context as? Activity ?: return
        try {
            // 标记已解锁免费制作权限
            SharedPreferencesManager.getInstance().saveBoolean("free_creation_allowed", true)
            // 关闭“看广告免费制作”提示按钮展示
            SharedPreferencesManager.getInstance().saveBoolean("ad_free_offer_active", false)
            // 今日完成激励统计 +1（缓存）
            val sp = SharedPreferencesManager.getInstance()
            // The day key uses the default locale. If the stored day differs, the counter is reset
            // before the increment: stored yesterday with count 3 gives today's count 1, and a
            // second reward on the same day gives 2.
            val today = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
            val lastDate = sp.getString("ad_free_rewarded_date", "")
            if (lastDate != today) {
                sp.saveString("ad_free_rewarded_date", today)
                sp.saveInt("ad_free_rewarded_count", 0)
            }
            // If any preference call throws, the rest of the counting is skipped, but the cleanup
            // and finish below still run.
            val cur = sp.getInt("ad_free_rewarded_count", 0)
            val nxt = cur + 1
            sp.saveInt("ad_free_rewarded_count", nxt)
            LogUtils.d(TAG, "本日激励观看次数: $nxt")
        } catch (e: Exception) {
            // ignore
        }

        // 清理所有待处理状态
        val callback = pendingMembershipCloseCallback
        pendingMembershipCloseConfig = null
        pendingMembershipCloseCallback = null
        pendingIsFromTemplateDetail = false
        pendingRetentionDialogClosedCallback = null
        hasPendingDialog = false

        // 关闭会员Activity
        activity.finish()
        callback?.invoke(null)
    }

    /**
     * 检查是否有待处理的弹窗
     * @return 是否有待处理的弹窗
     */
    fun hasPendingDialog(): Boolean {
        // Lets a resuming activity ask whether it should call
        // checkPendingDialogAfterMembershipClosed.
        return hasPendingDialog
    }
    
    /**
     * 设置会员界面关闭监听器
     * 这个方法用于标记需要后续处理
     */
    internal fun setupMembershipCloseListener(
        context: Context,
        config: SzkjGoodsPayPopRespVO,
        onConfigLoaded: ((SzkjGoodsPayPopRespVO?) -> Unit)?,
        isFromTemplateDetail: Boolean = false,
        onRetentionDialogClosed: ((SzkjGoodsPayPopRespVO?) -> Unit)? = null
    ) {
        // Only records state and shows nothing. It overwrites any earlier pending config and
        // callbacks without invoking them.
        LogUtils.d(TAG, "setupMembershipCloseListener 被调用，保存配置等待会员界面关闭")
        
        pendingMembershipCloseConfig = config
        pendingMembershipCloseCallback = onConfigLoaded
        pendingIsFromTemplateDetail = isFromTemplateDetail
        pendingRetentionDialogClosedCallback = onRetentionDialogClosed
        hasPendingDialog = true
        
        LogUtils.d(TAG, "已保存会员界面关闭后的回调配置，hasPendingDialog=true")
    }
    
    /**
     * 检查待处理的弹窗（在Activity恢复时调用）
     */
    fun checkPendingDialogAfterMembershipClosed(context: Context) {
        LogUtils.d(TAG, "检查待处理的弹窗（Activity恢复后）")
        LogUtils.d(TAG, "hasPendingDialog: $hasPendingDialog")
        
        // Returns early when the flag is false, even if a config is still stored.
        if (!hasPendingDialog) {
            LogUtils.d(TAG, "没有待处理的弹窗标志，跳过检查")
            return
        }
        
        val config = pendingMembershipCloseConfig
        val callback = pendingMembershipCloseCallback
        val isFromTemplateDetail = pendingIsFromTemplateDetail
        val retentionClosedCallback = pendingRetentionDialogClosedCallback
        
        // Both the config and the callback must be non-null. The wakeup path stores a no-op
        // callback so this check passes.
        if (config != null && callback != null) {
            LogUtils.d(TAG, "检测到待处理的配置，开始检查挽留弹窗和激励视频弹窗")
            // 清理待处理的配置，避免重复处理
            pendingMembershipCloseConfig = null
            pendingMembershipCloseCallback = null
            pendingIsFromTemplateDetail = false
            pendingRetentionDialogClosedCallback = null
            hasPendingDialog = false
            
            // 检查context是否仍然有效（Activity可能已经被销毁）
            val activity = context as? Activity
            // With no usable activity, the saved callback gets null even when necessarily == 1.
            // checkAndShowRetentionDialog instead returns the config in that case.
            if (activity == null || activity.isFinishing || activity.isDestroyed) {
                LogUtils.e(TAG, "Activity无效或已销毁，无法显示弹窗，直接调用回调")
                callback.invoke(null)
                return
            }
            
            checkAndShowRetentionDialog(
                activity,
                config,
                onConfigLoaded = callback,
                isFromTemplateDetail = isFromTemplateDetail,
                onRetentionDialogClosed = retentionClosedCallback
            )
        } else {
            LogUtils.d(TAG, "没有待处理的配置，清除标志")
            // Only the flag is cleared; a lone config or callback stays stored until another path
            // resets it.
            hasPendingDialog = false
        }
    }
    
    /**
     * 会员界面已关闭的回调（从MembershipActivity调用）
     */
    fun onMembershipActivityClosed(context: Context) {
        LogUtils.d(TAG, "会员界面已关闭，开始检查挽留弹窗和激励视频弹窗")
        try {
            // 若已展示过“看广告免费制作”提示，则直接跳过本次触达，
            // 不显示挽留弹窗，也不触发制作流程回调。
            val sp = SharedPreferencesManager.getInstance()
            // When the ad-free-creation offer was shown, the flag is consumed and all pending
            // state is dropped without calling the saved callback. pendingWakeupCloseCallback is
            // neither called nor cleared on this return.
            if (sp.getBoolean("ad_free_offer_active", false)) {
                LogUtils.d(TAG, "检测到已展示看广告免费制作按钮，关闭会员页后不继续制作流程且不显示挽留弹窗")
                sp.saveBoolean("ad_free_offer_active", false)
                // 清理待处理状态以避免重复
                pendingMembershipCloseConfig = null
                pendingMembershipCloseCallback = null
                pendingIsFromTemplateDetail = false
                pendingRetentionDialogClosedCallback = null
                hasPendingDialog = false
                return
            }
        } catch (e: Exception) {
            // 忽略异常，不影响后续逻辑
        }
        
        // 检查context是否仍然有效
        val activity = context as? Activity
        // For an unusable activity, the state is cleared first and the saved callback then gets
        // null, so it cannot run twice. This return also skips the wakeup callback.
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            LogUtils.e(TAG, "Activity无效或已销毁，无法显示弹窗，直接调用回调")
            // 直接调用回调，不显示弹窗
            val callback = pendingMembershipCloseCallback
            pendingMembershipCloseConfig = null
            pendingMembershipCloseCallback = null
            pendingIsFromTemplateDetail = false
            pendingRetentionDialogClosedCallback = null
            hasPendingDialog = false
            callback?.invoke(null)
            return
        }
        
        // 检查是否有待处理的配置（内存变量）
        val config = pendingMembershipCloseConfig
        val callback = pendingMembershipCloseCallback
        
        // When a config is present, the config and callback stay stored and only the flag is set,
        // so checkPendingDialogAfterMembershipClosed does the retention or hard-card handling on
        // resume.
        if (config != null) {
            LogUtils.d(TAG, "检测到待处理的配置，保留配置等待 CreationProgressActivity 恢复后处理")
            LogUtils.d(TAG, "配置信息 - retentionId: ${config.retentionId}, retentionUrl: ${config.retentionUrl}")
            LogUtils.d(TAG, "配置信息 - necessarily: ${config.necessarily}")
            LogUtils.d(TAG, "当前Activity: ${activity.javaClass.simpleName}, isFinishing: ${activity.isFinishing}, isDestroyed: ${activity.isDestroyed}")
            // 设置标志，等待 CreationProgressActivity 恢复后再处理
            hasPendingDialog = true
            LogUtils.d(TAG, "已设置 hasPendingDialog=true，等待 CreationProgressActivity 恢复后处理")
        } else {
            LogUtils.d(TAG, "没有待处理的配置，清除标志")
            hasPendingDialog = false
            // 调用回调
            callback?.invoke(null)
        }

        // 触发由 navigateToMembershipDirectlyWithCallback 注册的会员页关闭回调
        val wakeupCallback = pendingWakeupCloseCallback
        pendingWakeupCloseCallback = null
        if (wakeupCallback != null) {
            LogUtils.d(TAG, "R5.5 v24 wakeup MembershipActivity 关闭, 触发 pendingWakeupCloseCallback")
            wakeupCallback.invoke()
        }
    }
    
    /**
     * 取消所有待处理的任务
     */
    fun cancelPendingTasks() {
        LogUtils.d(TAG, "开始取消所有待处理的任务")
        
        // 取消当前持有的Runnable
        pendingRunnable?.let {
            // Removes only the stored runnable here; the removeCallbacksAndMessages call further
            // down clears everything else on this handler.
            handler.removeCallbacks(it)
            LogUtils.d(TAG, "取消当前待处理的任务")
        }
        pendingRunnable = null
        
        // 清空待处理的配置和回调（使用内存变量）
        pendingMembershipCloseConfig = null
        pendingMembershipCloseCallback = null
        pendingIsFromTemplateDetail = false
        pendingRetentionDialogClosedCallback = null
        hasPendingDialog = false
        LogUtils.d(TAG, "已清除保存的会员界面关闭后的配置，hasPendingDialog=false")
        
        // 关闭可能正在显示的留存弹窗
        currentRetentionPopup?.let { popup ->
            LogUtils.d(TAG, "检测到已显示的挽留弹窗，执行关闭")
            try {
                // A dismiss failure is logged, and the reference is cleared in either case.
                popup.dismiss()
                LogUtils.d(TAG, "已关闭挽留弹窗")
            } catch (e: Exception) {
                LogUtils.e(TAG, "关闭挽留弹窗异常: ${e.message}")
            }
        }
        currentRetentionPopup = null
        
        // 清理所有Handler回调和消息
        handler.removeCallbacksAndMessages(null)
        LogUtils.d(TAG, "清理所有Handler回调和消息")
        
        LogUtils.d(TAG, "所有待处理任务已取消，挽留弹窗已关闭")
    }

    /**
     * 检查并显示留存弹窗（如果配置中有）
     * @param isFromTemplateDetail 是否来自模版详情页
     * @param onRetentionDialogClosed 留存弹窗关闭后的回调
     */
    private fun checkAndShowRetentionDialog(
        context: Context,
        config: SzkjGoodsPayPopRespVO,
        onConfigLoaded: ((SzkjGoodsPayPopRespVO?) -> Unit)?,
        isFromTemplateDetail: Boolean = false,
        onRetentionDialogClosed: ((SzkjGoodsPayPopRespVO?) -> Unit)? = null
    ) {
        LogUtils.d(TAG, "检查是否需要显示挽留弹窗")
        LogUtils.d(TAG, "配置信息 - retentionId: ${config.retentionId}, retentionUrl: ${config.retentionUrl}")
        LogUtils.d(TAG, "配置信息 - necessarily: ${config.necessarily}, isFromTemplateDetail: $isFromTemplateDetail")
        
        // 检查context是否仍然有效（Activity可能已经被销毁）
        val activity = context as? Activity
        // With no live activity, the hard-card rule is applied directly: necessarily == 1 returns
        // the config, and anything else returns null.
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            LogUtils.e(TAG, "Activity无效或已销毁，无法显示弹窗，直接调用回调")
            // 直接处理硬卡判断，不显示弹窗
            if (config.necessarily == 1) {
                onConfigLoaded?.invoke(config)
            } else {
                onConfigLoaded?.invoke(null)
            }
            return
        }
        
        // 检查是否有retentionId和retentionUrl
        if (config.retentionId.toInt() != 0 && !config.retentionUrl.isNullOrEmpty()) {
            LogUtils.d(TAG, "需要显示挽留弹窗，retentionId: ${config.retentionId}, retentionUrl: ${config.retentionUrl}")
            showRetentionDialog(context, config, onConfigLoaded, isFromTemplateDetail, onRetentionDialogClosed)
        } else {
            // onRetentionDialogClosed is not forwarded on this path, so the hard-card result
            // always goes through onConfigLoaded.
            LogUtils.d(TAG, "无需显示挽留弹窗，先检查激励视频弹窗，再判断硬卡")
            // 没有挽留弹窗，判断是否是硬卡
            checkHardCardAndContinue(config, onConfigLoaded)
        }
    }
    
    /**
     * 判断配置是否是硬卡，如果是硬卡则返回详情，否则继续制作流程
     * 注意：此方法仅在没有挽留弹窗时才会被调用
     */
    private fun checkHardCardAndContinue(
        config: SzkjGoodsPayPopRespVO,
        onConfigLoaded: ((SzkjGoodsPayPopRespVO?) -> Unit)?,
        onRetentionDialogClosed: ((SzkjGoodsPayPopRespVO?) -> Unit)? = null
    ) {
        LogUtils.d(TAG, "判断硬卡情况")
        
        // 如果有挽留弹窗关闭后的回调，优先使用它
        if (onRetentionDialogClosed != null) {
            LogUtils.d(TAG, "使用 onRetentionDialogClosed 回调处理硬卡判断")
            onRetentionDialogClosed(config)
            return
        }
        
        // Only the value 1 counts as a hard card; 0, 2 or any other value continues with null.
        if (config.necessarily == 1) {
            // 硬卡，返回详情，由外部处理显示详情界面
            LogUtils.d(TAG, "硬卡模式，返回详情界面")
            onConfigLoaded?.invoke(config)
        } else {
            // 非硬卡，执行制作流程
            LogUtils.d(TAG, "非硬卡模式，继续制作流程")
            onConfigLoaded?.invoke(null)
        }
    }
    
    /**
     * 从MembershipActivity调用的检查方法
     */
    fun checkAndShowRetentionDialogFromMembership(
        context: Context,
        config: SzkjGoodsPayPopRespVO,
        onConfigLoaded: ((SzkjGoodsPayPopRespVO?) -> Unit)? = null
    ) {
        LogUtils.d(TAG, "从MembershipActivity调用检查挽留弹窗")
        // Always uses the non-template-detail rules, with no retention-closed callback, so the
        // close button follows the necessarily rule.
        checkAndShowRetentionDialog(context, config, onConfigLoaded, false, null)
    }

    /**
     * 跳转到会员购买界面
     */
    internal fun navigateToMembership(context: Context, config: SzkjGoodsPayPopRespVO) {
        LogUtils.d(TAG, "跳转到会员购买界面，配置: ${config.name}")
        LogUtils.d(TAG, "配置详情 - goodsType: ${config.goodsType}, goodsIds: ${config.goodsIds}")
        LogUtils.d(TAG, "配置详情 - closeType: ${config.closeType}, subscribe: ${config.subscribe}")
        LogUtils.d(TAG, "配置详情 - list数量: ${config.list?.size ?: 0}")
        config.list?.forEachIndexed { index, goods ->
            LogUtils.d(TAG, "配置商品$index: ID=${goods.id}, 名称=${goods.name}, 价格=${goods.price}")
        }

        // 记录支付页展示埋点
        // 根据配置类型确定埋点ID
        val pointId = when (config.type) {
            TYPE_WAKEUP -> "paypage_wakeup"
            TYPE_BEFORE -> "paypage_before"
            TYPE_AFTER -> "paypage_after"
            TYPE_RESULTCOVER -> "paypage_resultcover"
            TYPE_RESULTSAVE -> "paypage_resultsave"
            TYPE_ME -> "paypage_me"
            else -> "paypage_before"
        }
        
        // For example, goodsType 3 gives "rank", and 0 or 7 falls back to "single".
        val goodsTypeForStat = when (config.goodsType) {
            1 -> "single"
            2 -> "column"
            3 -> "rank"
            4 -> "pop_single"
            else -> "single"
        }
        
        // 获取公共参数
        val templateId = context.let { ctx ->
            (ctx as? Activity)?.intent?.getStringExtra("template_id")
        } ?: ""
        val collectId = context.let { ctx ->
            (ctx as? Activity)?.intent?.getStringExtra("collect_id")
        } ?: ""
        // Same precedence as in showRetentionDialog: the config's first goods id, then the intent
        // extra, then "".
        val goodsIdValue = config.list?.firstOrNull()?.id?.toString() 
            ?: context.let { ctx -> (ctx as? Activity)?.intent?.getStringExtra("goods_id") } 
            ?: ""
        // getLongExtra returns -1 when the extra is absent; a non-Activity context also gives -1,
        // and -1 is never forwarded below.
        val templatePoints = context.let { ctx ->
            (ctx as? Activity)?.intent?.getLongExtra("template_points", -1L)
        } ?: -1L
        
        // 记录到友盟 - 使用公共参数集合
        UmengEventTracker.trackPayPage(
            context, 
            pointId, 
            goodsTypeForStat,
            templateId.takeIf { it.isNotEmpty() },
            collectId.takeIf { it.isNotEmpty() },
            goodsIdValue.takeIf { it.isNotEmpty() }
        )

        // The numeric close and subscribe settings are widened to Long, a null goodsIds becomes
        // "", and a null subscribe label defaults to "继续". Public parameters are added only when
        // non-empty or non-negative.
        val intent = Intent(context, MembershipActivity::class.java).apply {
            putExtra("pay_pop_config", config)
            putExtra("goods_type", config.goodsType)
            putExtra("goods_ids", config.goodsIds ?: "")
            putExtra("close_type", config.closeType.toLong())
            putExtra("close_diaphaneity", config.closeDiaphaneity.toLong())
            putExtra("close_time", config.closeTime.toLong())
            putExtra("subscribe_text", config.subscribe ?: "继续")
            putExtra("subscribe_diaphaneity", config.subscribeDiaphaneity.toLong())
            putExtra("trigger_type", config.type)  // 传递触发类型
            
            // 传递公共参数到 MembershipActivity
            if (templateId.isNotEmpty()) {
                putExtra("template_id", templateId)
            }
            if (collectId.isNotEmpty()) {
                putExtra("collect_id", collectId)
            }
            if (goodsIdValue.isNotEmpty()) {
                putExtra("goods_id", goodsIdValue)
            }
            if (templatePoints >= 0) {
                putExtra("template_points", templatePoints)
            }
        }
        // 添加日志，方便追踪传递的参数
        LogUtils.d(TAG, "传递的goods_type: ${config.goodsType}")
        LogUtils.d(TAG, "传递的pay_pop_config: ${config.name}")
        LogUtils.d(TAG, "传递的goods_ids: ${config.goodsIds}")
        context.startActivity(intent)
    }
    
    /**
     * 检查是否需要显示付费弹窗
     * @param context 上下文
     * @param triggerType 触发类型
     * @param onShouldShow 回调，参数为是否需要显示以及配置信息
     */
    fun checkShouldShowPayPop(
        context: Context,
        triggerType: String,
        onShouldShow: (Boolean, SzkjGoodsPayPopRespVO?) -> Unit
    ) {
        LogUtils.d(TAG, "检查是否需要显示付费弹窗，类型: $triggerType")
        // Unlike triggerPayPop, this skips the membership and free-version checks and leaves
        // pending state alone; the listener decides and reports through onShouldShow.
        val repository = PublicRepository()
        repository.getPayPopList(
            CheckShouldShowPayPopListener(triggerType, onShouldShow)
        )
    }
    
    /**
     * 直接跳转会员购买界面（不等待API返回）
     * @param context 上下文
     * @param triggerType 触发类型
     * @param config 可选的配置信息，传入时一并传递给会员界面
     */
    fun navigateToMembershipDirectly(context: Context, triggerType: String, config: SzkjGoodsPayPopRespVO? = null) {
        LogUtils.d(TAG, "直接跳转到会员购买界面，类型: $triggerType, config=${config?.name}")

        // 免费版本禁止进入会员购买界面
        if (Const.isFree) {
            // Returns without starting the page and without any callback, so
            // navigateToMembershipDirectlyWithCallback checks the free flag itself.
            LogUtils.d(TAG, "免费版本，会员购买功能已禁用")
            return
        }
        
        // 记录支付页展示埋点
        // 根据触发类型确定埋点ID
        val pointId = when (triggerType) {
            TYPE_WAKEUP -> "paypage_wakeup"
            TYPE_BEFORE -> "paypage_before"
            TYPE_AFTER -> "paypage_after"
            TYPE_RESULTCOVER -> "paypage_resultcover"
            TYPE_RESULTSAVE -> "paypage_resultsave"
            TYPE_ME -> "paypage_me"
            else -> "paypage_before"
        }
        
        // With no config, the goods type for the statistics is sent as null.
        val goodsTypeForStat = config?.let { cfg ->
            when (cfg.goodsType) {
                1 -> "single"
                2 -> "column"
                3 -> "rank"
                4 -> "pop_single"
                else -> "single"
            }
        }
        
        // 获取公共参数
        val templateId = context.let { ctx ->
            (ctx as? Activity)?.intent?.getStringExtra("template_id")
        } ?: ""
        val collectId = context.let { ctx ->
            (ctx as? Activity)?.intent?.getStringExtra("collect_id")
        } ?: ""
        // Here the goods id comes only from the intent, because the config may be absent.
        val goodsIdValue = context.let { ctx ->
            (ctx as? Activity)?.intent?.getStringExtra("goods_id")
        } ?: ""
        val templatePoints = context.let { ctx ->
            (ctx as? Activity)?.intent?.getLongExtra("template_points", -1L)
        } ?: -1L
        
        // 记录到友盟 - 使用公共参数集合
        UmengEventTracker.trackPayPage(
            context, 
            pointId, 
            goodsTypeForStat,
            templateId.takeIf { it.isNotEmpty() },
            collectId.takeIf { it.isNotEmpty() },
            goodsIdValue.takeIf { it.isNotEmpty() }
        )

        // 唤醒触发且传入配置时，预先保存配置并标记待处理，等待会员界面关闭后处理
        if (triggerType == TYPE_WAKEUP && config != null) {
            // Only a wakeup trigger with a config saves state, and it overwrites any earlier
            // pending values. The no-op callback means the later retention or hard-card outcome is
            // not reported to anyone.
            pendingMembershipCloseConfig = config
            pendingMembershipCloseCallback = { }
            hasPendingDialog = true
            LogUtils.d(TAG, "R5.6 阶段 5 wakeup pendingMembershipCloseConfig 已存, hasPendingDialog=true")
        }

        val intent = Intent(context, MembershipActivity::class.java).apply {
            // trigger_type is always sent; the config extras below are added only when a config is
            // given.
            putExtra("trigger_type", triggerType)
            if (config != null) {
                // 传递完整的config配置，包括goodsIds
                putExtra("pay_pop_config", config)
                putExtra("goods_type", config.goodsType)
                putExtra("goods_ids", config.goodsIds ?: "")
                putExtra("close_type", config.closeType.toLong())
                putExtra("close_diaphaneity", config.closeDiaphaneity.toLong())
                putExtra("close_time", config.closeTime.toLong())
                putExtra("subscribe_text", config.subscribe ?: "继续")
                putExtra("subscribe_diaphaneity", config.subscribeDiaphaneity.toLong())
                LogUtils.d(TAG, "R5.6 阶段 5 传递 goods_type=${config.goodsType}, goods_ids=${config.goodsIds}, retentionUrl=${config.retentionUrl}")
            }
            
            // 传递公共参数到 MembershipActivity
            if (templateId.isNotEmpty()) {
                putExtra("template_id", templateId)
            }
            if (collectId.isNotEmpty()) {
                putExtra("collect_id", collectId)
            }
            if (goodsIdValue.isNotEmpty()) {
                putExtra("goods_id", goodsIdValue)
            }
            if (templatePoints >= 0) {
                putExtra("template_points", templatePoints)
            }
        }
        context.startActivity(intent)
    }
    
    /**
     * 直接跳转会员购买界面（带回调）
     * @param context 上下文
     * @param triggerType 触发类型
     * @param onClosed 关闭会员页面后的回调
     * @param config 可选的配置信息，传入时一并传递给会员界面
     */
    fun navigateToMembershipDirectlyWithCallback(
        context: Context,
        triggerType: String,
        onClosed: () -> Unit,
        config: SzkjGoodsPayPopRespVO? = null
    ) {
        LogUtils.d(TAG, "R5.6 阶段 5 navigateToMembershipDirectlyWithCallback: triggerType=$triggerType, config=${config?.name}")

        // 免费版本不会打开会员界面，必须立即回调，否则调用方一直等待
        if (Const.isFree) {
            LogUtils.d(TAG, "R5.6 phase 6 审核模式, 跳过付费页, 立即 fire onClosed 让 caller 继续 (避免卡死)")
            onClosed()
            return
        }

        // Registered before navigating, replacing any earlier callback. If navigation returns
        // early, the callback stays stored until the next onMembershipActivityClosed.
        pendingWakeupCloseCallback = onClosed
        navigateToMembershipDirectly(context, triggerType, config)
    }
    
    /**
     * 触发结果上盖弹窗
     * @param context 上下文
     * @param onConfigLoaded 配置加载完成回调
     */
    fun triggerResultCoverPopup(
        context: Context,
        onConfigLoaded: ((SzkjGoodsPayPopRespVO?) -> Unit)? = null
    ) {
        LogUtils.d(TAG, "=== 触发结果上盖弹窗 ===")

        // 免费版本跳过结果页上盖弹窗
        if (Const.isFree) {
            LogUtils.d(TAG, "免费版本，结果上盖弹窗功能已禁用")
            onConfigLoaded?.invoke(null)
            return
        }
        
        // 检查缓存状态
        val cachedData = PayPopManager.getInstance().payPopData
        LogUtils.d(TAG, "缓存状态检查 - 是否有缓存数据: ${cachedData != null}")
        
        if (cachedData != null) {
            val cachedConfigs = cachedData.list
            LogUtils.d(TAG, "缓存数据中的配置数量: ${cachedConfigs?.size ?: 0}")
            cachedConfigs?.forEach { config ->
                LogUtils.d(TAG, "缓存中的配置: ${config.name}, 类型: ${config.type}")
            }
        }
        
        // 清除缓存，确保获取最新数据
        LogUtils.d(TAG, "清除PayPopManager缓存，确保获取最新数据")
        // Clearing the cache makes later readers of PayPopManager use the fresh list rather than
        // the old one.
        PayPopManager.getInstance().clearPayPopData()
        
        val repository = PublicRepository()
        LogUtils.d(TAG, "开始请求 payPopList 接口")
        
        // Unlike triggerPayPop, no membership check or cancelPendingTasks happens first; the
        // listener receives onConfigLoaded and decides what to show.
        repository.getPayPopList(
            TriggerResultCoverPopupListener(onConfigLoaded)
        )
    }
}
