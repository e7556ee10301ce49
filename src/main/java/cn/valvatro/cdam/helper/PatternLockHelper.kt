/*
 * Shows one reused, non-cancelable pattern-lock confirmation dialog. It also says whether an
 * activity is exempt from locking by comparing exact class names, so subclasses of the listed
 * activities are not exempt.
 */
package cn.valvatro.cdam.helper

import android.app.Activity
import android.support.v4.app.FragmentManager
import cn.valvatro.cdam.data.UserRepository
import cn.valvatro.cdam.feature.auth.LoginActivity
import cn.valvatro.cdam.feature.auth.PatternLockFragment
import cn.valvatro.cdam.feature.entrance.SplashActivity
import cn.valvatro.cdam.feature.purchase.AssetProofActivity
import cn.valvatro.cdam.feature.purchase.TransferCertificateActivity

/**
 * 手势密码组件
 */
object PatternLockHelper {
    private val neverLockActivities = listOf(
        SplashActivity::class.java.name,
        LoginActivity::class.java.name,
        AssetProofActivity::class.java.name,
        TransferCertificateActivity::class.java.name
    )

    /**
     * 确认密码
     */
    private val confirmFragment by lazy {
        // Built on first access and reused afterwards. A current user must exist at that moment,
        // or getCurrentUser()!! throws.
        PatternLockFragment.getInstance(
            PatternLockFragment.ACTION_CONFIRM, UserRepository.getCurrentUser()!!.patternLockCode,
            android.R.style.Theme_Light_NoTitleBar_Fullscreen
        ).apply {
            isCancelable = false
        }
    }

    /**
     * 判断当前Activity是否无需锁定
     */
    fun isNoLock(activity: Activity): Boolean {
        return neverLockActivities.contains(activity.javaClass.name)
    }

    fun showConfirm(fragmentManager: FragmentManager) {
        // Reading isAdded is the first access from here, so creation happens at this point.
        // Returning early keeps the dialog from being shown twice.
        if (confirmFragment.isAdded) return
        UserRepository.getCurrentUser()?.patternLockCode?.apply {
            // Refreshes the stored code on every call, because the reused fragment would otherwise
            // keep the code set at creation. With no user or no code, nothing is shown.
            confirmFragment.arguments?.putString(PatternLockFragment.PATTERN_CODE, this)
            confirmFragment.show(fragmentManager, PatternLockFragment.TAG)
        }
    }
}
