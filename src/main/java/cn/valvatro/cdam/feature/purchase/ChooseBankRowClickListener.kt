/*
 * A View.OnClickListener tying a process row's taps to the choose-bank action, with no check of
 * the node's state; being internal, it is visible only within its module.
 */
package cn.valvatro.cdam.feature.purchase

import android.view.View

/**
 * Holds five actions, but a click only ever runs toChooseBank.
 */
internal class ChooseBankRowClickListener(
        private val toAssetProof: () -> Unit,
        private val toInvestorStatement: () -> Unit,
        private val toFillAmount: () -> Unit,
        private val toChooseBank: () -> Unit,
        private val toTransferCertificate: () -> Unit
) : View.OnClickListener {

    /**
     * Only toChooseBank runs; the view argument is ignored.
     */
    override fun onClick(view: View?) {
        toChooseBank()
    }
}
