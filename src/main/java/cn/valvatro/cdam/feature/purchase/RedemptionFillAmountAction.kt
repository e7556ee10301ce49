/*
 * Gives a redemption fill-amount callback a named class usable wherever a () -> Unit is expected.
 */
package cn.valvatro.cdam.feature.purchase

/**
 * Forwards every invocation straight to toFillAmount and keeps no state itself.
 */
class RedemptionFillAmountAction(private val toFillAmount: () -> Unit) : () -> Unit {
    override fun invoke() {
        return toFillAmount.invoke()
    }
}
