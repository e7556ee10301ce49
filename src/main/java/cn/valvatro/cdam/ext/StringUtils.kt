/*
 * Text extensions for truncation and last-character regex tests.
 */
package cn.valvatro.cdam.ext

import kotlin.text.Regex

/**
 * @ Desc  字符缩略
 * @param maxLength 的最大长度
 */
fun CharSequence.ellipsize(maxLength: Int): CharSequence =
    if (length > maxLength) {
        // "abcdef" with 4 gives "abcd...", seven characters long.
        this.subSequence(0, maxLength).toString() + "..."
    } else {  // 不超过最大长度
        this
    }

// 只检查最后一个字符
fun CharSequence.endsWith(reg: Regex): Boolean = reg.containsMatchIn(this.takeLast(1).toString())
