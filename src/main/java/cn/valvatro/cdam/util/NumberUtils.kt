/*
 * Formats numeric strings for display by scaling to 万 units or to percent, rounding to a given
 * scale, and grouping integer digits with commas. Parsing goes through toDecimal, which turns
 * malformed input into null, and each nullable formatter then returns null as well.
 */
package cn.valvatro.cdam.util

import java.math.BigDecimal
import java.math.RoundingMode

object NumberUtils {

    /**
     * 数字除以10000，按HALF_EVEN舍入保留两位小数，加“万”
     */
    fun parseToCNWan(n: String?): String? {
        // For "123456", dividing by 10000 gives 12.3456, which rounds to 12.35 at two places,
        // returning "12.35万".
        return n?.let { toDecimal(it) }?.let {
            it.divide(BigDecimal.valueOf(10000), 2, RoundingMode.HALF_EVEN)
                    .toPlainString()
                    .plus("万")
        }
    }

    /**
     * 数字放大100倍，按HALF_EVEN舍入保留两位小数
     */
    fun parseToPercent(n: String?): String? {
        return n?.let { toDecimal(it) }?.let {
            // For "0.12345", multiplying by 100 gives 12.345; HALF_EVEN sends this tie to the even
            // digit, 12.34, returning "12.34%".
            it.multiply(BigDecimal.valueOf(100)).setScale(2, RoundingMode.HALF_EVEN)
                    .toPlainString()
                    .plus("%")
        }
    }

    /**
     * 整数部分每3位插入逗号分隔符
     */
    fun parseToCommaFormat(amount: String): String {
        var plain = amount
        // Existing commas are stripped first, so input that is already formatted gets regrouped
        // instead of getting extra dividers.
        if (plain.contains(",")) {
            plain = plain.replace(",", "")
        }
        return if (plain.contains(".")) {
            // limit = 2 leaves any further dots inside the fraction part untouched.
            val parts = plain.split(".", limit = 2)
            val integerPart = parts[0]
            val fractionPart = parts[1]
            insertDivider(integerPart, ",", 3).plus(".").plus(fractionPart)
        } else {
            insertDivider(plain, ",", 3)
        }

    }

    private fun insertDivider(s: String, divider: String, period: Int): String {
        val builder = StringBuilder()
        val length = s.length
        for (i in 0..(s.length - 1)) {
            // No divider follows a leading minus sign.
            if (i > 0 && s[i - 1] != '-') {
                // A divider goes before position i when the digit count from i to the end is a
                // multiple of period: for "1234567" (length 7), i=1 and i=4 leave 6 and 3, giving
                // "1,234,567".
                if ((length - i) % period == 0) {
                    builder.append(divider)
                }
            }
            builder.append(s[i])
        }
        return builder.toString()
    }

    /**
     * 数值按指定位数保留小数，HALF_EVEN舍入
     */
    fun setScale(n: String?, scale: Int): String? {
        return n?.let { toDecimal(it) }
                ?.setScale(scale, RoundingMode.HALF_EVEN)
                ?.toPlainString()
    }

    fun toDecimal(amount: String): BigDecimal? {
        return try {
            // The input must be a plain BigDecimal literal such as "-1.5" or "2E3"; commas or
            // spaces make parsing fail, and null is returned.
            BigDecimal(amount)
        } catch (e: NumberFormatException) {
            e.printStackTrace()
            null
        }
    }
}
