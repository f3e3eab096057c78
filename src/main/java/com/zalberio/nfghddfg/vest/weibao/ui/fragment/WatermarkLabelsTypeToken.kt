/*
 * Captures the generic type List<String> so that Gson can deserialize a JSON array of strings.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import com.google.gson.reflect.TypeToken

class WatermarkLabelsTypeToken : TypeToken<List<String>>()
