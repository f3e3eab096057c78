/*
 * Provides an activity whose content comes from the inflated component-selector binding. initView
 * is empty, and onCreate runs the base setup and then writes one debug log under TAG.
 */
package com.zalberio.nfghddfg.ui.activity

import android.os.Bundle
import android.view.LayoutInflater

import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.databinding.ActivityComponentSelectorBinding
import com.zalberio.nfghddfg.utils.LogUtils

class MFCComponentSelectorActivity : BaseActivity<ActivityComponentSelectorBinding>() {
    override fun initView() {
    }

    override fun getViewBinding(inflater: LayoutInflater): ActivityComponentSelectorBinding  = ActivityComponentSelectorBinding.inflate(inflater)

    private val TAG = "ComponentSelectorActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        LogUtils.d(TAG, "组件选择器已整合，直接跳转到统一照片处理界面")
    }
}
