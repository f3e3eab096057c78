/*
 * Filters text down to a fixed set of characters: CJK Unified Ideographs in 0x4E00..0x9FFF, ASCII
 * letters and digits, a few ASCII punctuation marks, and the plain space. Each function walks the
 * string one UTF-16 char at a time, so an emoji stored as a surrogate pair fails every test on
 * both halves. removeEmojis and extractChineseAndAlphanumeric keep the same set and both trim,
 * cleanText adds a fallback for an empty result, and containsEmojis reports any char outside the
 * set.
 */
package com.zalberio.nfghddfg.utils

/**
 * 文字过滤工具类
 * 用于过滤emoji表情，只保留中文和字母数字
 */
object EmojiFilterUtils {
    
    /**
     * 过滤emoji表情，只保留中文、字母、数字和基本标点符号
     * @param text 原始文本
     * @return 过滤后的文本
     */
    fun removeEmojis(text: String): String {
        if (text.isEmpty()) return text
        
        val result = StringBuilder()
        
        for (char in text) {
            // 保留中文字符
            if (char.code in 0x4E00..0x9FFF) {
                result.append(char)
            }
            // 保留英文字母
            else if (char.code in 0x61..0x7A || char.code in 0x41..0x5A) {
                result.append(char)
            }
            // 保留数字
            else if (char.code in 0x30..0x39) {
                result.append(char)
            }
            // 保留基本标点符号
            else if (char in ".,!?;:()[]{}\"\"''") {
                result.append(char)
            }
            // 保留空格
            else if (char == ' ') {
                result.append(char)
            }
        }
        
        // Trimming removes spaces left at the ends once their neighbours are dropped; for example,
        // "😀 hi" filters to " hi" and returns "hi".
        return result.toString().trim()
    }
    
    /**
     * 检查文本是否包含emoji表情
     * @param text 要检查的文本
     * @return 是否包含emoji
     */
    fun containsEmojis(text: String): Boolean {
        if (text.isEmpty()) return false
        
        for (char in text) {
            // Every char that no branch names counts as an emoji, including tabs, newlines and
            // full-width punctuation.
            when {
                // 中文字符
                char.code in 0x4E00..0x9FFF -> continue
                // 英文字母
                char.code in 0x61..0x7A || char.code in 0x41..0x5A -> continue
                // 数字
                char.code in 0x30..0x39 -> continue
                // 基本标点符号
                char in ".,!?;:()[]{}\"\"''" -> continue
                // 空格
                char == ' ' -> continue
                // 其他字符都认为是emoji
                else -> return true
            }
        }
        return false
    }
    
    /**
     * 清理文本，移除emoji
     * @param text 原始文本
     * @param defaultText 清理后为空时返回的文本
     * @return 清理后的文本
     */
    fun cleanText(text: String, defaultText: String = "未知分类"): String {
        // Text made only of dropped characters or spaces trims to empty and yields defaultText.
        val cleaned = removeEmojis(text)
        return if (cleaned.isEmpty()) {
            defaultText
        } else {
            cleaned
        }
    }
    
    /**
     * 只提取中文字符
     * @param text 原始文本
     * @return 只包含中文的文本
     */
    fun extractChineseOnly(text: String): String {
        if (text.isEmpty()) return text
        
        val result = StringBuilder()
        
        for (char in text) {
            // Unlike the other filters, this one keeps no spaces and does not trim, so "中 文"
            // becomes "中文".
            if (char.code in 0x4E00..0x9FFF) {
                result.append(char)
            }
        }
        
        return result.toString()
    }
    
    /**
     * 只提取中文字符、字母数字、基本标点符号和空格
     * @param text 原始文本
     * @return 只包含上述字符的文本
     */
    fun extractChineseAndAlphanumeric(text: String): String {
        if (text.isEmpty()) return text
        
        val result = StringBuilder()
        
        for (char in text) {
            when {
                // 中文字符
                char.code in 0x4E00..0x9FFF -> result.append(char)
                // 英文字母
                char.code in 0x61..0x7A || char.code in 0x41..0x5A -> result.append(char)
                // 数字
                char.code in 0x30..0x39 -> result.append(char)
                // 基本标点符号
                char in ".,!?;:()[]{}\"\"''" -> result.append(char)
                // 空格
                char == ' ' -> result.append(char)
            }
        }
        
        return result.toString().trim()
    }
}
