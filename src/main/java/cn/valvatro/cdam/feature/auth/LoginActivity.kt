/*
 * Hosts the login, registration, pattern-lock and password-recovery fragments in one activity and
 * moves between them when a fragment reports completion through onNextAction. Finishing login, or
 * saving a pattern lock after registration, sets result 2100 and closes the activity. Registration
 * moves on to pattern-lock setup, and password recovery pops back to the previous fragment. On the
 * pattern-lock screen, back and toolbar-up trigger that fragment's next action instead of leaving
 * it.
 */
package cn.valvatro.cdam.feature.auth

import android.os.Bundle
import cn.valvatro.cdam.R
import cn.valvatro.cdam.interfaces.FragmentCallback
import cn.valvatro.cdam.base.BaseActivity
import cn.valvatro.cdam.base.BaseFragment
import cn.valvatro.cdam.data.UserRepository
import cn.valvatro.cdam.helper.FragmentID
import cn.valvatro.cdam.util.FragmentNavigator

class LoginActivity : BaseActivity(), FragmentCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        initToolbar(true)
        // LoginFragment is the first screen the activity shows.
        navigateReplace(LoginFragment())
    }

    override fun onNextAction(fragmentId: FragmentID, extra: String?) {
        when (fragmentId) {
            FragmentID.LOGIN -> {
                // Uses the same result code as the pattern-lock branch, so the caller sees a
                // finished login and a finished registration the same way.
                setResult(2100)
                finish()
            }
            FragmentID.REGISTRATION -> {
                navigateReplace(PatternLockFragment.getInstance("action_initialization"),
                    getString(R.string.pattern_lock_setting))
            }
            FragmentID.PATTERN_LOCK -> {
                // The `!!` throws if UserRepository has no current user when the pattern is
                // submitted.
                val userInfo = UserRepository.getCurrentUser()!!
                // extra carries the pattern code from the fragment, and the user record is saved
                // again under its mobile number.
                userInfo.patternLockCode = extra
                UserRepository.saveUser(userInfo.mobile, userInfo)
                setResult(2100)
                finish()
            }
            FragmentID.PASSWORD_RECOVERY -> {
                FragmentNavigator.popBackStack(supportFragmentManager)
            }
            else -> {
                // Any unhandled FragmentID crashes instead of being silently ignored.
                throw IllegalArgumentException("unsupported fragment id")
            }
        }
    }

    override fun onBackPressed() {
        val currentFragment = FragmentNavigator.currentFragment(supportFragmentManager)
        if (currentFragment is BaseFragment) {
            // Back on the pattern-lock screen calls the fragment's notifyActivityNext and skips
            // the default back handling.
            if (currentFragment.getFragmentID() == FragmentID.PATTERN_LOCK) {
                currentFragment.notifyActivityNext()
                return
            }
        }
        super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar up arrow takes the same path as back, so the pattern-lock rule applies to it
        // too. Returning true marks up navigation as handled.
        onBackPressed()
        return true
    }

}
