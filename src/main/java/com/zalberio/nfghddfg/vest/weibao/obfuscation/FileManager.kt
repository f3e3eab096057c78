/*
 * saveToCache returns false instead of throwing and replaces any earlier file with that name.
 * readFromCache returns null when the file does not exist.
 */
package com.zalberio.nfghddfg.vest.weibao.obfuscation

import android.content.Context
import java.io.File

/** Text files in the app's cache folder. */
class FileManager(private val context: Context) {
    fun saveToCache(name: String, content: String): Boolean =
        runCatching { File(context.cacheDir, name).writeText(content) }.isSuccess

    fun readFromCache(name: String): String? =
        File(context.cacheDir, name).takeIf { it.exists() }?.readText()
}
