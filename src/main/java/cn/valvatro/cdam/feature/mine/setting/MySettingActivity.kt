/*
 * Settings screen whose rows each open another screen or dialog: password change, pattern lock,
 * system permissions, investor certification and account cancellation. The two pattern rows depend
 * on hasPatternLock, which onResume re-reads to relabel them. The certification row first fetches
 * the status over the network behind a loading dialog, and only then chooses a target. That
 * request is held in disposables until onDestroy.
 */
package cn.valvatro.cdam.feature.mine.setting

import android.content.Intent
import android.os.Bundle
import android.view.View
import cn.valvatro.cdam.R
import cn.valvatro.cdam.base.BaseActivity
import cn.valvatro.cdam.data.ApiRepository
import cn.valvatro.cdam.data.UserRepository
import cn.valvatro.cdam.feature.auth.PatternLockFragment
import cn.valvatro.cdam.feature.certification.InvestorCertModificationActivity
import cn.valvatro.cdam.feature.certification.InvestorCertificationActivity
import cn.valvatro.cdam.helper.DialogLifecycleTransformer
import cn.valvatro.cdam.helper.dialog.DialogHelper
import cn.valvatro.cdam.helper.enums.InvestorCertStatus
import cn.valvatro.cdam.util.ToastHelper
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_my_setting.*

/**
 * 设置
 */
class MySettingActivity : BaseActivity() {

    // Holds the certification status request so onDestroy can end it if the screen closes before
    // the reply.
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_setting)
        initToolbar(true)

        tv_setting_password.setOnClickListener {
            startActivity(Intent(this, PasswordModifyActivity::class.java))
        }
        // With no pattern yet this row sets one, otherwise it changes it.
        tv_setting_pattern_lock.setOnClickListener {
            toPatternLock(if (hasPatternLock()) PatternLockFragment.ACTION_MODIFICATION
                    else PatternLockFragment.ACTION_INITIALIZATION)
        }
        // Cancelling asks for the current pattern first.
        tv_setting_pattern_cancel.setOnClickListener {
            toPatternLock(PatternLockFragment.ACTION_CONFIRM)
        }
        tv_setting_permission.setOnClickListener {
            startActivity(Intent(this, SystemPermissionActivity::class.java))
        }
        tv_setting_investor_cert.setOnClickListener { toInvestorCert() }
        tv_setting_cancel_account.setOnClickListener {
            DialogHelper.cancelAccountConsultation(this).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // The pattern may have been set or cancelled on the pattern lock screen.
        val hasPattern = hasPatternLock()
        tv_setting_pattern_lock.setText(if (hasPattern) R.string.my_setting_pattern_modify else R.string.my_setting_pattern_set)
        tv_setting_pattern_cancel.visibility = if (hasPattern) View.VISIBLE else View.GONE
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow acts as the back key; returning true marks the event handled.
        onBackPressed()
        return true
    }

    override fun onDestroy() {
        // Disposing first ends a pending status request, so its callback cannot start a screen
        // afterwards, and the transformer's doFinally dismisses the loading dialog.
        disposables.dispose()
        super.onDestroy()
    }

    // False when no user is stored, as well as when the pattern code is null or empty.
    private fun hasPatternLock() = !UserRepository.getUser()?.patternLockCode.isNullOrEmpty()

    private fun toPatternLock(action: String) {
        // The action goes along under the PatternLockFragment.ACTION key.
        startActivity(Intent(this, PatternLockActivity::class.java).putExtra(PatternLockFragment.ACTION, action))
    }

    /**
     * A user not yet certified starts the certification; anyone else modifies what was given.
     */
    private fun toInvestorCert() {
        disposables.add(ApiRepository.getInvestorCertStatus()
                .compose(DialogLifecycleTransformer.bindDialog(DialogHelper.loading(this)))
                .subscribe({
                    // data!! throws NullPointerException when the response has no data.
                    val status = it.data!!.result
                    // Only PROMISED opens the first certification; every other status, unknown
                    // ones included, opens the modification screen.
                    val target = if (status == InvestorCertStatus.PROMISED.value) InvestorCertificationActivity::class.java
                            else InvestorCertModificationActivity::class.java
                    startActivity(Intent(this, target).putExtra(InvestorCertModificationActivity.CERT_STATUS, status))
                }, {
                    // Failures are only toasted with their message, and no screen opens.
                    ToastHelper.show(it.message.toString())
                }))
    }
}
