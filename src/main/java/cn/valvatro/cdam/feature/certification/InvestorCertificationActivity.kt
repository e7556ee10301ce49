/*
 * Runs a multi-step investor certification flow inside one activity. It picks the step to show
 * from a status string, taken from the intent or fetched from the server. showCertStatus maps each
 * status to a step, and each step method swaps in a fragment through navigateReplace, some only
 * after loading data behind a loading dialog. Step fragments report completion through
 * onNextAction, which either advances to a later step or finishes the activity. Back presses walk
 * back through the current web fragment's page history before leaving the screen.
 */
package cn.valvatro.cdam.feature.certification

import android.os.Bundle
import cn.valvatro.cdam.R
import cn.valvatro.cdam.interfaces.FragmentCallback
import cn.valvatro.cdam.base.BaseActivity
import cn.valvatro.cdam.data.ApiRepository
import cn.valvatro.cdam.helper.FragmentID
import cn.valvatro.cdam.helper.H5UrlBuilder
import cn.valvatro.cdam.helper.DialogLifecycleTransformer
import cn.valvatro.cdam.helper.dialog.DialogHelper
import cn.valvatro.cdam.helper.enums.InvestorCertStatus
import cn.valvatro.cdam.helper.web.BaseWebFragment
import cn.valvatro.cdam.helper.web.WebFragmentFactory
import cn.valvatro.cdam.util.FragmentNavigator
import cn.valvatro.cdam.util.ToastHelper

/**
 * 投资者认证
 */
class InvestorCertificationActivity: BaseActivity(), FragmentCallback {

    companion object {
        /**
         * Intent extra key for the starting status; when it is missing or empty, the status is
         * fetched from the server instead.
         */
        const val CERT_STATUS = "cert_status"
        private var tag = javaClass.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_investor_certification)
        initToolbar(true)

        val status = intent.getStringExtra(CERT_STATUS)
        if (status.isNullOrEmpty()) {
            val dialog = DialogHelper.loading(this)
            ApiRepository.getInvestorCertStatus()
                    .compose(DialogLifecycleTransformer.bind(dialog))
                    .subscribe({
                        // A fetched status goes through the same mapping as one passed in the
                        // intent.
                        showCertStatus(it.data!!.result)
                    }, {
                        ToastHelper.show(it.message.toString())
                        // Without a status no step can be chosen, so a failed fetch shows the
                        // error and closes the activity.
                        finish()
                    })
        } else {
            showCertStatus(status)
        }
    }

    private fun showCertStatus(status: String) {
        // Each status opens the step after the one it records, e.g. HAS_RISK_ASSESSMENT opens the
        // tax statement. Any value not listed throws, so callers must pass one of these values.
        when (status) {
            InvestorCertStatus.PROMISED.value -> {
                navigateReplace(RealNameFragment(), getString(R.string.cert_real_name))
            }

            // An expired assessment reopens the same risk assessment page as a newly bound ID
            // card.
            InvestorCertStatus.BIND_ID_CARD.value,
            InvestorCertStatus.RISK_ASSESSMENT_EXPIRED.value -> {
                toRiskAssessmentWrap()
            }

            InvestorCertStatus.HAS_RISK_ASSESSMENT.value -> {
                toTaxStatement()
            }

            InvestorCertStatus.HAS_TAX_STATEMENT.value -> {
                toInfoCollection()
            }

            InvestorCertStatus.HAS_EXTRA_INFO.value -> {
                // 已认证，不需要处理
                finish()
            }

            else -> {
                throw IllegalArgumentException("unknown investor cert status -> $status")
            }
        }
    }

    /**
     * Called by step fragments when they finish. Real name advances to the risk assessment, and
     * the tax statement advances to info collection. The risk assessment and info collection steps
     * end the activity, and unlisted ids are ignored.
     */
    override fun onNextAction(fragmentId: FragmentID, extra: String?) {
        when (fragmentId) {
            FragmentID.CERT_REAL_NAME -> toRiskAssessmentWrap()

            FragmentID.CERT_RISK_ASSESSMENT_WRAP -> finish()

            FragmentID.CERT_TAX_STATEMENT -> toInfoCollection()

            FragmentID.CERT_INVESTOR_INFO_COLLECTION -> finish()

            else -> {}
        }
    }

    private fun toInfoCollection() {
        val dialog = DialogHelper.loading(this)
        ApiRepository.getRealNameInfo()
                .compose(DialogLifecycleTransformer.bind(dialog))
                .subscribe({
                    // With no real-name data, only a toast is shown and the current screen stays
                    // as it is.
                    if (it.data == null) {
                        ToastHelper.show("获取实名信息失败")
                    } else {
                        val info = it.data!!
                        // The collection page URL carries the name and ID card number from the
                        // real-name lookup.
                        val fragment = WebFragmentFactory.withArguments(
                                InfoCollectionFragment(),
                                "target_type_url",
                                H5UrlBuilder.getPersonalInformationUrl(info.name, info.idcard)
                        )
                        navigateReplace(fragment, getString(R.string.cert_investor_info_collection))
                    }
                }, {
                    ToastHelper.show(it.message.toString())
                })

    }

    private fun toTaxStatement() {
        val dialog = DialogHelper.loading(this)
        ApiRepository.queryTaxResidentInfo().compose(DialogLifecycleTransformer.bind(dialog))
                .subscribe({
                    // With no stored tax resident info, the blank statement page opens without a
                    // uid. Otherwise the URL carries the stored identity and uid.
                    if (it.data == null) {
                        val fragment = WebFragmentFactory.withArguments(TaxStatementFragment(), "target_type_url", "https://app.example/bizH5/index.html#/taxStatement" )
                        navigateReplace(fragment, getString(R.string.cert_tax_statement))
                    } else {
                        val info = it.data!!
                        val fragment = WebFragmentFactory.withArguments(TaxStatementFragment(), "target_type_url", H5UrlBuilder.getTaxStatement(info.taxResidentIdentity, info.uId))
                        // The uid is also put into the arguments bundle created by withArguments.
                        // The safe call skips this if that bundle is null.
                        fragment.arguments?.putString(TaxStatementFragment.TAX_UID, info.uId.toString())
                        navigateReplace(fragment, getString(R.string.cert_tax_statement))
                    }
                }, {
                    ToastHelper.show(it.message.toString())
                })
    }

    /**
     * This shows the risk assessment page.
     */
    private fun toRiskAssessmentWrap() {
        navigateReplace(
                WebFragmentFactory.withArguments(RiskAssessmentWrapFragment(),
                        "target_type_url", H5UrlBuilder.getRiskAssessment()),
                getString(R.string.cert_risk_assessment))
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar up arrow reuses the back handling below.
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        val fragment = FragmentNavigator.currentFragment(supportFragmentManager)
        // Inside a web step, back first returns to the previous web page. The activity's own back
        // handling runs only when the web view has no history left.
        if (fragment is BaseWebFragment && fragment.wvWeb.canGoBack()) {
            fragment.wvWeb.goBack()
        } else {
            super.onBackPressed()
        }
    }

}
