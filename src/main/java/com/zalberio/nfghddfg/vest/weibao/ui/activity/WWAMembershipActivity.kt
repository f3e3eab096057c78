/*
 * Top-level constants for the membership screen: string keys for its intent extras, and integer
 * codes 1 to 4 for its horizontal, vertical, simple and single-price layouts.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

// Intent 参数键
const val EXTRA_TRIGGER_TYPE = "trigger_type"
const val EXTRA_CLOSE_TYPE = "close_type"
const val EXTRA_CLOSE_DIAPHANITY = "close_diaphaneity"
const val EXTRA_PAY_POP_CONFIG = "pay_pop_config"
const val EXTRA_GOODS_IDS = "goods_ids"
const val EXTRA_GOODS_TYPE = "goods_type"
const val EXTRA_SUBSCRIBE_TEXT = "subscribe_text"
const val EXTRA_SUBSCRIBE_DIAPHANITY = "subscribe_diaphaneity"
const val EXTRA_MEMBERSHIP_TYPE = "membership_type"

// 会员样式类型常量
const val MEMBERSHIP_TYPE_HORIZONTAL = 1  // 横向排版会员
const val MEMBERSHIP_TYPE_VERTICAL = 2    // 竖向会员
const val MEMBERSHIP_TYPE_SIMPLE = 3      // 简单会员
const val MEMBERSHIP_TYPE_SINGLE_PRICE = 4  // 单一价格样式
