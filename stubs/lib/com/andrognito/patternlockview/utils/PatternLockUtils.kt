// Stand-in for the unserved PatternLockView library's PatternLockUtils: turns a drawn pattern into
// the string of its dots' ids.
package com.andrognito.patternlockview.utils

import com.andrognito.patternlockview.PatternLockView

object PatternLockUtils {

    /** The ids (row * dotCount + column) of the pattern's dots, in drawing order; "" for none. */
    @JvmStatic
    fun patternToString(view: PatternLockView, pattern: List<PatternLockView.Dot>?): String =
        pattern.orEmpty().joinToString("") { (it.row * view.dotCount + it.column).toString() }
}
