/*
 * Runs the phone-binding screen: the user enters a number, requests a verification code, ticks the
 * agreement and submits the binding. The send-code path validates the number, calls the repository
 * and, on success, starts a 60-second timer that keeps the send button disabled. The bind path
 * repeats the number check, also requires a code and the agreement flag, then refreshes user info
 * and fetches pay-pop data. Every outcome of that last fetch opens MainActivity as a fresh task.
 * The fields `agreed`, `isCountingDown` and `countDownTimer` are shared between click handlers and
 * timer callbacks.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.LayoutInflater

import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.databinding.ActivityPhoneBindingWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.base.MainActivity
import com.zalberio.nfghddfg.vest.weibao.common.Const
import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespMapVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager

/**
 * 手机号绑定页面
 */
class QZPhoneBindingActivity : BaseActivity<ActivityPhoneBindingWeibaoBinding>() {

    /**
     * One repository instance serves all three network calls on this screen: sending the code,
     * binding the number and fetching pay-pop data.
     */
    private val publicRepository = PublicRepository()
    
    /**
     * Set by startCountDown and cleared in the timer's onFinish; the send-code click checks it so
     * a second request cannot start while the timer runs.
     */
    private var isCountingDown = false
    /**
     * Held so onDestroy can cancel the running timer; null before the first successful send and
     * after destruction.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Starts false, so the user must tap the agreement row at least once before bindPhoneNumber
     * gets past its agreement check.
     */
    private var agreed = false

    // 是否从我的页面进入
    private var fromMine : Boolean = false

    // 静态常量
    companion object {
        /**
         * Intent extra key read in onCreate; the value decides whether the toolbar and its back
         * action are shown.
         */
        const val EXTRA_FROM_MINE = "from_mine"
    }

    override fun getViewBinding(inflater: LayoutInflater): ActivityPhoneBindingWeibaoBinding {
        return ActivityPhoneBindingWeibaoBinding.inflate(inflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 获取传递的参数
        fromMine = intent.getBooleanExtra(EXTRA_FROM_MINE, false)
        
        setupToolbar()
        setupClickListeners()
        // Paints the initial unselected icon, because `agreed` is still false at this point.
        updateAgreementUI(agreed)
        setupAgreementLinks()
    }

    /**
     * 设置Toolbar
     */
    private fun setupToolbar() {
        // 根据来源控制Toolbar的显示
        if (fromMine) {
            // 从我的页面进入，显示Toolbar并设置返回按钮
            binding.toolbar.visibility = android.view.View.VISIBLE
            binding.toolbar.setNavigationOnClickListener {
                finish()
            }
        } else {
            // 其他来源隐藏Toolbar
            binding.toolbar.visibility = android.view.View.GONE
        }
    }

    /**
     * 更新协议UI状态
     */
    private fun updateAgreementUI(agreed: Boolean) {
        // The icon is the only visible sign of the flag; callers pass the current `agreed` value
        // after each change.
        binding.ivAgreement.setImageResource(if (agreed) R.mipmap.icon_cir_sel else R.mipmap.icon_cir_nor)
    }

    /**
     * 设置协议链接
     */
    private fun setupAgreementLinks() {
        val text = "我已阅读并同意《隐私政策》和《用户协议》"
        
        // 创建可点击的Span
        val spannableString = android.text.SpannableString(text)
        
        // 隐私政策链接
        val privacyStart = text.indexOf("《隐私政策》")
        // The end is computed even when indexOf returns -1, but it is only used inside the guard
        // below. For this text the privacy span covers 7 until 13, because the seven leading
        // characters come first and the marker is six characters long.
        val privacyEnd = privacyStart + "《隐私政策》".length
        if (privacyStart >= 0) {
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the clickable
            // range.
            spannableString.setSpan(
                object : android.text.style.ClickableSpan() {
                    override fun onClick(widget: android.view.View) {
                        // 跳转到隐私政策页面
                        startActivity(Intent(this@QZPhoneBindingActivity, QZPrivacyPolicyActivity::class.java))
                    }
                    
                    // Overrides the default link style: purple text with no underline, matching
                    // the send-code button's enabled colour.
                    override fun updateDrawState(ds: android.text.TextPaint) {
                        ds.color = Color.parseColor("#8B5CF6")
                        ds.isUnderlineText = false
                    }
                },
                privacyStart,
                privacyEnd,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        
        // 用户协议链接
        val agreementStart = text.indexOf("《用户协议》")
        // With the text above, the marker starts at 14, right after the single joining character
        // at 13, and ends at 20, the end of the string.
        val agreementEnd = agreementStart + "《用户协议》".length
        if (agreementStart >= 0) {
            spannableString.setSpan(
                object : android.text.style.ClickableSpan() {
                    override fun onClick(widget: android.view.View) {
                        // 跳转到用户协议页面
                        startActivity(Intent(this@QZPhoneBindingActivity, WWAUserAgreementActivity::class.java))
                    }
                    
                    override fun updateDrawState(ds: android.text.TextPaint) {
                        ds.color = Color.parseColor("#8B5CF6")
                        ds.isUnderlineText = false
                    }
                },
                agreementStart,
                agreementEnd,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        
        binding.tvAgreement.text = spannableString
        // Without LinkMovementMethod the ClickableSpans receive no taps; the transparent highlight
        // removes the tap flash.
        binding.tvAgreement.movementMethod = android.text.method.LinkMovementMethod.getInstance()
        binding.tvAgreement.highlightColor = Color.TRANSPARENT
    }

    /**
     * 设置点击监听
     */
    private fun setupClickListeners() {
        // 协议选择切换
        binding.llAgreement.setOnClickListener {
            // Each tap inverts the flag and repaints the icon, so two taps return it to unchecked.
            agreed = !agreed
            updateAgreementUI(agreed)
        }

        // 发送验证码
        binding.tvSendCode.setOnClickListener {
            // The send button is also disabled during the countdown. This check is a second guard
            // on the same state.
            if (!isCountingDown) {
                sendVerificationCode()
            }
        }

        // 绑定按钮
        binding.btnBind.setOnClickListener {
            bindPhoneNumber()
        }
    }

    /**
     * 发送验证码
     */
    private fun sendVerificationCode() {
        // The number is trimmed so that stray spaces do not fail the regex below.
        val phoneNumber = binding.etPhoneNumber.text.toString().trim()
        
        // 验证手机号
        if (TextUtils.isEmpty(phoneNumber)) {
            ToastUtil.show(this, "请输入手机号")
            return
        }
        
        if (!isValidPhoneNumber(phoneNumber)) {
            ToastUtil.show(this, "请输入正确的手机号")
            return
        }

        // 调用发送验证码接口
        publicRepository.sendVerificationCode(phoneNumber, object : BaseRepository.OnResponseListener<Boolean?> {
            override fun onSuccess(data: Boolean?) {
                // Both callbacks post their UI work with runOnUiThread because they touch toasts
                // and views. The countdown only starts after the server reports success, so a
                // failed send leaves the button active.
                runOnUiThread {
                    ToastUtil.show(this@QZPhoneBindingActivity, "验证码发送成功")
                    startCountDown()
                }
            }

            override fun onError(code: Int, errorMsg: String) {
                runOnUiThread {
                    ToastUtil.show(this@QZPhoneBindingActivity, "验证码发送失败: $errorMsg")
                }
            }
        })
    }

    /**
     * 绑定手机号
     */
    private fun bindPhoneNumber() {
        // The validations run in a fixed order and stop at the first failure: empty number,
        // malformed number, empty code, then agreement. Only one toast is shown per tap.
        val phoneNumber = binding.etPhoneNumber.text.toString().trim()
        val verificationCode = binding.etVerificationCode.text.toString().trim()
        
        // 验证手机号
        if (TextUtils.isEmpty(phoneNumber)) {
            ToastUtil.show(this, "请输入手机号")
            return
        }
        
        if (!isValidPhoneNumber(phoneNumber)) {
            ToastUtil.show(this, "请输入正确的手机号")
            return
        }
        
        // 验证验证码
        if (TextUtils.isEmpty(verificationCode)) {
            ToastUtil.show(this, "请输入验证码")
            return
        }
        
        // 验证协议
        if (!agreed) {
            ToastUtil.show(this, "请先同意用户协议和隐私政策")
            return
        }

        // 调用绑定手机号接口
        publicRepository.bindPhoneNumber(phoneNumber, verificationCode, object : BaseRepository.OnResponseListener<Boolean?> {
            override fun onSuccess(data: Boolean?) {
                runOnUiThread {
                    // Only an explicit true continues; a false or null result shows nothing and
                    // leaves the user on this screen.
                    if (data == true) {
                        // 绑定成功，刷新用户信息
                        UserInfoManager.getInstance().refreshUserInfo(object : UserInfoManager.UserInfoCallback {
                            override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
                                com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("PhoneBindingActivity", "刷新用户信息成功，手机号: ${userInfo.tel}")
                                // 检查审核状态并跳转
                                checkAuditStatusAfterBinding()
                            }

                            // A refresh failure is only logged, and navigation proceeds the same
                            // way as on success, so binding is never undone by a stale profile.
                            override fun onError(code: Int, errorMsg: String) {
                                com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.e("PhoneBindingActivity", "刷新用户信息失败: $errorMsg")
                                // 即使刷新失败，也继续检查审核状态并跳转
                                checkAuditStatusAfterBinding()
                            }
                        })
                    }
                }
            }

            override fun onError(code: Int, errorMsg: String) {
                runOnUiThread {
                    ToastUtil.show(this@QZPhoneBindingActivity, "绑定失败: $errorMsg")
                }
            }
        })
    }

    /**
     * 验证手机号格式
     */
    private fun isValidPhoneNumber(phoneNumber: String): Boolean {
        // Requires exactly 11 digits, starting with 1 and then 3 through 9. For example,
        // "13812345678" passes, while "12812345678" (second digit 2) and "1381234567" (10 digits)
        // fail.
        return phoneNumber.matches(Regex("^1[3-9]\\d{9}$"))
    }

    /**
     * 开始倒计时
     */
    private fun startCountDown() {
        // The button is disabled and greyed before the timer starts, so it cannot be tapped even
        // between ticks.
        isCountingDown = true
        binding.tvSendCode.isEnabled = false
        binding.tvSendCode.setTextColor(Color.parseColor("#BCBCBC"))
        
        // Runs for 60000 ms and ticks about once per second; the timer is stored in the field so
        // onDestroy can stop it.
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so 4500 ms remaining shows "4s后重发", and a first tick
                // slightly under 60000 shows 59.
                val seconds = millisUntilFinished / 1000
                binding.tvSendCode.text = "${seconds}s后重发"
            }

            // Restores all three things startCountDown changed: the flag, the enabled state and
            // the colour. The label also goes back to its initial text.
            override fun onFinish() {
                isCountingDown = false
                binding.tvSendCode.isEnabled = true
                binding.tvSendCode.text = "发送验证码"
                binding.tvSendCode.setTextColor(Color.parseColor("#8B5CF6"))
            }
        }.start()
    }

    /**
     * 绑定成功后检查审核状态并跳转
     */
    private fun checkAuditStatusAfterBinding() {
        com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("PhoneBindingActivity", "开始检查审核状态")
        
        // 绑定成功后直接检查审核状态
        publicRepository.getPayPopList(object : BaseRepository.OnResponseListener<SzkjGoodsPayPopRespMapVO> {
            override fun onSuccess(data: SzkjGoodsPayPopRespMapVO) {
                com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("PhoneBindingActivity", "获取审核状态成功，viewType: ${data.viewType}")
                
                // 保存支付弹窗数据
                com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager.getInstance().savePayPopData(data)
                
                // Every branch opens the same MainActivity; they differ only in Const.isFree. It
                // is set to true for 0 and false for 1 or any other value.
                when (data.viewType) {
                    0 -> {
                        // viewType=0 标记为免费并跳转到主界面
                        Const.isFree = true
                        com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("PhoneBindingActivity", "viewType=0，跳转到魔法界面")
                        val intent = Intent(this@QZPhoneBindingActivity, MainActivity::class.java)
                        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from
                        // MainActivity cannot return here or to earlier screens.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                        finish()
                    }
                    1 -> {
                        // viewType=1 直接跳转到主界面
                        Const.isFree = false
                        com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("PhoneBindingActivity", "viewType=1，跳转到主界面")
                        val intent = Intent(this@QZPhoneBindingActivity, MainActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                        finish()
                    }
                    else -> {
                        // 其他情况也跳转到主界面
                        Const.isFree = false
                        com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.d("PhoneBindingActivity", "未知viewType=${data.viewType}，跳转到主界面")
                        val intent = Intent(this@QZPhoneBindingActivity, MainActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                        finish()
                    }
                }
            }

            // On a failed fetch, Const.isFree is left at whatever value it already had, and
            // nothing is saved to PayPopManager before navigating.
            override fun onError(code: Int, errorMsg: String) {
                com.zalberio.nfghddfg.vest.weibao.utils.LogUtils.e("PhoneBindingActivity", "获取审核状态失败: $errorMsg")
                // 获取审核状态失败时，直接跳转到主界面
                val intent = Intent(this@QZPhoneBindingActivity, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                finish()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops further onTick and onFinish calls that would write to this destroyed
        // activity's views.
        countDownTimer?.cancel()
        countDownTimer = null
    }
}
