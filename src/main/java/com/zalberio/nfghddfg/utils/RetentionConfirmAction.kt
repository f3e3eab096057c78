/*
 * Runs when the retention popup's confirm button is pressed. It takes the goods the popup last
 * recorded and falls back to the first goods in config.list when those values are out of range. A
 * valid pair is then passed to purchaseHandler. When no usable goods remain, it reports null to
 * onConfigLoaded, dismisses the popup and clears PayPopTriggerManager.currentRetentionPopup.
 */
package com.zalberio.nfghddfg.utils

import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespVO
import com.zalberio.nfghddfg.ui.dialog.RetentionPopupWindow

/**
 * [PayPopTriggerManager.showRetentionDialog] 中「确定」按钮的回调：
 * 弹窗未传入 goods 信息时从 config.list 取第一个商品，再通过 purchaseHandler 拉起支付；
 * 商品信息无效时关闭挽留弹窗。
 */
internal class RetentionConfirmAction(
    private val retentionPopup: RetentionPopupWindow,
    private val config: SzkjGoodsPayPopRespVO,
    private val onConfigLoaded: ((SzkjGoodsPayPopRespVO?) -> Unit)?,
    private val purchaseHandler: (Long, Int) -> Unit
) : () -> Unit {

    override fun invoke() {
        var goodsId = retentionPopup.lastGoodsId
        var iosId = retentionPopup.lastIosId
        LogUtils.d("PayPopTriggerManager", "用户点击挽留弹窗确定按钮 lastGoodsId:$goodsId,lastIosId:$iosId")
        // goodsId must be positive and iosId non-negative. If either check fails, both values are
        // replaced from the config; for example, goodsId 12 with iosId -1 becomes the first list
        // item's pair.
        val goodsIdNotLegal = goodsId <= 0
        val iosIdNotLegal = iosId < 0
        if (goodsIdNotLegal || iosIdNotLegal) {
            LogUtils.d("PayPopTriggerManager", "H5未传入商品信息，从config商品列表中选择")
            val firstGoods = config.list?.firstOrNull()
            if (firstGoods == null) {
                LogUtils.w("PayPopTriggerManager", "config中无商品列表，无法拉起支付")
                onConfigLoaded?.invoke(null)
                retentionPopup.dismiss()
                PayPopTriggerManager.currentRetentionPopup = null
                return
            }
            goodsId = firstGoods.id
            // A blank or non-numeric iosId, such as "abc", gives null here and so takes the
            // default below.
            val parsedIosId = firstGoods.iosId?.takeIf { it.isNotBlank() }?.toIntOrNull()
            // iosId 缺失或无法解析时默认为 1
            iosId = parsedIosId ?: 1
            LogUtils.d("PayPopTriggerManager", "从config选择商品 goodsId:$goodsId, iosId:$iosId, 商品名称:${firstGoods.name}")
        }
        // Checked again because the config item's own id may itself be zero or negative.
        val invalidGoods = goodsId <= 0 || iosId < 0
        if (invalidGoods) {
            LogUtils.w("PayPopTriggerManager", "商品信息无效，关闭弹窗")
            onConfigLoaded?.invoke(null)
            retentionPopup.dismiss()
            PayPopTriggerManager.currentRetentionPopup = null
            return
        }
        LogUtils.d("PayPopTriggerManager", "拉起支付 goodsId:$goodsId, iosId:$iosId")
        // On this path the popup stays open; nothing here dismisses it or clears
        // currentRetentionPopup.
        purchaseHandler(goodsId, iosId)
    }
}
