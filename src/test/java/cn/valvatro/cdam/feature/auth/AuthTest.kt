/*
 * Drives the login, registration, password recovery and pattern lock screens end to end against
 * StubServer. Accounts are prepared through logIn or StubServer, and the login screen is opened
 * the way the app opens it. Tests type and click, then check toasts, dialogs and stored users. A
 * successful login or registration must finish the login activity with result code 2100, which the
 * starting screen then handles.
 */
package cn.valvatro.cdam.feature.auth

import android.widget.Button
import android.widget.TextView
import cn.valvatro.cdam.R
import cn.valvatro.cdam.data.UserRepository
import cn.valvatro.cdam.data.local.User
import cn.valvatro.cdam.data.remote.response.ApiCode
import cn.valvatro.cdam.feature.main.MainActivity
import cn.valvatro.cdam.helper.RouteHelper
import cn.valvatro.cdam.stub.StubServer
import cn.valvatro.cdam.view.ClearableEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class AuthTest : AccountScreens() {

    private fun openLogin(): LoginActivity {
        // The app's own route opens the login screen, so the started intent carries its extras.
        RouteHelper.toLogin()
        settle()
        return open(LoginActivity::class.java).get()
    }

    @Test
    fun loginFromMineTabClosesWith2100AndMainStartsTheCertCheck() {
        logIn()
        // The logged-in user is overwritten with a User that has no data, and a second mobile is
        // added. Both mobiles appear later among the mobile field's suggestions.
        UserRepository.saveUser(MOBILE, User(MOBILE, null))
        UserRepository.saveUser("13900001111", User("13900001111", null))
        val main = mineTab()
        main.root.click(R.id.layout_avatar)
        // Tapping the avatar shows a dialog, and confirming it starts the login activity for a
        // result.
        confirmDialog()
        val request = nextStarted(LoginActivity::class.java)
        val login = launch(LoginActivity::class.java, request).get()
        with(login.root) {
            val mobile = findViewById<ClearableEditText>(R.id.cet_auth_mobile).input
            assertEquals(MOBILE, mobile.text.toString())
            // Comparing as sets ignores the order of the suggestions.
            assertEquals(setOf(MOBILE, "13900001111"), (0 until mobile.adapter.count).map { mobile.adapter.getItem(it) }.toSet())
            type(R.id.cet_auth_password, "wrong123")
            click(R.id.btn_login)
            // With a wrong password, the toast shows the error and no login is stored.
            assertEquals("手机号或密码错误", toast())
            assertFalse(UserRepository.isLoggedIn())
            type(R.id.cet_auth_password, PASSWORD)
            click(R.id.btn_login)
        }
        // Pairing the values checks finishing and the result code in one assertion.
        assertEquals(true to 2100, login.isFinishing to shadowOf(login).resultCode)
        assertTrue(UserRepository.isLoggedIn())
        // The result is passed back to main by hand. Main then checks certification and, as this
        // user has none, shows the cert prompt.
        shadowOf(main).receiveResult(request, 2100, null)
        settle()
        assertTrue(str(R.string.helpers_cert_prompt) in dialogTexts())
    }

    @Test
    fun loginChecksFieldsAndOffersRecoveryWhenNoPasswordIsSet() {
        // The account is opened on the server side with no password, so logging in answers
        // MUST_SET_PASSWORD.
        StubServer.openAccount("13900001111")
        val login = openLogin()
        fun submit(mobile: String, password: String) = with(login.root) {
            type(R.id.cet_auth_mobile, mobile)
            type(R.id.cet_auth_password, password)
            click(R.id.btn_login)
        }
        // A seven-digit mobile is refused with the invalid-mobile toast.
        submit("1381234", PASSWORD)
        assertEquals(str(R.string.helpers_mobile_invalid), toast())
        // A three-character password fails the length check.
        submit("13900001111", "abc")
        assertEquals(str(R.string.helpers_password_length), toast())
        submit("13900001111", PASSWORD)
        val prompt = ShadowDialog.getLatestDialog()
        assertTrue(ApiCode.MUST_SET_PASSWORD.description in dialogTexts())
        // Confirming the prompt closes it and swaps in the recovery fragment.
        prompt.window!!.decorView.click(R.id.btn_dialog_confirm)
        assertFalse(prompt.isShowing)
        assertTrue(login.supportFragmentManager.findFragmentById(R.id.fl_fragment_container) is PasswordRecoverFragment)
    }

    @Test
    fun registrationCreatesAccountThenStoresDrawnPatternAndClosesWith2100() {
        // MOBILE is registered first, so the register screen refuses it.
        logIn()
        val login = openLogin()
        with(login.root) {
            click(R.id.tv_register)
            val codeButton = findViewById<Button>(R.id.btn_sms_code)
            type(R.id.cet_sms_mobile, MOBILE)
            click(R.id.btn_sms_code)
            assertEquals("该手机号已注册，请直接登录", toast())
            // After the refused send, the code button stays enabled with its initial text, so no
            // countdown started.
            assertEquals(true to str(R.string.verification_code_getting), codeButton.isEnabled to codeButton.text.toString())
            type(R.id.cet_sms_mobile, "13900001111")
            click(R.id.btn_sms_code)
            assertFalse(codeButton.isEnabled)
            // A successful send disables the button and shows a countdown in seconds.
            assertTrue(codeButton.text.matches(Regex("\\d+秒后重新获取")))
            type(R.id.cet_sms_code, StubServer.smsCode("13900001111"))
            type(R.id.cet_sms_password, PASSWORD)
            click(R.id.btn_sms_submit)
            assertEquals(str(R.string.pattern_lock_input_new), text(R.id.tv_pattern_message))
            // The pattern is drawn twice, first as the new pattern and then as its confirmation.
            // The matching draws store "0125" on the user.
            draw(0, 1, 2, 5)
            draw(0, 1, 2, 5)
        }
        assertEquals(true to 2100, login.isFinishing to shadowOf(login).resultCode)
        val user = UserRepository.getCurrentUser()!!
        // Three values are checked at once: the mobile, the stored pattern code and the logged-in
        // flag.
        assertEquals(listOf("13900001111", "0125", true), listOf(user.mobile, user.patternLockCode, user.isLogin()))
    }

    @Test
    fun passwordRecoveryResetsPasswordAndReturnsToLogin() {
        logIn()
        val login = openLogin()
        with(login.root) {
            // Recovery uses the same SMS form field ids as registration.
            click(R.id.tv_forget_password)
            type(R.id.cet_sms_mobile, MOBILE)
            click(R.id.btn_sms_code)
            type(R.id.cet_sms_code, StubServer.smsCode(MOBILE))
            type(R.id.cet_sms_password, "new12345")
            click(R.id.btn_sms_submit)
            assertEquals(str(R.string.success_modification), toast())
            // After the reset, the login screen comes back with the mobile filled in.
            assertEquals(MOBILE, findViewById<ClearableEditText>(R.id.cet_auth_mobile).input.text.toString())
            type(R.id.cet_auth_password, "new12345")
            click(R.id.btn_login)
        }
        assertEquals(2100, shadowOf(login).resultCode)
    }

    @Test
    fun patternLockOnReturnRefusesShortAndWrongPatternsAndTheRightOneDismissesIt() {
        val user = logIn()
        // The stored pattern and the flag make main show the lock fragment on launch.
        user.patternLockCode = "0124"
        user.needShowPatternLock = true
        UserRepository.saveUser(MOBILE, user)
        val fragments = launch(MainActivity::class.java).get().supportFragmentManager
        val lock = fragments.findFragmentByTag(PatternLockFragment.TAG)!!
        with(lock.view!!) {
            assertEquals(str(R.string.pattern_lock_input), text(R.id.tv_pattern_message))
            // Three dots are refused as too short. A wrong four-dot pattern then shows the error
            // text and turns the forget button red.
            draw(0, 1, 2)
            assertEquals(str(R.string.pattern_lock_error_too_short), text(R.id.tv_pattern_message))
            draw(0, 1, 2, 5)
            assertEquals(str(R.string.pattern_lock_error), text(R.id.tv_pattern_message))
            assertEquals(app.getColor(R.color.font_red), findViewById<TextView>(R.id.btn_pattern_forget).currentTextColor)
            // The right pattern removes the lock fragment from the manager.
            draw(0, 1, 2, 4)
        }
        assertFalse(lock.isAdded)
        assertNull(fragments.findFragmentByTag(PatternLockFragment.TAG))
    }
}
