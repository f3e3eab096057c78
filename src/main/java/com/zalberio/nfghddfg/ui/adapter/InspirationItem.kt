/*
 * Row model for the inspiration list; the id is what addData uses to drop duplicates.
 */
package com.zalberio.nfghddfg.ui.adapter

data class InspirationItem(
    val id: Long = 0L,
    val imageUrl: String = "",
    val prompt: String = "",
    val style: String = "",
    val showTryTag: Boolean = true
)
