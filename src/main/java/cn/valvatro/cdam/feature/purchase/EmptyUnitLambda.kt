/*
 * A single shared no-argument lambda whose invocation does nothing.
 */
package cn.valvatro.cdam.feature.purchase

internal object EmptyUnitLambda : () -> Unit {

    override fun invoke() {
    }
}
