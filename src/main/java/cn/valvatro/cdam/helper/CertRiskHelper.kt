/*
 * Fetches the investor's certification status and, from it, prompts for or opens the certification
 * screens. check, startCertification and the prompt's confirm button all go through fetchStatus.
 * fetchStatus shows a loading dialog and calls back with the status string only when the response
 * holds one. A status equal to HAS_EXTRA_INFO counts as complete. The companion functions start
 * screens from the application context, so they need no activity.
 */
package cn.valvatro.cdam.helper

import android.app.Activity
import android.content.Intent
import cn.valvatro.cdam.AppHelper
import cn.valvatro.cdam.R
import cn.valvatro.cdam.data.ApiRepository
import cn.valvatro.cdam.data.remote.ErrorHandler
import cn.valvatro.cdam.feature.certification.InvestorCertModificationActivity
import cn.valvatro.cdam.feature.certification.InvestorCertificationActivity
import cn.valvatro.cdam.helper.dialog.DialogHelper
import cn.valvatro.cdam.helper.enums.InvestorCertStatus
import cn.valvatro.cdam.util.ToastHelper
import io.reactivex.disposables.Disposable

/**
 * Leads an investor who is not (fully) certified to the certification steps.
 */
class CertRiskHelper(private val activity: Activity) {

    companion object {
        /**
         * The certification a prompt is about: the risk assessment.
         */
        private const val CERT_NAME_RISK = "cert_name_risk"

        /**
         * Opens the risk assessment anew, also for an investor whose certification is complete.
         */
        fun startRiskAssessment() {
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from the application
            // context rather than from an activity.
            val app = AppHelper.getApplication()
            app.startActivity(Intent(app, InvestorCertModificationActivity::class.java)
                .putExtra(InvestorCertModificationActivity.CERT_STATUS, InvestorCertStatus.HAS_RISK_ASSESSMENT.value)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        /**
         * The investor turned down a fund whose risk level does not fit: the certification goes
         * back to its risk assessment step, taken as for an expired assessment.
         */
        fun onCancel() {
            // Unlike startRiskAssessment, this goes to InvestorCertificationActivity, not the
            // modification screen.
            val app = AppHelper.getApplication()
            app.startActivity(Intent(app, InvestorCertificationActivity::class.java)
                .putExtra(InvestorCertificationActivity.CERT_STATUS, InvestorCertStatus.RISK_ASSESSMENT_EXPIRED.value)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /**
     * Prompts for certification unless the investor's certification is complete.
     */
    fun check(): Disposable = fetchStatus {
        // Any other status, unknown strings included, shows the prompt; a failed fetch shows
        // nothing.
        if (it != InvestorCertStatus.HAS_EXTRA_INFO.value) showPrompt()
    }

    /**
     * Opens the next certification step. When certification is complete, only the risk
     * certification (certName CERT_NAME_RISK) has something to do: the assessment is taken anew.
     */
    fun startCertification(certName: String? = null): Disposable = fetchStatus {
        // The fetched status goes along unchanged as CERT_STATUS.
        if (it != InvestorCertStatus.HAS_EXTRA_INFO.value) {
            activity.startActivity(Intent(activity, InvestorCertificationActivity::class.java)
                .putExtra(InvestorCertificationActivity.CERT_STATUS, it))
        } else if (certName == CERT_NAME_RISK) {
            startRiskAssessment()
        }
    }

    /**
     * Asks whether to certify now; yes starts the certification.
     */
    fun showPrompt(certName: String? = null) {
        // Only CERT_NAME_RISK picks the risk wording; null or any other name gets the general
        // prompt.
        val content = if (certName == CERT_NAME_RISK) R.string.helpers_cert_risk_prompt else R.string.helpers_cert_prompt
        // certName is carried into startCertification, so a risk prompt can reopen the assessment
        // for an investor who is already complete.
        DialogHelper.choose(
            context = activity,
            content = activity.getString(content),
            rightText = activity.getString(R.string.helpers_cert_start),
            onRightClicked = {
                it.dismiss()
                startCertification(certName)
            }
        ).show()
    }

    private fun fetchStatus(onStatus: (String) -> Unit): Disposable =
        ApiRepository.getInvestorCertStatus()
            .compose(DialogLifecycleTransformer.bindDialog(DialogHelper.loading(activity)))
            .subscribe({
                // Missing data or result toasts a generic error and skips onStatus.
                val status = it.data?.result ?: return@subscribe ToastHelper.show(R.string.error_get_data_failed)
                onStatus(status)
            }, {
                // ErrorHandler gets the error first; the raw message is toasted only when it
                // returns false.
                if (!ErrorHandler.handle(it, activity)) ToastHelper.show(it.message.toString())
            })
}
