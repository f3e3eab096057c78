/*
 * Intent extra keys, template type codes (video 1, multi-image 2, single-image 3) and a
 * photo-selection request code for template detail screens.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

// 常量定义
const val EXTRA_TEMPLATE_TYPE = "template_type"
const val EXTRA_TEMPLATE_TITLE = "template_title"
const val EXTRA_TEMPLATE_ID = "template_id"
const val EXTRA_PHOTO_TITLE = "photo_title"
const val EXTRA_PHOTO_URL = "photo_url"
const val TYPE_VIDEO = 1
const val TYPE_MULTI_IMAGE = 2
const val TYPE_SINGLE_IMAGE = 3
const val REQUEST_PHOTO_SELECTION = 1001
