/*
 * Fits the (Boolean) -> Unit callback that WatermarkSensitiveWordCallback takes. A true result
 * shows a toast naming the field, then empties and unfocuses the given EditText. A false result
 * does nothing.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.widget.EditText
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil

/**
 * 敏感词提示处理类
 * 处理敏感词检测后的 UI 提示和清空输入框
 * 确保在 UI 线程中更新
 */
class SensitiveWordToastHandler(
    private val activity: WWAWatermarkPhotoEditActivity,
    private val fieldName: String,
    private val editText: EditText
) : (Boolean) -> Unit {
    override fun invoke(hasSensitiveWord: Boolean) {
        if (hasSensitiveWord) {
            // 确保在 UI 线程中更新
            activity.runOnUiThread {
                ToastUtil.show(activity, "$fieldName"+"包含敏感词，请修改后重试")
                // 清空输入框内容
                editText.setText("")
                editText.clearFocus() // 清除焦点
            }
        }
    }
}
