/*
 * Hashes text to lowercase hex MD5 and runs tasks one at a time, in the order submitted, on a
 * single background thread that every instance shares.
 */
package com.zalberio.nfghddfg.vest.weibao.obfuscation

import android.content.Context
import java.security.MessageDigest
import java.util.concurrent.Executors

/** MD5 of a text and a task on a background thread. */
class UtilityHelper(private val context: Context) {
    /**
     * Each byte becomes two hex digits, so the result is always 32 characters; a byte of -1
     * formats as ff.
     */
    fun generateMD5Hash(input: String): String =
        MessageDigest.getInstance("MD5").digest(input.toByteArray()).joinToString("") { "%02x".format(it) }

    fun performBackgroundTask(task: () -> Unit) {
        executor.execute(task)
    }

    private companion object {
        val executor = Executors.newSingleThreadExecutor()
    }
}
