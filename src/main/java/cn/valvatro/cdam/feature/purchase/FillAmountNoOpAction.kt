/*
 * Passed where a fill-amount action is required but nothing should happen.
 */
package cn.valvatro.cdam.feature.purchase

/**
 * Stateless singleton action; invoking it has no effect and returns immediately.
 */
object FillAmountNoOpAction : () -> Unit {
    override fun invoke() {
    }
}
