/*
 * Splits text into groups of period characters, counted from the start, with the divider between
 * groups.
 */
package cn.valvatro.cdam.util

object TextUtils {
    fun insertDivider(text: String, divider: String, period: Int, reverse: Boolean): String {
        val builder = StringBuilder()
        var tmpStr = text
        if (reverse) {
            tmpStr = tmpStr.trim()
        }
        for (i in 0 until tmpStr.length) {
            // For example, "123456" with "-" and period 4 gives "1234-56"; period must be
            // positive, because zero makes the modulo throw.
            if (i > 0 && i % period == 0) {
                builder.append(divider)
            }
            builder.append(tmpStr[i])
        }
        var result = builder.toString()
        if (reverse) {
            result = result.trim()
        }
        return result
    }

}
