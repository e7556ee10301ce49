/*
 * Loads the fund's contract and risk-disclosure documents for the fund id in the intent, then
 * shows a web statement page whose URL names both documents. The web fragment reports user actions
 * back through onNextAction, which either opens one of the stored documents through a presigned
 * link built from freshly fetched storage credentials, or finishes the activity. The document
 * actions read fields that only toStatement sets, so they depend on fetchContracts having
 * succeeded first. Every subscription goes into one CompositeDisposable that is disposed in
 * onDestroy.
 */
package cn.valvatro.cdam.feature.purchase

import android.os.Bundle
import cn.valvatro.cdam.R
import cn.valvatro.cdam.interfaces.FragmentCallback
import cn.valvatro.cdam.base.BaseActivity
import cn.valvatro.cdam.data.ApiRepository
import cn.valvatro.cdam.data.model.FundContractWrapModel
import cn.valvatro.cdam.data.remote.AliOSSService
import cn.valvatro.cdam.data.remote.ErrorHandler
import cn.valvatro.cdam.helper.DialogLifecycleTransformer
import cn.valvatro.cdam.helper.FragmentID
import cn.valvatro.cdam.helper.H5UrlBuilder
import cn.valvatro.cdam.helper.dialog.DialogHelper
import cn.valvatro.cdam.helper.web.WebFragmentFactory
import cn.valvatro.cdam.util.ToastHelper
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

class InvestorStatementActivity: BaseActivity(), FragmentCallback {
    private val disposables = CompositeDisposable()

    /**
     * Set in toStatement from the item whose type is "contract", then read both for the statement
     * URL and when the contract is opened.
     */
    private lateinit var fundContract: FundContractWrapModel.ContractModel
    private lateinit var riskLetter: FundContractWrapModel.ContractModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_investor_statement)
        initToolbar(true)

        disposables.add(fetchContracts())
    }

    private fun fetchContracts(): Disposable {
        // The !! requires a positive fund_id extra, otherwise this throws before any request. Both
        // document types are asked for in one call, and the loading dialog is tied to the stream
        // by the transformer.
        return ApiRepository.getContacts(fundId!!, arrayOf("contract", "risk_disclosure"))
            .compose(DialogLifecycleTransformer.forDialog(DialogHelper.loading(this)))
            .subscribe({
                val contracts = it.data?.items
                // When data or items is null, only the failure toast appears and no statement page
                // is shown.
                if (contracts != null) {
                    toStatement(contracts)
                } else {
                    ToastHelper.showToastRes(R.string.error_get_data_failed)
                }
            }, {
                // If ErrorHandler reports that it handled the error, nothing more is shown;
                // otherwise the raw message is toasted, which reads "null" when the throwable has
                // no message.
                if (ErrorHandler.handle(it, this)) {
                    return@subscribe
                }
                ToastHelper.showToast(it.message.toString())
            })
    }

    private fun toStatement(contracts: List<FundContractWrapModel.ContractModel>) {
        contracts.forEach {
            // A later item of the same type overwrites an earlier one, and other types are
            // ignored. Both lateinit fields must end up set, or reading them below throws.
            when (it.type) {
                "contract" -> fundContract = it
                "risk_disclosure" -> riskLetter = it
            }
        }

        val urlId = intent.getStringExtra("investor_statement_url")
        // Each name is wrapped in 《》 before it is passed to the URL builder, so a risk letter
        // named Risk A becomes 《Risk A》 under investorBook.
        val url = H5UrlBuilder.buildItemDataUrl(
            urlId, mapOf(
                "investorBook" to "《${riskLetter.name}》",
                "productName" to "《${fundContract.name}》"
            )
        ).toString()
        val statementFragment = WebFragmentFactory.withArguments(InvestorStatementFragment(), url = url)
        navigateReplace(statementFragment)
    }

    // Fund id passed in the intent, null when missing
    private val fundId: Long?
        get() {
            // A missing extra gives -1, and zero or any negative id is treated as absent.
            val fundId = intent.getLongExtra("fund_id", -1)
            return if (fundId > 0) fundId else null
        }

    override fun onNextAction(fragmentId: FragmentID, extra: String?) {
        when (fragmentId) {
            FragmentID.PURCHASE_INVESTOR_STATEMENT -> {
                // Any extra other than the three known ones throws and crashes the activity.
                when (extra) {
                    "to_contract"         -> toContract("contract")
                    "to_risk_letter"      -> toContract("risk_disclosure")
                    "submit"              -> finish()
                    else                  -> throw IllegalArgumentException("unknown extra -> $extra")
                }
            }

            else -> Unit
        }
    }

    private fun toContract(type: String) {
        // Credentials are fetched again on every tap and are never cached between opens.
        ApiRepository.getAliOSSSTS()
            // Without credentials in the answer the consumer shows the get-data-failed toast.
            .subscribe(OssStsResponseConsumer { cred ->
                    val contract = when (type) {
                        "contract" -> fundContract
                        "risk_disclosure" -> riskLetter
                        else -> throw IllegalArgumentException("unknown contract type-> $type")
                    }
                    // The link is presigned from the credentials and the document's storage key,
                    // and the document name is used as the page title.
                    WebFragmentFactory.openWebPage(
                        AliOSSService.presignUrl(
                            cred,
                            contract.fileOssKey
                        ), contract.name
                    )
            }, {
                if (ErrorHandler.handle(it, this)) {
                    return@subscribe
                }
                ToastHelper.showToast(it.message.toString())
            }).also { disposables.add(it) }
    }

    override fun onDestroy() {
        // Disposing cancels any pending fetch, and anything added to the composite after this is
        // disposed at once.
        disposables.dispose()
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

}
