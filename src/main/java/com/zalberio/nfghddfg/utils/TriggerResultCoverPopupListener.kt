/*
 * Handles the response of a pay-popup config request for the result-cover popup. Each successful
 * response is first stored in the PayPopManager singleton, then written to the debug log in
 * detail, and only afterwards searched for the entry of type "resultcover". That entry goes to
 * onConfigLoaded when its status is 0; a missing entry, any other status, or a failed request
 * yields null instead. Because caching comes before the lookup, the stored data is updated even
 * when no result-cover popup is reported.
 */
package com.zalberio.nfghddfg.utils

import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespMapVO
import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespVO

/**
 * 结果上盖弹窗触发监听器
 * 处理付费弹窗配置获取的响应回调
 */
class TriggerResultCoverPopupListener(
    private val onConfigLoaded: ((SzkjGoodsPayPopRespVO?) -> Unit)?
) : BaseRepository.OnResponseListener<SzkjGoodsPayPopRespMapVO> {

    override fun onSuccess(data: SzkjGoodsPayPopRespMapVO) {
        LogUtils.d("PayPopTriggerManager", "获取付费弹窗配置成功")
        // A null list and an empty list both log a count of 0 because of the elvis fallback.
        LogUtils.d("PayPopTriggerManager", "配置列表数量: ${data.list?.size ?: 0}")
        
        // 保存付费弹窗数据到PayPopManager缓存
        PayPopManager.getInstance().savePayPopData(data)
        // The cache is written unconditionally, before the result-cover lookup, so it holds this
        // response even when the callback later receives null.
        LogUtils.d("PayPopTriggerManager", "已保存付费弹窗数据到缓存，viewType=${data.viewType}")

        // 打印所有商品的ID和名称，ID=131的商品打印详细信息
        data.list?.forEach { config ->
            config.list?.forEach { goods ->
                LogUtils.d("PayPopTriggerManager", "商品ID: ${goods.id}, 商品名称: ${goods.name}")
                // The id is converted with toInt() before being compared with 131, so the extra
                // detail block runs for every goods entry whose converted id is 131. This holds in
                // any config of the list, and an id found in several configs is dumped once per
                // occurrence.
                if (goods.id.toInt() == 131) {
                    LogUtils.d("PayPopTriggerManager", "=== 找到ID=131的商品，开始打印详细信息 ===")
                    LogUtils.d("PayPopTriggerManager", "商品ID: ${goods.id}")
                    LogUtils.d("PayPopTriggerManager", "商品名称: ${goods.name}")
                    LogUtils.d("PayPopTriggerManager", "商品描述: ${goods.description}")
                    LogUtils.d("PayPopTriggerManager", "商品价格: ${goods.price}")
                    LogUtils.d("PayPopTriggerManager", "原价: ${goods.otPrice}")
                    LogUtils.d("PayPopTriggerManager", "单位: ${goods.unit}")
                    LogUtils.d("PayPopTriggerManager", "周期: ${goods.period}")
                    LogUtils.d("PayPopTriggerManager", "支付类型: ${goods.payType}")
                    LogUtils.d("PayPopTriggerManager", "续费: ${goods.renew}")
                    LogUtils.d("PayPopTriggerManager", "热门: ${goods.hot}")
                    LogUtils.d("PayPopTriggerManager", "积分: ${goods.points}")
                    LogUtils.d("PayPopTriggerManager", "等级: ${goods.level}")
                    LogUtils.d("PayPopTriggerManager", "人格数量: ${goods.personaNum}")
                    LogUtils.d("PayPopTriggerManager", "对象数量: ${goods.objectNum}")
                    LogUtils.d("PayPopTriggerManager", "纵队文案: ${goods.conent}")
                    LogUtils.d("PayPopTriggerManager", "横队文案: ${goods.conent1}")
                    LogUtils.d("PayPopTriggerManager", "单价格文案: ${goods.conent2}")
                    LogUtils.d("PayPopTriggerManager", "弹窗文案: ${goods.conent3}")
                    LogUtils.d("PayPopTriggerManager", "商品完整数据: $goods")
                    LogUtils.d("PayPopTriggerManager", "=== ID=131商品详细信息打印结束 ===")
                }
            }
        }
        
        // 打印所有配置的详细信息
        data.list?.forEachIndexed { index, config ->
            LogUtils.d("PayPopTriggerManager", "--- 配置$index 详细信息 ---")
            // This pass walks the same config list again by index, so a response with three
            // configs logs blocks 0, 1 and 2 after all the goods lines from the first pass.
            LogUtils.d("PayPopTriggerManager", "配置名称: ${config.name}")
            LogUtils.d("PayPopTriggerManager", "配置类型: ${config.type}")
            LogUtils.d("PayPopTriggerManager", "配置状态: ${config.status}")
            LogUtils.d("PayPopTriggerManager", "是否必要: ${config.necessarily}")
            LogUtils.d("PayPopTriggerManager", "商品类型: ${config.goodsType}")
            LogUtils.d("PayPopTriggerManager", "商品IDs: ${config.goodsIds}")
            LogUtils.d("PayPopTriggerManager", "关闭类型: ${config.closeType}")
            LogUtils.d("PayPopTriggerManager", "关闭透明度: ${config.closeDiaphaneity}")
            LogUtils.d("PayPopTriggerManager", "订阅文本: ${config.subscribe}")
            LogUtils.d("PayPopTriggerManager", "订阅透明度: ${config.subscribeDiaphaneity}")
            LogUtils.d("PayPopTriggerManager", "商品列表数量: ${config.list?.size ?: 0}")
            LogUtils.d("PayPopTriggerManager", "配置完整数据: $config")
            LogUtils.d("PayPopTriggerManager", "--- 配置$index 信息结束 ---")
        }

        // 查找结果上盖弹窗配置（resultcover）
        val resultCoverConfig = PayPopTriggerManager.findConfigByType(data, "resultcover")
        
        // The lookup uses the fixed type string "resultcover" rather than a constructor parameter,
        // so this listener only ever reports that one entry.
        if (resultCoverConfig != null) {
            LogUtils.d("PayPopTriggerManager", "找到结果上盖配置: ${resultCoverConfig.name}, 状态: ${resultCoverConfig.status}")
            
            // 打印结果上盖配置的详细信息
            LogUtils.d("PayPopTriggerManager", "=== 结果上盖配置详细信息 ===")
            LogUtils.d("PayPopTriggerManager", "配置名称: ${resultCoverConfig.name}")
            LogUtils.d("PayPopTriggerManager", "配置类型: ${resultCoverConfig.type}")
            LogUtils.d("PayPopTriggerManager", "配置状态: ${resultCoverConfig.status}")
            LogUtils.d("PayPopTriggerManager", "是否必要: ${resultCoverConfig.necessarily}")
            LogUtils.d("PayPopTriggerManager", "商品类型: ${resultCoverConfig.goodsType}")
            LogUtils.d("PayPopTriggerManager", "商品IDs: ${resultCoverConfig.goodsIds}")
            LogUtils.d("PayPopTriggerManager", "关闭类型: ${resultCoverConfig.closeType}")
            LogUtils.d("PayPopTriggerManager", "关闭透明度: ${resultCoverConfig.closeDiaphaneity}")
            LogUtils.d("PayPopTriggerManager", "订阅文本: ${resultCoverConfig.subscribe}")
            LogUtils.d("PayPopTriggerManager", "订阅透明度: ${resultCoverConfig.subscribeDiaphaneity}")
            
            // 打印所有商品的详细信息
            resultCoverConfig.list?.let { goodsList ->
                LogUtils.d("PayPopTriggerManager", "商品列表数量: ${goodsList.size}")
                // Goods of the result-cover entry are logged here in full a second time,
                // separately from the id-131 block above.
                LogUtils.d("PayPopTriggerManager", "=== 开始打印结果上盖商品详细信息 ===")
                
                // goodsIndex is the position within this entry's own goods list, starting at 0,
                // not an index across all configs.
                goodsList.forEachIndexed { goodsIndex, goodsConfig ->
                    LogUtils.d("PayPopTriggerManager", "--- 结果上盖商品$goodsIndex 详细信息 ---")
                    LogUtils.d("PayPopTriggerManager", "商品ID: ${goodsConfig.id}")
                    LogUtils.d("PayPopTriggerManager", "商品名称: ${goodsConfig.name}")
                    LogUtils.d("PayPopTriggerManager", "商品描述: ${goodsConfig.description}")
                    LogUtils.d("PayPopTriggerManager", "商品价格: ${goodsConfig.price}")
                    LogUtils.d("PayPopTriggerManager", "原价: ${goodsConfig.otPrice}")
                    LogUtils.d("PayPopTriggerManager", "单位: ${goodsConfig.unit}")
                    LogUtils.d("PayPopTriggerManager", "周期: ${goodsConfig.period}")
                    LogUtils.d("PayPopTriggerManager", "支付类型: ${goodsConfig.payType}")
                    LogUtils.d("PayPopTriggerManager", "续费: ${goodsConfig.renew}")
                    LogUtils.d("PayPopTriggerManager", "热门: ${goodsConfig.hot}")
                    LogUtils.d("PayPopTriggerManager", "积分: ${goodsConfig.points}")
                    LogUtils.d("PayPopTriggerManager", "等级: ${goodsConfig.level}")
                    LogUtils.d("PayPopTriggerManager", "人格数量: ${goodsConfig.personaNum}")
                    LogUtils.d("PayPopTriggerManager", "对象数量: ${goodsConfig.objectNum}")
                    LogUtils.d("PayPopTriggerManager", "纵队文案: ${goodsConfig.conent}")
                    LogUtils.d("PayPopTriggerManager", "横队文案: ${goodsConfig.conent1}")
                    LogUtils.d("PayPopTriggerManager", "单价格文案: ${goodsConfig.conent2}")
                    LogUtils.d("PayPopTriggerManager", "弹窗文案: ${goodsConfig.conent3}")
                    LogUtils.d("PayPopTriggerManager", "商品完整数据: $goodsConfig")
                    LogUtils.d("PayPopTriggerManager", "--- 结果上盖商品$goodsIndex 信息结束 ---")
                }
                
                LogUtils.d("PayPopTriggerManager", "=== 结果上盖商品详细信息打印结束 ===")
            } ?: run {
                // A null goods list is only logged and does not stop the status check below, so an
                // enabled entry with no goods is still handed to the callback.
                LogUtils.d("PayPopTriggerManager", "结果上盖商品列表为空")
            }
            
            // 检查配置状态是否为启用状态（0表示启用）
            if (resultCoverConfig.status == 0) {
                // This is the only path where onConfigLoaded receives a non-null value: the config
                // object itself, when its status is 0.
                LogUtils.d("PayPopTriggerManager", "结果上盖弹窗配置已启用，返回配置用于显示弹窗")
                // 返回配置用于显示弹窗
                onConfigLoaded?.invoke(resultCoverConfig)
            } else {
                // Any non-zero status, for example 1, ends here with null, after all the detail
                // logging has already run.
                LogUtils.d("PayPopTriggerManager", "结果上盖弹窗配置已禁用，状态: ${resultCoverConfig.status}")
                onConfigLoaded?.invoke(null)
            }
        } else {
            // A missing entry also yields null, so callers cannot tell it apart from a disabled
            // entry or a failed request.
            LogUtils.d("PayPopTriggerManager", "未找到结果上盖弹窗配置")
            onConfigLoaded?.invoke(null)
        }
    }

    /**
     * The error code is ignored, and the cache is not written on failure, so PayPopManager keeps
     * whatever it held before.
     */
    override fun onError(code: Int, errorMsg: String) {
        LogUtils.e("PayPopTriggerManager", "获取结果上盖弹窗配置失败: $errorMsg")
        onConfigLoaded?.invoke(null)
    }
}
