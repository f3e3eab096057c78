/*
 * Shows a redeem-code input dialog. The redeem button trims the entered text: an empty code shows
 * an error, and any other code hides the error line and goes to onRedeemClick. The dialog never
 * redeems or dismisses by itself on redeem, so the caller drives the button through showLoading,
 * resetButton and showError while its request runs.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.dialog

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.databinding.DialogRedeemCodeWeibaoBinding

/** 兑换码弹窗：输入兑换码后交给 onRedeemClick，由调用方兑换并回报结果 */
class RedeemCodeDialog(
    context: Context,
    private val onRedeemClick: (String) -> Unit,
    private val onCloseClick: () -> Unit
) : Dialog(context, R.style.CommonDialog) {

    private val binding = DialogRedeemCodeWeibaoBinding.inflate(LayoutInflater.from(context))
    /**
     * Captured at construction so resetButton can restore the layout's original label after
     * showLoading replaced it.
     */
    private val buttonText = binding.btnRedeem.text

    init {
        setContentView(binding.root)
        binding.ivClose.setOnClickListener {
            dismiss()
            onCloseClick()
        }
        binding.btnRedeem.setOnClickListener {
            val code = binding.etRedeemCode.text.toString().trim()
            if (code.isEmpty()) {
                showError("请输入兑换码")
            } else {
                binding.tvError.visibility = View.GONE
                onRedeemClick(code)
            }
        }
    }

    fun showLoading() {
        binding.btnRedeem.isEnabled = false
        binding.btnRedeem.text = "兑换中..."
    }

    fun resetButton() {
        binding.btnRedeem.isEnabled = true
        binding.btnRedeem.text = buttonText
    }

    fun showError(message: String) {
        binding.tvError.text = message
        binding.tvError.visibility = View.VISIBLE
    }
}
