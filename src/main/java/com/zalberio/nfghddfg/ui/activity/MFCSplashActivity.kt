/*
 * Drives the launch screen until the next activity opens. onCreate applies the vest branding and
 * clears stale tokens. It then stops at the privacy dialog, or it starts the SDKs and waits for a
 * splash ad whose completion calls proceedToMainLogic. A stored token is checked by checkLogin
 * with a 5-second fallback; without one, a silent login makes up to three attempts before a retry
 * button appears. Successful paths fetch the pay-pop list, cache its viewType and re-check phone
 * binding with a fresh login. They then open MainActivity, an audit activity picked from
 * VestConfig, or MFCPhoneBindingActivity.
 */
package com.zalberio.nfghddfg.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bytedance.ads.convert.BDConvert
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.base.MainActivity
import com.zalberio.nfghddfg.cache.AppSharedCache
import com.zalberio.nfghddfg.common.Const
import com.zalberio.nfghddfg.databinding.ActivitySplashBinding
import com.zalberio.nfghddfg.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.dialog.PrivacyAgreementDialog
import com.zalberio.nfghddfg.utils.ChannelUtils
import com.zalberio.nfghddfg.utils.ClickUtils
import com.zalberio.nfghddfg.utils.DeviceIdUtils
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.NetworkUtils
import com.zalberio.nfghddfg.utils.PayPopManager
import com.zalberio.nfghddfg.utils.PayPopTriggerManager
import com.zalberio.nfghddfg.utils.SharedPreferencesManager
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.TokenManager
import com.zalberio.nfghddfg.utils.UmengEventTracker
import com.zalberio.nfghddfg.utils.UmengManager
import com.zalberio.nfghddfg.utils.UserInfoManager
import com.zalberio.nfghddfg.vest._base.VestConfig
import com.zalberio.nfghddfg.view.ViewTypeGuard
import com.miberen.mmps.ad.AdServiceFactory
import com.reyun.solar.engine.SolarEngineManager
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.system.exitProcess

/**
 * 闪屏页Activity
 *
 * 负责隐私协议、开屏广告、Token验证、静默登录以及根据viewType跳转到主界面或审核界面。
 */
class MFCSplashActivity : BaseActivity<ActivitySplashBinding>() {


    /**
     * Time in milliseconds of the last back press that did not exit. Because it starts at 0, the
     * first press is always far outside the window, since currentTimeMillis is much larger than
     * BACK_PRESS_INTERVAL.
     */
    private var backPressTime: Long = 0 // 记录返回键按下时间
    /**
     * Window for the double press in onBackPressed. The comparison is inclusive, so a second press
     * exactly 2000 ms after the first still exits.
     */
    private val BACK_PRESS_INTERVAL = 2000L // 两次返回键的时间间隔（2秒）
    /**
     * Set when checkPhoneBindingStatus starts and cleared by its result handlers. A second call
     * that arrives while a check is in flight returns at once instead of sending another login
     * request.
     */
    internal var isCheckingPhoneBinding = false // 防止重复调用的标志
    // 静默登录自动重试次数计数, 防止死循环
    private var silentLoginRetryCount = 0
    /**
     * Limit for silentLoginRetryCount. Each failure or 15-second timeout raises the count before
     * it is compared. With 3, the first failure gives 1 and retries, the second gives 2 and
     * retries, and the third gives 3 and shows the retry interface, so a series makes three
     * attempts in total.
     */
    private val silentLoginMaxRetry = 3
    // 启动后首次获取付费弹窗数据时需要进行审核态判断
    private var pendingAuditCheck = false
    /**
     * One repository instance serves the checkLogin, login and getPayPopList requests made from
     * this screen, and each of them answers through a callback rather than a return value.
     */
    private val publicRepository = PublicRepository()


    /**
     * Inflates the splash layout for BaseActivity. Every view method here reads the result through
     * the nullable binding property, usually with !! after a null or finishing check.
     */
    override fun getViewBinding(inflater: LayoutInflater): ActivitySplashBinding {
        return ActivitySplashBinding.inflate(inflater)
    }

    /**
     * The order of steps matters. Branding and SharedPreferencesManager setup come first because
     * later steps read preferences. If clearPreviousActivityStack finishes this instance, nothing
     * else runs. SDKs, views and the splash ad start only when consent is already saved; otherwise
     * the privacy dialog's onAgreed callback carries the flow on through fetchPayPopData.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 按当前马甲设置 logo 与应用名
        applyVestBranding(this, binding)
        // Armed once per instance. The first successful fetchPayPopData uses it to ask
        // ViewTypeGuard whether to hand over to the vest screen, then clears it, so later fetches
        // skip that check.
        pendingAuditCheck = true

        // 确保 SharedPreferencesManager 已初始化
        try {
            // The catch treats an IllegalStateException from getInstance as meaning the manager
            // was not set up yet. It then calls init with this activity, so the getInstance calls
            // that follow can rely on a ready manager.
            SharedPreferencesManager.getInstance()
        } catch (e: IllegalStateException) {
            SharedPreferencesManager.init(this)
        }

        // 清除之前的 Activity 栈，确保应用从启动页重新开始
        clearPreviousActivityStack()
        // clearPreviousActivityStack may relaunch this screen and call finishAffinity, which makes
        // isFinishing true. Returning here keeps the finishing instance from opening dialogs,
        // starting SDKs or sending requests.
        if (isFinishing) return

        // 检查并清理无效的用户数据
        checkAndCleanInvalidUserData()

        // 未同意隐私协议前先显示隐私弹窗, 同意前不初始化第三方 SDK
        if (SharedPreferencesManager.getInstance().needShowPrivacyAgreement()) {
            // Returns without initView, SDK setup or the splash ad. If the user agrees, the
            // dialog's onAgreed runs initThirdPartySDKs and fetchPayPopData directly, so
            // proceedToMainLogic is not used on first consent.
            showPrivacyAgreementDialog()
            return
        }

        // Reached only when consent was already saved, so the analytics and attribution SDKs start
        // before any request made from this screen.
        initThirdPartySDKs()

        // 初始化视图
        initView()

        // 直接调用广告服务（传统广告方案）
        try {
            android.util.Log.d("SplashActivity", "开始初始化广告服务...")
            // Any exception from init or showSplashAd is caught below. The flow then falls through
            // to the direct proceedToMainLogic call, so a failing ad service does not stop the
            // launch.
            AdServiceFactory.getAdService().init(this)

            // 获取根容器并请求展示开屏广告
            (binding?.root as? ViewGroup)?.let { adContainer ->
                android.util.Log.d("SplashActivity", "广告容器准备就绪，请求展示开屏广告...")
                // The lambda runs when the ad ends, is skipped or fails. While an ad container
                // exists, it is the only way into proceedToMainLogic, and the return below keeps
                // onCreate from calling it a second time.
                AdServiceFactory.getAdService().showSplashAd(this, adContainer) {
                    android.util.Log.d("SplashActivity", "开屏广告结束（或跳过/失败），继续执行主逻辑")
                    // 广告结束后的回调，继续执行主逻辑
                    proceedToMainLogic()
                }
                android.util.Log.d("SplashActivity", "等待广告回调中...")
                // 等待广告回调，不在这里继续执行
                return
            } ?: run {
                // When the root view is not a ViewGroup, no ad is requested and execution
                // continues to the proceedToMainLogic call after the try block.
                android.util.Log.e("SplashActivity", "广告容器为null，跳过广告展示")
            }
        } catch (e: Exception) {
            android.util.Log.e("SplashActivity", "广告初始化或展示过程中发生异常: ${e.message}", e)
        }

        // 继续原有逻辑
        proceedToMainLogic()
    }

    /**
     * 处理主要逻辑（广告结束后继续）
     */
    private fun proceedToMainLogic() {
        // 首先检查是否已有token
        if (checkAndHandleExistingToken()) {
            // 如果token存在，先显示logo，等待验证结果
            showLogoOnlyInterface()
            // When a token passes the format check, checkAndHandleExistingToken has already
            // started validateExistingToken. Only the logo is shown here, and that check's result
            // or its 5-second timeout decides the next step.
            return
        }

        // 无 token 直接走静默登录, 不再要求用户点继续
        android.util.Log.d("SplashActivity", "R5.5 v22 无token, 走静默登录流程 (无继续界面)")
        // Starts a fresh series of silent-login attempts. The token-failure path and the retry
        // button reset the counter the same way before calling performSilentLogin.
        silentLoginRetryCount = 0
        showLogoOnlyInterface()
        // The logo-only layout stays up while the silent login runs. The user is asked to tap
        // something only after all attempts fail and showRetryInterface shows the button.
        performSilentLogin()
    }

    /**
     * 初始化视图
     */
    override fun initView() {
        // Shows the welcome layout with btnStart and sets up both buttons. proceedToMainLogic
        // switches to the logo-only layout right after, so these listeners serve the later states
        // that bring the buttons back.
        android.util.Log.d("SplashActivity", "开始初始化视图")

        // 访客引导页默认显示
        binding!!.layoutWelcome.visibility = View.VISIBLE
        android.util.Log.d("SplashActivity", "layoutWelcome设置为可见")
        binding!!.videoView.visibility = View.GONE
        binding!!.btnContinue.visibility = View.GONE
        binding!!.logoLayout.visibility = View.GONE
        binding!!.btnStart.visibility = View.VISIBLE // 开始按钮在访客引导页显示
        android.util.Log.d("SplashActivity", "btnStart设置为可见，当前可见性: ${binding!!.btnStart.visibility}")

        // 点击开始按钮，切换到视频界面
        ClickUtils.setOnClickListener(binding!!.btnStart) {
            // 检查隐私协议同意状态
            if (SharedPreferencesManager.getInstance().needShowPrivacyAgreement()) {
                // 首次启动，需要先同意隐私协议
                showPrivacyAgreementDialog()
                // Ends the click after opening the dialog. If the user then agrees, onAgreed
                // continues through fetchPayPopData, not through this button.
                return@setOnClickListener
            }
            android.util.Log.d("SplashActivity", "用户点击开始按钮，切换到视频界面")
            // Only swaps visibility to the logo layout with btnContinue. The actual login starts
            // when btnContinue is tapped.
            switchToVideoInterface()
        }

        // 点击继续按钮，执行注册登录流程
        ClickUtils.setOnClickListener(binding!!.btnContinue) {
            // 检查隐私协议同意状态
            if (SharedPreferencesManager.getInstance().needShowPrivacyAgreement()) {
                // 首次启动，需要先同意隐私协议
                showPrivacyAgreementDialog()
                return@setOnClickListener
            }

            // 1. 检查网络连接
            if (!NetworkUtils.isNetworkConnected(this)) {
                // The connectivity check runs before the uncancelable loading dialog, so an
                // offline tap gets a toast and no dialog that has no request behind it.
                ToastUtil.show(this, "网络连接不可用，请检查网络设置")
                return@setOnClickListener
            }

            // 2. 显示加载状态
            LoadingDialogUtils.showUncancelable(this, "正在登录...")

            // 3. 执行注册登录流程
            android.util.Log.d("SplashActivity", "用户点击继续按钮，执行注册登录流程")
            // performLogin closes the loading dialog only on error or on its 15-second timeout. On
            // success the dialog stays until a later step or onDestroy dismisses it.
            performLogin()
        }

        // 设置可点击的协议文本
        setupClickableAgreementText()
    }

    /**
     * 清除之前的Activity栈
     */
    private fun clearPreviousActivityStack() {
        // Decides whether this instance may stay. A launcher start, or an intent that already
        // carries CLEAR_TASK, keeps it. Any other start relaunches the screen with CLEAR_TASK and
        // ends the current task, so the relaunched copy takes the second path and continues.
        android.util.Log.d("SplashActivity", "清除之前的Activity栈")

        // 确保Activity是全新启动，不是从后台恢复
        if ((intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
            // These flags change only this activity's own intent object. They matter through the
            // Intent(intent) copy below, because CLEAR_TASK takes effect only together with
            // NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

        // 清除任务栈，确保从启动页重新开始
        if (intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK == 0) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // 检查是否从启动器启动
        val isFromLauncher = intent.action == Intent.ACTION_MAIN &&
                intent.categories?.contains(Intent.CATEGORY_LAUNCHER) == true

        // A launcher start is ACTION_MAIN with CATEGORY_LAUNCHER. categories can be null, and the
        // == true comparison turns that case into false.
        if (isFromLauncher) {
            android.util.Log.d("SplashActivity", "从启动器启动，不需要清除Activity栈")
        } else if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK == 0) {
            android.util.Log.d("SplashActivity", "从其他Activity跳转过来，清除之前的Activity栈")
            // 清除之前的Activity栈（已带CLEAR_TASK启动时栈已清空，finishAffinity会结束本页）
            startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK))
            // Together with the CLEAR_TASK relaunch above, this leaves the new copy as the only
            // splash instance. onCreate then returns early in this one because isFinishing is now
            // true.
            finishAffinity()
        }
    }

    /**
     * 显示简洁的logo界面
     */
    private fun showLogoOnlyInterface() {
        // Hides the welcome, video, continue and logo-layout views and leaves only ivLogo. It
        // serves as the waiting screen while token checks, silent logins and loading states run.
        android.util.Log.d("SplashActivity", "显示简洁logo界面")

        binding!!.layoutWelcome.visibility = View.GONE
        binding!!.videoView.visibility = View.GONE
        binding!!.btnContinue.visibility = View.GONE
        binding!!.logoLayout.visibility = View.GONE

        // 只显示logo
        binding!!.ivLogo.visibility = View.VISIBLE
    }

    /**
     * 显示完整的欢迎界面
     */
    private fun showFullWelcomeInterface() {
        // Brings back the first-run layout and re-enables btnStart with its original label, so a
        // user sent back here after a 401 can start again. Exceptions are logged and swallowed,
        // and callers carry on.
        android.util.Log.d("SplashActivity", "显示完整欢迎界面")

        try {
            // 检查binding是否有效
            if (binding == null) {
                android.util.Log.e("SplashActivity", "binding为null，无法显示完整欢迎界面")
                return
            }

            android.util.Log.d("SplashActivity", "开始设置界面元素可见性")

            // 隐藏logo，因为完整欢迎界面有自己的logo
            binding!!.ivLogo.visibility = View.GONE
            android.util.Log.d("SplashActivity", "ivLogo已隐藏")

            // 显示完整的欢迎界面
            binding!!.layoutWelcome.visibility = View.VISIBLE
            android.util.Log.d("SplashActivity", "layoutWelcome已显示")

            binding!!.videoView.visibility = View.GONE
            binding!!.btnContinue.visibility = View.GONE
            binding!!.logoLayout.visibility = View.GONE

            // 确保开始按钮可见
            binding!!.btnStart.visibility = View.VISIBLE
            android.util.Log.d("SplashActivity", "btnStart已显示，当前可见性: ${binding!!.btnStart.visibility}")

            // 重置按钮状态，确保可以重新点击
            binding!!.btnStart.isEnabled = true
            binding!!.btnStart.text = "开始"
            android.util.Log.d("SplashActivity", "btnStart状态已重置，文本: ${binding!!.btnStart.text}")

            android.util.Log.d("SplashActivity", "完整欢迎界面已显示，开始按钮可见")
        } catch (e: Exception) {
            android.util.Log.e("SplashActivity", "显示完整欢迎界面时发生异常: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * 设置可点击的协议文本
     */
    private fun setupClickableAgreementText() {
        // Both link strings must appear word for word inside splash_agreement. indexOf finds their
        // first occurrence, and a result of -1 leaves that part as plain text.
        val agreementText = getString(R.string.splash_agreement)
        val privacyLink = getString(R.string.privacy_policy_link)
        val userAgreementLink = getString(R.string.user_agreement_link)

        // 创建可点击的文本
        val spannableString = android.text.SpannableString(agreementText)

        // 隐私政策链接
        val privacyClickableSpan = object : android.text.style.ClickableSpan() {
            override fun onClick(widget: View) {
                // Opens the policy page on top of the splash without finishing it, so going back
                // returns to the same launch state.
                val intent = Intent(this@MFCSplashActivity, MFCPrivacyPolicyActivity::class.java)
                startActivity(intent)
            }

            override fun updateDrawState(ds: android.text.TextPaint) {
                super.updateDrawState(ds)
                // super sets the default link style first, and these two lines then override the
                // colour to blue and turn off the underline.
                ds.color = android.graphics.Color.parseColor("#2196F3")
                ds.isUnderlineText = false
            }
        }

        // 用户协议链接
        val userAgreementClickableSpan = object : android.text.style.ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(this@MFCSplashActivity, MFCUserAgreementActivity::class.java)
                startActivity(intent)
            }

            override fun updateDrawState(ds: android.text.TextPaint) {
                super.updateDrawState(ds)
                ds.color = android.graphics.Color.parseColor("#2196F3")
                ds.isUnderlineText = false
            }
        }

        // 设置可点击文本的位置
        val privacyStart = agreementText.indexOf(privacyLink)
        // A span covers the range from start up to, but not including, start plus length. For
        // example, a link found at index 7 with length 6 covers characters 7 to 12.
        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the link.
        val userAgreementStart = agreementText.indexOf(userAgreementLink)

        if (privacyStart != -1) {
            spannableString.setSpan(
                privacyClickableSpan,
                privacyStart,
                privacyStart + privacyLink.length,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        if (userAgreementStart != -1) {
            spannableString.setSpan(
                userAgreementClickableSpan,
                userAgreementStart,
                userAgreementStart + userAgreementLink.length,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        // 设置TextView
        binding!!.tvAgreement.text = spannableString
        // LinkMovementMethod is what passes taps to the ClickableSpans; without it, onClick never
        // fires. The transparent highlight removes the pressed background from the tapped span.
        binding!!.tvAgreement.movementMethod = android.text.method.LinkMovementMethod.getInstance()
        binding!!.tvAgreement.highlightColor = android.graphics.Color.TRANSPARENT
    }

    /**
     * 检查并处理现有token
     * @return true表示token存在且处理中，false表示无token需要走注册登录流程
     */
    private fun checkAndHandleExistingToken(): Boolean {
        // Has three outcomes. An empty token returns false. A token that fails isValidTokenFormat
        // is cleared through TokenManager.clearAll and returns false. A passing token starts
        // validateExistingToken and returns true, leaving the decision to that asynchronous check.
        val accessToken = TokenManager.getUserAccessToken()
        if (accessToken.isNotEmpty()) {
            android.util.Log.d("SplashActivity", "发现已存在的token，开始验证")

            // 检查token是否有效
            if (isValidTokenFormat(accessToken)) {
                // token格式有效，验证token
                validateExistingToken()
                return true // 有token，处理中
            } else {
                // isValidTokenFormat only checks the shape: at least 10 characters and no "null"
                // or "undefined" substring, compared case-sensitively. For example, "abc123" fails
                // on length and "nulltoken123" fails on content.
                android.util.Log.w("SplashActivity", "Token格式无效，清除并显示登录界面")
                TokenManager.clearAll()
            }
        }
        return false // 无token，走注册登录流程
    }

    /**
     * 验证token格式是否有效
     */
    private fun isValidTokenFormat(token: String): Boolean {
        // 简单的token格式验证
        return token.length >= 10 &&
                !token.contains("null") &&
                !token.contains("undefined")
    }

    /**
     * 检查并清理无效的用户数据
     * 在应用启动时调用，确保没有无效的user_id等数据
     */
    private fun checkAndCleanInvalidUserData() {
        // Runs before any login decision reads the tokens. Both checks use TokenManager.clearAll,
        // so an access token that passes is still removed when the refresh token is empty or fails
        // isValidTokenFormat.
        android.util.Log.d("SplashActivity", "开始检查并清理无效的用户数据")

        try {
            // 检查accessToken
            val accessToken = TokenManager.getUserAccessToken()
            val refreshToken = TokenManager.getRefreshToken()

            if (accessToken.isEmpty() || !isValidTokenFormat(accessToken)) {
                android.util.Log.d("SplashActivity", "发现无效的accessToken，清除")
                TokenManager.clearAll()
            }

            if (refreshToken.isEmpty() || !isValidTokenFormat(refreshToken)) {
                android.util.Log.d("SplashActivity", "发现无效的refreshToken，清除")
                TokenManager.clearAll()
            }

            // 检查user_id
            val prefs = getSharedPreferences("user_prefs", MODE_PRIVATE)
            // Reads a separate preferences file named user_prefs. A missing key gives the ""
            // default, which counts as invalid, so a fresh install also runs the removal below;
            // removing keys that do not exist changes nothing.
            val userId = prefs.getString("user_id", "")

            // The literal strings "null" and "undefined" are treated the same as an absent id.
            if (userId.isNullOrEmpty() || userId == "null" || userId == "undefined") {
                android.util.Log.d("SplashActivity", "发现无效的user_id，清除相关数据")

                val editor = prefs.edit()
                editor.remove("user_id")
                editor.remove("user_nickname")
                editor.remove("user_avatar")
                editor.remove("user_status")
                editor.remove("user_points")
                editor.remove("last_login_time")
                editor.remove("user_settings")
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so later reads in this launch already see the removals.
                editor.apply()
            }

            android.util.Log.d("SplashActivity", "用户数据检查完成")

        } catch (e: Exception) {
            // Any exception is only logged, so the launch goes on even if token or preference
            // reads fail.
            android.util.Log.e("SplashActivity", "检查用户数据时发生异常: ${e.message}")
        }
    }

    /**
     * 验证已存在的token
     */
    private fun validateExistingToken() {
        // 显示加载状态
        showLoadingState("验证登录状态...")

        // 添加调试日志
        android.util.Log.d(
            "SplashActivity",
            "开始验证Token: 长度=${TokenManager.getUserAccessToken().length}"
        )

        // 调用token验证接口
        val checkLoginMap = mapOf("token" to TokenManager.getUserAccessToken())
        // Stops both the checkLogin reply and the 5-second timeout from acting. Both touch it only
        // on the main thread, through runOnUiThread and a main-Looper Handler, so whichever runs
        // first sets it and the other returns.
        var tokenValidationHandled = false

        // A true result leads to fetchPayPopData. A false result or the timeout keeps the stored
        // token and falls back to performSilentLogin with a reset counter.
        publicRepository.checkLogin(checkLoginMap) { isValid ->
            android.util.Log.d("SplashActivity", "Token验证结果: $isValid")

            // 使用runOnUiThread确保在主线程中更新UI
            runOnUiThread {
                // 检查Activity是否已销毁
                if (isFinishing || isDestroyed) {
                    android.util.Log.w("SplashActivity", "Activity已销毁，跳过Token验证结果处理")
                    return@runOnUiThread
                }
                // Checked after the destroyed check, so a reply that arrives after destruction
                // leaves the flag unset. The timeout then also sees isDestroyed and does nothing.
                if (tokenValidationHandled) return@runOnUiThread
                tokenValidationHandled = true

                // 再次检查binding是否有效
                if (binding == null) {
                    android.util.Log.e("SplashActivity", "binding为null，无法处理Token验证结果")
                    return@runOnUiThread
                }

                if (isValid) {
                    android.util.Log.d("SplashActivity", "Token验证成功，获取审核状态")
                    // hideLoadingState only logs, so the logo view stays until fetchPayPopData
                    // replaces it with another layout or leaves the screen.
                    hideLoadingState()
                    // Token有效，先获取付费弹窗列表检查审核状态,再决定跳转
                    fetchPayPopData()
                } else {
                    // token 验证失败时不清除 token, 改走静默登录
                    android.util.Log.d("SplashActivity", "R5.6 token 验证失败, 走 performSilentLogin (不 clearAll)")
                    runOnUiThread {
                        if (!isFinishing && !isDestroyed) {
                            hideLoadingState()
                            // Resets the attempt budget so that failures from an earlier series do
                            // not count against the login that replaces the rejected token.
                            silentLoginRetryCount = 0
                            performSilentLogin()
                        }
                    }
                }
            }
        }

        // token 验证 5 秒内无结果且页面仍在, 走静默登录
        Handler(Looper.getMainLooper()).postDelayed({
            // Runs 5000 ms after the request on the main looper. If checkLogin has not answered by
            // then, it claims the flag, so a late reply is ignored and the silent login goes
            // ahead.
            if (!tokenValidationHandled && !isFinishing && !isDestroyed) {
                tokenValidationHandled = true
                android.util.Log.w("SplashActivity", "R5.6 token 验证 5s 超时, 走 performSilentLogin")
                hideLoadingState()
                silentLoginRetryCount = 0
                performSilentLogin()
            }
        }, 5000) // 5秒超时
    }

    /**
     * 显示登录界面
     * 显示完整的欢迎界面（layoutWelcome）和开始按钮，用户可以点击重新登录
     */
    private fun showLoginInterface() {
        // Used after a 401 from fetchPayPopData. It checks for a finished activity or a missing
        // binding, then shows the full welcome screen; if that throws, the registration layout is
        // shown instead.
        android.util.Log.d("SplashActivity", "Token验证失败，显示完整欢迎界面")

        // 检查Activity是否已销毁
        if (isFinishing || isDestroyed) {
            android.util.Log.w("SplashActivity", "Activity已销毁，无法显示登录界面")
            return
        }

        // 检查binding是否有效
        if (binding == null) {
            android.util.Log.e("SplashActivity", "binding为null，无法显示登录界面")
            return
        }

        try {
            // 显示完整的欢迎界面，让用户可以看到开始按钮并点击重新登录
            showFullWelcomeInterface()
        } catch (e: Exception) {
            android.util.Log.e("SplashActivity", "显示登录界面时发生异常: ${e.message}", e)
            // 如果显示欢迎界面失败，至少尝试显示视频界面
            try {
                if (!isFinishing && !isDestroyed && binding != null) {
                    showVideoInterfaceForRegistration()
                }
            } catch (e2: Exception) {
                android.util.Log.e("SplashActivity", "显示视频界面时也发生异常: ${e2.message}", e2)
            }
        }
    }

    /**
     * 显示加载状态
     */
    private fun showLoadingState(message: String) {
        // The message is only logged. The visible loading state is just the logo-only layout.
        android.util.Log.d("SplashActivity", "显示加载状态: $message")
        // 显示简洁的加载界面
        showLogoOnlyInterface()
    }

    /**
     * 隐藏加载状态
     */
    private fun hideLoadingState() {
        // Only logs. Callers rely on the next layout change or navigation to replace the logo
        // view.
        android.util.Log.d("SplashActivity", "隐藏加载状态")
    }

    /**
     * 执行登录流程
     */
    private fun performLogin() {
        // 显示加载状态
        binding!!.btnContinue.isEnabled = false
        // Sends the same login request as the silent flow, but shows button state and toasts. On
        // success the token and telnumType are stored. A telnumType of 0 goes to
        // checkPhoneBindingAfterLogin; any other value, including null since it does not equal 0,
        // goes to getUserInfoAfterLogin.
        binding!!.btnContinue.text = "登录中..."
        // An AtomicBoolean, because the callbacks may run off the main thread while the 15-second
        // timeout reads the flag on the main looper.
        val loginResponded = AtomicBoolean(false)

        // 调用登录接口
        publicRepository.login(object : com.zalberio.nfghddfg.base.BaseRepository.OnResponseListener<com.zalberio.nfghddfg.model.AppAuthLoginRespVO> {
            override fun onSuccess(result: com.zalberio.nfghddfg.model.AppAuthLoginRespVO) {
                android.util.Log.d("SplashActivity", "登录成功，用户ID: ${result.userId}")
                // Set before the token is stored, so the timeout stays quiet even if the steps
                // that follow are slow.
                loginResponded.set(true)
                android.util.Log.d("SplashActivity", "telnumType: ${result.telnumType}")

                // 保存登录信息
                TokenManager.setUserAccessToken(result.accessToken)

                // 保存telnumType到SharedPreferences
                SharedPreferencesManager.getInstance().saveTelnumType(result.telnumType)
                android.util.Log.d("SplashActivity", "已保存telnumType: ${result.telnumType}")

                // 检查telnumType，如果为0则检查手机号绑定
                if (result.telnumType == 0) {
                    android.util.Log.d(
                        "SplashActivity",
                        "telnumType=0（强制绑定），检查用户是否已有手机号"
                    )
                    // 检查用户是否已有手机号，避免重复跳转
                    runOnUiThread {
                        if (!isFinishing && !isDestroyed) {
                            checkPhoneBindingAfterLogin()
                        }
                    }
                    // Returning here keeps telnumType 0 from also running getUserInfoAfterLogin.
                    // The binding check moves on to fetchPayPopDataAfterLogin by itself when a
                    // phone number exists.
                    return
                }

                android.util.Log.d("SplashActivity", "非强制绑定手机号，正常流程")

                // 获取用户信息
                getUserInfoAfterLogin()
            }

            override fun onError(code: Int, errorMsg: String) {
                android.util.Log.e("SplashActivity", "登录失败: code=$code, errorMsg=$errorMsg")
                loginResponded.set(true)

                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        LoadingDialogUtils.dismiss()
                        // 检查是否为网络错误
                        val networkError = NetworkUtils.isNetworkError(errorMsg)
                        // isNetworkError picks the wording. A network failure shows the tip from
                        // getNetworkErrorTip; anything else repeats the server message. In both
                        // cases the button is re-enabled with the 重试 label so it can be tapped
                        // again.
                        val networkErrorTip = NetworkUtils.getNetworkErrorTip(errorMsg)
                        if (networkError) {
                            ToastUtil.show(this@MFCSplashActivity, "$networkErrorTip，请检查网络后重试")
                        } else {
                            ToastUtil.show(this@MFCSplashActivity, "登录失败: $errorMsg，请重试")
                        }
                        // 恢复按钮状态
                        binding!!.btnContinue.isEnabled = true
                        binding!!.btnContinue.text = "重试"
                    }
                }
            }
        })

        // 添加超时处理
        Handler(Looper.getMainLooper()).postDelayed({
            // Fires 15000 ms after the request. It does nothing if a callback has already
            // answered, or if some other path has re-enabled the button. Because it already runs
            // on the main looper, the runOnUiThread inside executes immediately.
            if (!isFinishing && !isDestroyed) {
                if (!loginResponded.get() && !binding!!.btnContinue.isEnabled) {
                    // 如果15秒后按钮仍然被禁用，可能是HTTP调用没有响应，恢复按钮状态
                    android.util.Log.w("SplashActivity", "登录超时，显示错误提示")
                    runOnUiThread {
                        LoadingDialogUtils.dismiss()
                        ToastUtil.show(this@MFCSplashActivity, "登录超时，请检查网络后重试")
                        binding!!.btnContinue.isEnabled = true
                        binding!!.btnContinue.text = "重试"
                    }
                }
            }
        }, 15000) // 15秒超时
    }

    /**
     * 静默登录流程 (静默重试, 用户无感知)
     *
     * 登录成功后获取用户信息并获取付费弹窗列表决定跳转;
     * 失败后 2 秒自动重试, 达到最大次数后显示重试界面
     */
    private fun performSilentLogin() {
        // Each call is one attempt with its own silentLoginHandled flag. Success, error and the
        // 15-second timeout compete through compareAndSet, and only the first one acts. Both
        // failures and timeouts add to silentLoginRetryCount, which callers reset to 0 before a
        // new series.
        android.util.Log.d("SplashActivity", "开始静默登录")
        val silentLoginHandled = AtomicBoolean(false)
        publicRepository.login(object : com.zalberio.nfghddfg.base.BaseRepository.OnResponseListener<com.zalberio.nfghddfg.model.AppAuthLoginRespVO> {
            override fun onSuccess(result: com.zalberio.nfghddfg.model.AppAuthLoginRespVO) {
                android.util.Log.d("SplashActivity", "静默登录成功，用户ID: ${result.userId}")
                // A success that arrives after the timeout has claimed this attempt is dropped, so
                // the token is not stored twice while the next attempt runs.
                if (!silentLoginHandled.compareAndSet(false, true)) return
                android.util.Log.d("SplashActivity", "静默登录telnumType: ${result.telnumType}")

                TokenManager.setUserAccessToken(result.accessToken)
                SharedPreferencesManager.getInstance().saveTelnumType(result.telnumType)
                android.util.Log.d("SplashActivity", "静默登录已保存telnumType: ${result.telnumType}")

                // Same rule as the visible login: telnumType 0 first requires a phone check on the
                // UI thread, and any other value moves straight on to the user-info request.
                if (result.telnumType == 0) {
                    android.util.Log.d("SplashActivity", "静默登录telnumType=0（强制绑定），检查用户是否已有手机号")
                    runOnUiThread {
                        if (!isFinishing && !isDestroyed) {
                            checkSilentPhoneBindingAfterLogin()
                        }
                    }
                    return
                }

                android.util.Log.d("SplashActivity", "静默登录非强制绑定手机号，继续获取用户信息")
                getSilentUserInfoAfterLogin()
            }

            override fun onError(code: Int, errorMsg: String) {
                android.util.Log.e("SplashActivity", "静默登录失败: code=$code, errorMsg=$errorMsg")
                if (!silentLoginHandled.compareAndSet(false, true)) return
                // Raised from the login callback. With silentLoginMaxRetry at 3, the third failure
                // shows the retry interface instead of scheduling another attempt.
                silentLoginRetryCount++
                if (silentLoginRetryCount >= silentLoginMaxRetry) {
                    android.util.Log.e("SplashActivity", "R5.5 v22 静默登录失败已达 $silentLoginMaxRetry 次, 显示重试界面")
                    runOnUiThread {
                        if (!isFinishing && !isDestroyed) {
                            showRetryInterface()
                        }
                    }
                    return
                }
                android.util.Log.d("SplashActivity", "R5.5 v22 静默登录失败, 2秒后重试 ($silentLoginRetryCount/$silentLoginMaxRetry)")
                // Waits 2000 ms before the next attempt, which gets a new handled flag. The
                // finishing check ends the chain once the activity is leaving.
                Handler(Looper.getMainLooper()).postDelayed({
                    if (!isFinishing && !isDestroyed) {
                        performSilentLogin()
                    }
                }, 2000)
            }
        })
        // 15 秒超时, 计入重试次数
        Handler(Looper.getMainLooper()).postDelayed({
            // compareAndSet is evaluated first, so a timed-out attempt is claimed even while the
            // activity is finishing. Unlike an error, a timeout retries at once, without the
            // 2-second pause. For example, two timeouts then an error count 1, 2 and 3, and end on
            // the retry interface.
            if (silentLoginHandled.compareAndSet(false, true) && !isFinishing && !isDestroyed) {
                android.util.Log.w("SplashActivity", "R5.5 v22 静默登录 15s 超时")
                silentLoginRetryCount++
                if (silentLoginRetryCount >= silentLoginMaxRetry) {
                    showRetryInterface()
                } else {
                    performSilentLogin()
                }
            }
        }, 15000)
    }

    /**
     * 显示重试界面 (静默登录失败耗尽后兜底)
     *
     * 复用 btnContinue, 设"重试"文案;
     * 点击后 silentLoginRetryCount 重置并重新调 performSilentLogin
     */
    private fun showRetryInterface() {
        // Shows the logo layout with btnContinue labelled 重试 and sets a new click handler on it
        // through ClickUtils, so that tap restarts the silent login. The handler checks
        // connectivity, resets the counter and disables the button until the next result comes
        // back.
        android.util.Log.d("SplashActivity", "R5.5 v22 showRetryInterface: 显示重试按钮")
        if (isFinishing || isDestroyed || binding == null) {
            android.util.Log.w("SplashActivity", "showRetryInterface: Activity 已销毁, 跳过")
            return
        }
        try {
            binding!!.btnContinue.text = "重试"
            binding!!.btnContinue.isEnabled = true
            binding!!.btnContinue.visibility = View.VISIBLE
            binding!!.videoView.visibility = View.GONE
            binding!!.layoutWelcome.visibility = View.GONE
            binding!!.logoLayout.visibility = View.VISIBLE
            binding!!.ivLogo.visibility = View.VISIBLE
            ClickUtils.setOnClickListener(binding!!.btnContinue) {
                android.util.Log.d("SplashActivity", "R5.5 v22 用户点击重试, 重新静默登录")
                if (!NetworkUtils.isNetworkConnected(this@MFCSplashActivity)) {
                    ToastUtil.show(this@MFCSplashActivity, "网络连接不可用, 请检查网络设置")
                    return@setOnClickListener
                }
                silentLoginRetryCount = 0
                binding!!.btnContinue.isEnabled = false
                binding!!.btnContinue.text = "重试中..."
                // If this attempt fails three more times, showRetryInterface runs again and
                // re-enables the button. A success moves on to the phone or user-info steps and
                // leaves the screen.
                performSilentLogin()
            }
        } catch (e: Exception) {
            android.util.Log.e("SplashActivity", "showRetryInterface 异常: ${e.message}", e)
        }
    }

    /**
     * 静默登录成功后检查手机号绑定状态
     * 静默登录不显示加载状态，不弹Toast
     */
    private fun checkSilentPhoneBindingAfterLogin() {
        // Handles telnumType 0 after a silent login, with no dialogs or toasts. A missing number
        // (null, empty or the literal "null") opens MFCPhoneBindingActivity and finishes this
        // screen; so does a failed lookup. An existing number continues to
        // getSilentUserInfoAfterLogin, which requests the user info again.
        android.util.Log.d("SplashActivity", "静默登录成功后检查手机号绑定状态")

        com.zalberio.nfghddfg.utils.UserInfoManager.getInstance().getUserInfo(object : com.zalberio.nfghddfg.utils.UserInfoManager.UserInfoCallback {
            override fun onSuccess(userInfo: com.zalberio.nfghddfg.model.SzkjUserRespAPPVO) {
                android.util.Log.d("SplashActivity", "静默获取用户信息成功，检查手机号: ${userInfo.getTel()}")

                runOnUiThread {
                    if (isFinishing || isDestroyed) {
                        android.util.Log.w("SplashActivity", "Activity已销毁，跳过checkSilentPhoneBindingAfterLogin结果处理")
                        return@runOnUiThread
                    }

                    try {
                        val tel = userInfo.getTel()
                        if (tel.isNullOrEmpty() || userInfo.getTel() == "null") {
                            android.util.Log.d("SplashActivity", "静默登录用户没有手机号，跳转到手机号绑定页面")
                            val intent = Intent(
                                this@MFCSplashActivity,
                                MFCPhoneBindingActivity::class.java
                            )
                            startActivity(intent)
                            finish()
                        } else {
                            android.util.Log.d(
                                "SplashActivity",
                                "静默登录用户已有手机号: ${userInfo.getTel()}，继续正常流程"
                            )
                            getSilentUserInfoAfterLogin()
                        }
                    } catch (e: Exception) {
                        android.util.Log.e("SplashActivity", "处理checkSilentPhoneBindingAfterLogin结果时发生异常: ${e.message}", e)
                    }
                }
            }

            override fun onError(code: Int, errorMsg: String) {
                android.util.Log.e("SplashActivity", "静默获取用户信息失败: code=$code, errorMsg=$errorMsg")

                runOnUiThread {
                    if (isFinishing || isDestroyed) {
                        android.util.Log.w("SplashActivity", "Activity已销毁，跳过checkSilentPhoneBindingAfterLogin错误处理")
                        return@runOnUiThread
                    }

                    try {
                        android.util.Log.d("SplashActivity", "静默获取用户信息失败，跳转到手机号绑定页面")
                        val intent = Intent(this@MFCSplashActivity, MFCPhoneBindingActivity::class.java)
                        startActivity(intent)
                        finish()
                    } catch (e: Exception) {
                        android.util.Log.e("SplashActivity", "处理checkSilentPhoneBindingAfterLogin错误时发生异常: ${e.message}", e)
                    }
                }
            }
        })
    }

    /**
     * 静默登录成功后获取用户信息并继续流程
     * 静默登录不显示加载状态
     */
    private fun getSilentUserInfoAfterLogin() {
        // Success and failure of the user-info request lead to the same next step,
        // fetchPayPopDataAfterLogin, so a failed profile request never blocks navigation. Both
        // results are handed to the UI thread and skipped once the activity is finishing.
        android.util.Log.d("SplashActivity", "开始静默获取用户信息")

        com.zalberio.nfghddfg.utils.UserInfoManager.getInstance().getUserInfo(object : com.zalberio.nfghddfg.utils.UserInfoManager.UserInfoCallback {
            override fun onSuccess(userInfo: com.zalberio.nfghddfg.model.SzkjUserRespAPPVO) {
                android.util.Log.d("SplashActivity", "静默获取用户信息成功: ${userInfo.nickname}")

                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        android.util.Log.d("SplashActivity", "静默登录成功，开始获取审核状态")
                        fetchPayPopDataAfterLogin()
                    }
                }
            }

            override fun onError(code: Int, errorMsg: String) {
                android.util.Log.e("SplashActivity", "静默获取用户信息失败: code=$code, errorMsg=$errorMsg")

                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        android.util.Log.d("SplashActivity", "静默获取用户信息失败，但仍获取审核状态")
                        fetchPayPopDataAfterLogin()
                    }
                }
            }
        })
    }

    /**
     * 登录成功后获取用户信息并继续流程
     */
    private fun getUserInfoAfterLogin() {
        // The visible-login counterpart of getSilentUserInfoAfterLogin. It logs only the token
        // length, never the token, and continues to fetchPayPopDataAfterLogin whether or not the
        // profile loads.
        android.util.Log.d("SplashActivity", "开始获取用户信息")
        android.util.Log.d(
            "SplashActivity",
            "当前Token: 长度=${TokenManager.getUserAccessToken().length}"
        )

        // 使用UserInfoManager获取用户信息
        com.zalberio.nfghddfg.utils.UserInfoManager.getInstance()
            .getUserInfo(object : com.zalberio.nfghddfg.utils.UserInfoManager.UserInfoCallback {
                override fun onSuccess(userInfo: com.zalberio.nfghddfg.model.SzkjUserRespAPPVO) {
                    android.util.Log.d("SplashActivity", "获取用户信息成功: ${userInfo.nickname}")
                    android.util.Log.d("SplashActivity", "用户ID: ${userInfo.id}")
                    android.util.Log.d("SplashActivity", "会员状态: ${userInfo.status}")

                    runOnUiThread {
                        // 检查Activity是否已销毁
                        if (!isFinishing && !isDestroyed) {
                            android.util.Log.d("SplashActivity", "登录成功，开始获取审核状态")
                            // 登录成功后，先获取付费弹窗列表检查审核状态,再决定跳转
                            fetchPayPopDataAfterLogin()
                        }
                    }
                }

                override fun onError(code: Int, errorMsg: String) {
                    android.util.Log.e("SplashActivity", "获取用户信息失败: $errorMsg")

                    runOnUiThread {
                        // 检查Activity是否已销毁
                        if (!isFinishing && !isDestroyed) {
                            android.util.Log.d("SplashActivity", "获取用户信息失败，但仍获取审核状态")
                            // 获取用户信息失败也继续，获取审核状态
                            fetchPayPopDataAfterLogin()
                        }
                    }
                }
            })
    }

    /**
     * 重置免费状态后跳转到主界面
     */
    internal fun gotoMain() {
        // 先检查Activity是否还有效
        if (isFinishing || isDestroyed) {
            // The check keeps a finishing splash from starting MainActivity, which matters because
            // several asynchronous callbacks can reach this method late.
            android.util.Log.w("SplashActivity", "Activity已销毁，无法跳转到主界面")
            return
        }

        // navigateToMain recomputes isFree from the cached viewType right after this, so the final
        // value depends on the pay-pop data, not on this assignment.
        Const.isFree = false

        navigateToMain()
    }

    /**
     * 跳转到主界面
     * 老用户、非会员且有 wakeup 配置时先跳付费页, 关闭后再进入主界面
     */
    private fun navigateToMain() {
        android.util.Log.d("SplashActivity", "跳转到主界面")

        // With no cached pay-pop data, viewType defaults to 1 and isFree ends up false; only
        // viewType 0 sets it true. For example, a cached viewType of 2 also gives false.
        val payPopData = PayPopManager.getInstance().payPopData
        val viewType = payPopData?.viewType ?: 1 // null默认viewType=1(正常模式)
        Const.isFree = (viewType == 0)

        val wakeupSharedPreferences = SharedPreferencesManager.getInstance()
        // On a first launch the flag still reads false, so the wakeup page is skipped. The same
        // key decides the first/unfirst launch event in initThirdPartySDKs.
        val hasLaunchedBefore = wakeupSharedPreferences.getBoolean("has_launched_before", false)
        val isVipForWakeup = UserInfoManager.getInstance().isActiveMember()
        // payPopData.list 中查找 type=wakeup 且 status=0 的配置项
        val wakeupConfig = payPopData?.list?.firstOrNull { it.type == "wakeup" && it.status == 0 }

        // firstOrNull picks the first list entry whose type is "wakeup" and whose status is 0. A
        // null list, or no match, gives null and skips the detour.
        android.util.Log.d("SplashActivity", "R5.5 v24 wakeup check: hasLaunchedBefore=$hasLaunchedBefore, isVip=$isVipForWakeup, wakeupConfig=${wakeupConfig != null}")

        // All three conditions must hold: a returning user, no active membership, and a matching
        // config. Otherwise MainActivity opens at once.
        if (hasLaunchedBefore && !isVipForWakeup && wakeupConfig != null) {
            // 老用户 + 非VIP + 有 wakeup 配置 → 先跳 MembershipActivity (wakeup), 全部关闭后再跳 MainActivity
            android.util.Log.d("SplashActivity", "R5.5 v24 + R5.6 阶段 5: 满足 wakeup 条件, 先跳 MembershipActivity (wakeup), 用户关闭后再进 MainActivity")
            // MainActivity starts only from the callback passed here, so this activity is not
            // finished until that callback runs. The return below keeps MainActivity from opening
            // twice.
            PayPopTriggerManager.navigateToMembershipDirectlyWithCallback(
                this@MFCSplashActivity,
                "wakeup",
                {
                    android.util.Log.d("SplashActivity", "R5.5 v24 + R5.6 阶段 5: wakeup 付费页+挽留 已全部关闭, 跳 MainActivity")
                    startActivity(Intent(this@MFCSplashActivity, MainActivity::class.java))
                    finish()
                },
                wakeupConfig
            )
            return
        }

        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    /**
     * 跳转到审核界面
     * 优先使用当前马甲配置的审核主界面, 其次 vestEightActivity, 最后 ZAWModelChangeActivity
     */
    private fun navigateToShenHe() {
        // 检查是否为华为渠道
        val isHuaweiChannel = ChannelUtils.isHuaweiChannel()

        // 审核模式强制 isFree=true
        Const.isFree = true

        PayPopManager.getInstance().payPopData

        android.util.Log.d("SplashActivity", "navigateToShenHe: 华为渠道=$isHuaweiChannel, viewType=0 (临时强制)")
        android.util.Log.d("SplashActivity", "审核模式（非依赖渠道），跳转到审核界面")

        // Picks the audit target in this order: auditMainActivity, then vestEightActivity, then
        // ZAWModelChangeActivity. The elvis chain skips null entries, and any Throwable from
        // VestConfig.current drops straight to ZAWModelChangeActivity. isFree has already been
        // forced true above.
        val shenHeActivity: Class<*> = try {
            val cfg = VestConfig.current
            cfg.auditMainActivity ?: cfg.vestEightActivity ?: ZAWModelChangeActivity::class.java
        } catch (t: Throwable) {
            android.util.Log.w("SplashActivity", "VestConfig.current 拿不到, fallback 到 ZAWModelChangeActivity: ${t.message}")
            ZAWModelChangeActivity::class.java
        }
        android.util.Log.d("SplashActivity", "审核模式跳转: ${shenHeActivity.simpleName} (VEST_ID=${VestConfig.current.vestId})")
        startActivity(Intent(this, shenHeActivity))
        // Finishing right after startActivity means pressing back in the audit screen does not
        // return to the splash.
        finish()
    }

    override fun onDestroy() {
        // Dismisses any loading dialog still open from performLogin or
        // checkPhoneBindingAfterLogin, since several success paths leave it showing until the
        // screen is left.
        super.onDestroy()
        // 清理loading界面
        LoadingDialogUtils.dismiss()
    }

    override fun onBackPressed() {
        // For example, a first press at 10000 ms stores 10000 and shows a toast. A second press at
        // 11500 is 1500 ms later, which is within 2000, so it exits. A press at 12500 instead
        // would be 2500 ms later; it just stores 12500 and shows the toast again.
        val currentTime = System.currentTimeMillis()
        if (currentTime - backPressTime <= BACK_PRESS_INTERVAL) {
            // 第二次点击返回键，退出应用
            super.onBackPressed()
            // exitProcess(0) ends the whole app process right after the normal back handling, not
            // just this activity.
            exitProcess(0) // 退出应用
        } else {
            // 第一次点击返回键，显示提示
            backPressTime = currentTime
            ToastUtil.show(this, "再按一次退出应用")
        }
    }

    /**
     * 获取付费弹窗列表数据（启动时）
     */
    private fun fetchPayPopData() {
        // Used on the valid-token path and right after privacy consent. The cache is cleared
        // first, so a failed request leaves no old viewType behind; fetchPayPopDataAfterLogin
        // instead keeps the cache as a fallback.
        android.util.Log.d("SplashActivity", "[fetchPayPopData] 开始获取付费弹窗列表数据（启动时）")

        // 清除之前的审核状态缓存,确保每次都获取最新数据
        PayPopManager.getInstance().clearPayPopData()
        android.util.Log.d("SplashActivity", "[fetchPayPopData] 已清除审核状态缓存，准备获取最新数据")

        publicRepository.getPayPopList(object : com.zalberio.nfghddfg.base.BaseRepository.OnResponseListener<com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespMapVO> {
            override fun onSuccess(result: com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespMapVO) {
                android.util.Log.d("SplashActivity", "[fetchPayPopData] 获取付费弹窗列表成功")
                android.util.Log.d("SplashActivity", "[fetchPayPopData] viewType: ${result.viewType}, areaCode将设置为: ${if (result.viewType == 0) "us" else "default"}")

                runOnUiThread {
                    // 检查Activity是否已销毁
                    if (!isFinishing && !isDestroyed) {
                        LoadingDialogUtils.dismiss() // 确保Loading界面被关闭
                        // 保存弹窗数据到全局管理器
                        PayPopManager.getInstance().savePayPopData(result)
                        // The viewType is cached under user_viewType and mapped to the
                        // request-header area code: 0 becomes "us" and any other value becomes
                        // "default", so viewType 1 or 2 both give "default".
                        AppSharedCache.put("user_viewType", result.viewType)
                        // 根据 viewType 写入请求头使用的 areaCode
                        val areaCodeFromViewType = if (result.viewType == 0) "us" else "default"
                        AppSharedCache.put("header_areaCode", areaCodeFromViewType)
                        android.util.Log.d("SplashActivity", "[fetchPayPopData] 付费弹窗数据已保存到全局管理器，viewType=${result.viewType}, headerAreaCode=$areaCodeFromViewType")

                        // 启动后首次拿到数据时, 命中审核模式则跳到 Vest 并结束闪屏
                        if (pendingAuditCheck) {
                            pendingAuditCheck = false
                            // A true result is treated as the guard having taken over navigation:
                            // the splash finishes and skips token routing. Because
                            // pendingAuditCheck was cleared just above, this runs at most once per
                            // instance.
                            if (ViewTypeGuard.checkOrJumpToVest(
                                    this@MFCSplashActivity,
                                    "MFCSplashActivity.fetchPayPopData.success",
                                    null
                                )) {
                                android.util.Log.d("SplashActivity", "[fetchPayPopData] 命中审核模式,跳到 Vest,SplashActivity 收尾")
                                finish()
                                return@runOnUiThread
                            }
                        }

                        // 检查是否有token，有token则检查手机号绑定状态，否则显示视频界面
                        val hasToken = TokenManager.getUserAccessToken().isNotEmpty()
                        android.util.Log.d("SplashActivity", "启动时检查token状态: $hasToken, viewType: ${result.viewType}")

                        // Both viewType branches call checkPhoneBindingStatus. The choice between
                        // the audit screen and the main screen is made later in
                        // checkViewTypeAndNavigate, from the data saved above. Without a token,
                        // the registration layout appears instead.
                        if (hasToken) {
                            if (result.viewType == 0) {
                                android.util.Log.d("SplashActivity", "启动时有token且viewType=0（审核模式），跳转到魔法界面")
                                checkPhoneBindingStatus()
                            } else {
                                android.util.Log.d("SplashActivity", "启动时有token且viewType=1（非审核模式），检查是否需要绑定手机号")
                                // 检查用户是否需要绑定手机号
                                checkPhoneBindingStatus()
                            }
                        } else {
                            android.util.Log.d("SplashActivity", "启动时无token，显示视频界面引导用户注册")
                            // 启动时无token，显示视频界面，引导用户注册登录
                            showVideoInterfaceForRegistration()
                        }
                    } else {
                        android.util.Log.w("SplashActivity", "Activity已销毁，跳过fetchPayPopData结果处理")
                    }
                }
            }

                override fun onError(code: Int, errorMsg: String) {
                    android.util.Log.e("SplashActivity", "获取付费弹窗列表失败: code=$code, errorMsg=$errorMsg")

                    runOnUiThread {
                        try {
                            // 检查Activity是否已销毁
                            if (isFinishing || isDestroyed) {
                                android.util.Log.w("SplashActivity", "Activity已销毁，跳过fetchPayPopData错误处理")
                                return@runOnUiThread
                            }

                            // 确保binding不为null
                            if (binding == null) {
                                android.util.Log.e("SplashActivity", "binding为null，无法处理错误")
                                return@runOnUiThread
                            }

                            // Dismissing before the branches keeps the loading dialog from
                            // covering either screen shown below.
                            LoadingDialogUtils.dismiss() // 确保Loading界面被关闭

                            // 检查是否为401错误（账号未登录）
                            if (code == 401 || errorMsg.contains("账号未登录") || errorMsg.contains("未登录")) {
                                // A 401 code, or any message containing 未登录, counts as logged out:
                                // tokens are cleared and the full welcome screen comes back. Any
                                // other failure shows the registration layout with btnContinue.
                                android.util.Log.w(
                                    "SplashActivity",
                                    "检测到401错误（账号未登录），清除token并显示登录界面"
                                )
                                // 清除无效token
                                TokenManager.clearAll()
                                // 显示登录界面
                                showLoginInterface()
                            } else {
                                // 其他错误，显示视频界面引导用户注册
                                android.util.Log.d("SplashActivity", "接口调用失败（非401错误），默认显示视频界面，等待用户注册")
                                showVideoInterfaceForRegistration()
                            }
                        } catch (e: Exception) {
                            android.util.Log.e("SplashActivity", "处理fetchPayPopData错误时发生异常: ${e.message}", e)
                            // 如果处理错误时发生异常，至少尝试显示登录界面
                            try {
                                // Last fallback if the error handling itself throws. It repeats
                                // the finishing and binding checks because the exception may have
                                // come from a partly changed view state.
                                if (!isFinishing && !isDestroyed && binding != null) {
                                    showLoginInterface()
                                }
                            } catch (e2: Exception) {
                                android.util.Log.e("SplashActivity", "显示登录界面时发生异常: ${e2.message}", e2)
                            }
                        }
                    }
                }
            })
    }

    /**
     * 登录成功后获取付费弹窗列表数据
     */
    private fun fetchPayPopDataAfterLogin() {
        // Called after a login and an optional user-info lookup. Any earlier pay-pop data is kept,
        // so on failure the cached viewType still drives navigation; with no cache at all, it
        // falls back to gotoMain.
        android.util.Log.d("SplashActivity", "[fetchPayPopDataAfterLogin] 开始获取付费弹窗列表数据（登录后）")

        // 审核状态缓存保留到新数据保存时, 获取失败时按缓存跳转

        publicRepository.getPayPopList(object : com.zalberio.nfghddfg.base.BaseRepository.OnResponseListener<com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespMapVO> {
            override fun onSuccess(result: com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespMapVO) {
                android.util.Log.d("SplashActivity", "[fetchPayPopDataAfterLogin] 获取付费弹窗列表成功")
                android.util.Log.d("SplashActivity", "[fetchPayPopDataAfterLogin] viewType: ${result.viewType}, areaCode将设置为: ${if (result.viewType == 0) "us" else "default"}")

                runOnUiThread {
                    // 检查Activity是否已销毁
                    if (!isFinishing && !isDestroyed) {
                        try {
                            // 保存弹窗数据到全局管理器
                            PayPopManager.getInstance().savePayPopData(result)
                            AppSharedCache.put("user_viewType", result.viewType)
                            // 根据 viewType 写入请求头使用的 areaCode
                            val areaCodeFromViewType = if (result.viewType == 0) "us" else "default"
                            AppSharedCache.put("header_areaCode", areaCodeFromViewType)
                            android.util.Log.d(
                                "SplashActivity",
                                "[fetchPayPopDataAfterLogin] 付费弹窗数据已保存到全局管理器，viewType=${result.viewType}, headerAreaCode=$areaCodeFromViewType"
                            )

                            // Routes through the helper, so login-time navigation sends unknown
                            // viewType values to the main screen rather than to registration.
                            handleViewTypeNavigationAfterLogin(result.viewType)
                        } catch (e: Exception) {
                            android.util.Log.e("SplashActivity", "处理fetchPayPopDataAfterLogin结果时发生异常: ${e.message}", e)
                        }
                    } else {
                        android.util.Log.w("SplashActivity", "Activity已销毁，跳过fetchPayPopDataAfterLogin结果处理")
                    }
                }
            }

            override fun onError(code: Int, errorMsg: String) {
                android.util.Log.e("SplashActivity", "获取付费弹窗列表失败: code=$code, errorMsg=$errorMsg")

                runOnUiThread {
                    // 检查Activity是否已销毁
                    if (!isFinishing && !isDestroyed) {
                        try {
                            // 如果有缓存,使用缓存的viewType决定跳转
                            val cachedData = PayPopManager.getInstance().payPopData
                            // Only data saved earlier in this process can be present here, because
                            // fetchPayPopData clears the cache before each of its requests.
                            if (cachedData != null) {
                                android.util.Log.d(
                                    "SplashActivity",
                                    "获取审核状态失败，使用缓存的viewType=${cachedData.viewType}"
                                )
                                handleViewTypeNavigationAfterLogin(cachedData.viewType)
                            } else {
                                android.util.Log.d("SplashActivity", "获取审核状态失败且无缓存数据，跳转到主界面")
                                gotoMain()
                            }
                        } catch (e: Exception) {
                            android.util.Log.e("SplashActivity", "处理fetchPayPopDataAfterLogin错误时发生异常: ${e.message}", e)
                            // 发生异常时尝试跳转到主界面
                            try {
                                gotoMain()
                            } catch (e2: Exception) {
                                android.util.Log.e("SplashActivity", "跳转到主界面时发生异常: ${e2.message}", e2)
                            }
                        }
                    } else {
                        android.util.Log.w("SplashActivity", "Activity已销毁，跳过fetchPayPopDataAfterLogin错误处理")
                    }
                }
            }
        })
    }

    /**
     * 登录成功后根据viewType处理跳转逻辑
     */
    private fun handleViewTypeNavigationAfterLogin(viewType: Int) {
        // viewType 0 and 1 both go through checkPhoneBindingStatus, which later reads the saved
        // data in checkViewTypeAndNavigate. Any other value, such as 2, calls gotoMain directly,
        // and navigateToMain then sets isFree false because 2 is not 0.
        android.util.Log.d("SplashActivity", "登录后处理viewType=$viewType")

        when (viewType) {
            0 -> {
                android.util.Log.d("SplashActivity", "viewType=0，跳转到魔法界面")
                checkPhoneBindingStatus()
            }

            1 -> {
                android.util.Log.d("SplashActivity", "viewType=1，检查是否需要绑定手机号")
                checkPhoneBindingStatus()
            }

            else -> {
                android.util.Log.d("SplashActivity", "未知viewType=$viewType，跳转到主界面")
                gotoMain()
            }
        }
    }

    /**
     * 处理viewType跳转逻辑
     */
    private fun handleViewTypeNavigation(viewType: Int) {
        // Unlike the after-login version, viewType 0 goes straight to the audit screen without a
        // phone check. viewType 1 without a token, or any unknown value, shows the registration
        // layout rather than the main screen.
        val hasToken = TokenManager.getUserAccessToken().isNotEmpty()
        android.util.Log.d(
            "SplashActivity",
            "处理viewType=$viewType，hasToken=$hasToken"
        )

        when (viewType) {
            0 -> {
                android.util.Log.d("SplashActivity", "viewType=0，跳转到魔法界面")
                LoadingDialogUtils.dismiss() // 确保Loading关闭
                gotoMagicInterface()
            }

            1 -> {
                // viewType=1时，检查是否有token
                if (hasToken) {
                    // 有token，检查手机号绑定状态
                    android.util.Log.d("SplashActivity", "viewType=1且有token，检查是否需要绑定手机号")
                    checkPhoneBindingStatus()
                } else {
                    // 无token，显示视频界面（用于引导用户手动注册登录）
                    android.util.Log.d("SplashActivity", "viewType=1但无token，显示视频界面引导用户注册")
                    LoadingDialogUtils.dismiss() // viewType=1且无token时关闭Loading
                    showVideoInterfaceForRegistration()
                }
            }

            else -> {
                // 其他viewType，默认显示视频界面，引导用户注册
                android.util.Log.d("SplashActivity", "未知viewType=$viewType，默认显示视频界面，等待用户注册")
                LoadingDialogUtils.dismiss() // 关闭Loading界面
                showVideoInterfaceForRegistration()
            }
        }
    }

    /**
     * 登录成功后检查用户手机号绑定状态
     */
    private fun checkPhoneBindingAfterLogin() {
        // Used by the visible login when telnumType is 0. It shows its own uncancelable loading
        // dialog and dismisses it in every callback before deciding. No number (null, empty or
        // "null"), or a failed lookup, opens MFCPhoneBindingActivity and finishes. An existing
        // number continues to fetchPayPopDataAfterLogin.
        android.util.Log.d("SplashActivity", "登录成功后检查手机号绑定状态")

        // 显示加载界面
        LoadingDialogUtils.showUncancelable(this, "检查手机号状态...")

        // 获取用户信息检查手机号
        com.zalberio.nfghddfg.utils.UserInfoManager.getInstance()
            .getUserInfo(object : com.zalberio.nfghddfg.utils.UserInfoManager.UserInfoCallback {
                override fun onSuccess(userInfo: com.zalberio.nfghddfg.model.SzkjUserRespAPPVO) {
                    android.util.Log.d(
                        "SplashActivity",
                        "获取用户信息成功，检查手机号: ${userInfo.getTel()}"
                    )

                    runOnUiThread {
                        if (!isFinishing && !isDestroyed) {
                            try {
                                LoadingDialogUtils.dismiss()

                                // 检查用户是否已有手机号
                                val tel = userInfo.getTel()
                                if (tel.isNullOrEmpty() || userInfo.getTel() == "null") {
                                    // 用户没有手机号，跳转到手机号绑定页面
                                    android.util.Log.d(
                                        "SplashActivity",
                                        "用户没有手机号，跳转到手机号绑定页面"
                                    )
                                    val intent = Intent(
                                        this@MFCSplashActivity,
                                        MFCPhoneBindingActivity::class.java
                                    )
                                    startActivity(intent)
                                    finish()
                                } else {
                                    // 用户已有手机号，继续正常流程
                                    android.util.Log.d(
                                        "SplashActivity",
                                        "用户已有手机号: ${userInfo.getTel()}，继续正常流程"
                                    )
                                    fetchPayPopDataAfterLogin()
                                }
                            } catch (e: Exception) {
                                android.util.Log.e(
                                    "SplashActivity",
                                    "处理checkPhoneBindingAfterLogin结果时发生异常: ${e.message}",
                                    e
                                )
                                // On an exception the dialog is still closed, but no navigation
                                // happens, so the current layout stays as it is.
                                LoadingDialogUtils.dismiss()
                            }
                        } else {
                            android.util.Log.w(
                                "SplashActivity",
                                "Activity已销毁，跳过checkPhoneBindingAfterLogin结果处理"
                            )
                        }
                    }
                }

                override fun onError(code: Int, errorMsg: String) {
                    android.util.Log.e(
                        "SplashActivity",
                        "获取用户信息失败: code=$code, errorMsg=$errorMsg"
                    )

                    runOnUiThread {
                        if (!isFinishing && !isDestroyed) {
                            try {
                                LoadingDialogUtils.dismiss()
                                // 获取用户信息失败，跳转到手机号绑定页面
                                android.util.Log.d(
                                    "SplashActivity",
                                    "获取用户信息失败，跳转到手机号绑定页面"
                                )
                                val intent =
                                    Intent(this@MFCSplashActivity, MFCPhoneBindingActivity::class.java)
                                startActivity(intent)
                                finish()
                            } catch (e: Exception) {
                                android.util.Log.e(
                                    "SplashActivity",
                                    "处理checkPhoneBindingAfterLogin错误时发生异常: ${e.message}",
                                    e
                                )
                            }
                        } else {
                            android.util.Log.w(
                                "SplashActivity",
                                "Activity已销毁，跳过checkPhoneBindingAfterLogin错误处理"
                            )
                        }
                    }
                }
            })
    }

    /**
     * 检查用户手机号绑定状态
     */
    private fun checkPhoneBindingStatus() {
        // 防止重复调用
        if (isCheckingPhoneBinding) {
            android.util.Log.d("SplashActivity", "正在检查手机号绑定状态，跳过重复调用")
            return
        }

        // Sends the login request again instead of trusting the saved telnumType, and stores the
        // new token and telnumType. A value other than 0 goes straight to
        // checkViewTypeAndNavigate. A value of 0 requires a phone number from UserInfoManager,
        // otherwise MFCPhoneBindingActivity opens. If the login fails, the current user info
        // decides in the same way.
        isCheckingPhoneBinding = true

        android.util.Log.d("SplashActivity", "检查手机号绑定状态，重新获取最新的telnumType")

        // 重新调用登录接口获取最新的telnumType
        publicRepository.login(object : com.zalberio.nfghddfg.base.BaseRepository.OnResponseListener<com.zalberio.nfghddfg.model.AppAuthLoginRespVO> {
            override fun onSuccess(result: com.zalberio.nfghddfg.model.AppAuthLoginRespVO) {
                android.util.Log.d("SplashActivity", "重新登录成功，获取最新的telnumType: ${result.telnumType}")

                // 更新保存的用户信息
                TokenManager.setUserAccessToken(result.accessToken)

                // 保存更新后的telnumType到SharedPreferences
                SharedPreferencesManager.getInstance().saveTelnumType(result.telnumType)

                // 如果telnumType!=0，根据viewType决定跳转，不拉起绑定手机号
                val latestTelnumType = result.telnumType ?: 1 // null默认1
                // A null telnumType becomes 1, so no binding is required. For example, null gives
                // 1 and goes to navigation, while 0 goes to the phone-number check below.
                android.util.Log.d("SplashActivity", "最新的telnumType: $latestTelnumType")

                if (latestTelnumType != 0) {
                    android.util.Log.d("SplashActivity", "telnumType=$latestTelnumType（非强制绑定），检查viewType决定跳转")
                    runOnUiThread {
                        if (!isFinishing && !isDestroyed) {
                            try {
                                // Closes any loading dialog from the visible login and clears the
                                // flag before navigating, so checkViewTypeAndNavigate starts from
                                // a clean state.
                                LoadingDialogUtils.dismiss()
                                isCheckingPhoneBinding = false
                                checkViewTypeAndNavigate()
                            } catch (e: Exception) {
                                android.util.Log.e("SplashActivity", "处理checkPhoneBindingStatus结果时发生异常: ${e.message}", e)
                                isCheckingPhoneBinding = false // 重置标志
                            }
                        } else {
                            android.util.Log.w("SplashActivity", "Activity已销毁，跳过checkPhoneBindingStatus结果处理")
                            isCheckingPhoneBinding = false // 重置标志
                        }
                    }
                } else {
                    android.util.Log.d("SplashActivity", "telnumType=0（强制绑定），检查用户是否已有手机号")
                    // 检查用户是否已有手机号，避免重复跳转
                    // 注意：这里不会触发重新登录，只是重新获取用户信息
                    UserInfoManager.getInstance().getUserInfo(object : UserInfoManager.UserInfoCallback {
                        override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
                            android.util.Log.d("SplashActivity", "获取用户信息成功，检查手机号: ${userInfo.getTel()}")

                            runOnUiThread {
                                if (!isFinishing && !isDestroyed) {
                                    try {
                                        // 检查用户是否已有手机号
                                        val tel = userInfo.getTel()
                                        // The same rule as the other binding checks applies: null,
                                        // empty, or the literal string "null" counts as no number.
                                        if (tel.isNullOrEmpty() || userInfo.getTel() == "null") {
                                            // 用户没有手机号，跳转到手机号绑定页面
                                            android.util.Log.d("SplashActivity", "强制绑定用户没有手机号，跳转到手机号绑定页面")
                                            val intent = Intent(this@MFCSplashActivity, com.zalberio.nfghddfg.ui.activity.MFCPhoneBindingActivity::class.java)
                                            startActivity(intent)
                                            finish()
                                        } else {
                                            // 用户已有手机号，继续正常流程
                                            android.util.Log.d("SplashActivity", "强制绑定用户已有手机号: ${userInfo.getTel()}，继续正常流程")
                                            checkViewTypeAndNavigate()
                                        }
                                    } catch (e: Exception) {
                                        android.util.Log.e("SplashActivity", "处理checkPhoneBindingStatus结果时发生异常: ${e.message}", e)
                                    } finally {
                                        // The finally block clears the flag whether navigation
                                        // succeeds or throws, so a later call is not blocked by a
                                        // stale flag.
                                        isCheckingPhoneBinding = false // 重置标志
                                    }
                                } else {
                                    android.util.Log.w("SplashActivity", "Activity已销毁，跳过checkPhoneBindingStatus结果处理")
                                    isCheckingPhoneBinding = false // 重置标志
                                }
                            }
                        }

                        override fun onError(code: Int, errorMsg: String) {
                            android.util.Log.e("SplashActivity", "获取用户信息失败: code=$code, errorMsg=$errorMsg")

                            runOnUiThread {
                                if (!isFinishing && !isDestroyed) {
                                    try {
                                        // 获取用户信息失败，跳转到手机号绑定页面
                                        android.util.Log.d("SplashActivity", "获取用户信息失败，跳转到手机号绑定页面")
                                        val intent = Intent(this@MFCSplashActivity, MFCPhoneBindingActivity::class.java)
                                        startActivity(intent)
                                        finish()
                                    } catch (e: Exception) {
                                        android.util.Log.e("SplashActivity", "处理checkPhoneBindingStatus错误时发生异常: ${e.message}", e)
                                    } finally {
                                        isCheckingPhoneBinding = false // 重置标志
                                    }
                                } else {
                                    android.util.Log.w("SplashActivity", "Activity已销毁，跳过checkPhoneBindingStatus错误处理")
                                    isCheckingPhoneBinding = false // 重置标志
                                }
                            }
                        }
                    })
                }
            }

            override fun onError(code: Int, errorMsg: String) {
                android.util.Log.e("SplashActivity", "重新登录失败: code=$code, errorMsg=$errorMsg")

                // 登录失败时，使用原有的用户信息判断
                android.util.Log.d("SplashActivity", "登录失败，尝试使用用户信息判断")
                // After a failed login, the decision falls back to whatever UserInfoManager
                // returns. A phone number means normal routing; no number, or a failed lookup,
                // means the binding page.
                UserInfoManager.getInstance().getUserInfo(object : UserInfoManager.UserInfoCallback {
                    override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
                        if (userInfo.getTel().isNullOrEmpty()) {
                            android.util.Log.d("SplashActivity", "登录失败但没有手机号，跳转到手机号绑定页面")
                            val intent = Intent(this@MFCSplashActivity, com.zalberio.nfghddfg.ui.activity.MFCPhoneBindingActivity::class.java)
                            startActivity(intent)
                            finish()
                        } else {
                            android.util.Log.d("SplashActivity", "登录失败但有手机号，继续正常流程")
                            checkViewTypeAndNavigate()
                        }
                    }

                    override fun onError(code: Int, errorMsg: String) {
                        android.util.Log.e("SplashActivity", "获取用户信息也失败: code=$code, errorMsg=$errorMsg")
                        // 都失败了，跳转到手机号绑定页面
                        val intent = Intent(this@MFCSplashActivity, com.zalberio.nfghddfg.ui.activity.MFCPhoneBindingActivity::class.java)
                        startActivity(intent)
                        finish()
                    }
                })
            }
        })
    }

    /**
     * 检查viewType并决定跳转
     */
    internal fun checkViewTypeAndNavigate() {
        // The final routing step. It reads the cached pay-pop data, and null data counts as
        // viewType 1. A value of 0 leads through gotoMagicInterface to the audit activity; every
        // other value goes to gotoMain. If an exception occurs, it still tries gotoMain while the
        // activity is alive.
        android.util.Log.d("SplashActivity", "检查viewType并决定跳转")

        // 检查Activity是否已销毁
        if (isFinishing || isDestroyed) {
            android.util.Log.w("SplashActivity", "Activity已销毁，无法检查viewType并跳转")
            return
        }

        try {
            // 获取当前的viewType
            val currentPayPopData = PayPopManager.getInstance().getPayPopData()
            val viewType = currentPayPopData?.viewType ?: 1 // null默认viewType=1(正常模式)
            android.util.Log.d("SplashActivity", "当前viewType: $viewType")

            if (viewType == 0) {
                // viewType=0时，跳转到审核界面
                android.util.Log.d("SplashActivity", "viewType=0（审核模式），跳转到审核界面")
                gotoMagicInterface()
            } else {
                // 其他viewType，跳转到主界面
                android.util.Log.d("SplashActivity", "viewType=1（非审核模式），跳转到主界面")
                gotoMain()
            }
        } catch (e: Exception) {
            android.util.Log.e("SplashActivity", "检查viewType并跳转时发生异常: ${e.message}", e)
            // 发生异常时，默认跳转到主界面
            try {
                if (!isFinishing && !isDestroyed) {
                    gotoMain()
                }
            } catch (e2: Exception) {
                android.util.Log.e("SplashActivity", "跳转到主界面时发生异常: ${e2.message}", e2)
            }
        }
    }

    /**
     * 跳转到魔法界面
     */
    private fun gotoMagicInterface() {
        // 检查Activity是否已销毁
        if (isFinishing || isDestroyed) {
            // Stops a late callback from starting the audit activity after the splash is already
            // leaving.
            android.util.Log.w("SplashActivity", "Activity已销毁，无法跳转到魔法界面")
            return
        }

        android.util.Log.d("SplashActivity", "跳转到模型切换界面")
        navigateToShenHe()
    }

    /**
     * 显示视频界面进行注册登录
     * 引导用户进行注册登录
     */
    private fun showVideoInterfaceForRegistration() {
        // Despite the name, videoView stays hidden. The registration state is the logo layout with
        // an enabled btnContinue labelled 继续, and a tap runs whichever handler was last set on
        // that button. The loading dialog is closed first so the button can be tapped.
        android.util.Log.d("SplashActivity", "显示视频界面，等待用户注册")

        // 检查Activity是否已销毁
        if (isFinishing || isDestroyed) {
            android.util.Log.w("SplashActivity", "Activity已销毁，无法显示视频界面")
            return
        }

        // 检查binding是否有效
        if (binding == null) {
            android.util.Log.e("SplashActivity", "binding为null，无法显示视频界面")
            return
        }

        try {
            // 隐藏Loading界面
            LoadingDialogUtils.dismiss()

            // 隐藏欢迎界面，显示继续按钮
            binding!!.layoutWelcome.visibility = View.GONE
            binding!!.videoView.visibility = View.GONE
            binding!!.btnContinue.visibility = View.VISIBLE
            binding!!.logoLayout.visibility = View.VISIBLE

            prepareVideoForDisplay()

            unmuteVideo() // 设置视频为非静音状态
            startVideoPlayback() // 开始播放视频

            binding!!.btnContinue.isEnabled = true
            // Relabelling matters because earlier failures may have left the button showing 重试 or
            // 登录中..., or disabled.
            binding!!.btnContinue.text = "继续"
        } catch (e: Exception) {
            android.util.Log.e("SplashActivity", "显示视频界面时发生异常: ${e.message}", e)
        }
    }


    /**
     * 停止视频播放
     */
    private fun stopVideoPlayback() {
        // Only changes visibility: videoView, btnContinue and logoLayout become GONE. Exceptions
        // are logged and do not propagate.
        android.util.Log.d("SplashActivity", "停止视频播放")
        try {
            binding!!.videoView.visibility = View.GONE
            binding!!.btnContinue.visibility = View.GONE
            binding!!.logoLayout.visibility = View.GONE
        } catch (e: Exception) {
            android.util.Log.e("SplashActivity", "停止视频播放时出错: ${e.message}")
        }
    }

    /**
     * 取消视频静音（当前为空实现）
     */
    private fun unmuteVideo() {
    }

    /**
     * 准备视频显示（当前仅输出日志）
     */
    private fun prepareVideoForDisplay() {
        android.util.Log.d("SplashActivity", "准备视频，加载完成后暂停")
    }

    /**
     * 开始播放视频（当前仅输出日志）
     */
    private fun startVideoPlayback() {
        android.util.Log.d("SplashActivity", "开始播放视频")
    }

    /**
     * 初始化第三方SDK
     * 仅在用户已同意隐私协议后调用
     */
    private fun initThirdPartySDKs() {
        // Starts the attribution and analytics SDKs one after another and reports an app-start
        // event. It is called from onCreate only when consent is already saved, and otherwise from
        // the privacy dialog's onAgreed.
        try {
            LogUtils.d(
                "SplashActivity",
                "高德地图SDK隐私合规设置完成"
            )
        } catch (e: Exception) {
            LogUtils.e("SplashActivity", "高德地图SDK隐私合规设置失败: ${e.message}")
        }

        // 初始化Solar Engine
        android.util.Log.d("SplashActivity", "开始初始化Solar Engine")
        // The callback receives a status code: 0 is logged as success and any other value as
        // failure with its code. Nothing in the launch flow waits for it.
        SolarEngineManager.getInstance().initialize(this, "YOUR_SOLAR_ENGINE_APP_KEY", null) { i ->
            if (i == 0) {
                LogUtils.d("Solar Engine init suc")
            } else {
                LogUtils.d("Solar Engine init fail,code=$i")
            }
        }

        // 初始化友盟SDK
        android.util.Log.d("SplashActivity", "开始初始化友盟SDK")
        UmengManager.init(this)

        // 友盟SDK初始化完成后，统一触发应用启动事件
        val isFirstLaunch =
            !SharedPreferencesManager.getInstance().getBoolean("has_launched_before", false)
        // A has_launched_before flag that is still false marks a first launch, so a fresh install
        // reports "first" and any later launch with the flag set reports "unfirst".
        val launchType = if (isFirstLaunch) "first" else "unfirst"
        // Comes after UmengManager.init so the start event goes to an SDK that has already been
        // set up.
        UmengEventTracker.trackAppStart(this, launchType)

        // 初始化巨量引擎转化SDK
        BDConvert.init(this, this)
    }

    /**
     * 显示隐私协议弹窗
     */
    private fun showPrivacyAgreementDialog() {
        // Shown at first launch, and from either button while consent is still pending. Agreeing
        // saves consent, starts the SDKs, reads the device identifiers and goes straight to
        // fetchPayPopData, skipping the splash ad and proceedToMainLogic. Rejecting only shows a
        // toast and leaves consent unsaved, so the next consent check shows the dialog again.
        val dialog = PrivacyAgreementDialog(this)
        dialog.setOnAgreementClickListener(object : PrivacyAgreementDialog.OnAgreementClickListener {
            override fun onAgreed() {
                android.util.Log.d("SplashActivity", "用户同意隐私协议")
                // 保存同意状态
                SharedPreferencesManager.getInstance().savePrivacyAgreed(true)

                // 用户同意后再初始化第三方 SDK
                initThirdPartySDKs()

                // Runs only after consent has been saved and the SDKs have started, so device
                // identifiers are read after agreement.
                DeviceIdUtils.getAndPrintDeviceIds(this@MFCSplashActivity)

                // 同意后直接获取付费弹窗数据决定跳转
                android.util.Log.d("SplashActivity", "用户同意隐私协议，开始获取付费弹窗数据")
                fetchPayPopData()
            }

            override fun onRejected() {
                LogUtils.d("SplashActivity", "用户拒绝隐私协议，留在当前界面")
                ToastUtil.show(this@MFCSplashActivity, "您需要同意隐私协议才能使用应用")
            }
        })
        dialog.show()
    }

    /**
     * 切换到视频界面
     */
    private fun switchToVideoInterface() {
        // Reached from btnStart. It hides the welcome layout and the start button, and shows the
        // logo layout with btnContinue, re-enabled and relabelled 继续 in case an earlier login left
        // it as 重试.
        android.util.Log.d("SplashActivity", "切换到视频界面")

        // 隐藏欢迎界面，显示视频界面
        binding!!.layoutWelcome.visibility = View.GONE
        // 现在欢迎界面和视频界面是独立的，隐藏VideoView
        binding!!.videoView.visibility = View.GONE
        binding!!.btnStart.visibility = View.GONE // 隐藏开始按钮
        binding!!.btnContinue.visibility = View.VISIBLE // 显示继续按钮
        binding!!.logoLayout.visibility = View.VISIBLE // 显示logo和协议文字

        prepareVideoForDisplay()

        unmuteVideo() // 设置视频为非静音状态
        startVideoPlayback() // 开始播放视频

        binding!!.btnContinue.isEnabled = true
        binding!!.btnContinue.text = "继续"
    }

    /**
     * 按当前马甲设置闪屏 logo 与应用名:
     * 反射读取 R.mipmap.weibao_logo（失败时用 getIdentifier 兜底），
     * 再反射为 ivLogo/ivLogoWelcome/ivLogoVest 设置图标、为 tvAppNameWelcome/tvAppNameVest 设置应用名。
     */
    private fun applyVestBranding(activity: Activity, binding: ActivitySplashBinding?) {
        // Uses reflection for both the resource lookup and the view updates, and catches
        // Throwable. Any missing class, field or method therefore leaves the layout's default logo
        // and name. vestId is only logged.
        try {
            val vestId = VestConfig.current.vestId
            // The name comes from the package manager, so the text follows the application label
            // declared in the manifest rather than a string held in this class.
            val appLabel: String = activity.packageManager
                .getApplicationLabel(activity.applicationInfo)
                .toString()
            val iconResId: Int = try {
                // Reads the static int of R.mipmap.weibao_logo from the app package's R class;
                // passing null to getInt works because the field is static. If the class or field
                // is not found, getIdentifier looks it up by name and returns 0 when no such
                // resource exists.
                Class.forName(activity.packageName + ".R\$mipmap").getField("weibao_logo").getInt(null)
            } catch (t: Throwable) {
                android.util.Log.w("MFCSplashActivity", "R5.6 splash 反射拿 R.mipmap.weibao_logo 失败: ${t.message}, fallback resources.getIdentifier")
                activity.resources.getIdentifier("weibao_logo", "mipmap", activity.packageName)
            }
            android.util.Log.d("MFCSplashActivity", "R5.6 splash 联动: vestId=$vestId launcherIcon=weibao_logo appName=$appLabel iconResId=$iconResId")

            // A value of 0 means no resource, so nothing is set. For example, a package without
            // weibao_logo gets iconResId 0 and keeps the layout's own images and text.
            if (binding != null && iconResId != 0) {
                // Int::class.javaPrimitiveType selects the setImageResource(int) overload; looking
                // it up with the boxed Integer type would not match.
                val setImageResource: Method = ImageView::class.java.getMethod("setImageResource", Int::class.javaPrimitiveType)
                // getField reads the public view fields of the generated binding. A missing view
                // throws, and the outer catch then skips every later update, including the
                // app-name text.
                val ivLogoField: Field = ActivitySplashBinding::class.java.getField("ivLogo")
                val ivLogoWelcomeField: Field = ActivitySplashBinding::class.java.getField("ivLogoWelcome")
                val ivLogoVestField: Field = ActivitySplashBinding::class.java.getField("ivLogoVest")
                val ivLogo = ivLogoField.get(binding) as ImageView
                val ivLogoWelcome = ivLogoWelcomeField.get(binding) as ImageView
                val ivLogoVest = ivLogoVestField.get(binding) as ImageView
                setImageResource.invoke(ivLogo, iconResId)
                setImageResource.invoke(ivLogoWelcome, iconResId)
                setImageResource.invoke(ivLogoVest, iconResId)
                android.util.Log.d("MFCSplashActivity", "R5.6 splash 已 setImageResource iconResId=$iconResId 到 ivLogo/ivLogoWelcome/ivLogoVest")

                // setText is looked up by its CharSequence parameter, the overload that accepts
                // the String label passed below.
                val setText: Method = TextView::class.java.getMethod("setText", CharSequence::class.java)
                val tvAppNameWelcomeField: Field = ActivitySplashBinding::class.java.getField("tvAppNameWelcome")
                val tvAppNameVestField: Field = ActivitySplashBinding::class.java.getField("tvAppNameVest")
                val tvAppNameWelcome = tvAppNameWelcomeField.get(binding) as TextView
                val tvAppNameVest = tvAppNameVestField.get(binding) as TextView
                setText.invoke(tvAppNameWelcome, appLabel)
                setText.invoke(tvAppNameVest, appLabel)
                android.util.Log.d("MFCSplashActivity", "R5.6 splash 已 setText appName=$appLabel 到 tvAppNameWelcome/tvAppNameVest")
            } else {
                android.util.Log.w("MFCSplashActivity", "R5.6 splash binding==null 或 iconResId=0, launcherIconName=weibao_logo 找不到, fallback 到 layout 默认 logo3x")
            }
        } catch (t: Throwable) {
            android.util.Log.w("MFCSplashActivity", "R5.6 splash 联动失败, fallback 到默认 logo3x + app_name: ${t.message}", t)
        }
    }
}
