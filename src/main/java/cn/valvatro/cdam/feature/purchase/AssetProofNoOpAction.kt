/*
 * Passed where an asset proof action is required but nothing should happen.
 */
package cn.valvatro.cdam.feature.purchase

/**
 * Stateless singleton action; invoking it has no effect and returns immediately.
 */
object AssetProofNoOpAction : () -> Unit {
    override fun invoke() {
    }
}
