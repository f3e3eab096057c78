/*
 * Handles the response for the result-cover popup configuration. It first stores the whole
 * response with PayPopManager.getInstance().savePayPopData, then writes debug logs of its
 * contents, then looks up the entry of type "resultcover". Because the save happens first, it runs
 * on every successful response, whether or not a result-cover entry exists or is enabled. No
 * navigation happens here: when that entry has status 0 the entry itself goes to onConfigLoaded,
 * and every other path, including a request error, passes null. The logging passes change no state
 * and only read the response.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.PayPopGoodsVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespMapVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespVO

class PayPopTriggerResultCoverListener internal constructor(
    private val onConfigLoaded: ((SzkjGoodsPayPopRespVO?) -> Unit)?
) : BaseRepository.OnResponseListener<SzkjGoodsPayPopRespMapVO> {
    override fun onSuccess(data: SzkjGoodsPayPopRespMapVO) {
        LogUtils.d("PayPopTriggerManager", "获取付费弹窗配置成功")
        // This list is only used for the count log; a null list logs a count of 0.
        val list = data.getList()
        LogUtils.d("PayPopTriggerManager", "配置列表数量: " + (list?.size ?: 0))

        // 先保存付费弹窗数据到缓存
        PayPopManager.getInstance().savePayPopData(data)
        LogUtils.d(
            "PayPopTriggerManager",
            "已保存付费弹窗数据到缓存，viewType=" + data.getViewType()
        )

        // 用于查询后台参数
        val configs = data.getList()
        // First pass over every config and its goods; it only logs, and a null config list or a
        // null goods list is simply skipped.
        if (configs != null) {
            for (config in configs) {
                // 查找商品
                val goodsList = config.getList()
                if (goodsList != null) {
                    for (goods in goodsList) {
                        LogUtils.d(
                            "PayPopTriggerManager",
                            "商品ID: " + goods.getId() + ", 商品名称: " + goods.getName()
                        )


                        // getId() is converted with toInt() before the comparison, so only a goods
                        // whose id converts to 131 gets the full field dump; every other goods
                        // logs just its id and name above.
                        if (goods.getId().toInt() == 131) {
                            LogUtils.d(
                                "PayPopTriggerManager",
                                "=== 找到ID=131的商品，开始打印详细信息 ==="
                            )
                            LogUtils.d("PayPopTriggerManager", "商品ID: " + goods.getId())
                            LogUtils.d(
                                "PayPopTriggerManager",
                                "商品名称: " + goods.getName()
                            )
                            LogUtils.d(
                                "PayPopTriggerManager",
                                "商品描述: " + goods.getDescription()
                            )
                            LogUtils.d(
                                "PayPopTriggerManager",
                                "商品价格: " + goods.getPrice()
                            )
                            LogUtils.d("PayPopTriggerManager", "原价: " + goods.getOtPrice())
                            LogUtils.d("PayPopTriggerManager", "单位: " + goods.getUnit())
                            LogUtils.d(
                                "PayPopTriggerManager",
                                "周期: " + goods.getPeriod()
                            )
                            LogUtils.d(
                                "PayPopTriggerManager",
                                "支付类型: " + goods.getPayType()
                            )
                            LogUtils.d("PayPopTriggerManager", "续费: " + goods.getRenew())
                            LogUtils.d("PayPopTriggerManager", "热门: " + goods.getHot())
                            LogUtils.d("PayPopTriggerManager", "积分: " + goods.getPoints())
                            LogUtils.d("PayPopTriggerManager", "等级: " + goods.getLevel())
                            LogUtils.d(
                                "PayPopTriggerManager",
                                "人格数量: " + goods.getPersonaNum()
                            )
                            LogUtils.d(
                                "PayPopTriggerManager",
                                "对象数量: " + goods.getObjectNum()
                            )
                            LogUtils.d(
                                "PayPopTriggerManager",
                                "纵队文案: " + goods.getConent()
                            )
                            LogUtils.d(
                                "PayPopTriggerManager",
                                "横队文案: " + goods.getConent1()
                            )
                            LogUtils.d(
                                "PayPopTriggerManager",
                                "单价格文案: " + goods.getConent2()
                            )
                            LogUtils.d(
                                "PayPopTriggerManager",
                                "弹窗文案: " + goods.getConent3()
                            )
                            // String concatenation uses the object's toString, so what this line
                            // shows depends on the model class's own string form.
                            LogUtils.d(
                                "PayPopTriggerManager",
                                "商品完整数据: " + goods
                            )


                            LogUtils.d(
                                "PayPopTriggerManager",
                                "=== ID=131商品详细信息打印结束 ==="
                            )
                        }
                    }
                }
            }
        }

        // Second pass, by index, logs each config's fields; an empty list runs no iterations, and
        // with two configs the markers read 0 and 1.
        val configList = data.getList()
        if (configList != null) {
            for (i in configList.indices) {
                val config: SzkjGoodsPayPopRespVO = configList.get(i)
                LogUtils.d("PayPopTriggerManager", "--- 配置" + i + " 详细信息 ---")
                LogUtils.d("PayPopTriggerManager", "配置名称: " + config.getName())
                LogUtils.d("PayPopTriggerManager", "配置类型: " + config.getType())
                LogUtils.d("PayPopTriggerManager", "配置状态: " + config.getStatus())
                LogUtils.d("PayPopTriggerManager", "是否必要: " + config.getNecessarily())
                LogUtils.d("PayPopTriggerManager", "商品类型: " + config.getGoodsType())
                LogUtils.d("PayPopTriggerManager", "商品IDs: " + config.getGoodsIds())
                LogUtils.d("PayPopTriggerManager", "关闭类型: " + config.getCloseType())
                LogUtils.d(
                    "PayPopTriggerManager",
                    "关闭透明度: " + config.getCloseDiaphaneity()
                )
                LogUtils.d("PayPopTriggerManager", "订阅文本: " + config.getSubscribe())
                LogUtils.d(
                    "PayPopTriggerManager",
                    "订阅透明度: " + config.getSubscribeDiaphaneity()
                )
                // A config with no goods list logs a count of 0 rather than failing.
                LogUtils.d(
                    "PayPopTriggerManager",
                    "商品列表数量: " + (config.getList()?.size ?: 0)
                )
                LogUtils.d("PayPopTriggerManager", "配置完整数据: " + config)
                LogUtils.d("PayPopTriggerManager", "--- 配置" + i + " 信息结束 ---")
            }
        }

        // 查找结果上盖弹窗配置
        val config: SzkjGoodsPayPopRespVO? =
            PayPopTriggerManager.findConfigByType(data, "resultcover")
        // A null result from findConfigByType for the fixed "resultcover" key is the not-found
        // case handled at the end, which reports null.
        if (config != null) {
            LogUtils.d(
                "PayPopTriggerManager",
                "找到结果上盖配置: " + config.name + ", 状态: " + config.status
            )

            // 打印所有详细信息
            LogUtils.d("PayPopTriggerManager", "=== 结果上盖配置详细信息 ===")
            LogUtils.d("PayPopTriggerManager", "配置名称: " + config.getName())
            LogUtils.d("PayPopTriggerManager", "配置类型: " + config.getType())
            LogUtils.d("PayPopTriggerManager", "配置状态: " + config.getStatus())
            LogUtils.d("PayPopTriggerManager", "是否必要: " + config.getNecessarily())
            LogUtils.d("PayPopTriggerManager", "商品类型: " + config.getGoodsType())
            LogUtils.d("PayPopTriggerManager", "商品IDs: " + config.getGoodsIds())
            LogUtils.d("PayPopTriggerManager", "关闭类型: " + config.getCloseType())
            LogUtils.d(
                "PayPopTriggerManager",
                "关闭透明度: " + config.getCloseDiaphaneity()
            )
            LogUtils.d("PayPopTriggerManager", "订阅文本: " + config.getSubscribe())
            LogUtils.d(
                "PayPopTriggerManager",
                "订阅透明度: " + config.getSubscribeDiaphaneity()
            )

            // 打印商品列表详细信息
            val goodsList = config.getList()
            // A null goods list only skips the goods logging; the status check below still runs,
            // so a config with no goods can still be returned to the caller.
            if (goodsList != null) {
                LogUtils.d(
                    "PayPopTriggerManager",
                    "商品列表数量: " + goodsList.size
                )
                LogUtils.d(
                    "PayPopTriggerManager",
                    "=== 开始打印结果上盖商品详细信息 ==="
                )
                // j counts goods within this config only, so with three goods the markers run from
                // 0 to 2.
                for (j in goodsList.indices) {
                    val goods: PayPopGoodsVO = goodsList.get(j)
                    LogUtils.d(
                        "PayPopTriggerManager",
                        "--- 结果上盖商品" + j + " 详细信息 ---"
                    )
                    LogUtils.d("PayPopTriggerManager", "商品ID: " + goods.getId())
                    LogUtils.d(
                        "PayPopTriggerManager",
                        "商品名称: " + goods.getName()
                    )
                    LogUtils.d(
                        "PayPopTriggerManager",
                        "商品描述: " + goods.getDescription()
                    )
                    LogUtils.d(
                        "PayPopTriggerManager",
                        "商品价格: " + goods.getPrice()
                    )
                    LogUtils.d("PayPopTriggerManager", "原价: " + goods.getOtPrice())
                    LogUtils.d("PayPopTriggerManager", "单位: " + goods.getUnit())
                    LogUtils.d("PayPopTriggerManager", "周期: " + goods.getPeriod())
                    LogUtils.d(
                        "PayPopTriggerManager",
                        "支付类型: " + goods.getPayType()
                    )
                    LogUtils.d("PayPopTriggerManager", "续费: " + goods.getRenew())
                    LogUtils.d("PayPopTriggerManager", "热门: " + goods.getHot())
                    LogUtils.d("PayPopTriggerManager", "积分: " + goods.getPoints())
                    LogUtils.d("PayPopTriggerManager", "等级: " + goods.getLevel())
                    LogUtils.d(
                        "PayPopTriggerManager",
                        "人格数量: " + goods.getPersonaNum()
                    )
                    LogUtils.d(
                        "PayPopTriggerManager",
                        "对象数量: " + goods.getObjectNum()
                    )
                    LogUtils.d("PayPopTriggerManager", "纵队文案: " + goods.getConent())
                    LogUtils.d("PayPopTriggerManager", "横队文案: " + goods.getConent1())
                    LogUtils.d("PayPopTriggerManager", "单价格文案: " + goods.getConent2())
                    LogUtils.d("PayPopTriggerManager", "弹窗文案: " + goods.getConent3())
                    LogUtils.d("PayPopTriggerManager", "商品完整数据: " + goods)
                    LogUtils.d(
                        "PayPopTriggerManager",
                        "--- 结果上盖商品" + j + " 信息结束 ---"
                    )
                }
                LogUtils.d(
                    "PayPopTriggerManager",
                    "=== 结果上盖商品详细信息打印结束 ==="
                )
            } else {
                LogUtils.d("PayPopTriggerManager", "结果上盖商品列表为空")
            }

            // Whether the config is returned depends only on status 0; goods, necessarily and
            // closeType are logged above but not checked here.
            if (config.getStatus() == 0) {
                LogUtils.d(
                    "PayPopTriggerManager",
                    "结果上盖弹窗配置已启用，返回配置用于显示弹窗"
                )
                // 不导航到会员页面，而是返回配置用于显示弹窗
                onConfigLoaded?.invoke(config)
            } else {
                LogUtils.d(
                    "PayPopTriggerManager",
                    "结果上盖弹窗配置已禁用，状态: " + config.getStatus()
                )
                // A disabled entry reports null, the same value as the not-found and error paths,
                // so the caller learns only that no popup should be shown.
                onConfigLoaded?.invoke(null)
            }
        } else {
            LogUtils.d("PayPopTriggerManager", "未找到结果上盖弹窗配置")
            onConfigLoaded?.invoke(null)
        }
    }

    /**
     * The code argument is not used, and savePayPopData is not called on this path, so the failure
     * leaves the cache untouched here and reports null like a missing config.
     */
    override fun onError(code: Int, errorMsg: String) {
        LogUtils.e("PayPopTriggerManager", "获取结果上盖弹窗配置失败: " + errorMsg)
        onConfigLoaded?.invoke(null)
    }
}
