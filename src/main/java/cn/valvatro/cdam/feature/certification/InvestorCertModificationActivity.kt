/*
 * Opens one step of investor certification modification, picked by a status string passed in the
 * launching intent, and shows it as a fragment inside this activity. The extra-info and tax steps
 * first fetch data from ApiRepository behind a loading dialog and build an H5 URL from it, while
 * the real-name and risk-assessment steps open their fragment directly. A fragment reporting
 * completion through onNextAction closes the activity. Back presses first step back through the
 * current web fragment's history, and the toolbar's up arrow takes the same path.
 */
package cn.valvatro.cdam.feature.certification

import android.os.Bundle
import android.util.Log
import cn.valvatro.cdam.R
import cn.valvatro.cdam.base.BaseActivity
import cn.valvatro.cdam.data.ApiRepository
import cn.valvatro.cdam.helper.DialogLifecycleTransformer
import cn.valvatro.cdam.helper.FragmentID
import cn.valvatro.cdam.helper.H5UrlBuilder
import cn.valvatro.cdam.helper.dialog.DialogHelper
import cn.valvatro.cdam.helper.enums.InvestorCertStatus
import cn.valvatro.cdam.helper.web.BaseWebFragment
import cn.valvatro.cdam.helper.web.WebFragmentFactory
import cn.valvatro.cdam.interfaces.FragmentCallback
import cn.valvatro.cdam.util.FragmentNavigator
import cn.valvatro.cdam.util.ToastHelper

class InvestorCertModificationActivity : BaseActivity(), FragmentCallback {

    companion object {
        const val CERT_STATUS = "cert_status"
        private var TAG = javaClass.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_investor_certification)

        initToolbar(true)

        // A missing extra finishes the activity at once, but a present value that matches no known
        // status makes dispatchCertStatus throw, so launchers must pass one of the
        // InvestorCertStatus values.
        intent.getStringExtra(CERT_STATUS)
                ?.let { dispatchCertStatus(it) }
                ?: let {
                    finish()
                }
    }

    private fun dispatchCertStatus(status: String) {
        when (status) {
            InvestorCertStatus.BIND_ID_CARD.value -> {
                // 绑定身份证
                navigateReplace(RealNameFragment(), getString(R.string.cert_real_name))
            }
            // A completed and an expired risk assessment both open the same assessment page.
            InvestorCertStatus.HAS_RISK_ASSESSMENT.value,
            InvestorCertStatus.RISK_ASSESSMENT_EXPIRED.value -> {
                // 风险测评
                toRiskAssessmentWrap()
            }
            InvestorCertStatus.HAS_TAX_STATEMENT.value -> {
                // 纳税声明
                toTaxStatement()
            }
            InvestorCertStatus.HAS_EXTRA_INFO.value -> {
                // 投资者补充信息登记
                toInfoCollection()
            }
            else -> throw IllegalArgumentException("unknown investor cert status -> $status")
        }
    }

    /**
     * The fragment id and extra are ignored, so completion of any step ends the whole activity.
     */
    override fun onNextAction(fragmentId: FragmentID, extra: String?) {
        finish()
    }

    private fun toInfoCollection() {
        // The transformer ties the loading dialog to this request. Null data shows a toast and
        // opens no fragment, and an error shows the throwable's message.
        ApiRepository.getInvestorCollectedInfo()
                .compose(DialogLifecycleTransformer.bind(DialogHelper.loading(this)))
                .subscribe({
                    it.data?.let {
                        // 已获取投资者补充信息
                        val uri = H5UrlBuilder.getInvestorInfoCollectionForModification(it)
                        val fragment = WebFragmentFactory.withUrl(InfoCollectionModificationFragment(),
                                "target_type_url", uri)
                        navigateReplace(fragment, getString(R.string.cert_investor_info_collection))
                    } ?: let {
                        // 获取信息失败
                        ToastHelper.show(R.string.error_get_data_failed)
                    }
                }, {
                    ToastHelper.show(it.message.toString())
                })
    }

    private fun toTaxStatement() {
        ApiRepository.getCertTax()
                .compose(DialogLifecycleTransformer.bind(DialogHelper.loading(this)))
                .subscribe({
                    // With tax data present, the residence identity and uId go into the URL. The
                    // uId is also stored in the fragment's arguments under TAX_UID. With null
                    // data, the fixed URL below is loaded with no uid argument.
                    it.data?.let {
                        // 已获取纳税声明
                        val uri = H5UrlBuilder.getTaxStatement(it.taxResidentIdentity, it.uId)
                        val fragment = WebFragmentFactory.withUrl(TaxStatementFragment(), "target_type_url", uri)
                        // The safe call means that if withUrl left the arguments null, the uid is
                        // not stored and no error is raised.
                        fragment.arguments?.putString(TaxStatementFragment.TAX_UID, it.uId.toString())
                        navigateReplace(fragment, getString(R.string.cert_tax_statement))
                    } ?: let {
                        // 获取纳税信息失败
                        val fragment = WebFragmentFactory.withUrl(TaxStatementFragment(), "target_type_url",
                                "https://app.h5host.example/bizH5/index.html#/taxStatement")
                        navigateReplace(fragment, getString(R.string.cert_tax_statement))
                    }
                }, {
                    ToastHelper.show(it.message.toString())
                })
    }

    private fun toRiskAssessmentWrap() {
        navigateReplace(WebFragmentFactory.withUrl(RiskAssessmentWrapFragment(),
                "target_type_url", H5UrlBuilder.getRiskAssessment()),
                getString(R.string.cert_risk_assessment))
    }

    /**
     * Routing up through onBackPressed makes the toolbar arrow step back through web history
     * before leaving.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onTitleChanged(title: CharSequence?, color: Int) {
        super.onTitleChanged(title, color)
        Log.e("InvestorCert", title.toString())
        title?.let {
            // An exact match on this title hides the up arrow, and any other non-null title shows
            // it again. A null title leaves the arrow as it was.
            if (it == "风险测评结果") {
                supportActionBar?.setDisplayHomeAsUpEnabled(false)
            } else {
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
            }
        }
    }

    override fun onBackPressed() {
        val fragment = FragmentNavigator.currentFragment(supportFragmentManager)
        if (fragment is BaseWebFragment) {
            // When the web view has history, one page back consumes the press. Otherwise the
            // default back handling runs.
            if (fragment.wvWeb.canGoBack()) {
                fragment.wvWeb.goBack()
                return
            }
        }
        super.onBackPressed()
    }
}
