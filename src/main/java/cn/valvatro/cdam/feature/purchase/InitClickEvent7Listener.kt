package cn.valvatro.cdam.feature.purchase

import android.view.View

/**
 * Holds five actions, but a click only ever runs the fourth.
 */
internal class InitClickEvent7Listener(
        private val first: () -> Unit,
        private val second: () -> Unit,
        private val third: () -> Unit,
        private val fourth: () -> Unit,
        private val fifth: () -> Unit
) : View.OnClickListener {

    /**
     * Only the fourth action runs; the view argument is ignored.
     */
    override fun onClick(view: View?) {
        fourth()
    }
}
