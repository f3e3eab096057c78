/*
 * Declares the string extra keys and layout style numbers used for the membership screen. Senders
 * and readers must share these constants, because a mismatched key string silently finds no value.
 */
package com.zalberio.nfghddfg.ui.activity

const val EXTRA_MEMBERSHIP_TYPE = "membership_type"
const val EXTRA_GOODS_TYPE = "goods_type"
const val EXTRA_CLOSE_DIAPHANITY = "close_diaphaneity"
const val EXTRA_CLOSE_TYPE = "close_type"
const val EXTRA_SUBSCRIBE_DIAPHANITY = "subscribe_diaphaneity"
const val EXTRA_SUBSCRIBE_TEXT = "subscribe_text"
const val EXTRA_PAY_POP_CONFIG = "pay_pop_config"
const val EXTRA_GOODS_IDS = "goods_ids"
const val EXTRA_TRIGGER_TYPE = "trigger_type"

/** 会员页样式编号 */
const val MEMBERSHIP_TYPE_HORIZONTAL = 1  // 横屏样式
const val MEMBERSHIP_TYPE_VERTICAL = 2    // 竖屏样式
const val MEMBERSHIP_TYPE_SIMPLE = 3      // 简洁样式
const val MEMBERSHIP_TYPE_SINGLE_PRICE = 4 // 单价格样式
