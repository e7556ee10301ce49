/*
 * Forwards every click to toSub and ignores the clicked view, so the same instance can be attached
 * to several views.
 */
package cn.valvatro.cdam.feature.purchase

import android.view.View

class ProcessClickListener1(
    private val toSub: () -> Unit,
    private val toShareInput: () -> Unit,
    private val toAdd: () -> Unit,
    private val askQuote: () -> Unit,
    private val extraAction: () -> Unit
) : View.OnClickListener {
    override fun onClick(v: View?) {
        toSub()
    }
}
