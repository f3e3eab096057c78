/*
 * Filters text one UTF-16 Char at a time against a fixed whitelist: CJK ideographs U+4E00–U+9FFF,
 * ASCII letters and digits, a small ASCII punctuation set and the ASCII space. removeEmojis and
 * extractChineseAndAlphanumeric apply the identical rule, and containsEmojis is its exact
 * negation. cleanText adds a fallback for text that filters to nothing. extractChineseOnly keeps
 * ideographs alone.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

/**
 * Emoji过滤工具类
 * 用于过滤文本中的表情符号，只保留中英文信息
 */
object EmojiFilterUtils {
    
    /**
     * 过滤文本中的表情符号
     * @param text 原始文本
     * @return 过滤后的文本，只保留中英文字符、数字、常用标点符号和空格
     */
    fun removeEmojis(text: String): String {
        if (text.isEmpty()) return text
        
        val result = StringBuilder()
        // Emoji outside the Basic Multilingual Plane arrive as two surrogate Chars, and both fail
        // every branch, so "好👍ok" becomes "好ok"; tabs, newlines and full-width punctuation such as
        // "，" are dropped too.
        for (char in text) {
            // The punctuation string holds only ASCII characters, so curly quotes and Chinese
            // punctuation never match it.
            when {
                // 中文字符
                char in '\u4e00'..'\u9fff' -> result.append(char)
                // 英文字符（大小写）
                char in 'a'..'z' || char in 'A'..'Z' -> result.append(char)
                // 数字
                char in '0'..'9' -> result.append(char)
                // 常用标点符号
                char in ".,!?;:()[]{}\"\"''" -> result.append(char)
                // 空格
                char == ' ' -> result.append(char)
            }
        }
        // Trim removes spaces left at the edges once symbols are gone, e.g. "🎉 Hi" → " Hi" → "Hi".
        return result.toString().trim()
    }
    
    /**
     * 检查文本是否包含中英文、数字、常用标点和空格以外的字符
     * @param text 要检查的文本
     * @return 如果包含返回true，否则返回false
     */
    fun containsEmojis(text: String): Boolean {
        if (text.isEmpty()) return false
        
        for (char in text) {
            // Returns true at the first Char outside the whitelist, so "abc，" is true because of
            // the full-width comma, and any emoji is true because of its surrogate halves.
            if (char !in '\u4e00'..'\u9fff' &&
                char !in 'a'..'z' &&
                char !in 'A'..'Z' &&
                char !in '0'..'9' &&
                char !in ".,!?;:()[]{}\"\"''" &&
                char != ' '
            ) {
                return true
            }
        }
        return false
    }
    
    /**
     * 过滤文本并确保只保留中英文信息
     * @param text 原始文本
     * @param defaultText 如果过滤后文本为空，返回的默认文本
     * @return 过滤后的文本
     */
    fun cleanText(text: String, defaultText: String = "未知分类"): String {
        val cleaned = removeEmojis(text)
        // Falls back when nothing survives filtering, e.g. "🎉🎉" → "" → defaultText ("未知分类" unless
        // overridden).
        return if (cleaned.isNotEmpty()) cleaned else defaultText
    }
    
    /**
     * 从文本中提取纯中文字符（不包括标点符号和英文）
     * @param text 原始文本
     * @return 只包含中文字符的文本
     */
    fun extractChineseOnly(text: String): String {
        if (text.isEmpty()) return text
        
        val result = StringBuilder()
        for (char in text) {
            // No trim is needed here because spaces are never kept.
            if (char in '\u4e00'..'\u9fff') { // 中文字符范围
                result.append(char)
            }
        }
        return result.toString()
    }
    
    /**
     * 从文本中提取中英文字符（包括标点符号，但不包括emoji）
     * @param text 原始文本
     * @return 只包含中英文字符的文本
     */
    fun extractChineseAndAlphanumeric(text: String): String {
        if (text.isEmpty()) return text
        
        val result = StringBuilder()
        for (char in text) {
            when {
                // 中文字符
                char in '\u4e00'..'\u9fff' -> result.append(char)
                // 英文字符（大小写）
                char in 'a'..'z' || char in 'A'..'Z' -> result.append(char)
                // 数字
                char in '0'..'9' -> result.append(char)
                // 常用标点符号
                char in ".,!?;:()[]{}\"\"''" -> result.append(char)
                // 空格
                char == ' ' -> result.append(char)
            }
        }
        // Same whitelist and trim as removeEmojis, so both return identical output for identical
        // input.
        return result.toString().trim()
    }
}
