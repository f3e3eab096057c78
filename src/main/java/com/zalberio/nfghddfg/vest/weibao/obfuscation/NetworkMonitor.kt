/*
 * Reports whether the device has a connected active network and keeps a count of recorded
 * requests, which getStatistics returns together with a fresh availability check.
 */
package com.zalberio.nfghddfg.vest.weibao.obfuscation

import android.content.Context
import android.net.ConnectivityManager
import java.util.concurrent.atomic.AtomicInteger

/** Network state and a count of the requests recorded. */
class NetworkMonitor(private val context: Context) {
    /**
     * Atomic so concurrent recordRequest calls never lose an increment.
     */
    private val requests = AtomicInteger()

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // activeNetworkInfo needs the ACCESS_NETWORK_STATE permission; a missing service or no
        // active network gives false.
        return cm?.activeNetworkInfo?.isConnected == true
    }

    fun recordRequest() {
        requests.incrementAndGet()
    }

    fun getStatistics(): Map<String, Any> =
        mapOf("requests" to requests.get(), "available" to isNetworkAvailable())
}
