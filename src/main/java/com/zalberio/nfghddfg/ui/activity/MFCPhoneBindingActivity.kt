/*
 * Lets the user bind a phone number with an SMS verification code and then moves on to
 * MainActivity. onCreate reads the from_mine extra to decide whether the toolbar shows, then wires
 * up the agreement toggle, the send-code button and the bind button. Sending a code validates the
 * number, calls PublicRepository, and on success starts a 60-second countdown that blocks resends
 * through isCountingDown. Binding checks the number, the code and the agreed flag in that order,
 * calls the repository, refreshes user info and then fetches pay-pop data whose viewType sets
 * Const.isFree before MainActivity opens in a cleared task.
 */
package com.zalberio.nfghddfg.ui.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View

import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.base.MainActivity
import com.zalberio.nfghddfg.common.Const
import com.zalberio.nfghddfg.databinding.ActivityPhoneBindingBinding
import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespMapVO
import com.zalberio.nfghddfg.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.PayPopManager
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.UserInfoManager

/**
 * 手机号绑定页面
 */
class MFCPhoneBindingActivity : BaseActivity<ActivityPhoneBindingBinding>() {
    /**
     * Binding is only sent while this is true; it starts false, so the user must tap the agreement
     * row once before binding.
     */
    private var agreed = false // false=未同意, true=已同意（默认未同意）
    /**
     * Set by startCountDown and cleared in onFinish; the send-code listener ignores taps while it
     * is true.
     */
    private var isCountingDown = false
    /**
     * Kept so that onDestroy can cancel a countdown that is still running.
     */
    private var countDownTimer: CountDownTimer? = null
    private val publicRepository = PublicRepository()
    /**
     * Copied from the EXTRA_FROM_MINE intent extra in onCreate; setupToolbar relies on it being
     * set before it runs.
     */
    private var fromMine = false
    
    companion object {
        /**
         * Intent extra key; callers pass true to show the toolbar with a back arrow, and an absent
         * extra counts as false.
         */
        const val EXTRA_FROM_MINE = "from_mine"
    }
    
    override fun getViewBinding(inflater: LayoutInflater): ActivityPhoneBindingBinding {
        return ActivityPhoneBindingBinding.inflate(inflater)
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 检查是否从"我的"入口进入
        fromMine = intent.getBooleanExtra(EXTRA_FROM_MINE, false)
        
        setupToolbar()
        // Draws the unchecked icon at start so the image matches the default agreed value.
        updateAgreementUI(agreed)
        
        // 设置同意书协议点击事件
        setupAgreementLinks()
        
        // 同意书点击事件
        binding.llAgreement.setOnClickListener {
            // Each tap flips the flag, so two taps return to not agreed.
            agreed = !agreed
            updateAgreementUI(agreed)
        }
        
        // 发送验证码点击事件
        binding.tvSendCode.setOnClickListener {
            // Works with the disabled state set in startCountDown to prevent a second request
            // during the 60 seconds.
            if (!isCountingDown) {
                sendVerificationCode()
            }
        }
        
        // 绑定按钮点击事件
        binding.btnBind.setOnClickListener {
            bindPhoneNumber()
        }
    }
    
    /**
     * 设置工具栏
     */
    private fun setupToolbar() {
        // When the flag is false, the toolbar is hidden and this screen offers no back arrow.
        if (fromMine) {
            // 从"我的"入口进入，显示返回按钮
            binding.toolbar.visibility = View.VISIBLE
            binding.toolbar.setNavigationOnClickListener {
                finish()
            }
        } else {
            // 其他入口，不显示返回按钮
            binding.toolbar.visibility = View.GONE
        }
    }
    
    /**
     * 更新协议选择UI
     */
    private fun updateAgreementUI(agreed: Boolean) {
        binding.ivAgreement.setImageResource(
            if (agreed) R.mipmap.icon_cir_sel else R.mipmap.icon_cir_nor
        )
    }
    
    /**
     * 设置同意书协议点击事件
     */
    private fun setupAgreementLinks() {
        // The clickable ranges are found by searching this same text, so a change to the wording
        // must keep both bracketed titles exactly as they are written below.
        val fullText = "我已阅读并同意《隐私政策》和《用户协议》"
        val spannableString = SpannableString(fullText)
        
        // 找到《隐私政策》的位置
        val privacyStart = fullText.indexOf("《隐私政策》")
        // The end index is exclusive. The title starts at index 7 and is 6 characters long, so the
        // range is 7 to 13.
        val privacyEnd = privacyStart + "《隐私政策》".length
        
        // 找到《用户协议》的位置
        val userAgreementStart = fullText.indexOf("《用户协议》")
        val userAgreementEnd = userAgreementStart + "《用户协议》".length
        
        // 设置《隐私政策》点击事件
        if (privacyStart >= 0) {
            // The span is only applied when indexOf found the title; a result of -1 would give an
            // invalid range.
            spannableString.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        val intent = Intent(this@MFCPhoneBindingActivity, MFCPrivacyPolicyActivity::class.java)
                        startActivity(intent)
                    }
                    
                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = Color.parseColor("#8B5CF6") // 紫色
                        ds.isUnderlineText = false // 不显示下划线
                    }
                },
                privacyStart,
                privacyEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        
        // 设置《用户协议》点击事件
        if (userAgreementStart >= 0) {
            spannableString.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        val intent = Intent(this@MFCPhoneBindingActivity, MFCUserAgreementActivity::class.java)
                        startActivity(intent)
                    }
                    
                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = Color.parseColor("#8B5CF6") // 紫色
                        ds.isUnderlineText = false // 不显示下划线
                    }
                },
                userAgreementStart,
                userAgreementEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        
        binding.tvAgreement.text = spannableString
        // Without LinkMovementMethod the ClickableSpans do not respond to taps.
        binding.tvAgreement.movementMethod = LinkMovementMethod.getInstance()
        // A transparent highlight keeps the link from showing a colored background while it is
        // pressed.
        binding.tvAgreement.highlightColor = Color.TRANSPARENT
    }
    
    
    
    /**
     * 发送验证码
     */
    private fun sendVerificationCode() {
        // Trimming means input made only of spaces counts as empty and gets the first toast.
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
        publicRepository.sendVerificationCode(phoneNumber, object : BaseRepository.OnResponseListener<Boolean> {
            override fun onSuccess(data: Boolean?) {
                // Toasts and the countdown touch views, so both repository callbacks post their
                // work to the UI thread.
                runOnUiThread {
                    ToastUtil.show(this@MFCPhoneBindingActivity, "验证码发送成功")
                    // 开始倒计时
                    startCountDown()
                }
            }
            
            override fun onError(code: Int, errorMsg: String) {
                runOnUiThread {
                    ToastUtil.show(this@MFCPhoneBindingActivity, "验证码发送失败: $errorMsg")
                }
            }
        })
    }
    
    /**
     * 绑定手机号
     */
    private fun bindPhoneNumber() {
        // Checks run in a fixed order (empty number, number format, empty code, agreement), and
        // only the first failure is shown. The network call is made only when all of them pass.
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
        
        // 检查是否同意协议
        if (!agreed) {
            ToastUtil.show(this, "请先同意用户协议和隐私政策")
            return
        }
        
        // 调用绑定手机号接口
        publicRepository.bindPhoneNumber(phoneNumber, verificationCode, object : BaseRepository.OnResponseListener<Boolean> {
            override fun onSuccess(data: Boolean?) {
                runOnUiThread {
                    // Only an explicit true continues; null or false ends the flow with no message
                    // and the user stays on this screen.
                    if (data == true) {
                        // 绑定成功后，刷新用户信息
                        UserInfoManager.getInstance().refreshUserInfo(object : UserInfoManager.UserInfoCallback {
                            // The audit check runs on both the success and the error path, so a
                            // failed refresh does not block navigation.
                            override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
                                LogUtils.d("PhoneBindingActivity", "刷新用户信息成功，手机号: ${userInfo.tel}")
                                // 继续检查审核状态
                                checkAuditStatusAfterBinding()
                            }
                            
                            override fun onError(code: Int, errorMsg: String) {
                                LogUtils.e("PhoneBindingActivity", "刷新用户信息失败: $errorMsg")
                                // 即使刷新失败，也继续检查审核状态
                                checkAuditStatusAfterBinding()
                            }
                        })
                    }
                }
            }
            
            override fun onError(code: Int, errorMsg: String) {
                runOnUiThread {
                    ToastUtil.show(this@MFCPhoneBindingActivity, "绑定失败: $errorMsg")
                }
            }
        })
    }
    
    /**
     * 验证手机号格式
     */
    private fun isValidPhoneNumber(phoneNumber: String): Boolean {
        // Requires exactly 11 digits: a 1, then 3 to 9, then nine more digits. For example,
        // 13812345678 matches, while 12812345678 and a 10-digit number do not.
        val pattern = "^1[3-9]\\d{9}$".toRegex()
        return phoneNumber.matches(pattern)
    }
    
    /**
     * 开始倒计时
     */
    private fun startCountDown() {
        // The flag is set before the timer starts, so a tap between now and the first tick is
        // already ignored.
        isCountingDown = true
        binding.tvSendCode.isEnabled = false
        binding.tvSendCode.setTextColor(Color.parseColor("#BCBCBC"))
        
        // Runs for 60000 ms and calls onTick about once every 1000 ms.
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates. For example, 45300 ms left gives 45, which shows as
                // "45s后重发".
                val seconds = millisUntilFinished / 1000
                binding.tvSendCode.text = "${seconds}s后重发"
            }
            
            // Restores the label, the color and the enabled state so that a new code can be
            // requested.
            override fun onFinish() {
                isCountingDown = false
                binding.tvSendCode.isEnabled = true
                binding.tvSendCode.text = "发送验证码"
                binding.tvSendCode.setTextColor(Color.parseColor("#8B5CF6"))
            }
        }
        
        countDownTimer?.start()
    }
    
    /**
     * 绑定手机号后检查审核状态
     */
    private fun checkAuditStatusAfterBinding() {
        LogUtils.d("PhoneBindingActivity", "开始检查审核状态")
        // This is reached after a successful bind, whichever way the user-info refresh ends. Every
        // branch below starts MainActivity and finishes this screen.
        publicRepository.getPayPopList(object : BaseRepository.OnResponseListener<SzkjGoodsPayPopRespMapVO> {
            override fun onSuccess(data: SzkjGoodsPayPopRespMapVO) {
                // The data is saved to PayPopManager before the viewType branch runs, so
                // MainActivity can read it.
                LogUtils.d("PhoneBindingActivity", "获取审核状态成功，viewType: ${data.viewType}")
                // 保存审核数据到PayPopManager
                PayPopManager.getInstance().savePayPopData(data)

                // 根据viewType跳转
                when (data.viewType) {
                    // Only viewType 0 sets Const.isFree to true. A value of 1 or any other value
                    // sets it to false, and the error path leaves it unchanged.
                    0 -> {
                        // viewType=0，跳转到魔法界面（isFree 为 true）
                        Const.isFree = true
                        LogUtils.d("PhoneBindingActivity", "viewType=0，跳转到魔法界面")
                        val intent = Intent(this@MFCPhoneBindingActivity, MainActivity::class.java)
                        // NEW_TASK together with CLEAR_TASK removes the existing back stack, so
                        // pressing back from MainActivity does not return here.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                        finish()
                    }
                    1 -> {
                        // viewType=1，跳转到主界面
                        Const.isFree = false
                        LogUtils.d("PhoneBindingActivity", "viewType=1，跳转到主界面")
                        val intent = Intent(this@MFCPhoneBindingActivity, MainActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                        finish()
                    }
                    else -> {
                        // 其他情况，默认跳转到主界面
                        Const.isFree = false
                        LogUtils.d("PhoneBindingActivity", "未知viewType=${data.viewType}，跳转到主界面")
                        val intent = Intent(this@MFCPhoneBindingActivity, MainActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                        finish()
                    }
                }
            }
            
            // On error, Const.isFree keeps its earlier value and no pay-pop data is saved, but the
            // user is still sent to MainActivity.
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("PhoneBindingActivity", "获取审核状态失败: $errorMsg")
                // 获取审核状态失败，默认跳转到主界面
                val intent = Intent(this@MFCPhoneBindingActivity, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                finish()
            }
        })
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops onTick and onFinish from updating views after the screen is gone.
        countDownTimer?.cancel()
        countDownTimer = null
    }
}
