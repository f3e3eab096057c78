/*
 * Top-level constants: three numeric template type codes, Intent extra keys for passing template
 * and photo details, and a request code for photo selection.
 */
package com.zalberio.nfghddfg.ui.activity

// 模板类型常量
const val TYPE_VIDEO = 1         // 类型1：视频类
const val TYPE_MULTI_IMAGE = 2   // 类型2：多图类
const val TYPE_SINGLE_IMAGE = 3  // 类型3：单图类

// Intent参数常量
const val EXTRA_TEMPLATE_ID = "template_id"
const val EXTRA_TEMPLATE_TYPE = "template_type"
const val EXTRA_TEMPLATE_TITLE = "template_title"
const val EXTRA_PHOTO_URL = "photo_url"
const val EXTRA_PHOTO_TITLE = "photo_title"

// 请求码常量
const val REQUEST_PHOTO_SELECTION = 1001
