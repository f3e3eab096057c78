package com.zalberio.nfghddfg.vest.weibao.ui.fragment

/** VestEightFragment's category pages by kind (static / dynamic) and module type. */
class VestEightPagerAdapter {
    private val staticPages = HashMap<Int, VestEightCategoryFragment>()
    private val dynamicPages = HashMap<Int, VestEightCategoryFragment>()

    fun getStaticFragment(moduleType: Int): VestEightCategoryFragment? = staticPages[moduleType]
    fun getDynamicFragment(moduleType: Int): VestEightCategoryFragment? = dynamicPages[moduleType]
}
