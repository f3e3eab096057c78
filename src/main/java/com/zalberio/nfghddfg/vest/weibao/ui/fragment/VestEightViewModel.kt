package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import androidx.lifecycle.ViewModel

/** VestEightFragment's view model; the fragment keeps its screen state itself. */
class VestEightViewModel : ViewModel()
