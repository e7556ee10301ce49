/*
 * Wrapper over android.util.Base64 for encoding bytes to text.
 */
package cn.valvatro.cdam.util

import android.util.Base64

object Base64Utils {

    /** Standard Base64 on one line, without line breaks. */
    fun encodeToString(input: ByteArray): String = Base64.encodeToString(input, Base64.NO_WRAP)
}
