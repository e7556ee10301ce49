/*
 * Hosts one of two web confirmation pages, chosen by the risk_confirm_type extra, with its URL
 * built from the RiskConfirmModel in risk_match_data. Each page reports through
 * FragmentCallback.onNextAction. The activity sets result 2200 for a match confirmation or a
 * mismatch purchase action, and finishes in every case. The up button acts as back.
 */
package cn.valvatro.cdam.feature.fund

import android.os.Bundle
import cn.valvatro.cdam.R
import cn.valvatro.cdam.base.BaseActivity
import cn.valvatro.cdam.helper.FragmentID
import cn.valvatro.cdam.helper.H5UrlBuilder
import cn.valvatro.cdam.helper.web.WebFragmentFactory
import cn.valvatro.cdam.interfaces.FragmentCallback
import java.io.Serializable

/**
 * Shows the risk match letter ("risk_match") or the risk mismatch letter ("risk_mismatch") before a
 * purchase. Confirming returns RESULT 2200, which makes the fund detail open the process;
 * cancelling or going back returns without it.
 */
class InvestorRiskConfirmActivity : BaseActivity(), FragmentCallback {

    /**
     * 风险确认页面所需数据
     */
    data class RiskConfirmModel(
        val realName: String,
        val fundLevel: String,
        val investorRiskLevel: String,
        val fundName: String,
        val hasOrders: Boolean
    ) : Serializable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_display_web)
        initToolbar(true)

        // The target type is non-null, so this cast throws when risk_match_data is missing.
        val data = intent.getSerializableExtra("risk_match_data") as RiskConfirmModel
        // The match letter uses the investor level and fund name; the mismatch letter uses the
        // fund level and investor level. Any other type string, or a missing extra, throws
        // IllegalArgumentException.
        val fragment = when (val type = intent.getStringExtra("risk_confirm_type")) {
            "risk_match" -> WebFragmentFactory.withArguments(
                RiskMatchConfirmFragment(), "target_type_url",
                H5UrlBuilder.getRiskMatchLetter(data.realName, data.investorRiskLevel, data.fundName, data.hasOrders)
            )
            "risk_mismatch" -> WebFragmentFactory.withArguments(
                RiskMismatchConfirmFragment(), "target_type_url",
                H5UrlBuilder.getRiskMisMatchLetter(data.realName, data.fundLevel, data.investorRiskLevel, data.hasOrders)
            )
            else -> throw IllegalArgumentException("unknown risk confirm type -> $type")
        }
        navigateReplace(fragment)
    }

    // The letters call back on a WebView thread, so the result is set on the main thread.
    override fun onNextAction(fragmentId: FragmentID, extra: String?) {
        runOnUiThread {
            // Any callback from the match page counts as confirmation, but from the mismatch page
            // only ACTION_PURCHASE does. Every other callback finishes without a result.
            if (fragmentId == FragmentID.RISK_MATCH_CONFIRM || extra == RiskMismatchConfirmFragment.ACTION_PURCHASE) {
                setResult(2200)
            }
            finish()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
