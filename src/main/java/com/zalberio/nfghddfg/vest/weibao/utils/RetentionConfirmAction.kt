/*
 * Confirm handler for the retention popup: it uses the goods last chosen in the popup, or falls
 * back to the first goods in the config, and hands a valid pair to purchaseHandler. When no usable
 * goods exist, it reports null to onConfigLoaded and closes the popup, clearing the manager's
 * shared field.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespVO
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.RetentionPopupWindow

/**
 * 留存弹窗确认按钮的点击处理
 */
class RetentionConfirmAction(
    private val retentionPopup: RetentionPopupWindow,
    private val config: SzkjGoodsPayPopRespVO,
    private val onConfigLoaded: ((SzkjGoodsPayPopRespVO?) -> Unit)?,
    private val purchaseHandler: (Long, Int) -> Unit
) : () -> Unit {
    override fun invoke() {
        var goodsId = retentionPopup.lastGoodsId
        var iosId = retentionPopup.lastIosId
        LogUtils.d("PayPopTriggerManager", "用户点击挽留弹窗确定按钮 lastGoodsId:$goodsId,lastIosId:$iosId")
        // 如果 H5 没有传入商品变量，从 config 中选择商品
        if (goodsId <= 0 || iosId < 0) {
            LogUtils.d("PayPopTriggerManager", "H5未传入商品信息，从config商品列表中选择")
            val goodsList = config.list
            if (goodsList.isNullOrEmpty()) {
                LogUtils.w("PayPopTriggerManager", "config中无商品列表，无法拉起支付")
                onConfigLoaded?.invoke(null)
                retentionPopup.dismiss()
                PayPopTriggerManager.currentRetentionPopup = null
                return
            }
            // 选择第一个商品，iosId 缺失或无法解析时默认为 1
            val selectedGoods = goodsList[0]
            goodsId = selectedGoods.id
            // A blank or non-numeric iosId becomes 1; for example, "abc" gives 1 and "3" gives 3.
            iosId = selectedGoods.iosId?.takeIf { it.isNotBlank() }?.toIntOrNull() ?: 1
            LogUtils.d("PayPopTriggerManager", "从config选择商品 goodsId:$goodsId, iosId:$iosId, 商品名称:${selectedGoods.name}")
        }
        // Checked again because the config's first goods may itself have an id of 0 or less.
        if (goodsId > 0 && iosId >= 0) {
            LogUtils.d("PayPopTriggerManager", "拉起支付 goodsId:$goodsId, iosId:$iosId")
            // The popup stays open on this path; only the failure paths dismiss it and clear the
            // shared field.
            purchaseHandler.invoke(goodsId, iosId)
        } else {
            LogUtils.w("PayPopTriggerManager", "商品信息无效，关闭弹窗")
            onConfigLoaded?.invoke(null)
            retentionPopup.dismiss()
            PayPopTriggerManager.currentRetentionPopup = null
        }
    }
}
