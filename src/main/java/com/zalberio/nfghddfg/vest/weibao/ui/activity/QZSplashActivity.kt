/*
 * Runs the launch screen, which takes the user from first start, or from a stored token, to the
 * main screen or the phone binding screen. onCreate makes sure preferences are ready, may relaunch
 * the activity in a fresh task, clears malformed tokens and user data, and shows the privacy
 * dialog or starts the SDKs and the welcome view. From there, a stored token goes through
 * checkLogin, while no token leads to fetchPayPopData, and a button tap leads to login. Each
 * branch ends in checkPhoneBindingStatus or checkViewTypeAndNavigate, which pick a target from the
 * viewType cached in PayPopManager. Every async answer first checks isFinishing or isDestroyed,
 * and handler timeouts race the network callbacks through shared flags.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View

import com.bumptech.glide.Glide
import com.bytedance.ads.convert.BDConvert
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.databinding.ActivitySplashWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.base.MainActivity
import com.zalberio.nfghddfg.vest.weibao.common.Const
import com.zalberio.nfghddfg.vest.weibao.model.AppAuthLoginRespVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespMapVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.PrivacyAgreementDialog
import com.zalberio.nfghddfg.vest.weibao.utils.ChannelUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.NetworkUtils
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager
import com.zalberio.nfghddfg.vest.weibao.utils.SharedPreferencesManager
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.TokenManager
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker
import com.zalberio.nfghddfg.vest.weibao.utils.UmengManager
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager
import com.reyun.solar.engine.SolarEngineManager
import kotlin.system.exitProcess

/**
 * 启动页面
 * 负责：登录验证、首次启动引导、支付弹窗数据获取
 */
class QZSplashActivity : BaseActivity<ActivitySplashWeibaoBinding>() {

    /**
     * Starts at 0, so the first back press always falls outside the interval. For example, a press
     * at time 100000 gives 100000 - 0 > 2000, which only records the time and shows the toast.
     */
    private var backPressTime = 0L // 记录上次按下返回键的时间
    /**
     * Longest gap in milliseconds between two back presses that still counts as a double press and
     * exits. The comparison in onBackPressed uses <=, so a gap of exactly 2000 exits.
     */
    private val BACK_PRESS_INTERVAL = 2000L // 两次返回键的时间间隔（2秒）



    /**
     * One repository instance serves checkLogin, login and getPayPopList for every flow in this
     * activity, including the overlapping silent and rebinding logins.
     */
    private val publicRepository = PublicRepository()
    
    override fun getViewBinding(inflater: android.view.LayoutInflater): ActivitySplashWeibaoBinding {
        return ActivitySplashWeibaoBinding.inflate(inflater)
    }
    
    /**
     * The order matters. Preferences must exist before any manager reads them, the task relaunch
     * must happen before any UI or network work, and the data cleanup must run before
     * checkAndHandleExistingToken so that a malformed token is already gone when the token branch
     * is chosen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 确保SharedPreferences已初始化
        try {
            // The catch relies on getInstance throwing IllegalStateException while the manager has
            // no context yet. In that case init(this) sets it up, so the calls further down can
            // use getInstance without a try.
            SharedPreferencesManager.getInstance()
        } catch (e: IllegalStateException) {
            // 如果还没初始化，则在这里初始化
            SharedPreferencesManager.init(this)
        }

        // 清除之前的Activity栈（如果从其他Activity跳转过来）
        clearPreviousActivityStack()
        // clearPreviousActivityStack may have started a copy of this activity and called
        // finishAffinity. This instance is then finishing, and it must not show dialogs, start
        // SDKs or send requests that the new copy will repeat.
        if (isFinishing) return

        // 检查并清理用户数据（确保数据一致性）
        checkAndCleanInvalidUserData()

        // 需要时弹出隐私协议弹窗
        if (SharedPreferencesManager.getInstance().needShowPrivacyAgreement()) {
            // Returns before the SDK init, initView and the token check. If the user agrees,
            // onAgreed goes on with initThirdPartySDKs and fetchPayPopData. If the user refuses,
            // the screen stays as it is.
            showPrivacyAgreementDialog()
            return
        }

        // 初始化第三方SDK
        initThirdPartySDKs()

        // 每次进入都先显示完整的欢迎界面
        initView()

        // 检查是否有已存在的token并验证其有效性
        if (checkAndHandleExistingToken()) {
            // 有有效token，显示启动token验证界面
            showLogoOnlyInterface()
            // 不需要立即获取支付弹窗数据，等待token验证结果
        } else {
            // 无token，需要先获取viewType来决定显示漂亮的界面还是视频界面
            // 但完整的欢迎界面已经显示了，这是正常的流程
            Log.d("SplashActivity", "无token，先获取viewType决定显示界面")
            // No token is left at this point, so fetchPayPopData will clear the cached viewType,
            // reload it and, without a token, switch to the continue-button view.
            fetchPayPopData()
        }
    }
    
    /**
     * Sets the welcome layout as the visible state, wires the start and continue buttons, and
     * loads the logo and the agreement text. onCreate calls it on every launch that has passed the
     * privacy check. It leaves ivLogo as it is, and showLogoOnlyInterface later hides the welcome
     * layout for the token path.
     */
    override fun initView() {
        Log.d("SplashActivity", "开始初始化视图")

        // 默认显示完整的欢迎界面
        binding.layoutWelcome.visibility = View.VISIBLE
        Log.d("SplashActivity", "layoutWelcome设置为可见")

        binding.videoView.visibility = View.GONE
        binding.btnContinue.visibility = View.GONE
        binding.logoLayout.visibility = View.GONE
        binding.btnStart.visibility = View.VISIBLE
        Log.d("SplashActivity", "btnStart设置为可见，当前可见性: ${binding.btnStart.visibility}")
        
        // 设置开始按钮点击事件
        ClickUtils.setOnClickListener(binding.btnStart) {
            // 检查隐私协议状态
            if (SharedPreferencesManager.getInstance().needShowPrivacyAgreement()) {
                // The privacy state is checked again on each tap, because the buttons can be
                // reached while agreement is still pending. Tapping then only opens the dialog and
                // does not change the view.
                showPrivacyAgreementDialog()
                return@setOnClickListener
            }

            // 切换到视频界面
            Log.d("SplashActivity", "用户点击开始按钮，切换到视频界面")
            // Moves from the welcome layout to the continue-button view locally, with no network
            // call. The login only starts when btnContinue is tapped.
            switchToVideoInterface()
        }
        
        // 设置继续按钮点击事件
        ClickUtils.setOnClickListener(binding.btnContinue) {
            // 检查隐私协议状态
            if (SharedPreferencesManager.getInstance().needShowPrivacyAgreement()) {
                showPrivacyAgreementDialog()
                return@setOnClickListener
            }

            // 检查网络连接
            if (!NetworkUtils.isNetworkConnected(this)) {
                // The network check comes before the non-cancelable loading dialog, so an offline
                // tap only shows a toast and never leaves a dialog open that nothing would
                // dismiss.
                ToastUtil.show(this, "网络连接不可用，请检查网络设置")
                return@setOnClickListener
            }

            // 显示全屏菊花加载弹窗
            LoadingDialogUtils.showUncancelable(this, "正在登录...")

            // 执行注册登录流程
            Log.d("SplashActivity", "用户点击继续按钮，执行注册登录流程")
            // The loading dialog shown above stays up until performLogin's error path, its 15 s
            // timeout, or a later step dismisses it. These later steps are the phone check,
            // fetchPayPopData or the video view.
            performLogin()
        }
        
        // 根据渠道设置不同的logo
        if (ChannelUtils.isHuaweiChannel) {
            // The logo resource depends only on the channel flag from ChannelUtils. Glide loads it
            // into ivLogo with this activity as the lifecycle owner.
            Glide.with(this)
                .load(R.drawable.placeholder_weibao)
                .into(binding.ivLogo)
        } else {
            Glide.with(this)
                .load(R.mipmap.logo3x)
                .into(binding.ivLogo)
        }

        // 设置可点击的隐私协议和用户协议文字
        setupClickableAgreementText()


    }

    /**
     * 清除之前的Activity栈
     * 当从其他Activity跳转到SplashActivity时，需要清除之前的Activity栈
     */
    private fun clearPreviousActivityStack() {
        // Makes the launch screen the root of a fresh task unless the app icon started it. Any
        // other intent is restarted once with CLEAR_TASK, and the current task is then finished.
        Log.d("SplashActivity", "清除之前的Activity栈")

        // 检查当前Activity的启动标志
        val intentFlags = intent.flags

        // 如果没有设置清除任务栈的标志，则添加这些标志
        if (intentFlags and android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP == 0) {
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        if (intentFlags and android.content.Intent.FLAG_ACTIVITY_NEW_TASK == 0) {
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // 如果是从启动器启动，不需要清除
        if (intent.action == android.content.Intent.ACTION_MAIN &&
            intent.categories?.contains(android.content.Intent.CATEGORY_LAUNCHER) == true) {
            // A launcher start already puts this screen at the root of its task, so no relaunch is
            // needed and onCreate carries on normally.
            Log.d("SplashActivity", "从启动器启动，不需要清除Activity栈")
            return
        }

        // 清除之前的Activity栈（已带CLEAR_TASK启动时栈已清空，finishAffinity会结束本页）
        Log.d("SplashActivity", "从其他Activity跳转过来，清除之前的Activity栈")
        if (intentFlags and android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK == 0) {
            // Intent(intent) copies the action, extras and the flags added above. The relaunched
            // instance therefore arrives with CLEAR_TASK set, fails the check above and does not
            // relaunch again, which stops a loop.
            startActivity(android.content.Intent(intent).addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK))
            // This finishes this instance and the activities under it in the task. That makes
            // isFinishing true, so onCreate returns at its check right after this call.
            finishAffinity()
        }
    }
    
    /**
     * 显示简洁的logo界面
     */
    private fun showLogoOnlyInterface() {
        // Used while a stored token is checked. It hides the welcome layout and the
        // continue-button views and leaves only ivLogo, which initView does not touch.
        Log.d("SplashActivity", "显示简洁logo界面")

        // 隐藏欢迎界面
        binding.layoutWelcome.visibility = View.GONE

        // 隐藏视频播放相关视图
        binding.videoView.visibility = View.GONE
        binding.btnContinue.visibility = View.GONE
        binding.logoLayout.visibility = View.GONE

        // 只显示logo
        binding.ivLogo.visibility = View.VISIBLE
    }

    /**
     * 显示完整的欢迎界面
     */
    private fun showFullWelcomeInterface() {
        // showLoginInterface calls this when a token fails or times out. It also undoes the
        // logo-only state by hiding ivLogo again, and it resets btnStart so it can be tapped.
        Log.d("SplashActivity", "显示完整欢迎界面")

        try {
            // 确保binding已初始化
            if (binding == null) {
                Log.e("SplashActivity", "binding为null，无法显示完整欢迎界面")
                return
            }

            Log.d("SplashActivity", "开始设置界面元素可见性")

            // 显示欢迎界面
            binding.ivLogo.visibility = View.GONE
            Log.d("SplashActivity", "ivLogo已隐藏")

            binding.layoutWelcome.visibility = View.VISIBLE
            Log.d("SplashActivity", "layoutWelcome已显示")

            // 隐藏视频播放相关视图
            binding.videoView.visibility = View.GONE
            binding.btnContinue.visibility = View.GONE
            binding.logoLayout.visibility = View.GONE

            binding.btnStart.visibility = View.VISIBLE
            Log.d("SplashActivity", "btnStart已显示，当前可见性: ${binding.btnStart.visibility}")

            // 重置开始按钮状态
            binding.btnStart.isEnabled = true
            // Sets the label back to the welcome label, so that earlier changes to btnStart's
            // state or text do not carry over.
            binding.btnStart.text = "开始"
            Log.d("SplashActivity", "btnStart状态已重置，文本: ${binding.btnStart.text}")

            Log.d("SplashActivity", "完整欢迎界面已显示，开始按钮可见")

        } catch (e: Exception) {
            Log.e("SplashActivity", "显示完整欢迎界面时发生异常: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * 设置可点击的协议文字，不显示下划线
     */
    private fun setupClickableAgreementText() {
        // The two link texts are found inside the full agreement string by exact match. If a
        // translation of the resource changes either link so it no longer appears inside the full
        // text, that link is simply left unclickable.
        val fullText = getString(R.string.splash_agreement)
        val privacyText = getString(R.string.privacy_policy_link)
        val userText = getString(R.string.user_agreement_link)

        val spannableString = SpannableString(fullText)

        // 隐私政策点击事件
        val privacyClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(Intent(this@QZSplashActivity, QZPrivacyPolicyActivity::class.java))
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#2196F3") // 你可以根据UI调整颜色
                ds.isUnderlineText = false // 不显示下划线
            }
        }

        // 用户协议点击事件
        val userClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(Intent(this@QZSplashActivity, WWAUserAgreementActivity::class.java))
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#2196F3") // 你可以根据UI调整颜色
                ds.isUnderlineText = false // 不显示下划线
            }
        }

        // indexOf returns the first occurrence only, so if a link text appears twice, only its
        // first copy becomes clickable. It returns -1 when the text is missing, and the checks
        // below skip that span.
        val privacyStart = fullText.indexOf(privacyText)
        val userStart = fullText.indexOf(userText)

        if (privacyStart != -1) {
            spannableString.setSpan(
                privacyClickableSpan,
                privacyStart,
                privacyStart + privacyText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        if (userStart != -1) {
            spannableString.setSpan(
                userClickableSpan,
                userStart,
                userStart + userText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        binding.tvAgreement.text = spannableString
        // ClickableSpan only gets taps when the TextView has a LinkMovementMethod. Without this
        // line both links render in blue but do nothing.
        binding.tvAgreement.movementMethod = LinkMovementMethod.getInstance()
        // A transparent highlight stops the default tap highlight from painting a box behind a
        // link when it is pressed.
        binding.tvAgreement.highlightColor = android.graphics.Color.TRANSPARENT
    }

    /**
     * 检查并处理已存在的token
     * @return true 如果有token需要验证，false 如果无token
     */
    private fun checkAndHandleExistingToken(): Boolean {
        // Returns true only when a well-formed token is present, and in that case it has already
        // started the async check. A malformed token clears both tokens and returns false, so
        // onCreate takes the fetchPayPopData path.
        val token = TokenManager.getUserAccessToken()
        if (token.isNotEmpty()) {
            Log.d("SplashActivity", "发现已存在的token，开始验证")
            // 验证token格式是否有效
            if (isValidTokenFormat(token)) {
                // 开始验证token
                validateExistingToken()
                return true
            } else {
                Log.w("SplashActivity", "Token格式无效，清除并显示登录界面")
                TokenManager.clearUserAccessToken()
                TokenManager.clearUserRefreshToken()
            }
        }
        return false
    }

    /**
     * 验证token格式是否有效
     */
    private fun isValidTokenFormat(token: String): Boolean {
        // Only the shape of the token is checked here, not the server. A 9-character token fails
        // the length rule. "abcnull12345" is long enough but fails because it contains "null", and
        // an empty string fails the length rule.
        return token.length >= 10 && !token.contains("null") && !token.contains("undefined")
    }

    /**
     * 检查并清理无效的用户数据
     * 确保SharedPreferences中的数据与实际登录状态一致
     */
    private fun checkAndCleanInvalidUserData() {
        // Runs before the token check. It clears each token on its own when that token is empty or
        // fails isValidTokenFormat, and it clears the user profile keys in "user_prefs" when
        // user_id is missing or is the literal text "null" or "undefined". Any exception is only
        // logged.
        Log.d("SplashActivity", "开始检查并清理无效的用户数据")

        try {
            val accessToken = TokenManager.getUserAccessToken()
            val refreshToken = TokenManager.getUserRefreshToken()

            // 检查accessToken格式
            if (accessToken.isEmpty() || !isValidTokenFormat(accessToken)) {
                Log.d("SplashActivity", "发现无效的accessToken，清除")
                TokenManager.clearUserAccessToken()
            }

            // 检查refreshToken格式
            if (refreshToken.isEmpty() || !isValidTokenFormat(refreshToken)) {
                Log.d("SplashActivity", "发现无效的refreshToken，清除")
                TokenManager.clearUserRefreshToken()
            }

            // 检查user_id是否有效
            val sp = getSharedPreferences("user_prefs", MODE_PRIVATE)
            val userId = sp.getString("user_id", "")
            // getString can return null, so isNullOrEmpty covers both a missing key and an empty
            // value. The two text checks catch values that were stored from a null or undefined
            // converted to text.
            if (userId.isNullOrEmpty() || userId == "null" || userId == "undefined") {
                Log.d("SplashActivity", "发现无效的user_id，清除相关数据")
                // All the profile keys are removed in one editor and committed with apply(), which
                // writes in the background. Other code reading in this same launch still sees them
                // removed.
                sp.edit().apply {
                    remove("user_id")
                    remove("user_nickname")
                    remove("user_avatar")
                    remove("user_status")
                    remove("user_points")
                    remove("last_login_time")
                    remove("user_settings")
                    apply()
                }
            }

            Log.d("SplashActivity", "用户数据检查完成")

        } catch (e: Exception) {
            Log.e("SplashActivity", "检查用户数据时发生异常: ${e.message}")
        }
    }
    
    /**
     * 验证已存在的token
     */
    private fun validateExistingToken() {
        // 显示加载状态
        showLoadingState("验证登录状态...")

        // 调用接口验证token
        Log.d("SplashActivity", "开始验证Token: ${TokenManager.getUserAccessToken()}")
        // This flag is shared by the checkLogin result and the 5 s timeout. Both run on the main
        // looper, through runOnUiThread and a main-looper Handler, so whichever runs first sets it
        // and the other returns without acting.
        var tokenValidationHandled = false
        // The server only answers with a boolean here. A valid token leads to fetchPayPopData,
        // which decides the next screen. A false answer leads to the login view.
        publicRepository.checkLogin(mapOf("token" to TokenManager.getUserAccessToken())) { isValid ->
            Log.d("SplashActivity", "Token验证结果: $isValid")

            runOnUiThread {
                // 检查Activity状态，防止内存泄漏和空指针异常
                if (isFinishing || isDestroyed) {
                    Log.w("SplashActivity", "Activity已销毁，跳过Token验证结果处理")
                    return@runOnUiThread
                }
                // Checked after the lifecycle check, so a result that arrives after the activity
                // is gone does not set the flag. Once the timeout has acted, a late answer returns
                // here.
                if (tokenValidationHandled) return@runOnUiThread
                tokenValidationHandled = true

                // 检查binding状态
                if (binding == null) {
                    Log.e("SplashActivity", "binding为null，无法处理Token验证结果")
                    return@runOnUiThread
                }

                // A valid token goes to fetchPayPopData. That call clears the cached viewType
                // before reloading it, so navigation never uses a value left over from an earlier
                // session.
                if (isValid) {
                    Log.d("SplashActivity", "Token验证成功，获取审核状态")
                    hideLoadingState()
                    // Token验证成功，获取审核状态来决定跳转页面
                    fetchPayPopData()
                } else {
                    Log.d("SplashActivity", "Token验证失败，清除token并显示登录界面")
                    // Token无效，清除并显示登录界面
                    TokenManager.clearUserAccessToken()
                    hideLoadingState()
                    showLoginInterface()
                }
            }
        }

        // 设置超时处理
        val timeoutHandler = android.os.Handler(android.os.Looper.getMainLooper())
        // Acts only when checkLogin has not answered within 5 s; a later answer is then ignored.
        timeoutHandler.postDelayed({
            // 检查Activity状态，防止内存泄漏
            if (!tokenValidationHandled && !isFinishing && !isDestroyed) {
                // The flag is set here too, so a checkLogin answer that arrives after 5 s is
                // ignored and does not switch the screen a second time.
                tokenValidationHandled = true
                Log.w("SplashActivity", "Token验证超时，显示错误提示")
                hideLoadingState()
                showLoginInterface()
            }
        }, 5000) // 5秒超时
    }
    
    /**
     * 显示登录界面
     */
    private fun showLoginInterface() {
        // Shows the welcome layout again after a token fails, times out or gets a 401. It checks
        // the lifecycle and binding first, and if showing the welcome layout throws, it falls back
        // to the continue-button view.
        Log.d("SplashActivity", "Token验证失败，显示完整欢迎界面")

        // 检查Activity状态
        if (isFinishing || isDestroyed) {
            Log.w("SplashActivity", "Activity已销毁，无法显示登录界面")
            return
        }

        // 确保binding已初始化
        if (binding == null) {
            Log.e("SplashActivity", "binding为null，无法显示登录界面")
            return
        }

        try {
            // 显示完整的欢迎界面供用户登录
            showFullWelcomeInterface()
        } catch (e: Exception) {
            Log.e("SplashActivity", "显示登录界面时发生异常: ${e.message}", e)
            // 作为备用方案，至少确保基本界面可见
            try {
                if (!isFinishing && !isDestroyed && binding != null) {
                    // The fallback puts the user on the continue-button view, so they can still
                    // reach login even when the welcome layout could not be set.
                    showVideoInterfaceForRegistration()
                }
            } catch (ex: Exception) {
                Log.e("SplashActivity", "显示视频界面时也发生异常: ${ex.message}", ex)
            }
        }
    }
    
    /**
     * 显示加载状态
     */
    private fun showLoadingState(message: String) {
        // 可以显示一个简单的加载提示
        Log.d("SplashActivity", "显示加载状态: $message")
        // 这里可以添加加载动画或提示
        showLogoOnlyInterface()
    }
    
    /**
     * 隐藏加载状态
     */
    private fun hideLoadingState() {
        // Only logs. Callers follow it with their own view change, such as fetchPayPopData or
        // showLoginInterface, so that change is what replaces the logo-only state.
        Log.d("SplashActivity", "隐藏加载状态")
        // 如果之前有显示加载状态，现在可以隐藏
    }
    
    /**
     * 执行登录
     * 注意：登录接口本身不会返回审核状态，需要额外调用接口获取审核状态
     */
    private fun performLogin() {
        // 禁用继续按钮，防止重复点击
        binding.btnContinue.isEnabled = false
        // The button is disabled while the request runs. The 15 s timeout reads isEnabled, and
        // onError and the timeout re-enable the button and label it for a retry.
        binding.btnContinue.text = "登录中..."
        // Set by either login callback, which may run off the UI thread, so an AtomicBoolean is
        // used. The timeout only acts while this is still false.
        val loginResponded = java.util.concurrent.atomic.AtomicBoolean(false)

        publicRepository.login(object : BaseRepository.OnResponseListener<AppAuthLoginRespVO> {
            override fun onSuccess(data: AppAuthLoginRespVO) {
                Log.d("SplashActivity", "登录成功，用户ID: ${data.userId}")
                // Marked as answered before any further work, so even a slow phone check or
                // user-info request that follows cannot trigger the login timeout.
                loginResponded.set(true)
                Log.d("SplashActivity", "telnumType: ${data.telnumType}")

                // 保存Token
                TokenManager.setUserAccessToken(data.accessToken)

                // 保存telnumType到SharedPreferences
                SharedPreferencesManager.getInstance().saveTelnumType(data.telnumType)
                Log.d("SplashActivity", "已保存telnumType: ${data.telnumType}")

                // 检查登录响应中的telnumType
                if (data.telnumType != 0) {
                    Log.d("SplashActivity", "非强制绑定手机号，正常流程")
                    // 非强制绑定手机号，直接获取用户信息
                    getUserInfoAfterLogin()
                } else {
                    Log.d("SplashActivity", "telnumType=0（强制绑定），检查用户是否已有手机号")
                    // 检查用户是否已有手机号
                    runOnUiThread {
                        if (!isFinishing && !isDestroyed) {
                            // This hop to the UI thread is needed because
                            // checkPhoneBindingAfterLogin shows a dialog and starts activities,
                            // while this callback may run on the repository's thread.
                            checkPhoneBindingAfterLogin()
                        }
                    }
                }
            }

            override fun onError(code: Int, errorMsg: String) {
                Log.e("SplashActivity", "登录失败: code=$code, errorMsg=$errorMsg")
                loginResponded.set(true)

                runOnUiThread {
                    // 检查Activity状态，防止内存泄漏
                    if (isFinishing || isDestroyed) {
                        return@runOnUiThread
                    }
                    LoadingDialogUtils.dismiss()
                    // NetworkUtils sorts the error text into network and other failures. Network
                    // failures get its own tip, and other failures show the raw server message.
                    val isNetworkError = NetworkUtils.isNetworkError(errorMsg)
                    val tipMessage = NetworkUtils.getNetworkErrorTip(errorMsg)
                    if (isNetworkError) {
                        ToastUtil.show(this@QZSplashActivity, "$tipMessage，请检查网络后重试")
                    } else {
                        ToastUtil.show(this@QZSplashActivity, "登录失败: $errorMsg，请重试")
                    }

                    // 重新启用按钮
                    binding.btnContinue.isEnabled = true
                    // Re-enabling the button lets the user tap again. Each tap runs performLogin
                    // afresh with its own loginResponded flag and its own timeout.
                    binding.btnContinue.text = "重试"
                }
            }
        })

        // 设置超时处理，如果登录超时也要显示错误
        val loginTimeoutHandler = android.os.Handler(android.os.Looper.getMainLooper())
        // Earlier timeouts from previous taps stay scheduled. Each one reads only the flag of its
        // own attempt, so a stale timeout is ignored once its attempt has answered.
        loginTimeoutHandler.postDelayed({
            // Acts only when the login call has not answered at all; after an answer the flow
            // that answer started goes on.
            if (!loginResponded.get() && !isFinishing && !isDestroyed && !binding.btnContinue.isEnabled) {
                Log.w("SplashActivity", "登录超时，显示错误提示")
                runOnUiThread {
                    // The dialog and button state are restored so the user can retry. The request
                    // itself is not cancelled, and if it answers later, its flow still runs.
                    LoadingDialogUtils.dismiss()
                    ToastUtil.show(this@QZSplashActivity, "登录超时，请检查网络后重试")
                    // 重新启用按钮
                    binding.btnContinue.isEnabled = true
                    binding.btnContinue.text = "重试"
                }
            }
        }, 15000) // 15秒超时
    }

    /**
     * 执行静默登录
     * 不显示加载提示，重新登录获取最新的用户状态
     */
    private fun performSilentLogin() {
        // Logs in again without any loading UI. Each attempt has its own handled flag, which
        // compareAndSet lets either the first answer or the 15 s timeout claim. An error retries
        // after 2 s and a timeout retries at once, while the activity is alive.
        Log.d("SplashActivity", "开始静默登录")
        val silentLoginHandled = java.util.concurrent.atomic.AtomicBoolean(false)

        publicRepository.login(object : BaseRepository.OnResponseListener<AppAuthLoginRespVO> {
            override fun onSuccess(data: AppAuthLoginRespVO) {
                Log.d("SplashActivity", "静默登录成功，用户ID: ${data.userId}")
                // compareAndSet lets only one of success, error or timeout act for this attempt. A
                // success that arrives after the timeout has already started a retry is dropped
                // here.
                if (!silentLoginHandled.compareAndSet(false, true)) return
                Log.d("SplashActivity", "静默登录telnumType: ${data.telnumType}")

                // 保存Token
                TokenManager.setUserAccessToken(data.accessToken)

                // 保存telnumType到SharedPreferences
                SharedPreferencesManager.getInstance().saveTelnumType(data.telnumType)
                Log.d("SplashActivity", "静默登录已保存telnumType: ${data.telnumType}")

                // 检查登录响应中的telnumType，处理手机号绑定逻辑
                if (data.telnumType != 0) {
                    Log.d("SplashActivity", "静默登录非强制绑定手机号，继续获取用户信息")
                    getSilentUserInfoAfterLogin()
                } else {
                    Log.d("SplashActivity", "静默登录telnumType=0（强制绑定），检查用户是否已有手机号")
                    runOnUiThread {
                        if (!isFinishing && !isDestroyed) {
                            checkSilentPhoneBindingAfterLogin()
                        }
                    }
                }
            }

            override fun onError(code: Int, errorMsg: String) {
                Log.e("SplashActivity", "静默登录失败: code=$code, errorMsg=$errorMsg")
                // An error arriving after the timeout claimed this attempt is dropped, so two
                // retry chains do not run at the same time.
                if (!silentLoginHandled.compareAndSet(false, true)) return

                // 静默登录失败，稍后再次尝试登录
                Log.d("SplashActivity", "静默登录失败，尝试重试")
                val retryHandler = android.os.Handler(android.os.Looper.getMainLooper())
                // The retry is delayed by 2 s and is checked against the lifecycle when it runs. A
                // finished activity does not start another login.
                retryHandler.postDelayed({
                    if (!isFinishing && !isDestroyed) {
                        performSilentLogin()
                    }
                }, 2000) // 2秒后重试
            }
        })

        // 设置超时处理
        val silentLoginTimeoutHandler = android.os.Handler(android.os.Looper.getMainLooper())
        // Retries only an attempt that has not answered within 15 s; its late answer is then
        // ignored.
        silentLoginTimeoutHandler.postDelayed({
            if (silentLoginHandled.compareAndSet(false, true) && !isFinishing && !isDestroyed) {
                Log.w("SplashActivity", "静默登录超时，尝试重试")
                performSilentLogin()
            }
        }, 15000) // 15秒超时
    }

    /**
     * 静默登录成功后检查手机号绑定状态
     */
    private fun checkSilentPhoneBindingAfterLogin() {
        // Silent version of the phone check. It shows no dialog. A phone number leads to the
        // silent user-info step, and a missing number or a failed lookup opens the phone binding
        // screen and finishes this one.
        Log.d("SplashActivity", "静默登录成功后检查手机号绑定状态")

        // 获取用户信息来检查手机号绑定状态
        UserInfoManager.getInstance().getUserInfo(object : UserInfoManager.UserInfoCallback {
            override fun onSuccess(userInfo: com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO) {
                Log.d("SplashActivity", "静默获取用户信息成功，检查手机号: ${userInfo.tel}")

                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        try {
                            // 检查用户是否有手机号码
                            val hasPhone = !userInfo.tel.isNullOrEmpty() && userInfo.tel != "null"

                            if (hasPhone) {
                                Log.d("SplashActivity", "静默登录用户已有手机号: ${userInfo.tel}，继续正常流程")
                                // 用户已有手机号，继续正常流程
                                getSilentUserInfoAfterLogin()
                            } else {
                                Log.d("SplashActivity", "静默登录用户没有手机号，跳转到手机号绑定页面")
                                // 用户没有手机号，跳转到手机号绑定页面
                                val intent = Intent(this@QZSplashActivity, QZPhoneBindingActivity::class.java)
                                startActivity(intent)
                                // The activity is finished once the binding screen starts, so
                                // returning from binding does not land back on this launch screen.
                                finish()
                            }
                        } catch (e: Exception) {
                            Log.e("SplashActivity", "处理checkSilentPhoneBindingAfterLogin结果时发生异常: ${e.message}", e)
                        }
                    } else {
                        Log.w("SplashActivity", "Activity已销毁，跳过checkSilentPhoneBindingAfterLogin结果处理")
                    }
                }
            }

            override fun onError(code: Int, errorMsg: String) {
                Log.e("SplashActivity", "静默获取用户信息失败: code=$code, errorMsg=$errorMsg")

                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        try {
                            // 获取用户信息失败，为安全起见，跳转到手机号绑定页面
                            Log.d("SplashActivity", "静默获取用户信息失败，跳转到手机号绑定页面")
                            // When user info can't be read, the user is sent to binding rather
                            // than into the app.
                            val intent = Intent(this@QZSplashActivity, QZPhoneBindingActivity::class.java)
                            startActivity(intent)
                            finish()
                        } catch (e: Exception) {
                            Log.e("SplashActivity", "处理checkSilentPhoneBindingAfterLogin错误时发生异常: ${e.message}", e)
                        }
                    } else {
                        Log.w("SplashActivity", "Activity已销毁，跳过checkSilentPhoneBindingAfterLogin错误处理")
                    }
                }
            }
        })
    }

    /**
     * 静默登录后获取用户信息，然后获取审核状态
     */
    private fun getSilentUserInfoAfterLogin() {
        // The user-info result is only logged. Success and failure both go on to
        // fetchPayPopDataAfterLogin, which picks the next screen.
        Log.d("SplashActivity", "开始静默获取用户信息")

        UserInfoManager.getInstance().getUserInfo(object : UserInfoManager.UserInfoCallback {
            override fun onSuccess(userInfo: com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO) {
                Log.d("SplashActivity", "静默获取用户信息成功: ${userInfo.nickname}")

                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        Log.d("SplashActivity", "静默登录成功，开始获取审核状态")
                        // 静默登录成功后，继续获取审核状态来决定跳转页面
                        fetchPayPopDataAfterLogin()
                    }
                }
            }

            override fun onError(code: Int, errorMsg: String) {
                Log.e("SplashActivity", "静默获取用户信息失败: code=$code, errorMsg=$errorMsg")

                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        // 获取用户信息失败，但仍然获取审核状态来决定跳转页面
                        Log.d("SplashActivity", "静默获取用户信息失败，但仍获取审核状态")
                        fetchPayPopDataAfterLogin()
                    }
                }
            }
        })
    }

    /**
     * 登录成功后获取用户信息，然后获取审核状态
     */
    private fun getUserInfoAfterLogin() {
        // Reached after a login whose telnumType is not 0. The token logged here was just saved by
        // onSuccess, and the user-info request is expected to use it.
        Log.d("SplashActivity", "开始获取用户信息")
        Log.d("SplashActivity", "当前Token: ${TokenManager.getUserAccessToken()}")

        UserInfoManager.getInstance().getUserInfo(object : UserInfoManager.UserInfoCallback {
            override fun onSuccess(userInfo: com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO) {
                Log.d("SplashActivity", "获取用户信息成功: ${userInfo.nickname}")
                Log.d("SplashActivity", "用户ID: ${userInfo.id}")
                Log.d("SplashActivity", "会员状态: ${userInfo.status}")

                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        Log.d("SplashActivity", "登录成功，开始获取审核状态")
                        // 登录成功后，继续获取审核状态来决定跳转页面
                        fetchPayPopDataAfterLogin()
                    }
                }
            }

            override fun onError(code: Int, errorMsg: String) {
                Log.e("SplashActivity", "获取用户信息失败: $errorMsg")

                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        // 获取用户信息失败，但仍然获取审核状态来决定跳转页面
                        Log.d("SplashActivity", "获取用户信息失败，但仍获取审核状态")
                        // A user-info failure does not stop navigation. The viewType request still
                        // runs and decides the next screen.
                        fetchPayPopDataAfterLogin()
                    }
                }
            }
        })
    }
    
    /**
     * 跳转到主界面（统一入口）
     */
    fun gotoMain() {
        // 检查Activity生命周期状态
        if (isFinishing || isDestroyed) {
            // The public entry to the main screen. It does nothing once the activity is finishing
            // or destroyed, which guards against late async callbacks.
            Log.w("SplashActivity", "Activity已销毁，无法跳转到主界面")
            return
        }

        // navigateToMain overwrites this right away from the cached viewType. For example, a
        // cached viewType of 0 makes isFree true even though it is set to false here.
        Const.isFree = false
        navigateToMain()
    }


    /**
     * 跳转到主界面（统一方法）
     */
    private fun navigateToMain() {
        Log.d("SplashActivity", "跳转到主界面")

        // 设置Const.isFree状态（基于全局PayPopManager中的viewType）
        val payPopData = PayPopManager.getInstance().getPayPopData()
        // If no pay-pop data is cached, viewType falls back to 1, which makes isFree false. Only
        // an explicit 0 from the server makes it true.
        val viewType = payPopData?.viewType ?: 1
        Const.isFree = (viewType == 0)

        // 跳转到主界面
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * 跳转到模型切换界面（统一方法）
     */
    private fun navigateToShenHe() {
        // Unlike navigateToMain, this always sets isFree to true. Both channel branches then start
        // MainActivity and differ only in what they log.
        Const.isFree = true

        // 所有渠道都跳转到MainActivity，仅日志区分渠道
        if (ChannelUtils.isHuaweiChannel) {
            Log.d("SplashActivity", "华为渠道且审核模式，跳转到VestEightActivity")
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
        } else {
            Log.d("SplashActivity", "其他渠道且审核模式，默认跳转到VestEightActivity")
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
        }
        finish()
    }

    override fun onDestroy() {
        // After the base class cleans up, the shared loading dialog is closed, because several
        // flows leave it showing when the activity goes away.
        super.onDestroy()
        // 关闭菊花弹窗
        LoadingDialogUtils.dismiss()
    }
    
    override fun onBackPressed() {
        val currentTime = System.currentTimeMillis()
        // For example, a press at 100000 stores the time and shows a toast. A second press at
        // 101500 gives 1500 <= 2000 and exits, while one at 102500 gives 2500, which only stores
        // the new time again.
        if (currentTime - backPressTime <= BACK_PRESS_INTERVAL) {
            // 两次返回键时间间隔小于2秒，退出应用
            super.onBackPressed()
            // The process is ended outright after the normal back handling, so nothing from this
            // app, including SDK threads, keeps running.
            exitProcess(0)
        } else {
            // 第一次按下返回键，记录时间并提示用户
            backPressTime = currentTime
            ToastUtil.show(this, "再按一次退出应用")
        }
    }
    
    /**
     * 获取支付弹窗列表数据（启动时）
     */
    private fun fetchPayPopData() {
        // Used at start when there is no token and after a successful checkLogin. It clears the
        // cached viewType first, so only the fresh server answer drives navigation. On success it
        // saves the data and goes to the phone check with a token, or to the continue-button view
        // without one. On error it goes to the login view on 401 and to the continue-button view
        // otherwise.
        Log.d("SplashActivity", "[fetchPayPopData] 开始获取付费弹窗列表数据（启动时）")

        // 清除之前的审核状态缓存，确保获取最新的viewType判断（启动时）
        PayPopManager.getInstance().clearPayPopData()
        Log.d("SplashActivity", "[fetchPayPopData] 已清除审核状态缓存，准备获取最新数据")

        publicRepository.getPayPopList(object : BaseRepository.OnResponseListener<SzkjGoodsPayPopRespMapVO> {
            override fun onSuccess(data: SzkjGoodsPayPopRespMapVO) {
                Log.d("SplashActivity", "[fetchPayPopData] 获取付费弹窗列表成功")
                // The area code appears only in this log line and is not set anywhere in this
                // method.
                Log.d("SplashActivity", "[fetchPayPopData] viewType: ${data.viewType}, areaCode将设置为: ${if (data.viewType == 0) "us" else "default"}")

                runOnUiThread {
                    // 检查Activity状态，防止内存泄漏
                    if (isFinishing || isDestroyed) {
                        Log.w("SplashActivity", "Activity已销毁，跳过fetchPayPopData结果处理")
                        return@runOnUiThread
                    }

                    // 隐藏全屏菊花弹窗
                    LoadingDialogUtils.dismiss()

                    // 保存到全局管理器（包含用户审核状态）
                    // 审核状态来自getPayPopList接口返回的viewType字段
                    PayPopManager.getInstance().savePayPopData(data)
                    // The data is saved before navigation, because checkPhoneBindingStatus ends in
                    // checkViewTypeAndNavigate or navigateToMain, and both read viewType back from
                    // PayPopManager.
                    Log.d("SplashActivity", "[fetchPayPopData] 付费弹窗数据已保存到全局管理器，viewType=${data.viewType}")

                    // 检查是否有token
                    val hasToken = com.zalberio.nfghddfg.vest.weibao.utils.TokenManager.getUserAccessToken().isNotEmpty()
                    Log.d("SplashActivity", "启动时检查token状态: $hasToken, viewType: ${data.viewType}")

                    // 启动逻辑：
                    // 有token（无论viewType） → 检查手机号绑定状态
                    // 无token → 显示视频界面，等待用户注册
                    if (hasToken) {
                        // Both viewType branches call the same method. viewType only matters
                        // later, when checkViewTypeAndNavigate reads the saved value.
                        if (data.viewType == 0) {
                            // 有token且viewType=0（审核模式），检查手机号绑定状态
                            Log.d("SplashActivity", "启动时有token且viewType=0（审核模式），跳转到魔法界面")
                            checkPhoneBindingStatus()
                        } else {
                            // 有token且viewType=1（非审核模式），需要检查手机号绑定
                            Log.d("SplashActivity", "启动时有token且viewType=1（非审核模式），检查是否需要绑定手机号")
                            checkPhoneBindingStatus()
                        }
                    } else {
                        // 无token，显示视频界面引导用户注册
                        Log.d("SplashActivity", "启动时无token，显示视频界面引导用户注册")
                        // Without a token, the user has to tap continue to log in, so this view
                        // shows btnContinue enabled.
                        showVideoInterfaceForRegistration()
                    }
                }
            }

            override fun onError(code: Int, errorMsg: String) {
                Log.e("SplashActivity", "获取付费弹窗列表失败: code=$code, errorMsg=$errorMsg")

                runOnUiThread {
                    try {
                        // 检查Activity状态
                        if (isFinishing || isDestroyed) {
                            Log.w("SplashActivity", "Activity已销毁，跳过fetchPayPopData错误处理")
                            return@runOnUiThread
                        }

                        // 检查binding状态
                        if (binding == null) {
                            Log.e("SplashActivity", "binding为null，无法处理错误")
                            return@runOnUiThread
                        }

                        // 隐藏全屏菊花弹窗
                        LoadingDialogUtils.dismiss()

                        // 检查是否是401错误（账号未登录）
                        if (code == 401 || errorMsg.contains("账号未登录") || errorMsg.contains("未登录")) {
                            // Reached when the code is 401 or the message has either "not logged
                            // in" text. Both tokens are cleared before the login view is shown, so
                            // the next launch does not try the same token again.
                            Log.w("SplashActivity", "检测到401错误（账号未登录），清除token并显示登录界面")
                            TokenManager.clearUserAccessToken()
                            TokenManager.clearUserRefreshToken()
                            showLoginInterface()
                        } else {
                            // 接口调用失败时默认显示视频界面，等待用户注册
                            Log.d("SplashActivity", "接口调用失败（非401错误），默认显示视频界面，等待用户注册")
                            // Any other failure leaves no viewType cached, since it was cleared at
                            // the start. Navigation after a later login then falls back to
                            // viewType 1.
                            showVideoInterfaceForRegistration()
                        }
                    } catch (e: Exception) {
                        Log.e("SplashActivity", "处理fetchPayPopData错误时发生异常: ${e.message}", e)
                        // 发生异常时，尝试显示登录界面
                        try {
                            if (!isFinishing && !isDestroyed && binding != null) {
                                // Runs only if handling the error threw. It retries with the login
                                // view, behind the same lifecycle and binding checks.
                                showLoginInterface()
                            }
                        } catch (ex: Exception) {
                            Log.e("SplashActivity", "显示登录界面时发生异常: ${ex.message}", ex)
                        }
                    }
                }
            }
        })
    }

    /**
     * 登录后获取支付弹窗列表数据（用于判断viewType）
     */
    private fun fetchPayPopDataAfterLogin() {
        // Runs after login and the user-info step. The cached viewType is kept until new data is
        // saved, so an error can still navigate using the last known value, and gotoMain is the
        // fallback when nothing is cached.
        Log.d("SplashActivity", "[fetchPayPopDataAfterLogin] 开始获取付费弹窗列表数据（登录后）")

        // 审核状态缓存保留到新数据保存时，获取失败时按缓存跳转

        publicRepository.getPayPopList(object : BaseRepository.OnResponseListener<SzkjGoodsPayPopRespMapVO> {
            override fun onSuccess(data: SzkjGoodsPayPopRespMapVO) {
                Log.d("SplashActivity", "[fetchPayPopDataAfterLogin] 获取付费弹窗列表成功")
                Log.d("SplashActivity", "[fetchPayPopDataAfterLogin] viewType: ${data.viewType}, areaCode将设置为: ${if (data.viewType == 0) "us" else "default"}")

                runOnUiThread {
                    // 检查Activity状态
                    if (isFinishing || isDestroyed) {
                        Log.w("SplashActivity", "Activity已销毁，跳过fetchPayPopDataAfterLogin结果处理")
                        return@runOnUiThread
                    }

                    try {
                        // 保存到全局管理器（包含用户审核状态）
                        // 审核状态来自getPayPopList接口返回的viewType字段
                        PayPopManager.getInstance().savePayPopData(data)
                        Log.d("SplashActivity", "[fetchPayPopDataAfterLogin] 付费弹窗数据已保存到全局管理器，viewType=${data.viewType}")

                        // 登录后根据viewType进行跳转
                        handleViewTypeNavigationAfterLogin(data.viewType)
                    } catch (e: Exception) {
                        Log.e("SplashActivity", "处理fetchPayPopDataAfterLogin结果时发生异常: ${e.message}", e)
                    }
                }
            }

            override fun onError(code: Int, errorMsg: String) {
                Log.e("SplashActivity", "获取付费弹窗列表失败: code=$code, errorMsg=$errorMsg")

                runOnUiThread {
                    // 检查Activity状态
                    if (isFinishing || isDestroyed) {
                        Log.w("SplashActivity", "Activity已销毁，跳过fetchPayPopDataAfterLogin错误处理")
                        return@runOnUiThread
                    }

                    // 错误时，尝试使用缓存的审核状态
                    try {
                        // The cache can be empty here, for example after fetchPayPopData cleared
                        // it at start and its own request then failed. In that case the else
                        // branch goes straight to gotoMain.
                        val cachedData = PayPopManager.getInstance().getPayPopData()
                        if (cachedData != null) {
                            // 有缓存数据，使用缓存的审核状态
                            Log.d("SplashActivity", "获取审核状态失败，使用缓存的viewType=${cachedData.viewType}")
                            handleViewTypeNavigationAfterLogin(cachedData.viewType)
                        } else {
                            // 没有缓存数据，默认跳转到主界面
                            Log.d("SplashActivity", "获取审核状态失败且无缓存数据，跳转到主界面")
                            // gotoMain then sets isFree from navigateToMain's default viewType of
                            // 1, which is false.
                            gotoMain()
                        }
                    } catch (e: Exception) {
                        Log.e("SplashActivity", "处理fetchPayPopDataAfterLogin错误时发生异常: ${e.message}", e)
                        // 发生异常时，默认跳转到主界面
                        try {
                            gotoMain()
                        } catch (ex: Exception) {
                            Log.e("SplashActivity", "跳转到主界面时发生异常: ${ex.message}", ex)
                        }
                    }
                }
            }
        })
    }

    /**
     * 登录后处理viewType = 0或1的页面导航
     */
    private fun handleViewTypeNavigationAfterLogin(viewType: Int) {
        // viewType 0 and 1 both go through checkPhoneBindingStatus, which logs in again and reads
        // the cached viewType again. Any other value skips the phone check and opens the main
        // screen.
        Log.d("SplashActivity", "登录后处理viewType=$viewType")

        when (viewType) {
            0 -> {
                // viewType=0时检查手机号绑定状态
                Log.d("SplashActivity", "viewType=0，跳转到魔法界面")
                checkPhoneBindingStatus()
            }
            1 -> {
                // viewType=1时检查手机号绑定状态
                Log.d("SplashActivity", "viewType=1，检查是否需要绑定手机号")
                checkPhoneBindingStatus()
            }
            else -> {
                // 未知的viewType，默认跳转到主界面
                Log.d("SplashActivity", "未知viewType=$viewType，跳转到主界面")
                gotoMain()
            }
        }
    }

    /**
     * 处理viewType = 0或1的页面导航逻辑
     */
    private fun handleViewTypeNavigation(viewType: Int) {
        // Unlike the after-login version, the token decides the case for viewType 1. viewType 0
        // goes straight to gotoMagicInterface with no phone check, and unknown values show the
        // continue-button view instead of opening the main screen.
        val hasToken = com.zalberio.nfghddfg.vest.weibao.utils.TokenManager.getUserAccessToken().isNotEmpty()
        Log.d("SplashActivity", "处理viewType=$viewType，hasToken=$hasToken")

        when (viewType) {
            0 -> {
                // viewType=0 -> 跳转到魔法界面
                Log.d("SplashActivity", "viewType=0，跳转到魔法界面")
                LoadingDialogUtils.dismiss()
                // The loading dialog is dismissed before leaving, because navigateToShenHe
                // finishes this activity without touching it.
                gotoMagicInterface()
            }
            1 -> {
                // viewType=1 -> 有token检查手机号绑定，没有token显示视频界面
                if (hasToken) {
                    Log.d("SplashActivity", "viewType=1且有token，检查是否需要绑定手机号")
                    // 检查手机号绑定状态
                    checkPhoneBindingStatus()
                } else {
                    Log.d("SplashActivity", "viewType=1但无token，显示视频界面引导用户注册")
                    LoadingDialogUtils.dismiss()
                    showVideoInterfaceForRegistration()
                }
            }
            else -> {
                // 如果viewType既不是0也不是1，默认显示视频界面引导用户注册
                Log.d("SplashActivity", "未知viewType=$viewType，默认显示视频界面，等待用户注册")
                LoadingDialogUtils.dismiss()
                showVideoInterfaceForRegistration()
            }
        }
    }

    /**
     * 登录成功后检查手机号绑定状态
     */
    private fun checkPhoneBindingAfterLogin() {
        // Shows a non-cancelable dialog and reads user info. With a phone number it goes on to
        // fetchPayPopDataAfterLogin. Without one, or on error, it opens phone binding and
        // finishes.
        Log.d("SplashActivity", "登录成功后检查手机号绑定状态")

        // 显示检查进度
        LoadingDialogUtils.showUncancelable(this, "检查手机号状态...")

        // 获取用户信息来检查手机号绑定状态
        UserInfoManager.getInstance().getUserInfo(object : UserInfoManager.UserInfoCallback {
            override fun onSuccess(userInfo: com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO) {
                Log.d("SplashActivity", "获取用户信息成功，检查手机号: ${userInfo.tel}")

                runOnUiThread {
                    // 检查Activity状态，防止内存泄漏
                    if (isFinishing || isDestroyed) {
                        Log.w("SplashActivity", "Activity已销毁，跳过checkPhoneBindingAfterLogin结果处理")
                        return@runOnUiThread
                    }

                    try {
                        // The dialog is dismissed before either branch, because both the next
                        // request and the binding screen leave this activity without dismissing
                        // it.
                        LoadingDialogUtils.dismiss()

                        // 检查用户是否有手机号码
                        val hasPhone = !userInfo.tel.isNullOrEmpty() && userInfo.tel != "null"

                        if (hasPhone) {
                            // This path skips getUserInfoAfterLogin, since user info has just been
                            // loaded, and goes straight to the viewType request.
                            Log.d("SplashActivity", "用户已有手机号: ${userInfo.tel}，继续正常流程")
                            // 用户已有手机号，继续正常流程
                            fetchPayPopDataAfterLogin()
                        } else {
                            Log.d("SplashActivity", "用户没有手机号，跳转到手机号绑定页面")
                            // 用户没有手机号，跳转到手机号绑定页面
                            val intent = Intent(this@QZSplashActivity, QZPhoneBindingActivity::class.java)
                            startActivity(intent)
                            finish()
                        }
                    } catch (e: Exception) {
                        Log.e("SplashActivity", "处理checkPhoneBindingAfterLogin结果时发生异常: ${e.message}", e)
                        LoadingDialogUtils.dismiss()
                    }
                }
            }

            override fun onError(code: Int, errorMsg: String) {
                Log.e("SplashActivity", "获取用户信息失败: code=$code, errorMsg=$errorMsg")

                runOnUiThread {
                    // 检查Activity状态，防止内存泄漏
                    if (isFinishing || isDestroyed) {
                        Log.w("SplashActivity", "Activity已销毁，跳过checkPhoneBindingAfterLogin错误处理")
                        return@runOnUiThread
                    }

                    try {
                        LoadingDialogUtils.dismiss()

                        // 获取用户信息失败，为安全起见，跳转到手机号绑定页面
                        Log.d("SplashActivity", "获取用户信息失败，跳转到手机号绑定页面")
                        val intent = Intent(this@QZSplashActivity, QZPhoneBindingActivity::class.java)
                        startActivity(intent)
                        // Any user-info error is handled as "no phone", so a user who must bind a
                        // phone cannot get past this screen without one.
                        finish()
                    } catch (e: Exception) {
                        Log.e("SplashActivity", "处理checkPhoneBindingAfterLogin错误时发生异常: ${e.message}", e)
                    }
                }
            }
        })
    }

    /**
     * 是否正在检查手机号绑定状态（防止重复检查）
     */
    internal var isCheckingPhoneBinding = false

    /**
     * 检查手机号绑定状态
     */
    private fun checkPhoneBindingStatus() {
        // 防止重复调用
        if (isCheckingPhoneBinding) {
            // The guard covers overlapping triggers such as both viewType branches or repeat
            // callbacks. Every path below clears the flag, either on the UI thread or in the inner
            // user-info callbacks, so a later check can run.
            Log.d("SplashActivity", "正在检查手机号绑定状态，跳过重复调用")
            return
        }

        isCheckingPhoneBinding = true
        Log.d("SplashActivity", "检查手机号绑定状态，重新获取最新的telnumType")

        // 重新登录获取最新的telnumType
        publicRepository.login(object : BaseRepository.OnResponseListener<AppAuthLoginRespVO> {
            override fun onSuccess(data: AppAuthLoginRespVO) {
                Log.d("SplashActivity", "重新登录成功，获取最新的telnumType: ${data.telnumType}")

                // 保存最新的telnumType到SharedPreferences
                TokenManager.setUserAccessToken(data.accessToken)
                // The new token is saved before user info is requested, so UserInfoManager works
                // with the session just issued.
                SharedPreferencesManager.getInstance().saveTelnumType(data.telnumType)
                // A null telnumType counts as 1, which is not 0, so the user goes straight to
                // checkViewTypeAndNavigate with no phone lookup.
                val currentTelnumType = data.telnumType ?: 1 // 如果为空，默认为1
                Log.d("SplashActivity", "最新的telnumType: $currentTelnumType")

                // Non-zero means no phone is required. The cached viewType alone then decides
                // between the main screen and the other target.
                if (currentTelnumType != 0) {
                    // telnumType不是0，表示非强制绑定，直接检查viewType
                    Log.d("SplashActivity", "telnumType=$currentTelnumType（非强制绑定），检查viewType决定跳转")
                    runOnUiThread {
                        // 检查Activity状态，防止内存泄漏
                        if (isFinishing || isDestroyed) {
                            Log.w("SplashActivity", "Activity已销毁，跳过checkPhoneBindingStatus结果处理")
                            isCheckingPhoneBinding = false
                            return@runOnUiThread
                        }

                        try {
                            LoadingDialogUtils.dismiss()
                            isCheckingPhoneBinding = false
                            // 检查viewType，如果审核模式则跳转到魔法界面
                            checkViewTypeAndNavigate()
                        } catch (e: Exception) {
                            Log.e("SplashActivity", "处理checkPhoneBindingStatus结果时发生异常: ${e.message}", e)
                            isCheckingPhoneBinding = false
                        }
                    }
                } else {
                    // telnumType=0，表示强制绑定手机号
                    // 检查用户是否已有手机号 → 是：按viewType跳转；否：拉起绑定手机号界面
                    Log.d("SplashActivity", "telnumType=0（强制绑定），检查用户是否已有手机号")
                    // telnumType 0 requires a phone. The flag is cleared inside both inner
                    // callbacks, before the lifecycle check, so it is reset even when the activity
                    // is already gone.
                    UserInfoManager.getInstance().getUserInfo(object : UserInfoManager.UserInfoCallback {
                        override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
                            runOnUiThread {
                                isCheckingPhoneBinding = false
                                if (isFinishing || isDestroyed) {
                                    return@runOnUiThread
                                }
                                LoadingDialogUtils.dismiss()
                                // This is the same phone rule as elsewhere. A non-empty tel that
                                // is not "null" lets navigation continue, and anything else opens
                                // binding.
                                if (!userInfo.tel.isNullOrEmpty() && userInfo.tel != "null") {
                                    checkViewTypeAndNavigate()
                                } else {
                                    startActivity(Intent(this@QZSplashActivity, QZPhoneBindingActivity::class.java))
                                    finish()
                                }
                            }
                        }

                        override fun onError(code: Int, errorMsg: String) {
                            runOnUiThread {
                                isCheckingPhoneBinding = false
                                if (isFinishing || isDestroyed) {
                                    return@runOnUiThread
                                }
                                LoadingDialogUtils.dismiss()
                                startActivity(Intent(this@QZSplashActivity, QZPhoneBindingActivity::class.java))
                                finish()
                            }
                        }
                    })
                }
            }

            override fun onError(code: Int, errorMsg: String) {
                Log.e("SplashActivity", "重新登录失败: code=$code, errorMsg=$errorMsg")

                // 登录失败，回退到使用用户信息的判断逻辑
                Log.d("SplashActivity", "登录失败，尝试使用用户信息判断")

                // If the new login fails, the same phone rule is applied without telnumType. So
                // even users who would not be forced to bind go to binding when they have no phone
                // number.
                UserInfoManager.getInstance().getUserInfo(object : UserInfoManager.UserInfoCallback {
                    override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
                        runOnUiThread {
                            isCheckingPhoneBinding = false
                            if (isFinishing || isDestroyed) {
                                return@runOnUiThread
                            }
                            LoadingDialogUtils.dismiss()
                            if (!userInfo.tel.isNullOrEmpty() && userInfo.tel != "null") {
                                checkViewTypeAndNavigate()
                            } else {
                                startActivity(Intent(this@QZSplashActivity, QZPhoneBindingActivity::class.java))
                                finish()
                            }
                        }
                    }

                    override fun onError(code: Int, errorMsg: String) {
                        runOnUiThread {
                            isCheckingPhoneBinding = false
                            if (isFinishing || isDestroyed) {
                                return@runOnUiThread
                            }
                            LoadingDialogUtils.dismiss()
                            startActivity(Intent(this@QZSplashActivity, QZPhoneBindingActivity::class.java))
                            finish()
                        }
                    }
                })
            }
        })
    }

    /**
     * 检查viewType并决定是否跳转到魔法界面
     */
    fun checkViewTypeAndNavigate() {
        // Reads viewType only from the PayPopManager cache and defaults to 1 when nothing is
        // cached. 0 goes through gotoMagicInterface and any other value goes to gotoMain. If this
        // throws, gotoMain is tried as a fallback.
        Log.d("SplashActivity", "检查viewType并决定跳转")

        // 检查Activity状态
        if (isFinishing || isDestroyed) {
            Log.w("SplashActivity", "Activity已销毁，无法检查viewType并跳转")
            return
        }

        try {
            // 从缓存获取当前审核状态
            val currentPayPopData = com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager.getInstance().getPayPopData()
            val viewType = currentPayPopData?.viewType ?: 1

            Log.d("SplashActivity", "当前viewType: $viewType")

            // Only an explicit 0 goes to the other target. Values such as 1 or 2, or no cache at
            // all, open the main screen through gotoMain.
            if (viewType == 0) {
                // viewType=0（审核模式），跳转到魔法界面
                Log.d("SplashActivity", "viewType=0（审核模式），跳转到审核界面")
                gotoMagicInterface()
            } else {
                // viewType=1（非审核模式），正常跳转到主界面
                Log.d("SplashActivity", "viewType=1（非审核模式），跳转到主界面")
                gotoMain()
            }
        } catch (e: Exception) {
            Log.e("SplashActivity", "检查viewType并跳转时发生异常: ${e.message}", e)
            // 发生异常时，默认跳转到主界面
            try {
                if (!isFinishing && !isDestroyed) {
                    gotoMain()
                }
            } catch (ex: Exception) {
                Log.e("SplashActivity", "跳转到主界面时发生异常: ${ex.message}", ex)
            }
        }
    }

    /**
     * 跳转到魔法界面
     * 仅在viewType=0（审核模式）时使用
     */
    private fun gotoMagicInterface() {
        // 检查Activity生命周期状态
        if (isFinishing || isDestroyed) {
            // Checks the lifecycle and then hands off to navigateToShenHe, which sets isFree to
            // true and finishes this activity.
            Log.w("SplashActivity", "Activity已销毁，无法跳转到魔法界面")
            return
        }

        Log.d("SplashActivity", "跳转到模型切换界面")

        // 跳转到模型切换界面
        navigateToShenHe()
    }

    /**
     * 显示视频界面，等待用户注册
     */
    private fun showVideoInterfaceForRegistration() {
        // Shows the continue-button view for a user who has no valid session. It dismisses any
        // loading dialog, hides the welcome layout and enables btnContinue. The video helpers it
        // calls only log, and videoView stays hidden.
        Log.d("SplashActivity", "显示视频界面，等待用户注册")

        // 检查Activity状态
        if (isFinishing || isDestroyed) {
            Log.w("SplashActivity", "Activity已销毁，无法显示视频界面")
            return
        }

        // 确保binding已初始化
        if (binding == null) {
            Log.e("SplashActivity", "binding为null，无法显示视频界面")
            return
        }

        try {
            // 隐藏加载弹窗
            LoadingDialogUtils.dismiss()

            // 隐藏欢迎界面和视频视图
            binding.layoutWelcome.visibility = View.GONE
            // videoView is kept hidden here, so nothing is actually shown in it.
            binding.videoView.visibility = View.GONE

            // 显示继续按钮
            binding.btnContinue.visibility = View.VISIBLE
            // 显示logo容器
            binding.logoLayout.visibility = View.VISIBLE

            // 准备视频
            prepareVideoForDisplay()

            // 设置声音图标可见（未静音状态）
            unmuteVideo()

            // 开始播放视频
            startVideoPlayback()

            // 启用继续按钮
            binding.btnContinue.isEnabled = true
            // The button is enabled and its label set here because performLogin or a retry may
            // have left it disabled with another text.
            binding.btnContinue.text = "继续"

        } catch (e: Exception) {
            Log.e("SplashActivity", "显示视频界面时发生异常: ${e.message}", e)
        }
    }

    /**
     * 停止视频播放
     */
    private fun stopVideoPlayback() {
        // Hides videoView, btnContinue and logoLayout. Any exception from the views is only
        // logged.
        Log.d("SplashActivity", "停止视频播放")

        try {
            binding.videoView.visibility = View.GONE
            binding.btnContinue.visibility = View.GONE
            binding.logoLayout.visibility = View.GONE
        } catch (e: Exception) {
            Log.e("SplashActivity", "停止视频播放时出错: ${e.message}")
        }
    }

    /**
     * 准备视频（仅记录日志）
     */
    private fun prepareVideoForDisplay() {
        // Only writes a log line. No video is prepared.
        Log.d("SplashActivity", "准备视频，加载完成后暂停")
    }

    /**
     * 开始播放视频（仅记录日志）
     */
    private fun startVideoPlayback() {
        // Only writes a log line. No playback starts.
        Log.d("SplashActivity", "开始播放视频")
    }

    /**
     * 设置声音图标可见（未静音状态）
     * 当前为空实现
     */
    private fun unmuteVideo() {
    }

    /**
     * 初始化第三方SDK
     */
    private fun initThirdPartySDKs() {
        // The try block only writes a log line, so the catch can only be reached if logging itself
        // throws.
        try {
            LogUtils.d("SplashActivity", "高德地图SDK隐私合规设置完成")
        } catch (e: Exception) {
            LogUtils.e("SplashActivity", "高德地图SDK隐私合规设置失败: ${e.message}")
        }

        // 初始化Solar Engine
        Log.d("SplashActivity", "开始初始化Solar Engine")
        // The result arrives in the callback, where an errorCode of 0 counts as success and any
        // other code is logged as a failure. Both outcomes are only logged, and launch goes on
        // either way.
        SolarEngineManager.getInstance().initialize(this, "YOUR_SOLAR_ENGINE_APP_KEY", null) { errorCode ->
            if (errorCode == 0) {
                LogUtils.d("Solar Engine init suc")
            } else {
                LogUtils.d("Solar Engine init fail,code=$errorCode")
            }
        }

        // 初始化友盟SDK
        Log.d("SplashActivity", "开始初始化友盟SDK")
        UmengManager.init(this)

        // 记录应用启动事件，区分首次和非首次
        val isFirstTime = !SharedPreferencesManager.getInstance().getBoolean("has_launched_before", false)
        // The first launch is read from "has_launched_before", which defaults to false, so a fresh
        // install reports "first". markAppLaunched is then called only on that first launch.
        val status = if (isFirstTime) "first" else "unfirst"
        UmengEventTracker.trackAppStart(this, status)

        // 标记已启动过应用
        if (isFirstTime) {
            UmengEventTracker.markAppLaunched(this)
        }

        // 初始化巨量广告SDK
        BDConvert.init(this, this)
    }

    /**
     * 显示隐私协议弹窗
     */
    private fun showPrivacyAgreementDialog() {
        // Each call makes a new dialog. onAgreed saves the agreement, starts the SDKs, reads the
        // device IDs and calls fetchPayPopData. onRejected only shows a toast, and the screen
        // stays as it is.
        val dialog = PrivacyAgreementDialog(this)
        dialog.setOnAgreementClickListener(object : PrivacyAgreementDialog.OnAgreementClickListener {
            override fun onAgreed() {
                Log.d("SplashActivity", "用户同意隐私协议")

                // 保存用户同意隐私协议的状态
                SharedPreferencesManager.getInstance().savePrivacyAgreed(true)

                // 初始化第三方SDK
                initThirdPartySDKs()

                // 立即获取并输出设备ID信息
                com.zalberio.nfghddfg.vest.weibao.utils.DeviceIdUtils.getAndPrintDeviceIds(this@QZSplashActivity)

                // 获取支付弹窗列表数据
                Log.d("SplashActivity", "用户同意隐私协议，开始获取付费弹窗数据")
                // onAgreed does not re-run initView or the token check. The saved agreement is
                // what lets later taps on btnStart and btnContinue get past their privacy check.
                fetchPayPopData()
            }

            override fun onRejected() {
                LogUtils.d("SplashActivity", "用户拒绝隐私协议，留在当前界面")
                // Nothing is saved on rejection, so needShowPrivacyAgreement stays true and the
                // next button tap or launch shows the dialog again.
                ToastUtil.show(this@QZSplashActivity, "您需要同意隐私协议才能使用应用")
            }
        })
        // show() is called after the listener is set, so a choice made at once is still reported.
        dialog.show()
    }

    /**
     * 切换到视频界面
     */
    private fun switchToVideoInterface() {
        // Called by the start button. Unlike showVideoInterfaceForRegistration, it also hides
        // btnStart, and it neither dismisses the loading dialog nor checks the lifecycle.
        Log.d("SplashActivity", "切换到视频界面")

        // 隐藏欢迎界面
        binding.layoutWelcome.visibility = View.GONE
        binding.videoView.visibility = View.GONE
        binding.btnStart.visibility = View.GONE

        // 显示视频界面
        binding.btnContinue.visibility = View.VISIBLE
        binding.logoLayout.visibility = View.VISIBLE

        // 开始播放视频
        prepareVideoForDisplay()
        unmuteVideo()
        startVideoPlayback()

        // 启用继续按钮
        binding.btnContinue.isEnabled = true
        binding.btnContinue.text = "继续"
    }
}
