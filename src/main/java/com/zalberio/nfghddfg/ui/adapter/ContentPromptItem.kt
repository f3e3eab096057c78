/*
 * Holds a prompt's display title together with its prompt text.
 */
package com.zalberio.nfghddfg.ui.adapter

data class ContentPromptItem(
    val title: String,
    val prompt: String
)
