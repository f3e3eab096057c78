/*
 * Callback for the sensitive-word check on one EditText. When a word is found, it moves to the UI
 * thread, shows a toast naming the field, then empties and unfocuses the field. A clean result
 * does nothing.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import android.widget.EditText
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil

class SensitiveWordTextAction(
    private val fragment: WatermarkCameraFragment,
    private val fieldName: String,
    private val editText: EditText
) : (Boolean) -> Unit {
    override fun invoke(hasSensitiveWord: Boolean) {
        if (hasSensitiveWord) {
            fragment.activity?.runOnUiThread {
                ToastUtil.show(fragment.requireContext(), "${fieldName}包含敏感词，请修改后重试")
                editText.setText("")
                editText.clearFocus()
            }
        }
    }
}
