/*
 * Colours values by their sign. pickColor and signPrefix both read BigDecimal.signum, so a value's
 * colour and its prefix always agree, and colorize spans the whole text in the chosen colour.
 */
package cn.valvatro.cdam.helper

import android.support.annotation.ColorInt
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import java.math.BigDecimal

/**
 * Coloured text for rises and falls.
 */
object TextColorHelper {

    /**
     * The whole text in one colour.
     */
    fun colorize(@ColorInt color: Int, text: CharSequence): CharSequence =
        SpannableString(text).apply { setSpan(ForegroundColorSpan(color), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }

    /**
     * The colour for a rise (value > 0), no change (0) or a fall (value < 0).
     */
    @ColorInt
    fun pickColor(value: BigDecimal, @ColorInt riseColor: Int, @ColorInt flatColor: Int, @ColorInt fallColor: Int): Int =
        when (value.signum()) {
            // signum ignores scale, so 0.00 counts as flat and 0.001 as a rise.
            1 -> riseColor
            0 -> flatColor
            else -> fallColor
        }

    /**
     * The sign put before a change: "+" for a rise, nothing otherwise, as a fall already carries
     * its "-".
     */
    fun signPrefix(value: BigDecimal): CharSequence = if (value.signum() > 0) "+" else ""
}
