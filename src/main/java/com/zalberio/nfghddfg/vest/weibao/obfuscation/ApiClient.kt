package com.zalberio.nfghddfg.vest.weibao.obfuscation

import android.content.Context

/** Holds the headers to send with requests. */
class ApiClient(private val context: Context) {
    private val headers = mutableMapOf<String, String>()

    fun addHeader(name: String, value: String) {
        headers[name] = value
    }
}
