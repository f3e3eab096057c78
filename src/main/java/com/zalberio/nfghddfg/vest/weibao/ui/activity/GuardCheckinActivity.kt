/*
 * Hosts the check-in screen and decides which of two fragments fills fragmentContainer.
 * GuardCheckinFragment is shown for wasvip 0 or any unrecognized value, and GuardCheckinH5Fragment
 * for wasvip 1 or whenever PayPopManager reports viewType 0. The wasvip value comes from
 * UserInfoManager's cached user info, or from refreshUserInfo when the cache has none. Each of the
 * four places that swap fragments also updates currentFragment, lastWasVip and
 * isFragmentInitialized together. onResume re-checks viewType and wasvip so the shown fragment
 * follows changes made while the screen was away. After payment, onPaymentSuccess refreshes the
 * user info after a delay, then either switches to the H5 fragment or hides the current fragment's
 * mask.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.view.LayoutInflater
import androidx.fragment.app.Fragment
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.databinding.ActivityGuardCheckinBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.base.BaseFragment
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager

/**
 * 守护打卡Activity
 * 负责wasvip状态判断和Fragment切换
 */
class GuardCheckinActivity : BaseActivity<ActivityGuardCheckinBinding>() {
    
    companion object {
        private const val TAG = "GuardCheckinActivity"
    }
    
    /**
     * The fragment most recently committed by this activity. After commitAllowingStateLoss it may
     * not be attached yet. It is null until the first swap, and while it is null onPaymentSuccess
     * neither switches nor hides anything.
     */
    private var currentFragment: Fragment? = null
    /**
     * Set to true by every swap and never reset. Until then showFragmentByWasVip never skips, and
     * onResume in normal mode does no wasvip check, so it cannot race the first refresh started
     * from initView.
     */
    private var isFragmentInitialized = false
    /**
     * Holds the wasvip that the shown fragment stands for, not always the raw value. Review mode
     * and the H5 switch methods store 1, and switchToNativeFragment stores 0. For example, wasvip
     * 0 in review mode records 1.
     */
    private var lastWasVip: Int? = null // 记录上次的wasvip值，用于判断是否需要重新创建Fragment
    
    override fun getViewBinding(inflater: LayoutInflater): ActivityGuardCheckinBinding {
        return ActivityGuardCheckinBinding.inflate(inflater)
    }
    
    /**
     * Sets up the back button, then picks the first fragment. When the cache is empty, no fragment
     * appears until refreshUserInfo calls back.
     */
    override fun initView() {
        LogUtils.d(TAG, "初始化守护打卡Activity")
        setupBackButton()
        
        // 直接根据wasvip显示Fragment
        checkWasVipAndShowFragment()
    }
    
    /**
     * 设置返回按钮
     */
    private fun setupBackButton() {
        // btnBack is treated as possibly null. When it is null, only a warning is logged and no
        // click listener is set.
        binding.btnBack?.let { btnBack ->
            btnBack.isClickable = true
            btnBack.isFocusable = true
            btnBack.setOnClickListener {
                LogUtils.d(TAG, "点击返回按钮，关闭Activity")
                finish()
            }
            LogUtils.d(TAG, "返回按钮点击事件已设置")
        } ?: LogUtils.w(TAG, "返回按钮为null")
    }
    
    /**
     * 检查wasvip并显示对应的Fragment
     */
    private fun checkWasVipAndShowFragment() {
        val userInfoManager = UserInfoManager.getInstance()
        
        // 1. 检查缓存的wasvip
        val cachedUserInfo = userInfoManager.cachedUserInfo
        // This is null when there is no cached user info or the cached object has no wasvip. Both
        // cases go to the network refresh.
        val wasvip = cachedUserInfo?.wasvip
        
        if (wasvip != null) {
            LogUtils.d(TAG, "使用缓存的wasvip值: $wasvip")
            showFragmentByWasVip(wasvip)
        } else {
            // 没有缓存，调用接口获取
            LogUtils.d(TAG, "没有缓存的wasvip值，刷新用户信息")
            // Both callbacks switch to the UI thread with runOnUiThread before touching fragments,
            // because fragment transactions must run on the main thread.
            userInfoManager.refreshUserInfo(object : UserInfoManager.UserInfoCallback {
                override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
                    // A response without wasvip is treated as 0, so the native fragment is shown.
                    val newWasvip = userInfo.wasvip ?: 0
                    LogUtils.d(TAG, "获取到wasvip值: $newWasvip")
                    runOnUiThread {
                        showFragmentByWasVip(newWasvip)
                    }
                }
                
                override fun onError(code: Int, errorMsg: String) {
                    LogUtils.e(TAG, "获取用户信息失败: code=$code, errorMsg=$errorMsg")
                    runOnUiThread {
                        // 如果获取失败，默认显示原生界面（wasvip=0）
                        LogUtils.d(TAG, "获取用户信息失败，默认显示原生Fragment")
                        // On failure the screen still gets a fragment; without this the container
                        // would stay empty.
                        showFragmentByWasVip(0)
                    }
                }
            })
        }
    }
    
    /**
     * 根据wasvip显示对应的Fragment
     * 当wasvip = 1时，显示H5 Fragment（打卡详情 H5）
     * 当wasvip = 0或其他值时，显示原生Fragment
     * 优化：如果wasvip值未变化且Fragment已存在，则不重复切换
     * 
     * @param wasvip 用户的wasvip状态
     */
    private fun showFragmentByWasVip(wasvip: Int) {
        // 检查是否在审核模式
        val payPopData = com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager.getInstance().getPayPopData()
        // Missing PayPopManager data defaults viewType to 1, which is normal mode. Only an
        // explicit viewType of 0 turns on isReviewMode.
        val viewType = payPopData?.viewType ?: 1
        val isReviewMode = viewType == 0
        
        // 如果wasvip值未变化且Fragment已存在，且不是审核模式，则不重复切换
        if (isFragmentInitialized && lastWasVip == wasvip && !isReviewMode) {
            LogUtils.d(TAG, "wasvip值未变化($wasvip)，Fragment已存在，跳过创建")
            return
        }
        
        LogUtils.d(TAG, "根据wasvip=${wasvip}显示Fragment，审核模式: $isReviewMode")
        
        // Review mode overrides wasvip entirely, so wasvip 0 still gets the H5 fragment.
        val fragment: BaseFragment<*> = if (isReviewMode) {
            // 审核模式：直接显示H5界面，跳过付费页面
            LogUtils.d(TAG, "审核模式，直接显示GuardCheckinH5Fragment（H5界面），跳过付费页面")
            com.zalberio.nfghddfg.vest.weibao.ui.fragment.GuardCheckinH5Fragment()
        } else {
            // 正常模式：根据wasvip显示对应界面
            when (wasvip) {
                // Only 1 selects H5 here. 0 and any other value, such as 2, get the native
                // fragment, and lastWasVip then keeps the raw value 2.
                0 -> {
                    // 显示原生Fragment
                    LogUtils.d(TAG, "显示GuardCheckinFragment（原生界面）")
                    com.zalberio.nfghddfg.vest.weibao.ui.fragment.GuardCheckinFragment()
                }
                1 -> {
                    // 显示H5 Fragment（打卡详情 H5）
                    LogUtils.d(TAG, "显示GuardCheckinH5Fragment（H5界面）")
                    com.zalberio.nfghddfg.vest.weibao.ui.fragment.GuardCheckinH5Fragment()
                }
                else -> {
                    // 未知值，默认显示原生界面
                    LogUtils.w(TAG, "未知的wasvip值: $wasvip，默认显示原生Fragment")
                    com.zalberio.nfghddfg.vest.weibao.ui.fragment.GuardCheckinFragment()
                }
            }
        }
        
        // 替换Fragment
        val transaction = supportFragmentManager.beginTransaction()
        currentFragment?.let {
            transaction.remove(it)
        }
        transaction.replace(R.id.fragmentContainer, fragment)
        // commitAllowingStateLoss() is asynchronous, so currentFragment is updated before the
        // fragment is attached. Code that needs its view must wait for the transaction to run.
        transaction.commitAllowingStateLoss()
        
        // These fields are set right after commit, before the transaction has run. Later calls
        // therefore compare against the intended state rather than the attached one.
        currentFragment = fragment
        // 如果是审核模式，记录为wasvip=1（H5界面）
        lastWasVip = if (isReviewMode) 1 else wasvip
        isFragmentInitialized = true
        LogUtils.d(TAG, "Fragment已替换完成，lastWasVip=$lastWasVip")
    }
    
    /**
     * Has two branches. In review mode it makes sure the H5 fragment is shown and stops.
     * Otherwise, once a fragment exists, it compares the cached wasvip with lastWasVip.
     */
    override fun onResume() {
        super.onResume()
        
        // 检查是否在审核模式
        val payPopData = com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager.getInstance().getPayPopData()
        // Reads viewType the same way as showFragmentByWasVip. Both must agree, or review mode
        // would flip between fragments.
        val viewType = payPopData?.viewType ?: 1
        val isReviewMode = viewType == 0
        
        // 如果是审核模式，确保显示H5界面（viewType=0时显示H5）
        if (isReviewMode) {
            // The type check below avoids building a new H5 fragment on every resume, since
            // showFragmentByWasVip does not skip in review mode.
            LogUtils.d(TAG, "onResume: 审核模式，确保显示H5 Fragment")
            // 审核模式下，如果当前不是H5 Fragment，切换到H5界面
            if (currentFragment !is com.zalberio.nfghddfg.vest.weibao.ui.fragment.GuardCheckinH5Fragment) {
                LogUtils.d(TAG, "审核模式下当前不是H5 Fragment，切换到H5 Fragment")
                // 直接切换到H5界面
                showFragmentByWasVip(1)
            }
            // Returning here means the cached wasvip is never consulted in review mode.
            return
        }
        
        // 正常模式下，如果Fragment已经初始化，检查wasvip状态是否有变化
        if (isFragmentInitialized) {
            LogUtils.d(TAG, "onResume: 检查wasvip状态是否变化")
            val userInfoManager = UserInfoManager.getInstance()
            val cachedUserInfo = userInfoManager.cachedUserInfo
            val currentWasvip = cachedUserInfo?.wasvip
            
            // Example: lastWasVip 0 and a cache now holding 1 shows the H5 fragment. A cached
            // value equal to lastWasVip does nothing.
            if (currentWasvip != null && currentWasvip != lastWasVip) {
                LogUtils.d(TAG, "wasvip值从${lastWasVip}变为$currentWasvip，重新显示Fragment")
                showFragmentByWasVip(currentWasvip)
            } else if (currentWasvip == null) {
                // 如果没有缓存的wasvip，尝试从服务器获取
                userInfoManager.refreshUserInfo(object : UserInfoManager.UserInfoCallback {
                    override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
                        val newWasvip = userInfo.wasvip ?: 0
                        // This compares before switching threads. showFragmentByWasVip repeats the
                        // lastWasVip check itself, so a result equal to the current state is
                        // skipped there too. Example: lastWasVip 1 and a response without wasvip
                        // gives 0, which shows the native fragment.
                        if (lastWasVip == null || newWasvip != lastWasVip) {
                            LogUtils.d(TAG, "wasvip值从${lastWasVip}变为$newWasvip，重新显示Fragment")
                            runOnUiThread {
                                showFragmentByWasVip(newWasvip)
                            }
                        }
                    }
                    
                    // Errors leave the current fragment in place, since one is already on screen.
                    override fun onError(code: Int, errorMsg: String) {
                        LogUtils.e(TAG, "刷新用户信息失败: code=$code, errorMsg=$errorMsg")
                    }
                })
            }
        }
    }
    
    /**
     * 切换到H5 Fragment（不显示遮罩）
     * 用于支付成功后，只切换界面，不显示遮罩
     */
    fun switchToH5FragmentWithoutMask() {
        LogUtils.d(TAG, "切换到H5 Fragment（不显示遮罩）")
        // The three switch methods bypass both the review-mode check and the lastWasVip skip, and
        // always commit a new fragment.
        val fragment = com.zalberio.nfghddfg.vest.weibao.ui.fragment.GuardCheckinH5Fragment()
        
        val transaction = supportFragmentManager.beginTransaction()
        currentFragment?.let {
            transaction.remove(it)
        }
        transaction.replace(R.id.fragmentContainer, fragment)
        // 使用commitNowAllowingStateLoss()同步提交Fragment事务，确保Fragment立即创建
        transaction.commitNowAllowingStateLoss()
        
        // Because commitNowAllowingStateLoss has already run the transaction, these fields match
        // what is on screen when they are set.
        currentFragment = fragment
        lastWasVip = 1 // H5界面对应wasvip=1
        isFragmentInitialized = true
        // 不调用showMask()，只切换界面，不显示遮罩
        LogUtils.d(TAG, "已切换到H5 Fragment（不显示遮罩）")
    }
    
    /**
     * 切换到H5 Fragment并显示遮罩
     */
    fun switchToH5FragmentWithMask() {
        LogUtils.d(TAG, "切换到H5 Fragment并显示遮罩")
        val fragment = com.zalberio.nfghddfg.vest.weibao.ui.fragment.GuardCheckinH5Fragment()
        
        val transaction = supportFragmentManager.beginTransaction()
        currentFragment?.let {
            transaction.remove(it)
        }
        transaction.replace(R.id.fragmentContainer, fragment)
        // 使用commitNowAllowingStateLoss()同步提交Fragment事务，确保Fragment立即创建
        transaction.commitNowAllowingStateLoss()
        
        currentFragment = fragment
        lastWasVip = 1 // H5界面对应wasvip=1
        isFragmentInitialized = true
        
        // 延迟显示遮罩，确保Fragment的view已创建
        // 使用View.post()确保在view创建后执行
        binding.fragmentContainer.post {
            // 再次检查view是否已创建
            val view = fragment.view
            // The view is checked again after the container's next posted message. When the view
            // exists, showMask is posted to the view itself so it runs after that view's pending
            // work.
            if (view != null) {
                view.post {
                    LogUtils.d(TAG, "Fragment view已创建，显示遮罩")
                    fragment.showMask()
                }
            } else {
                // 如果view仍为null，使用Handler延迟重试
                LogUtils.w(TAG, "Fragment view仍为null，延迟200ms后重试")
                // This is a single retry after 200 ms. If the view is still null, the mask is
                // never shown and only an error is logged.
                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                    if (fragment.view != null) {
                        LogUtils.d(TAG, "延迟后Fragment view已创建，显示遮罩")
                        fragment.showMask()
                    } else {
                        LogUtils.e(TAG, "延迟后Fragment view仍为null，无法显示遮罩")
                    }
                }, 200)
            }
        }
        LogUtils.d(TAG, "已切换到H5 Fragment，等待view创建后显示遮罩")
    }
    
    /**
     * 切换回原生Fragment
     */
    fun switchToNativeFragment() {
        LogUtils.d(TAG, "切换回原生Fragment（GuardCheckinFragment）")
        val fragment = com.zalberio.nfghddfg.vest.weibao.ui.fragment.GuardCheckinFragment()
        
        val transaction = supportFragmentManager.beginTransaction()
        currentFragment?.let {
            transaction.remove(it)
        }
        transaction.replace(R.id.fragmentContainer, fragment)
        // 使用commitNowAllowingStateLoss()同步提交Fragment事务，确保Fragment立即创建
        transaction.commitNowAllowingStateLoss()
        
        currentFragment = fragment
        // Recording 0 means a cached wasvip of 1 seen later in onResume switches the screen back
        // to H5.
        lastWasVip = 0 // 原生界面对应wasvip=0
        isFragmentInitialized = true
        LogUtils.d(TAG, "已切换回原生Fragment")
    }
    
    /**
     * 支付成功后的处理
     * 检查wasvip状态，如果wasvip=1，切换到H5界面
     */
    fun onPaymentSuccess() {
        // 默认延迟500ms检查wasvip
        onPaymentSuccess(500, 0)
    }
    
    /**
     * 支付成功后的处理
     * @param delayMs 延迟时间（毫秒）
     * @param retryCount 重试次数
     */
    internal fun onPaymentSuccess(delayMs: Long, retryCount: Int) {
        // The no-argument overload passes a 500 ms delay and a retryCount of 0.
        LogUtils.d(TAG, "支付成功，检查wasvip并处理Fragment切换 (延迟=${delayMs}ms, 重试次数=$retryCount)")
        
        // checkAction is built first so it can run either immediately or from the main-looper
        // Handler below.
        val checkAction = {
            val userInfoManager = UserInfoManager.getInstance()
            userInfoManager.refreshUserInfo(object : UserInfoManager.UserInfoCallback {
                override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
                    // A missing wasvip counts as 0, which takes the mask-hiding branch.
                    val wasvip = userInfo.wasvip ?: 0
                    LogUtils.d(TAG, "检查wasvip状态: wasvip=$wasvip (重试次数=$retryCount)")
                    
                    runOnUiThread {
                        if (wasvip == 1) {
                            // wasvip=1，切换到H5界面
                            val currentFrag = currentFragment
                            // With wasvip 1, a native fragment is replaced by an H5 fragment
                            // without a mask, and an existing H5 fragment only hides its mask. A
                            // null currentFragment gets no action.
                            if (currentFrag is com.zalberio.nfghddfg.vest.weibao.ui.fragment.GuardCheckinFragment) {
                                // 当前是原生Fragment，需要切换到H5界面（不显示遮罩）
                                LogUtils.d(TAG, "wasvip=1，从原生Fragment切换到H5 Fragment")
                                switchToH5FragmentWithoutMask()
                            } else if (currentFrag is com.zalberio.nfghddfg.vest.weibao.ui.fragment.GuardCheckinH5Fragment) {
                                // 当前已经是H5 Fragment，只需要隐藏遮罩
                                LogUtils.d(TAG, "wasvip=1，当前已是H5 Fragment，隐藏遮罩")
                                currentFrag.hideMask()
                            }
                        } else {
                            LogUtils.d(TAG, "wasvip=$wasvip，保持原Fragment，隐藏遮罩")
                            // 隐藏遮罩
                            val currentFrag = currentFragment
                            // For any wasvip other than 1, the fragment is never swapped, even if
                            // it is H5; only its mask is hidden. The two fragment classes are
                            // separate types, so each needs its own branch to reach hideMask.
                            when (currentFrag) {
                                is com.zalberio.nfghddfg.vest.weibao.ui.fragment.GuardCheckinFragment -> {
                                    currentFrag.hideMask()
                                }
                                is com.zalberio.nfghddfg.vest.weibao.ui.fragment.GuardCheckinH5Fragment -> {
                                    currentFrag.hideMask()
                                }
                            }
                        }
                    }
                }
                
                // Failure also hides the mask, so it does not stay over the screen after payment.
                override fun onError(code: Int, errorMsg: String) {
                    LogUtils.e(TAG, "获取用户信息失败: code=$code, errorMsg=$errorMsg")
                    // 获取失败，隐藏遮罩
                    runOnUiThread {
                        val currentFrag = currentFragment
                        when (currentFrag) {
                            is com.zalberio.nfghddfg.vest.weibao.ui.fragment.GuardCheckinFragment -> {
                                currentFrag.hideMask()
                            }
                            is com.zalberio.nfghddfg.vest.weibao.ui.fragment.GuardCheckinH5Fragment -> {
                                currentFrag.hideMask()
                            }
                        }
                    }
                }
            })
        }
        
        // 延迟执行检查
        if (delayMs > 0) {
            // A positive delay posts the check to the main looper. A delay of 0 or less runs it at
            // once on the calling thread.
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                checkAction()
            }, delayMs)
        } else {
            checkAction()
        }
    }
}
