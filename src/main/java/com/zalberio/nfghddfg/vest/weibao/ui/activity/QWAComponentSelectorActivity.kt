/*
 * Activity that inflates the component selector layout through view binding. onCreate only logs
 * that the selector has been merged into the unified photo processing screen, and initView is
 * empty, so the activity does no view setup of its own.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.os.Bundle
import android.view.LayoutInflater

import com.zalberio.nfghddfg.databinding.ActivityComponentSelectorWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

/**
 * QWA组件选择器Activity
 */
class QWAComponentSelectorActivity : BaseActivity<ActivityComponentSelectorWeibaoBinding>() {

    override fun getViewBinding(inflater: LayoutInflater): ActivityComponentSelectorWeibaoBinding {
        return ActivityComponentSelectorWeibaoBinding.inflate(inflater)
    }

    override fun initView() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtils.d("ComponentSelectorActivity", "组件选择器已整合，直接跳转到统一照片处理界面")
    }
}
